/*
 * Integration tests that start real loopback servers once per class and check each
 * ApacheHttpClient overload by reading back the echo the server returns. start makes a throwaway
 * certificate, points the JVM truststore at it, and brings up the http server, the https server
 * and the proxy thread; stop shuts them down after all tests. Each test asserts on substrings of
 * the returned echo, or of the static field last when the return value is not used. Proxy tests
 * also read the tunnelled flag set by the pump threads. Both fields are volatile because server
 * and pump threads write them while the test thread reads them.
 */
package com.lc.ibps.components.httpclient.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient.HeaderBuilder;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient.MapBuilder;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient.NameValuePairBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls ApacheHttpClient against an echo server on loopback, over http and https. The echo is the
 * method, the request URI, the access_token, X-Test and Content-Type headers, then the body.
 * /status answers 404, /slow answers after 3 s, and a "set" query parameter becomes a Set-Cookie.
 * A CONNECT proxy on loopback tunnels to the https server and marks each request that it carries.
 */
public class ApacheHttpClientTest {

	private static HttpServer http;
	private static HttpsServer https;
	private static String httpUrl;
	private static String httpsUrl;
	private static ServerSocket proxy;
	/**
	 * Echo text of the most recent request handled by either server, read after calls whose return
	 * value is not checked.
	 */
	private static volatile String last;
	/**
	 * Set by the pump threads whenever bytes pass through the proxy; assertTunnelled clears it
	 * before each call.
	 */
	private static volatile boolean tunnelled;
	private static File upload;

	/**
	 * Built per test instance; the X-Test header comes back as x=v in the echo.
	 */
	private final Header[] headers = HeaderBuilder.create().add("X-Test", "v").build();
	/**
	 * The space in v w is expected as v+w once the client form-encodes the pairs.
	 */
	private final List<NameValuePair> pairs = NameValuePairBuilder.create().add("k", "v w").build();
	private final Map<String, Object> json = MapBuilder.create().put("k", "v").build();

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("httpclient").toFile();
		File store = new File(dir, "localhost.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit",
				"-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The same keystore serves as the JVM-wide truststore so clients accept the server
		// certificate; these properties only count if set before the default SSL context is first
		// built.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store.toPath())) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source leave those to the JSSE defaults; only the key
		// managers matter for the server.
		ssl.init(kmf.getKeyManagers(), null, null);

		// Port 0 asks for a free port; the real ports are read back below to build the base URLs.
		InetSocketAddress localhost = new InetSocketAddress(InetAddress.getByName("localhost"), 0);
		http = HttpServer.create(localhost, 0);
		https = HttpsServer.create(localhost, 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[]{http, https}) {
			server.createContext("/", ApacheHttpClientTest::echo);
			// A cached pool runs exchanges on separate threads, so a sleeping /slow request does
			// not hold up other requests.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		httpUrl = "http://localhost:" + http.getAddress().getPort();
		httpsUrl = "https://localhost:" + https.getAddress().getPort();
		// The tunnel thread is a daemon so its blocking accept cannot keep the JVM alive.
		proxy = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		Thread tunnel = new Thread(ApacheHttpClientTest::tunnel);
		tunnel.setDaemon(true);
		tunnel.start();
		upload = new File(dir, "upload.txt");
		Files.write(upload.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() throws IOException {
		http.stop(0);
		https.stop(0);
		// Closing the listener makes the pending accept throw, which ends the tunnel loop.
		proxy.close();
	}

	/**
	 * Handles one CONNECT at a time: reads the request head byte by byte up to the blank line,
	 * takes host and port from the request target, opens a socket there and answers 200, then
	 * leaves two pump threads copying both ways so it can accept the next client. For CONNECT
	 * localhost:8443 HTTP/1.1 the target splits into localhost and 8443.
	 */
	private static void tunnel() {
		while (true) {
			try {
				Socket client = proxy.accept();
				InputStream in = client.getInputStream();
				StringBuilder head = new StringBuilder();
				for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
					head.append((char) c);
				}
				String[] target = head.toString().split(" ")[1].split(":");
				Socket server = new Socket(target[0], Integer.parseInt(target[1]));
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				pump(client, server);
				pump(server, client);
			} catch (IOException e) {
				// Any I/O error, including the one raised when stop closes the listener, ends the
				// proxy thread.
				return;
			}
		}
	}

	/**
	 * Copies one direction until end of stream; try-with-resources then closes both streams, which
	 * closes both sockets and so ends the opposite pump too.
	 */
	private static void pump(Socket from, Socket to) {
		new Thread(() -> {
			try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					tunnelled = true;
					out.write(buf, 0, n);
				}
			} catch (IOException ignored) {
				// the other side closed the tunnel
			}
		}).start();
	}

	/**
	 * Serves every path on both servers: drains the body, adds a cookie for a set= query, delays
	 * /slow, records the summary in last, then sends it back as the body with an exact length.
	 */
	private static void echo(HttpExchange ex) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the body; an empty body leaves the echo ending in a bare
		// newline.
		for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
			body.write(buf, 0, n);
		}
		String query = ex.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("set=")) {
			// The value after set= is URL-decoded into the header, e.g. set=a%3D1%3B+Path%3D%2F
			// gives Set-Cookie: a=1; Path=/.
			ex.getResponseHeaders().add("Set-Cookie", URLDecoder.decode(query.substring(4), "UTF-8"));
		}
		if (ex.getRequestURI().getPath().equals("/slow")) {
			try {
				// Three seconds outlasts the timeout of 1 used in socketTimeoutThrows, so the
				// client gives up first.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Missing headers print as null, so token=null means no access_token header and type=null
		// means no Content-Type; the URI is echoed as received, so a proxied plain-http request
		// shows its absolute form.
		last = ex.getRequestMethod() + " " + ex.getRequestURI() + " token=" + ex.getRequestHeaders().getFirst("access_token")
				+ " x=" + ex.getRequestHeaders().getFirst("X-Test") + " type=" + ex.getRequestHeaders().getFirst("Content-Type")
				+ "\n" + body.toString("UTF-8");
		byte[] out = last.getBytes(StandardCharsets.UTF_8);
		// The body is sent even with 404, which lets the https test see the echo while the http
		// calls are expected to throw.
		ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/status") ? 404 : 200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/**
	 * Fails on the first missing part, printing that part and the whole text.
	 */
	private static void assertHas(String text, String... parts) {
		for (String part : parts) {
			assertTrue("'" + part + "' not in:\n" + text, text.contains(part));
		}
	}

	@Test
	public void getWithHeaders() {
		assertHas(ApacheHttpClient.doGet(httpUrl + "/h", headers), "GET /h token=null x=v");
		assertHas(ApacheHttpClient.doGet(httpsUrl + "/h", headers), "GET /h token=null x=v");
	}

	@Test
	public void getWithParamsAndTimeouts() {
		Map<String, String> params = new HashMap<>();
		params.put("q", "a b");
		// The space in a b is expected as + in the query; a single parameter keeps HashMap order
		// out of it.
		assertHas(ApacheHttpClient.doGet(httpUrl + "/q", params, 5, 5, headers), "GET /q?q=a+b token=null x=v");
		assertHas(ApacheHttpClient.executeHttpsGet(httpsUrl + "/q", 5, 5, params, headers), "GET /q?q=a+b token=null x=v");
	}

	@Test
	public void getAndPostThroughProxy() throws Exception {
		int port = http.getAddress().getPort();
		// For plain http the echo server itself acts as the proxy: the client sends the absolute
		// URI, so proxied.test never has to resolve and appears in the echo.
		assertHas(ApacheHttpClient.doGet("http://proxied.test/p", "localhost", port, null, null, 5, 5, headers),
				"GET http://proxied.test/p token=null x=v");
		assertHas(ApacheHttpClient.doPost("http://proxied.test/f", "tok", "localhost", port, "http", pairs, null),
				"POST http://proxied.test/f token=tok", "k=v+w");
		// For https the client must open a CONNECT tunnel through the loopback proxy, and
		// assertTunnelled checks that bytes really went through it.
		int tunnel = proxy.getLocalPort();
		assertTunnelled(() -> ApacheHttpClient.doGet(httpsUrl + "/p", "localhost", tunnel, null, null, 5, 5, headers), "GET /p");
		assertTunnelled(() -> ApacheHttpClient.doGet(httpsUrl + "/p", "tok", "localhost", tunnel, null, 5, 5, null), "GET /p token=tok");
		assertTunnelled(() -> ApacheHttpClient.doPost(httpsUrl + "/f", "localhost", tunnel, null, pairs, null, 5, 5, headers), "k=v+w");
		assertTunnelled(() -> ApacheHttpClient.doPost(httpsUrl + "/j", "localhost", tunnel, null, json, null, 5, 5, headers), "{\"k\":\"v\"}");
		assertTunnelled(() -> EntityUtils.toString(ApacheHttpClient.executeHttpsPostResponse(httpsUrl + "/r", "localhost", tunnel, null,
				json, null, 5, 5, headers).getEntity()), "POST /r");
		assertTunnelled(() -> ApacheHttpClient.doPost(httpsUrl + "/f", "tok", "localhost", tunnel, null, pairs, null), "token=tok");
		assertTunnelled(() -> ApacheHttpClient.doPost(httpsUrl + "/j", "tok", "localhost", tunnel, null, json, null), "token=tok");
	}

	private static void assertTunnelled(Callable<String> call, String echo) throws Exception {
		// Cleared first so only this call's traffic can set it; this relies on tests running one
		// after another.
		tunnelled = false;
		assertHas(call.call(), echo);
		assertTrue("not through the proxy", tunnelled);
	}

	@Test
	public void getWithToken() {
		Map<String, String> params = new HashMap<>();
		params.put("q", "1");
		assertHas(ApacheHttpClient.doGet(httpUrl + "/t", "tok"), "GET /t token=tok");
		assertHas(ApacheHttpClient.doGet(httpsUrl + "/t", "tok"), "GET /t token=tok");
		assertHas(ApacheHttpClient.doGet(httpUrl + "/t", "tok", 5, 5, params), "GET /t?q=1 token=tok");
		assertHas(ApacheHttpClient.doGet(httpsUrl + "/t", "tok", 5, 5, params), "GET /t?q=1 token=tok");
	}

	@Test
	public void postFormAndEmpty() {
		// The form body is expected with an explicit UTF-8 charset in Content-Type.
		String form = "type=application/x-www-form-urlencoded; charset=UTF-8\nk=v+w";
		assertHas(ApacheHttpClient.doPost(httpUrl + "/f", pairs, 5, 5, headers), "POST /f token=null x=v " + form);
		assertHas(ApacheHttpClient.doPost(httpsUrl + "/f", pairs, 5, 5, headers), "POST /f token=null x=v " + form);
		// The echo ending right after type=null shows that neither a Content-Type nor a body was
		// sent.
		assertTrue(ApacheHttpClient.doPost(httpUrl + "/e", 5, 5, headers).endsWith("x=v type=null\n"));
		List<NameValuePair> chinese = NameValuePairBuilder.create().add("k", "\u4e2d").build();
		// A non-ASCII value is expected percent-encoded as its UTF-8 bytes.
		assertHas(ApacheHttpClient.doPost(httpUrl + "/f", chinese, 5, 5, headers), "\nk=%E4%B8%AD");
	}

	@Test
	public void postJson() {
		String body = "type=application/json; charset=UTF-8\n{\"k\":\"v\"}";
		assertHas(ApacheHttpClient.doPost(httpUrl + "/j", json, 5, 5, headers), "POST /j token=null x=v " + body);
		assertHas(ApacheHttpClient.doPost(httpsUrl + "/j", json, 5, 5, headers), "POST /j token=null x=v " + body);
	}

	@Test
	public void uploadFile() {
		ApacheHttpClient.doPost(httpUrl + "/u", pairs, upload, 5, 5, headers);
		// The multipart body recorded in last must hold the file part with its filename and the
		// form field.
		assertHas(last, "POST /u token=null x=v type=multipart/form-data", "filename=\"upload.txt\"", "file content",
				"name=\"k\"", "v w");
		// With a JSON map and a file, the map is expected as a part named param and the file as a
		// part named file.
		assertHas(ApacheHttpClient.doPost(httpsUrl + "/u", null, null, null, json, upload, 5, 5, headers),
				"type=multipart/form-data", "name=\"file\"", "file content", "name=\"param\"", "{\"k\":\"v\"}");
	}

	@Test
	public void postWithToken() {
		// Token-only POST: no X-Test header, no Content-Type and an empty body.
		assertTrue(ApacheHttpClient.doPost(httpUrl + "/t", "tok").endsWith("token=tok x=null type=null\n"));
		assertHas(ApacheHttpClient.doPost(httpsUrl + "/t", "tok", pairs), "POST /t token=tok", "\nk=v+w");
		assertHas(ApacheHttpClient.doPost(httpUrl + "/t", "tok", json), "type=application/json", "\n{\"k\":\"v\"}");
		assertHas(ApacheHttpClient.doPost(httpsUrl + "/t", "tok", json), "type=application/json", "\n{\"k\":\"v\"}");
		ApacheHttpClient.doPost(httpUrl + "/t", "tok", pairs, upload);
		assertHas(last, "token=tok", "file content", "name=\"k\"");
		ApacheHttpClient.doPost(httpsUrl + "/t", "tok", json, upload);
		assertHas(last, "token=tok", "file content", "name=\"param\"", "{\"k\":\"v\"}");
	}

	@Test
	public void postReturnsCookies() {
		Map<String, Object> cookies = new HashMap<>();
		assertHas(ApacheHttpClient.doPostReturnWithCookies(httpUrl + "/c?set=a%3D1%3B+Path%3D%2F", "tok", json, cookies),
				"POST /c", "token=tok", "{\"k\":\"v\"}");
		// The map must keep only the cookie name and value, so the Path attribute from the
		// Set-Cookie header is dropped.
		assertEquals("{a=1}", cookies.toString());
		// Cleared so the next check sees only the second cookie, whose Domain names another host
		// yet is still expected as b=2.
		cookies.clear();
		ApacheHttpClient.doPostReturnWithCookies(httpsUrl + "/c?set=b%3D2%3B+Domain%3Dexample.com", "tok", json, cookies);
		assertEquals("{b=2}", cookies.toString());
	}

	@Test
	public void httpsPostRawResponse() throws Exception {
		HttpResponse response = ApacheHttpClient.executeHttpsPostResponse(httpsUrl + "/r", null, null, null, json, null, 5, 5, headers);
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertHas(EntityUtils.toString(response.getEntity()), "POST /r token=null x=v", "{\"k\":\"v\"}");
	}

	@Test
	public void callerUsesHttpClient() throws Exception {
		// The shared client must reach the https server, trusting the self-signed certificate
		// through the truststore set in start.
		HttpResponse response = ApacheHttpClient.getHttpClient().execute(new HttpGet(httpsUrl + "/own"));
		assertHas(EntityUtils.toString(response.getEntity()), "GET /own");
	}

	@Test
	public void errorStatusThrowsOverHttpOnly() {
		// Over https a 404 still returns the echoed body, while the http calls must throw
		// BaseException mentioning 404.
		assertHas(ApacheHttpClient.doGet(httpsUrl + "/status", headers), "GET /status");
		assertThrows(() -> ApacheHttpClient.doGet(httpUrl + "/status", headers), "404");
		assertThrows(() -> ApacheHttpClient.doPost(httpUrl + "/status", "tok", json), "404");
	}

	@Test
	public void socketTimeoutThrows() {
		// A timeout of 1 ends before the 3 s sleep, so the read fails with the JDK message Read
		// timed out, wrapped in BaseException.
		assertThrows(() -> ApacheHttpClient.doGet(httpUrl + "/slow", null, 1, 1, headers), "Read timed out");
		assertThrows(() -> ApacheHttpClient.doGet(httpsUrl + "/slow", "tok", 1, 1, null), "Read timed out");
	}

	@Test
	public void emptyParamSendsNoBody() {
		// An empty map and an empty string must both send no body and no Content-Type.
		assertTrue(ApacheHttpClient.doPost(httpUrl + "/e", new HashMap<String, Object>(), 5, 5).endsWith("type=null\n"));
		ApacheHttpClient.doPost(httpsUrl + "/e", "tok", "", null);
		assertTrue(last.endsWith("type=null\n"));
	}

	/**
	 * Only BaseException is caught: any other exception, or the AssertionError from fail,
	 * propagates and fails the test.
	 */
	private static void assertThrows(Runnable call, String message) {
		try {
			call.run();
			fail("no BaseException");
		} catch (BaseException e) {
			assertHas(e.getMessage(), message);
		}
	}
}
