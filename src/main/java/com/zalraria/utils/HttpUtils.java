/*
 * Sends blocking POST requests, either URL-encoded or multipart, over HttpURLConnection and
 * returns the body as UTF-8 text. open sets the shared timeouts and POST mode. readResponse
 * returns null for any status other than 200 and always disconnects. Any exception is printed and
 * turns into null.
 */
package com.zalraria.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * 同步HTTP请求（在工作线程中调用）。返回响应内容，出错时返回null。
 */
public class HttpUtils {
	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * 表单方式提交（application/x-www-form-urlencoded）
	 */
	public static String httpPost(String url, Map<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					// Entries with null values are left out of the body.
					if (e.getValue() == null) continue;
					if (body.length() > 0) body.append('&');
					body.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=').append(URLEncoder.encode(e.getValue(), CHARSET));
				}
			}
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			// Writing the body connects the request; readResponse then reads the status.
			conn.getOutputStream().write(body.toString().getBytes(CHARSET));
			return readResponse(conn);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * multipart/form-data方式提交：params为文本字段，files为文件字段（byte[]，按key命名）
	 */
	public static String post(String url, Map<String, String> params, Map<String, Object> files) {
		try {
			// A random UUID with its dashes removed, after a "----" prefix, so the boundary will
			// not match part data by chance.
			String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (e.getValue() == null) continue;
					// Each text field is sent as its own part with a text/plain header, then its
					// value and CRLF.
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\nContent-Type: text/plain; charset=" + CHARSET + "\r\n\r\n").getBytes(CHARSET));
					out.write(e.getValue().getBytes(CHARSET));
					out.write("\r\n".getBytes(CHARSET));
				}
			}
			if (files != null) {
				for (Map.Entry<String, Object> e : files.entrySet()) {
					// Only byte[] values are sent; other value types are skipped silently.
					if (!(e.getValue() instanceof byte[])) continue;
					// Each file part is named after its key, has filename key + ".jpg" and is
					// labelled image/jpeg, whatever the bytes hold.
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"; filename=\"" + e.getKey() + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(CHARSET));
					out.write((byte[]) e.getValue());
					out.write("\r\n".getBytes(CHARSET));
				}
			}
			// The closing boundary ends with "--", which tells the server no parts follow.
			out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
			out.flush();
			return readResponse(conn);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * Reads the whole body into memory in 4 KB chunks and decodes it as UTF-8.
	 */
	private static String readResponse(HttpURLConnection conn) throws Exception {
		try {
			int code = conn.getResponseCode();
			// Any non-200 status, including other 2xx codes, gives null without reading the body.
			if (code != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
			in.close();
			return new String(bos.toByteArray(), CHARSET);
		} finally {
			// Runs after both the return and an exception, so the connection is released either
			// way.
			conn.disconnect();
		}
	}
}
