/*
 * Sends GET and POST requests to paths under the server's app/mobile/ base and returns each
 * response as a string or as a JSON tree. Every request is opened by createConnection, which first
 * checks connectivity and then adds the shared headers and, unless disabled, the stored cookie.
 * getResponseAsString reads the body, unwrapping gzip or deflate, and always disconnects
 * afterwards. getResponse then parses that body and copies the status code, Set-Cookie and
 * location headers into the root object. Parameter maps are URL-encoded by createParamSeq into
 * either a query string or a form body.
 */
package com.qualeto.android.model.helper;

import android.os.Build;

import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

public class HttpHelper {

	/**
	 * Keys that getResponse adds to the root JSON object; LOCATION_NAME is also the response
	 * header it reads.
	 */
	public static final String LOCATION_NAME = "location";
	public static final String RESPONSE_CODE_NAME = "responseCode";

	private static final String CRLF = "\r\n";

	public static final String COOKIE_NAME = "cookie";
	
	private static final String COOKIE_FIELD_NAME = "Set-Cookie";

	private JacksonMapper jacksonMapper;

	/**
	 * Headers set on every connection opened afterwards; putting the same field again replaces its
	 * value.
	 */
	private Map<String, String> extraHeaders;

	private NetworkHelper networkHelper;

	private String cookie;

	/**
	 * When true the stored cookie is kept but not sent.
	 */
	private boolean noCookie;

	public HttpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper) {
		this.jacksonMapper = jacksonMapper;
		this.networkHelper = networkHelper;
		this.extraHeaders = new HashMap<String, String>();
	}

	public void putExtraHeader(String field, String value) {
		extraHeaders.put(field, value);
	}

	/**
	 * Reads a system property and falls back to the default base, which ends in "/" so getUrl can
	 * append directly: path "user/x" becomes base + "app/mobile/user/x".
	 */
	protected String serverUrl() {
		return System.getProperty("qualeto.server.url", "http://www.server.example/");
	}

	private URL getUrl(String path) throws MalformedURLException {
		return new URL(serverUrl() + "app/" + "mobile/" + path);
	}

	public void setNoCookie(boolean noCookie) {
		this.noCookie = noCookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	private HttpURLConnection createConnection(URL url) throws IOException {
		// With no connected active network this throws NetworkErrorException before any socket is
		// opened; NetworkHelper may answer from a state up to two seconds old.
		if (!networkHelper.isConnected())
			throw new NetworkErrorException();

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Timeouts are in milliseconds: 20 s to connect, 200 s per read.
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(200000);
		conn.setRequestProperty("X-Mobile-App-Version", "Android " + Build.VERSION.RELEASE);
		// getResponseAsString unwraps whichever of these two encodings the server reports.
		conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
		// Applied after the default headers, so an extra header with the same name replaces them.
		for (Map.Entry<String, String> e : extraHeaders.entrySet())
			conn.setRequestProperty(e.getKey(), e.getValue());
		if (cookie != null && noCookie == false)
			conn.setRequestProperty("Cookie", cookie);
		return conn;
	}

	private HttpURLConnection createGetConnection(String path, Map<String, Object> httpParams) throws IOException {
		// An empty map adds no "?"; for example {q="a b"} gives path?q=a+b.
		String completePath = path + (httpParams.isEmpty() ? "" : "?" + createParamSeq(httpParams));
		URL url = getUrl(completePath);
		HttpURLConnection conn = createConnection(url);
		conn.setRequestMethod("GET");
		return conn;
	}

	public JsonNode get(String path, Map<String, Object> httpParams) throws IOException, JacksonMapper.JacksonException {
		return getResponse(createGetConnection(path, httpParams));
	}

	public String getAsString(String path, Map<String, Object> httpParams) throws IOException {
		return getResponseAsString(createGetConnection(path, httpParams));
	}

	/**
	 * Parses the tree returned by get through the mapper, with fieldName passed on unchanged.
	 */
	public <V> V get(String path, Map<String, Object> httpParams, TypeReference<V> valueTypeRef, String fieldName) throws JacksonMapper.JacksonException, IOException {
		return jacksonMapper.fromJson(get(path, httpParams), valueTypeRef, fieldName);
	}

	public <V> V get(String path, Map<String, Object> httpParams, Class<V> valueClass, String fieldName) throws JacksonMapper.JacksonException, IOException {
		return jacksonMapper.fromJson(get(path, httpParams), valueClass, fieldName);
	}

	private HttpURLConnection createPostConnection(String path) throws IOException {
		URL url = getUrl(path);
		HttpURLConnection conn = createConnection(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Redirects are not followed, so a 3xx status and its Location header reach getResponse.
		conn.setInstanceFollowRedirects(false);
		return conn;
	}

	public <V> V multipartPost(String path, byte[] data, String filename, String contentType, Class<V> valueClass, String fieldName) throws IOException {
		HttpURLConnection conn = createPostConnection(path);

		// The boundary is the current time in hex, prefixed with four dashes.
		String boundary = "----" + Long.toHexString(System.currentTimeMillis());
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		String boundaryLine = "--" + boundary + CRLF;
		String dispositionHeader = "Content-Disposition: form-data; " + "name=\"file\"; filename=\"" + filename + "\"" + CRLF;
		String contentTypeHeader = "Content-Type: " + contentType + CRLF + CRLF;
		// The framing is measured in bytes with the platform default charset, and those same
		// arrays are written, so Content-Length matches the body.
		byte[] headerData = (boundaryLine + dispositionHeader + contentTypeHeader).getBytes();
		byte[] footerData = (CRLF + "--" + boundary + "--" + CRLF).getBytes();
		conn.setRequestProperty("Content-Length", String.valueOf(headerData.length + data.length + footerData.length));

		OutputStream output = null;
		try {
			output = conn.getOutputStream();
			output.write(headerData);
			output.write(data);
			output.write(footerData);
			output.flush();
		} catch (IOException e) {
			// On a write failure the connection is dropped and the error rethrown; the finally
			// block closes the stream in either case.
			conn.disconnect();
			throw e;
		} finally {
			IOUtils.closeQuietly(output);
		}
		// The response is read only after the body stream is closed, and getResponse disconnects
		// the connection.
		return jacksonMapper.fromJson(getResponse(conn), valueClass, fieldName);
	}

	private HttpURLConnection doPost(String path, Map<String, Object> httpParams) throws IOException {
		HttpURLConnection conn = createPostConnection(path);
		// An empty map sends no body and no Content-Type, but the request is still a POST.
		if (!httpParams.isEmpty()) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream output = null;
			try {
				output = conn.getOutputStream();
				IOUtils.write(createParamSeq(httpParams).getBytes("UTF-8"), output);
				output.flush();
			} catch (IOException e) {
				conn.disconnect();
				throw e;
			} finally {
				IOUtils.closeQuietly(output);
			}
		}
		return conn;
	}

	public JsonNode post(String path, Map<String, Object> httpParams) throws IOException, JacksonMapper.JacksonException {
		return getResponse(doPost(path, httpParams));
	}

	public String postAsString(String path, Map<String, Object> httpParams) throws IOException {
		return getResponseAsString(doPost(path, httpParams));
	}

	public void postNoResponse(String path, Map<String, Object> httpParams) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = doPost(path, httpParams);
			// Asking for the status code sends the request and waits for it; the body is ignored,
			// and the connection is disconnected even if this throws.
			conn.getResponseCode();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private String getResponseAsString(HttpURLConnection conn) throws IOException {
		InputStream input = null;
		try {
			// HttpURLConnection throws here for statuses of 400 or above, so such responses reach
			// callers as IOException.
			input = conn.getInputStream();
			String cookie = conn.getHeaderField(COOKIE_FIELD_NAME);
			// A Set-Cookie containing uid="" is treated as a lost session and raises
			// AuthenticationException; the finally block still closes and disconnects.
			if (cookie != null && cookie.contains("uid=\"\""))
				throw new AuthenticationException();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				input = new GZIPInputStream(input);
			} else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
				// nowrap=true reads raw deflate data that has no zlib header.
				input = new InflaterInputStream(input, new Inflater(true));
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			return IOUtils.toString(input, "UTF-8");
		} finally {
			IOUtils.closeQuietly(input);
			// Each connection serves exactly one response, because it is disconnected here.
			conn.disconnect();
		}
	}

	public JsonNode getResponse(HttpURLConnection conn) throws IOException, JacksonMapper.JacksonException {
		String response = getResponseAsString(conn);
		// An empty body is replaced by "{}", so callers still get an object that carries the added
		// metadata.
		if(response.length() == 0) {
			response = "{}";
		}
		// The root must be a JSON object; an array or scalar root fails the casts below with
		// ClassCastException.
		JsonNode rootNode = jacksonMapper.createNode(response);
		((ObjectNode) rootNode).put(RESPONSE_CODE_NAME, conn.getResponseCode());
		((ObjectNode) rootNode).put(COOKIE_NAME, conn.getHeaderField(COOKIE_FIELD_NAME));
		((ObjectNode) rootNode).put(LOCATION_NAME, conn.getHeaderField(LOCATION_NAME));
		return rootNode;
	}

	/**
	 * Null values are skipped and a Collection repeats its key, so {tag=[a,b]} gives tag=a&tag=b;
	 * the order follows the map's iteration order.
	 */
	private String createParamSeq(Map<String, Object> httpParams) {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, Object> param : httpParams.entrySet()) {
			Object value = param.getValue();
			if(value != null) {
				if (value instanceof Collection) {
					Collection<?> collection = (Collection<?>) value;
					for (Object o : collection) {
						appendParam(data, param.getKey(), o);
					}
				} else {
					appendParam(data, param.getKey(), param.getValue());
				}
			}
		}
		String sequence = "";
		if (data.length() > 0)
			sequence = data.substring(0, data.length() - 1);
		return sequence;
	}

	private void appendParam(StringBuilder data, String key, Object value) {
		try {
			// Only the value is URL-encoded; the key is inserted as given.
			data.append(key + "=" + URLEncoder.encode(value.toString(), "UTF-8") + "&");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is supported on every Java platform, so this only turns the checked exception
			// into an unchecked one.
			throw new RuntimeException(e);
		}

	}

	public String getCookie() {
		return cookie;
	}

	/**
	 * Raised by getResponseAsString for the emptied uid cookie; it extends IOException, so
	 * existing IOException handlers also catch it.
	 */
	public static class AuthenticationException extends IOException {

		private static final long serialVersionUID = 5708198564878146725L;

	}

	/**
	 * Raised by createConnection when NetworkHelper reports no connection.
	 */
	public static class NetworkErrorException extends IOException {

		private static final long serialVersionUID = 752159946023801924L;

	}

}
