/*
 * Shows how a billing class calls HttpUtil against an echo server that is already running,
 * printing each result. It checks reachability, makes three blocking queries, then starts two
 * async calls. Their callbacks count completions in a shared field, and the closing loop polls
 * that count while driving the main looper.
 */
package jp.syronor.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * How a billing class calls HttpUtil. Run with the echo server of stubs/ started:
 * mvn -q test -Dtest=HttpUtilExample -Durl=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilExample {

	/**
	 * Counts callbacks that have run; the loop at the end stops once it reaches 2, one for each
	 * async call.
	 */
	private int done = 0;

	private static void print(String name, HttpUtil.HttpResult res) {
		System.out.println(name + ": result=" + res.result + " statusCode=" + res.statusCode + " body=" + res.body);
	}

	/**
	 * Each callback prints under its own label and then bumps done, so the wait loop can tell when
	 * both async calls have reported.
	 */
	private HttpUtil.HttpCallback printer(final String name) {
		return new HttpUtil.HttpCallback() {
			@Override
			public void callback(HttpUtil.HttpResult res) {
				print(name, res);
				done++;
			}
		};
	}

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url", "http://127.0.0.1:8080");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		System.out.println("reachable: " + HttpUtil.reachable(activity));

		HashMap<String, String> header = new HashMap<String, String>();
		header.put("X-user", "taro");
		HashMap<String, String> entity = new HashMap<String, String>();
		entity.put("item", "coin_100");
		entity.put("count", "2");
		// The same entity map goes into the query string for GET and into a form body for POST, as
		// the echo shows.
		print("GET", HttpUtil.query("GET", url + "/echo", header, entity, null));
		print("POST form", HttpUtil.query("POST", url + "/echo", header, entity, null));
		// Paths other than /echo get the server's 404, which HttpUtil reports with result false.
		print("GET unserved path", HttpUtil.query("GET", url + "/missing", null, null, null));

		HttpUtil.postAsync(activity, printer("postAsync raw body"), url + "/echo", header, "{\"receipt\":\"r1\"}");
		HttpUtil.getAsync(null, printer("getAsync"), url + "/echo", null, entity);
		// Polls at most 1000 times at 10 ms each, about 10 s, idling the main looper on every pass
		// so that callbacks queued there can run.
		for (int i = 0; done < 2 && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
