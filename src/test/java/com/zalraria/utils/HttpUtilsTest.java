/*
 * Starts a JDK HttpServer on a free loopback port. Its /echo context stores each request's
 * Content-Type and raw body and answers {"success":true}. Tests post through HttpUtils, then parse
 * the stored body themselves. start and stop run around every test.
 */
package com.zalraria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form and multipart posts, read back by a local server that answers with what it received. */
public class HttpUtilsTest {
	private HttpServer server;
	private String url;
	private String contentType;
	private byte[] body;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; the URL reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			// The handler fills these fields before it responds, so they are set once the post
			// call has returned.
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			body = readAll(exchange.getRequestBody());
			byte[] answer = "{\"success\":true}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void formPostSendsEncodedFieldsAndReturnsBody() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("cmd", "login");
		// The value holds a space, an ampersand and an equals sign; unencoded, these would break
		// the split below.
		params.put("name", "商户 A&B=1");
		assertEquals("{\"success\":true}", HttpUtils.httpPost(url, params));
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		Map<String, String> got = new HashMap<String, String>();
		for (String pair : new String(body, "UTF-8").split("&")) {
			// Limit 2 splits on the first '=' only.
			String[] kv = pair.split("=", 2);
			got.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		// Map equality ignores order, so the LinkedHashMap compares equal to the HashMap.
		assertEquals(params, got);
	}

	@Test
	public void multipartPostSendsTextAndFileParts() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "signature");
		Map<String, Object> files = new HashMap<String, Object>();
		// The bytes include 0x00 and CR LF, so any text conversion or line-ending change would
		// alter the part.
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 0x00, 0x0D, 0x0A, (byte) 0xFF, (byte) 0xD9};
		files.put("pic", jpeg);
		assertEquals("{\"success\":true}", HttpUtils.post(url, params, files));

		// 9 is the length of "boundary=".
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		// ISO-8859-1 maps each byte to one char, so comparing strings compares bytes.
		String raw = new String(body, "ISO-8859-1");
		Map<String, String> parts = new HashMap<String, String>();
		for (String part : raw.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			// The preamble and the closing "--\r\n" have no blank line ending a header block, so
			// they are skipped.
			if (head < 0) continue;
			String headers = part.substring(0, head);
			String name = headers.replaceAll("(?s).*? name=\"([^\"]*)\".*", "$1");
			// The last two characters dropped are the CR LF before the next boundary.
			parts.put(name, part.substring(head + 4, part.length() - 2));
		}
		assertEquals("signature", parts.get("cmd"));
		assertEquals(new String(jpeg, "ISO-8859-1"), parts.get("pic"));
		// The body must end with the closing delimiter.
		assertTrue(raw.endsWith("--" + boundary + "--\r\n"));
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
