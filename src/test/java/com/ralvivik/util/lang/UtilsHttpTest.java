/*
 * Runs the HTTP helpers of Utils against an in-process server that echoes each request's method,
 * raw query and body, and checks query string encoding and parsing.
 */
package com.ralvivik.util.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UtilsHttpTest {

	private static HttpServer server;
	private static String base;

	/**
	 * Answers "METHOD query body" on /echo; other paths give 404.
	 */
	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port on loopback; base is built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String body = IOUtils.toString(ex.getRequestBody(), "UTF-8");
				byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body).getBytes("UTF-8");
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * A LinkedHashMap keeps a, b, c in order in the encoded output; b needs escaping and c is
	 * null.
	 */
	private static Map<String, String> params() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("a", "1");
		m.put("b", "x y&");
		m.put("c", null);
		return m;
	}

	@Test
	public void getsAndPosts() {
		// A GET has an empty body, hence the trailing space; a POST has no query, so getRawQuery
		// gives null.
		assertEquals("GET q=1 ", Utils.httpGet(base + "/echo?q=1"));
		// The space becomes + and & becomes %26, and the null c is sent as an empty value.
		assertEquals("POST null a=1&b=x+y%26&c=", Utils.httpPost(base + "/echo", params()));
		assertEquals("POST null a=1&b=x+y%26&c=", Utils.httpPost(base + "/echo", params(), "UTF-8"));
		assertEquals("POST null raw", Utils.httpPost(base + "/echo", "raw"));
	}

	@Test
	public void failedRequestsAreUnchecked() {
		try {
			// The 404 from an unknown path surfaces as UncheckedException around an IOException.
			Utils.httpGet(base + "/none");
			fail();
		} catch (UncheckedException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		try {
			Utils.httpPost(base + "/none", "x");
			fail();
		} catch (UncheckedException expected) {
		}
		try {
			Utils.httpPost(base + "/echo", (String) null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void queryStrings() {
		assertEquals("a+b%26%C3%A9", Utils.urlencode("a b&\u00e9", "UTF-8"));
		// With these flags nothing is encoded and pairs are joined by &amp;.
		assertEquals("a=1&amp;b=x y&&amp;c=", Utils.toQueryString(params(), false, true, "UTF-8"));

		// a=b=c splits at the first =, d without = maps to null, the empty piece between && is
		// skipped, and the repeated e keeps its last value 2.
		Map<String, String> parsed = Utils.parseQueryString("a=b=c&d&&e=%20&e=2", true, "UTF-8");
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("a", "b=c");
		expected.put("d", null);
		expected.put("e", "2");
		assertEquals(expected, parsed);
		assertEquals("%20", Utils.parseQueryString("e=%20", false, "UTF-8").get("e"));
		assertTrue(Utils.parseQueryString(null, true, "UTF-8").isEmpty());
	}
}
