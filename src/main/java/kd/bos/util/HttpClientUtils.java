/*
 * Small HTTP client over HttpURLConnection: get and post both go through send, which sets the
 * method and headers, writes a UTF-8 body when one is given, and returns the response body decoded
 * as UTF-8. The connection is disconnected after reading, even when reading fails, and a status of
 * 400 or more makes getInputStream throw an IOException.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.io.IOUtils;

public class HttpClientUtils {
	public static String get(String url) throws IOException {
		return send(url, "GET", Collections.emptyMap(), null);
	}

	/**
	 * Sends the params form-encoded in the body and returns the response body.
	 */
	public static String post(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
		StringJoiner form = new StringJoiner("&");
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Keys and values are URL-encoded, so the pair "a b" and "x&y" becomes a+b=x%26y.
			form.add(URLEncoder.encode(param.getKey(), "UTF-8") + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return send(url, "POST", headers, form.toString());
	}

	private static String send(String url, String method, Map<String, String> headers, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		headers.forEach(connection::setRequestProperty);
		if (body != null) {
			connection.setDoOutput(true);
			// Set after the caller's headers, so it replaces any Content-Type they gave.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}
}
