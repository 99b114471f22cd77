/*
 * Checks HttpUtil against an EchoServer on a free local port that is started before each test and
 * stopped after it. The echo body has the form "METHOD URI BODY", so assertions can see how query
 * encoded the entity map: into the query string for GET, and into a form body for POST unless a
 * raw body is passed. Async tests hand a Wait to HttpUtil as the callback and block in await until
 * a result arrives.
 */
package jp.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.EchoServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	private HttpServer server;
	private String url;
	private HashMap<String, String> header = new HashMap<String, String>();
	private HashMap<String, String> entity = new HashMap<String, String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and url is built from the port actually
		// bound.
		server = EchoServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		header.put("X-token", "t1");
		// "x y" and é check encoding: the space becomes + and é becomes its UTF-8 bytes, giving
		// a=x+y&b=%C3%A9.
		entity.put("a", "x y");
		entity.put("b", "\u00e9");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Keeps the result handed to callback; await idles the main looper between 10 ms sleeps and
	 * returns null if nothing arrives after 1000 passes.
	 */
	private static class Wait extends HttpUtil.HttpCallback {
		HttpUtil.HttpResult res;

		@Override
		public void callback(HttpUtil.HttpResult res) {
			this.res = res;
		}

		HttpUtil.HttpResult await() throws InterruptedException {
			for (int i = 0; res == null && i < 1000; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			return res;
		}
	}

	@Test
	public void reachable() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(HttpUtil.reachable(context));
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected active network and, below, no active network at all both make reachable
		// false.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(HttpUtil.reachable(context));
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(HttpUtil.reachable(context));
	}

	@Test
	public void get() {
		HttpUtil.HttpResult res = HttpUtil.query("GET", url + "/echo", header, entity, null);
		assertTrue(res.result);
		assertEquals(200, res.statusCode);
		// The trailing space shows that a GET sends no body, and X-token comes back because the
		// echo server returns X- headers.
		assertEquals("GET /echo?a=x+y&b=%C3%A9 ", res.body);
		assertEquals("t1", res.header.get("X-token"));
		// A 204 with length -1 sends no body, yet result is still true.
		server.createContext("/none", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		});
		res = HttpUtil.query("GET", url + "/none", null, null, null);
		assertTrue(res.result);
		assertEquals(204, res.statusCode);
	}

	@Test
	public void errorsGiveResultFalse() {
		// A 404 keeps its status code but gives result false and a null body.
		HttpUtil.HttpResult res = HttpUtil.query("GET", url + "/missing", null, null, null);
		assertFalse(res.result);
		assertEquals(404, res.statusCode);
		assertNull(res.body);
		// With the server down no response arrives, and statusCode 0 marks that case.
		server.stop(0);
		res = HttpUtil.query("GET", url + "/echo", null, null, null);
		assertFalse(res.result);
		assertEquals(0, res.statusCode);
	}

	@Test
	public void getThroughSystemProxy() {
		// The proxy properties send a request for an .invalid host to the echo server, whose
		// request line then holds the absolute URI.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			HttpUtil.HttpResult res = HttpUtil.query("GET", "http://billing.invalid/echo", null, null, null);
			assertEquals("GET http://billing.invalid/echo? ", res.body);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void post() {
		assertEquals("POST /echo a=x+y&b=%C3%A9", HttpUtil.query("POST", url + "/echo", null, entity, null).body);
		// A raw body takes the place of the entity form.
		assertEquals("POST /echo raw", HttpUtil.query("POST", url + "/echo", null, entity, "raw").body);
	}

	/**
	 * Only GET and POST are accepted.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void otherMethodThrows() {
		HttpUtil.query("PUT", url + "/echo", null, entity, null);
	}

	@Test
	public void getAsyncFromActivity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Wait wait = new Wait();
		HttpUtil.getAsync(activity, wait, url + "/echo", header, entity);
		assertEquals("GET /echo?a=x+y&b=%C3%A9 ", wait.await().body);
	}

	@Test
	public void postAsyncAndQueryAsync() throws Exception {
		Wait form = new Wait();
		Wait raw = new Wait();
		Wait query = new Wait();
		HttpUtil.postAsync(null, form, url + "/echo", header, entity);
		HttpUtil.postAsync(null, raw, url + "/echo", header, "raw");
		// Arguments run context, callback, url, method, header, entity, raw body.
		HttpUtil.queryAsync(null, query, url + "/missing", "POST", null, null, "raw");
		// The awaits are sequential; a later call may already be done by the time its await runs.
		assertEquals("POST /echo a=x+y&b=%C3%A9", form.await().body);
		assertEquals("POST /echo raw", raw.await().body);
		assertEquals(404, query.await().statusCode);
	}
}
