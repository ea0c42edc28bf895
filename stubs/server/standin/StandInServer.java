// Stand-in for the app's server, which can't be had (tests and the start command only): an HTTP
// server on 127.0.0.1 (free port) that answers app/mobile/ (see Api), serves the images its data
// names, the avatars under profile_images/, the Sina/QQ sign-in pages and a dummy APK, and keeps
// a record of the requests it received.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {

	/**
	 * A received request. path is relative to the base URL, without "app/mobile/" for API calls
	 * (e.g. "comment/add", "images/a101-1.png"); user is the name of the cookie's user, or null.
	 */
	public record Request(String method, String path, Map<String, List<String>> params, String user) {
	}

	record Reply(int status, String type, byte[] body, String cookie) {
	}

	private static final String API = "app/mobile/";
	private static final Pattern UID = Pattern.compile("(?:^|[;,\\s])uid=\"?([^\";,\\s]*)");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final int[] COLOURS = { 0x4A90D9, 0xE07A5F, 0x81B29A, 0xF2CC8F, 0x9B72CF, 0x3D405B, 0xE5989B,
			0x5FA8A8 };
	/** An empty zip archive: the dummy APK. */
	private static final byte[] APK = Arrays.copyOf(new byte[] { 'P', 'K', 5, 6 }, 22);

	/** The state; tests read and change it. */
	public final Store store;
	private final Api api;
	private final HttpServer http;
	private final ExecutorService pool;
	private final String baseUrl;
	private final Set<String> imageNames;
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

	private StandInServer() throws IOException {
		store = new Store();
		imageNames = store.imageNames();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		api = new Api(store, baseUrl);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		http.start();
	}

	/** Starts a server with the seeded data on a free port of 127.0.0.1. */
	public static StandInServer start() throws IOException {
		return new StandInServer();
	}

	/** "http://127.0.0.1:PORT/": the app's server URL and the host of its static files. */
	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public List<Request> requests() {
		return new ArrayList<>(requests);
	}

	public List<Request> requests(String path) {
		return requests.stream().filter(r -> r.path().equals(path)).toList();
	}

	/** The next app/mobile/ response ends its session: Set-Cookie uid="" and no other work. */
	public void expireNextResponse() {
		synchronized (api) {
			api.expireNext = true;
		}
	}

	/** Sets the android/update answer; a null downloadUrl serves this server's dummy APK. */
	public void setUpdate(String versionState, String downloadUrl) {
		store.updateState = versionState;
		store.downloadUrl = downloadUrl;
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, List<String>> params = new LinkedHashMap<>();
			form(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] upload = null;
			if (type != null && type.startsWith("multipart/form-data"))
				upload = multipart(body, type, params);
			else
				form(new String(body, UTF_8), params);
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			Matcher m = UID.matcher(cookies == null ? "" : String.join("; ", cookies));
			String token = m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
			boolean isApi = path.startsWith(API);
			if (isApi)
				path = path.substring(API.length());
			Store.User user = api.userOf(token);
			requests.add(new Request(ex.getRequestMethod(), path, params, user == null ? null : user.name));
			reply = isApi ? api.handle(ex.getRequestMethod(), path, params, token, upload) : file(path, params);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8), null);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		if (reply.cookie() != null)
			ex.getResponseHeaders().set("Set-Cookie", reply.cookie());
		ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body());
		}
	}

	private Reply file(String path, Map<String, List<String>> params) {
		if (path.startsWith("images/") && path.endsWith(".png")
				&& imageNames.contains(path.substring(7, path.length() - 4)))
			return png(path, 160, 120);
		if (path.matches("profile_images/[bm].+"))
			for (Store.User u : store.users.values())
				if (path.substring(16).equals(u.imageName))
					return u.avatar != null ? new Reply(200, "image/png", u.avatar, null) : png(u.imageName, 100, 100);
		if (path.equals("download/app.apk"))
			return new Reply(200, "application/vnd.android.package-archive", APK, null);
		if (path.equals("oauth/authorize") && params.containsKey("next")) {
			// The provider's sign-in page: it goes on to the app's callback URL by itself.
			return page("<p>" + escape(String.join("", params.getOrDefault("app", List.of())) + " 授权："
					+ String.join("", params.getOrDefault("account", List.of()))) + "</p><a id=\"go\" href=\""
					+ escape(params.get("next").get(0))
					+ "\">授权并登录</a><script>location.href = document.getElementById('go').href;</script>");
		}
		if (path.equals("oauth/callback"))
			return page("<p>授权完成</p>");
		return new Reply(404, "text/plain", new byte[0], null);
	}

	private static Reply page(String body) {
		return new Reply(200, "text/html;charset=UTF-8",
				("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>授权</title></head><body>" + body
						+ "</body></html>").getBytes(UTF_8), null);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** A solid-colour PNG placeholder, its colour picked by name. */
	private Reply png(String name, int width, int height) {
		return new Reply(200, "image/png", pngs.computeIfAbsent(name, n -> {
			int rgb = COLOURS[Math.floorMod(n.hashCode(), COLOURS.length)];
			byte[] raw = new byte[(width * 3 + 1) * height];
			for (int i = 0; i < raw.length; i++) {
				int x = i % (width * 3 + 1);
				raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				d.write(raw);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}), null);
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(type.getBytes(UTF_8));
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** Adds the pairs of a query string or urlencoded body; keys may repeat (itemId[]=a&itemId[]=b). */
	private static void form(String s, Map<String, List<String>> params) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<>())
					.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
	}

	/** Reads a multipart body: text parts go to params, the bytes of the part "file" are returned. */
	private static byte[] multipart(byte[] body, String type, Map<String, List<String>> params) {
		byte[] delimiter = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(UTF_8);
		byte[] file = null;
		for (int i = indexOf(body, delimiter, 0), next; i >= 0; i = next) {
			next = indexOf(body, delimiter, i + delimiter.length);
			int head = indexOf(body, "\r\n\r\n".getBytes(UTF_8), i);
			if (next < 0 || head < 0 || head > next)
				break;
			Matcher m = PART_NAME.matcher(new String(body, i, head - i, UTF_8));
			byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
			if (!m.find())
				continue;
			if (m.group(1).equals("file"))
				file = content;
			else
				params.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(new String(content, UTF_8));
		}
		return file;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
