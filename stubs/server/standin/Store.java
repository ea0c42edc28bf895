// Stand-in for the app's server, which can't be had (tests and the start command only): its
// in-memory state, seeded from data.json beside this file. Tests read and change these fields.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public final class Store {

	public static final class User {
		public final String id;
		public String name, screenName, email, password, imageName, description;
		public boolean legacy, syncComment;
		/** Bound apps: "SINA"/"QQ" to the account name there. */
		public final Map<String, String> bindings = new ConcurrentHashMap<>();
		/** Weibo sync settings per app: likeFormat, syncLike, syncComment, syncCommentLike. */
		public final Map<String, Map<String, Object>> appSettings = new ConcurrentHashMap<>();
		public final Set<String> prompts = ConcurrentHashMap.newKeySet();
		/** Ids of the users this one follows. */
		public final List<String> followings = new CopyOnWriteArrayList<>();
		/** The uploaded avatar, served for imageName. */
		public byte[] avatar;

		User(String id) {
			this.id = id;
		}
	}

	public record Category(String id, String name, String image) {
	}

	public record Item(String id, String categoryId, String title, String site, long time, List<String> images,
			List<String> body) {
	}

	public static final class Comment {
		public final String id, itemId, userId, repliedCommentId, content;
		public final long time;
		/** Ids of the users who like it, in order. */
		public final CopyOnWriteArrayList<String> likers = new CopyOnWriteArrayList<>();

		Comment(String id, String itemId, String userId, String repliedCommentId, String content, long time) {
			this.id = id;
			this.itemId = itemId;
			this.userId = userId;
			this.repliedCommentId = repliedCommentId;
			this.content = content;
			this.time = time;
		}
	}

	/** A like or a view; actor is a user id, or "device:" + the device id of an anonymous session. */
	public record Action(String itemId, String actor, long time) {
	}

	public record WeiboComment(String itemId, String avatar, String weiboName, String screenName, boolean verified,
			String content, long time) {
	}

	public final Map<String, Category> categories = new LinkedHashMap<>();
	public final Map<String, Item> items = new LinkedHashMap<>();
	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final List<Comment> comments = new CopyOnWriteArrayList<>();
	public final List<WeiboComment> weiboComments = new CopyOnWriteArrayList<>();
	public final List<Action> likes = new CopyOnWriteArrayList<>();
	public final List<Action> views = new CopyOnWriteArrayList<>();
	/** Posted parameters (first values) plus "user" = the sender's user name. */
	public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
	public final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();
	public final List<Map<String, String>> shares = new CopyOnWriteArrayList<>();
	/** The account the Sina/QQ sign-in pages authorize when nobody is logged in. */
	public final Map<String, String> oauthAccounts = new HashMap<>();
	/** android/update answer; downloadUrl null = the server's own dummy APK. */
	public volatile String updateState = "NEWEST", releaseNote = "", newestVersion = "1.0", downloadUrl;

	Store() throws IOException {
		JsonNode d;
		try (InputStream in = Store.class.getResourceAsStream("data.json")) {
			d = new ObjectMapper().readTree(in);
		}
		long now = System.currentTimeMillis();
		for (JsonNode n : d.get("categories"))
			categories.put(text(n, "id"), new Category(text(n, "id"), text(n, "name"), text(n, "image")));
		for (JsonNode n : d.get("articles"))
			items.put(text(n, "id"), new Item(text(n, "id"), text(n, "cat"), text(n, "title"), text(n, "site"),
					ago(now, n), strings(n.get("images")), strings(n.get("body"))));
		for (JsonNode n : d.get("users")) {
			User u = new User(text(n, "id"));
			u.name = text(n, "name");
			u.screenName = text(n, "screenName");
			u.email = text(n, "email");
			u.password = text(n, "password");
			u.imageName = text(n, "imageName");
			u.description = text(n, "description");
			u.legacy = n.path("legacy").asBoolean();
			for (Iterator<Map.Entry<String, JsonNode>> i = n.path("bindings").getFields(); i.hasNext();) {
				Map.Entry<String, JsonNode> e = i.next();
				u.bindings.put(e.getKey(), e.getValue().asText());
			}
			u.prompts.addAll(strings(n.get("prompts")));
			u.followings.addAll(strings(n.get("follows")));
			users.put(u.id, u);
		}
		for (Iterator<Map.Entry<String, JsonNode>> i = d.path("oauth").getFields(); i.hasNext();) {
			Map.Entry<String, JsonNode> e = i.next();
			oauthAccounts.put(e.getKey(), e.getValue().asText());
		}
		for (JsonNode n : d.get("likes"))
			likes.add(new Action(text(n, "item"), n.has("user") ? text(n, "user") : "device:" + text(n, "device"),
					ago(now, n)));
		for (JsonNode n : d.get("comments")) {
			Comment c = new Comment(text(n, "id"), text(n, "item"), text(n, "user"), text(n, "replyTo"),
					text(n, "content"), ago(now, n));
			c.likers.addAll(strings(n.get("likers")));
			comments.add(c);
		}
		for (JsonNode n : d.get("weiboComments"))
			weiboComments.add(new WeiboComment(text(n, "item"), text(n, "avatar"), text(n, "weiboName"),
					text(n, "screenName"), n.path("verified").asBoolean(), text(n, "content"), ago(now, n)));
	}

	/** A user by id, name, e-mail or screen name; null if none. */
	public User user(String key) {
		for (User u : users.values())
			if (key != null && (key.equals(u.id) || key.equals(u.name) || key.equalsIgnoreCase(u.email)
					|| key.equalsIgnoreCase(u.screenName)))
				return u;
		return null;
	}

	/** The names of the images under images/ (without ".png"). */
	Set<String> imageNames() {
		Set<String> names = new LinkedHashSet<>();
		for (Category c : categories.values())
			names.add(c.image());
		for (Item i : items.values())
			names.addAll(i.images());
		for (WeiboComment w : weiboComments)
			names.add(w.avatar());
		return names;
	}

	private static long ago(long now, JsonNode n) {
		return now - n.path("ago").asLong() * 60000;
	}

	private static String text(JsonNode n, String field) {
		JsonNode v = n.get(field);
		return v == null || v.isNull() ? null : v.asText();
	}

	private static List<String> strings(JsonNode array) {
		List<String> list = new ArrayList<>();
		if (array != null)
			for (JsonNode v : array)
				list.add(v.asText());
		return list;
	}
}
