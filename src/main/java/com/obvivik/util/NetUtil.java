/*
 * Sends a form POST and reads the whole answer as UTF-8 text. An I/O failure reaches the caller as
 * IOException, while a status other than 200 becomes null.
 */
package com.obvivik.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetUtil {
	private static final int CONNECT_TIMEOUT = 10000, READ_TIMEOUT = 20000;

	/**
	 * Posts params as a UTF-8 form to url and returns the answer's body, or null when the answer
	 * is not 200. A null value is sent as an empty one.
	 */
	public static String doConn(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Keys and values are URL-encoded separately. For example, {q: "a b", n: null} gives
			// "q=a+b&n=", in the map's iteration order.
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
			if (entry.getValue() != null) {
				form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		byte[] body = form.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length mode sends the byte count as Content-Length and streams the body. The
			// count must be of the encoded UTF-8 bytes, not of the characters.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// getResponseCode waits for the answer, which comes only after the body has been
			// written and closed.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				answer.write(buf, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			// The connection is disconnected on every path, including a thrown exception or a null
			// return.
			conn.disconnect();
		}
	}
}
