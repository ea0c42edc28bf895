// Stand-in for the app's server, which can't be had (tests and the start command only): the
// app/mobile/ endpoints, worked out from the Store. Always 200 + a JSON object, except the few
// endpoints the app reads as text.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

import standin.Store.Action;
import standin.Store.Comment;
import standin.Store.Item;
import standin.Store.User;
import standin.Store.WeiboComment;

final class Api {

	static final int PAGE = 10, LIKES_PAGE = 5, USERS_PAGE = 10;
	private static final String SCREEN_NAME = "[\\p{InCJK_Unified_Ideographs}\\p{Alpha}][\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+";
	private static final String EXPIRED = "uid=\"\"; Version=1; Path=/";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();
	/** The image block's class: the one named by the app's image rewrite (ImageDownloadService). */
	private static final String IMAGE_CLASS = imageClass();

	private record Session(String device, String userId) {
	}

	private final Store s;
	private final String base;
	private final Map<String, Session> sessions = new HashMap<>();
	/** Sina code or QQ oauth_token to {app, account, oauth_verifier, ts}. */
	private final Map<String, String[]> grants = new HashMap<>();
	private int seq = 100;
	private long lastLike;
	boolean expireNext;

	// The request being handled (handle() is synchronized).
	private Map<String, List<String>> q;
	private String token, setCookie;
	private Session session;
	private User me;

	Api(Store s, String base) {
		this.s = s;
		this.base = base;
	}

	synchronized User userOf(String token) {
		Session x = token == null ? null : sessions.get(token);
		return x == null || x.userId() == null ? null : s.users.get(x.userId());
	}

	synchronized StandInServer.Reply handle(String method, String path, Map<String, List<String>> params,
			String token, byte[] file) throws IOException {
		this.q = params;
		this.token = token;
		setCookie = null;
		session = token == null ? null : sessions.get(token);
		me = userOf(token);
		if (expireNext) {
			expireNext = false;
			sessions.remove(token);
			return new StandInServer.Reply(200, "application/json;charset=UTF-8", "{}".getBytes(UTF_8), EXPIRED);
		}
		Object r = route("POST".equals(method), path, file);
		if (r == null)
			return new StandInServer.Reply(404, "text/plain", new byte[0], null);
		boolean text = r instanceof String;
		return new StandInServer.Reply(200,
				!text ? "application/json;charset=UTF-8" : path.equals("reg/validate") ? "text/plain;charset=UTF-8"
						: "text/html;charset=UTF-8",
				(text ? (String) r : JSON.writeValueAsString(r)).getBytes(UTF_8), setCookie);
	}

	private Object route(boolean post, String path, byte[] file) {
		if (path.startsWith("login/bindapp/"))
			return socialLogin(path.substring(14));
		if (path.startsWith("comment/list/"))
			return comments(path.substring(13));
		if (path.startsWith("comment/weibo/list/"))
			return weiboComments(path.substring(19));
		if (path.startsWith("comment/dialog/"))
			return dialog(path.substring(15));
		switch (path) {
		case "first":
			newSession(p("device"), null);
			return obj();
		case "login": {
			User u = byEmail(p("email"));
			if (u == null || u.password == null || !u.password.equals(p("password")))
				return obj("msg", "邮箱或密码错误");
			newSession(null, u.id);
			return obj("loginUser", user(u), "email", u.email);
		}
		case "reg":
			return register();
		case "reg/validate":
			return check(p("tag"), p("value"));
		case "user/detail":
			return me == null ? obj() : obj("loginUser", user(me), "email", me.email);
		case "reg/authapp":
		case "tool/authapp":
			return authUrl(p("app"));
		case "tool/bindapp":
		case "tool/sso":
			return bind(p("app"));
		case "user/popup/profile": {
			User u = byScreenName(p("n"));
			if (u == null)
				return obj("error", "用户不存在");
			return obj("userDetail", detail(u), "pageUser", user(u), "isFollowing",
					me != null && me.followings.contains(u.id), "isFollowed", me != null && u.followings.contains(me.id),
					"groups", List.of(), "userPrompts", new ArrayList<>(u.prompts));
		}
		case "user/prompt/done":
			if (me != null && p("prompt") != null)
				me.prompts.add(p("prompt"));
			return obj();
		case "user/list/followings": {
			User u = p("u") == null ? me : s.user(p("u"));
			List<User> list = u == null ? List.of()
					: u.followings.stream().map(s.users::get).filter(Objects::nonNull).toList();
			Map<String, Object> r = userPage(list);
			r.put("userRelations", r.remove("userInfos"));
			return r;
		}
		case "setting/pic":
			if (me == null || file == null)
				return obj("success", false);
			me.avatar = file;
			me.imageName = me.id + "-" + (++seq) + ".png";
			return obj("success", true, "loginUser", user(me));
		case "setting/profile": {
			String d = p("profile");
			if (me == null || d == null || d.length() > 100)
				return obj("success", false);
			me.description = d;
			return obj("success", true, "loginUser", user(me));
		}
		case "setting/screen_name": {
			String m = me == null ? "请先登录" : check("screenName", p("sn"));
			if (!m.isEmpty())
				return obj("error", m);
			me.screenName = p("sn");
			sessions.remove(token);
			newSession(session.device(), me.id);
			return obj("loginUser", user(me));
		}
		case "setting/sync/comment":
			if (post && me != null)
				me.syncComment = Boolean.parseBoolean(p("sync"));
			return post ? obj() : obj("syncComment", me != null && me.syncComment);
		case "tool/apps":
			return appSettings(post, p("app"));
		case "auto/site/categories":
			return obj("categories", s.categories.values().stream()
					.map(c -> obj("id", c.id(), "name", c.name(), "imageUrl", image(c.image()))).toList());
		case "collection/folders":
			return obj("collectionFolderInfos", s.categories.values().stream()
					.map(c -> obj("folderName", c.name(), "privacy", "PUBLIC", "thumbnailUrl", image(c.image()),
							"collectionCount", listed(c.id(), null).size()))
					.toList());
		case "auto/site/items":
			return readerModule(listed(p("obCateId"), p("ord")));
		case "collection/items":
			return readerModule(listed(p("fn") == null ? null : s.categories.values().stream()
					.filter(c -> c.name().equals(p("fn"))).map(Store.Category::id).findFirst().orElse(""), null));
		case "user/article/get":
			return likedArticles();
		case "batch/item/contents/v3": {
			Map<String, Object> r = new LinkedHashMap<>();
			for (String id : q.getOrDefault("itemId[]", List.of()))
				if (s.items.containsKey(id))
					r.put(id, obj("itemContent", html(s.items.get(id)), "bigImageThumbnailUrls",
							images(s.items.get(id))));
			return r;
		}
		case "reader/article/v3":
			return s.items.containsKey(p("id")) ? html(s.items.get(p("id"))) : "";
		case "reader/article/info/v3": {
			String id = p("id");
			return obj("isLikedByLoginUser", like(id, actor()) != null, "likeCount", likesOf(id, null).size(),
					"commentCount", commentsOf(id).size(), "weiboCommentCount", weiboOf(id).size());
		}
		case "record":
		case "delete":
			return record(path.equals("record"));
		case "item/like/users":
			return userPage(likesOf(p("id"), true).stream().map(a -> s.users.get(a.actor())).toList());
		case "comment/like/users": {
			Comment c = comment(p("id"));
			return userPage(c == null ? List.of()
					: c.likers.stream().map(s.users::get).filter(Objects::nonNull).toList());
		}
		case "comment/add":
			return addComment();
		case "comment/delete": {
			Comment c = comment(p("id"));
			if (me == null || c == null || !c.userId.equals(me.id))
				return obj("error", "无法删除该评论");
			s.comments.remove(c);
			return obj();
		}
		case "comment/like":
		case "comment/cancelLike": {
			Comment c = comment(p("id"));
			if (me == null || c == null)
				return obj("error", "操作失败");
			if (path.equals("comment/like"))
				c.likers.addIfAbsent(me.id);
			else
				c.likers.remove(me.id);
			return obj();
		}
		case "share/get": {
			Item i = s.items.get(p("id"));
			if (i == null)
				return obj("error", "文章不存在");
			String text = i.body().isEmpty() ? "" : i.body().get(0);
			return obj("content", "【" + i.title() + "】" + (text.length() > 60 ? text.substring(0, 60) + "…" : text),
					"shareImage", i.images().isEmpty() ? "" : image(i.images().get(0)));
		}
		case "share":
			return keep(s.shares);
		case "feedback":
			return keep(s.feedback);
		case "android/crash-report":
			return keep(s.crashReports);
		case "android/update":
			return obj("mobileAppUpdateInfo", obj("versionState", s.updateState, "releaseNote", s.releaseNote,
					"newestVersion", s.newestVersion, "downloadUrl",
					s.downloadUrl != null ? s.downloadUrl : base + "download/app.apk"));
		default:
			return null;
		}
	}

	private Object register() {
		List<Object> errors = new ArrayList<>();
		for (String field : List.of("screenName", "email", "password")) {
			String m = check(field, p(field));
			if (!m.isEmpty())
				errors.add(obj("defaultMessage", m));
		}
		if (!errors.isEmpty())
			return obj("errors", errors);
		// check() lets an e-mail through only when it is new or the session's own legacy account.
		User u = byEmail(p("email"));
		if (u == null) {
			u = newUser(null);
			u.email = p("email");
		}
		u.screenName = p("screenName");
		u.password = p("password");
		u.legacy = false;
		newSession(session == null ? null : session.device(), u.id);
		return obj("loginUser", user(u), "email", u.email);
	}

	/** The message for an invalid field value, or "" when it is valid. */
	private String check(String tag, String value) {
		String v = value == null ? "" : value;
		if ("screenName".equals(tag)) {
			if (v.isEmpty())
				return "昵称不能为空";
			if (!v.matches(SCREEN_NAME) || v.length() > 20)
				return "昵称须为2到20个中文、字母、数字、_或-，并以中文或字母开头";
			User o = byScreenName(v);
			return o != null && o != me ? "该昵称已被使用" : "";
		}
		if ("email".equals(tag)) {
			if (v.isEmpty())
				return "邮箱不能为空";
			if (!v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return "邮箱格式不正确";
			User o = byEmail(v);
			return o != null && !(o.legacy && o == me) ? "该邮箱已被注册" : "";
		}
		return "password".equals(tag) && v.length() < 6 ? "密码至少需要6位" : "";
	}

	private Object authUrl(String app) {
		if (!"SINA".equals(app) && !"QQ".equals(app))
			return obj("error", "不支持的应用");
		String account = me != null ? me.screenName : s.oauthAccounts.get(app);
		String key = hex(), verifier = hex(), ts = "QQ".equals(app) ? hex() : null;
		grants.put(key, new String[] { app, account, verifier, ts });
		String next = base + "oauth/callback?app=" + app
				+ (ts == null ? "&code=" + key : "&oauth_token=" + key + "&oauth_verifier=" + verifier);
		return obj("authUrl", base + "oauth/authorize?app=" + app + "&account=" + URLEncoder.encode(account, UTF_8)
				+ "&next=" + URLEncoder.encode(next, UTF_8), "ts", ts);
	}

	/** The Sina/QQ account a sign-in or binding request proves, or null. */
	private String account(String app) {
		if (p("accessToken") != null) // Weibo app SSO: the account signed in there
			return me != null ? me.screenName : s.oauthAccounts.get(app);
		String token = p("oauth_token");
		String[] g = grants.remove(Objects.requireNonNullElse(token != null ? token : p("code"), ""));
		if (g == null || !g[0].equals(app)
				|| token != null && !(g[2].equals(p("oauth_verifier")) && Objects.equals(g[3], p("ts"))))
			return null;
		return g[1];
	}

	private Object socialLogin(String app) {
		String account = account(app);
		if (account == null)
			return obj("msg", "授权失败");
		User u = boundTo(app, account);
		if (u == null) {
			u = newUser(app.toLowerCase() + "_" + (seq + 1));
			u.screenName = "_" + u.name;
			u.bindings.put(app, account);
		}
		newSession(session == null ? null : session.device(), u.id);
		return obj("user", user(u), "email", u.email);
	}

	private Object bind(String app) {
		if (me == null)
			return obj("error", "请先登录");
		String account = account(app);
		if (account == null)
			return obj("error", "授权失败");
		User o = boundTo(app, account);
		if (o != null && o != me)
			return obj("error", "该帐号已绑定其他用户");
		me.bindings.put(app, account);
		return obj();
	}

	private Object appSettings(boolean post, String app) {
		if (me == null || !"SINA".equals(app) && !"QQ".equals(app))
			return obj("error", "请先登录");
		Map<String, Object> st = me.appSettings.computeIfAbsent(app, a -> obj("likeFormat", "TITLE|CONTENT|THUMBNAIL",
				"syncLike", true, "syncComment", true, "syncCommentLike", true));
		if (!post)
			return obj("settings", st);
		if (!me.bindings.containsKey(app))
			return obj("success", false);
		for (String k : st.keySet())
			if (p(k) != null)
				st.put(k, k.equals("likeFormat") ? p(k) : Boolean.parseBoolean(p(k)));
		return obj("success", true);
	}

	private Object readerModule(List<Item> list) {
		int from = (int) Math.max(0, Long.parseLong(Objects.requireNonNullElse(p("pageMark"), "0")));
		return obj("readerModule", obj("itemInfos", page(list, from, PAGE).stream().map(this::itemInfo).toList(),
				"nextPageMark", from + PAGE < list.size() ? from + PAGE : -1));
	}

	/** Items of a category (all for null), newest first, or by likes + comments for HOT_DESC. */
	private List<Item> listed(String categoryId, String ord) {
		Comparator<Item> order = Comparator.comparingLong(Item::time).reversed();
		if ("HOT_DESC".equals(ord))
			order = Comparator.<Item>comparingInt(i -> likesOf(i.id(), null).size() + commentsOf(i.id()).size())
					.reversed().thenComparing(order);
		return s.items.values().stream().filter(i -> categoryId == null || i.categoryId().equals(categoryId))
				.sorted(order).toList();
	}

	private Object likedArticles() {
		User u = p("u") == null ? me : s.user(p("u"));
		long before = p("m") == null ? Long.MAX_VALUE : Long.parseLong(p("m"));
		List<Action> list = u == null ? List.of() : s.likes.stream()
				.filter(a -> a.actor().equals(u.id) && a.time() < before && s.items.containsKey(a.itemId()))
				.sorted(Comparator.comparingLong(Action::time).reversed()).toList();
		List<Action> page = page(list, 0, LIKES_PAGE);
		return obj("articles", page.stream().map(a -> obj("itemInfo", itemInfo(s.items.get(a.itemId())),
				"likedByLoginUser", like(a.itemId(), actor()) != null, "displayCommentDetail", null,
				"repliedCommentDetail", null, "actionTime", a.time(), "ignoredByLoginUser", false)).toList(),
				"maxActionTimeInMs", list.size() > page.size() ? page.get(page.size() - 1).time() : -1);
	}

	private Object record(boolean add) {
		String id = p("id"), actor = actor();
		if (actor == null || !s.items.containsKey(id))
			return obj("error", "操作失败");
		Action like = like(id, actor);
		if (add && "VIEWED".equals(p("action")))
			s.views.add(new Action(id, actor, System.currentTimeMillis()));
		else if (add && "LIKED".equals(p("action")) && like == null)
			s.likes.add(new Action(id, actor, lastLike = Math.max(lastLike + 1, System.currentTimeMillis())));
		else if (!add && "LIKED".equals(p("action")) && like != null)
			s.likes.remove(like);
		return obj();
	}

	private Object comments(String itemId) {
		Comparator<Comment> order = Comparator.<Comment>comparingLong(c -> c.time).reversed();
		if ("HOT_DESC".equals(p("ord")))
			order = Comparator.<Comment>comparingInt(c -> c.likers.size()).reversed().thenComparing(order);
		List<Comment> list = commentsOf(itemId).stream().sorted(order).toList();
		return pagedComments(list.stream().map(this::commentDetail).toList());
	}

	private Object weiboComments(String itemId) {
		return pagedComments(weiboOf(itemId).stream().sorted(Comparator.comparingLong(WeiboComment::time).reversed())
				.map(w -> obj("weiboAvatar", image(w.avatar()), "weiboName", w.weiboName(), "qualetoScreenName",
						w.screenName(), "isVerified", w.verified(), "content", w.content(), "commentTime", w.time()))
				.toList());
	}

	private Object pagedComments(List<?> list) {
		int num = intP("num", 20);
		return obj("comments", page(list, intP("page", 0) * num, num), "total", list.size());
	}

	/** The thread that leads to a comment, oldest first. */
	private Object dialog(String commentId) {
		List<Object> thread = new ArrayList<>();
		for (Comment c = comment(commentId); c != null && thread.size() < 100; c = comment(c.repliedCommentId))
			thread.add(0, commentDetail(c));
		return obj("commentDetails", thread);
	}

	private Object addComment() {
		Item i = s.items.get(p("id"));
		String text = p("c");
		if (me == null || i == null || text == null || text.isBlank())
			return obj("error", "评论失败");
		Comment c = new Comment("m" + (++seq), i.id(), me.id, p("rcid"), text, System.currentTimeMillis());
		s.comments.add(c);
		return obj("commentId", c.id);
	}

	private Object keep(List<Map<String, String>> list) {
		Map<String, String> m = new LinkedHashMap<>();
		q.forEach((k, v) -> m.put(k, v.get(0)));
		m.put("user", me == null ? null : me.name);
		list.add(m);
		return obj();
	}

	// JSON shapes (field names as in the app's model classes)

	private Map<String, Object> user(User u) {
		return obj("id", u.id, "name", u.name, "screenName", u.screenName, "imageName", u.imageName, "description",
				u.description, "legacy", u.legacy);
	}

	private Map<String, Object> detail(User u) {
		return obj("appUserNames", new LinkedHashMap<>(u.bindings), "numFollowings", u.followings.size(), "numFans",
				s.users.values().stream().filter(o -> o.followings.contains(u.id)).count(), "numCommentLikesByOthers",
				s.comments.stream().filter(c -> c.userId.equals(u.id))
						.mapToLong(c -> c.likers.stream().filter(l -> !l.equals(u.id)).count()).sum());
	}

	private Map<String, Object> userPage(List<User> list) {
		int page = intP("p", 0);
		return obj("pageNumber", page, "pageCount", Math.max(1, (list.size() + USERS_PAGE - 1) / USERS_PAGE),
				"userInfos", page(list, page * USERS_PAGE, USERS_PAGE).stream().map(u -> obj("user", user(u), "detail",
						detail(u), "followed", me != null && me.followings.contains(u.id))).toList());
	}

	private Map<String, Object> item(Item i) {
		return obj("id", i.id(), "name", i.title(), "metadata", i.title(), "thumbnailUrl",
				i.images().isEmpty() ? null : image(i.images().get(0)), "creationTime", i.time());
	}

	private Map<String, Object> itemInfo(Item i) {
		return obj("item", item(i), "numUsersLikeIt", likesOf(i.id(), true).size(), "numUsersWithoutNameLikeIt",
				likesOf(i.id(), false).size(), "numUsersCommentIt", commentsOf(i.id()).size(), "numWeiboCommentIt",
				weiboOf(i.id()).size(), "websiteName", i.site(), "thumbnailUrls", images(i), "reason", null,
				"displayTime", null);
	}

	private Map<String, Object> commentDetail(Comment c) {
		return obj("comment", obj("id", c.id, "user", user(s.users.get(c.userId)), "item", item(s.items.get(c.itemId)),
				"content", c.content, "commentTime", c.time, "repliedCommentId", c.repliedCommentId), "likeCount",
				c.likers.size(), "likedByLogin", me != null && c.likers.contains(me.id));
	}

	/**
	 * Article HTML: text paragraphs and image blocks, one per line, in the form the app's image
	 * rewrite (ImageDownloadService, BaseOfflineDownloadService) matches.
	 */
	private String html(Item i) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < Math.max(i.body().size(), i.images().size()); k++) {
			if (k < i.body().size())
				b.append("<p>").append(i.body().get(k).replace("&", "&amp;").replace("<", "&lt;")).append("</p>\n");
			if (k < i.images().size())
				b.append("<p class=\"").append(IMAGE_CLASS).append("\"><a href=\"").append(image(i.images().get(k)))
						.append("\" target=\"_blank\"><img src=\"images/default.png\" alt=\"\"/><span></span></a></p>\n");
		}
		return b.toString();
	}

	private static String imageClass() {
		try (InputStream in = Api.class.getResourceAsStream(
				"/com/qualeto/android/model/service/ImageDownloadService$ImageDownloadRunnable.class")) {
			Matcher m = Pattern.compile("class=\"(\\w+-image)\"").matcher(new String(in.readAllBytes(), ISO_8859_1));
			m.find();
			return m.group(1);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// Lookups

	private String image(String name) {
		return base + "images/" + name + ".png";
	}

	private List<String> images(Item i) {
		return i.images().stream().map(this::image).toList();
	}

	/** Likes of an item, newest first: by users (named true), by devices (false) or all (null). */
	private List<Action> likesOf(String itemId, Boolean named) {
		return s.likes.stream().filter(a -> a.itemId().equals(itemId)
				&& (named == null || named == s.users.containsKey(a.actor())))
				.sorted(Comparator.comparingLong(Action::time).reversed()).toList();
	}

	private Action like(String itemId, String actor) {
		return s.likes.stream().filter(a -> a.itemId().equals(itemId) && a.actor().equals(actor)).findFirst()
				.orElse(null);
	}

	private String actor() {
		return me != null ? me.id : session != null ? "device:" + session.device() : null;
	}

	private List<Comment> commentsOf(String itemId) {
		return s.comments.stream().filter(c -> c.itemId.equals(itemId)).toList();
	}

	private List<WeiboComment> weiboOf(String itemId) {
		return s.weiboComments.stream().filter(w -> w.itemId().equals(itemId)).toList();
	}

	private Comment comment(String id) {
		return s.comments.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
	}

	private User byEmail(String email) {
		return s.users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email)).findFirst()
				.orElse(null);
	}

	private User byScreenName(String screenName) {
		return s.users.values().stream().filter(u -> u.screenName.equalsIgnoreCase(screenName)).findFirst()
				.orElse(null);
	}

	private User boundTo(String app, String account) {
		return s.users.values().stream().filter(u -> account.equals(u.bindings.get(app))).findFirst().orElse(null);
	}

	private User newUser(String name) {
		User u = new User("u" + (++seq));
		u.name = name != null ? name : u.id;
		u.imageName = u.id + ".png";
		u.description = "";
		s.users.put(u.id, u);
		return u;
	}

	private void newSession(String device, String userId) {
		String t = hex();
		sessions.put(t, new Session(device, userId));
		setCookie = "uid=\"" + t + "\"; Version=1; Path=/";
	}

	private String p(String key) {
		List<String> v = q.get(key);
		return v == null ? null : v.get(0);
	}

	private int intP(String key, int fallback) {
		return p(key) == null ? fallback : Integer.parseInt(p(key));
	}

	private static <T> List<T> page(List<T> list, int from, int size) {
		return from >= list.size() ? List.of() : list.subList(from, Math.min(list.size(), from + size));
	}

	private static String hex() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}
}
