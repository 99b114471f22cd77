/*
 * Sends HTTP GET and POST requests with Apache HttpClient and returns the status, headers and body
 * in an HttpResult. The async entry points wrap query in an AsyncTask: doInBackground runs the
 * request off the main thread, and onPostExecute hands the result to the caller's HttpCallback.
 * Each query call builds its own client with 10-second connect and read timeouts, redirects turned
 * off, and the system proxy if one is set. A status of 400 or above, or an exception while sending
 * or reading, gives a result whose result flag is false.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil { // NO_UCD

	/**
	 * Charset used to percent-encode GET query pairs and to encode POST form and string bodies;
	 * response text is read with the platform default charset instead.
	 */
	public static String Encode = "UTF-8";

	private static final String TAG = "HTTPUtil";

	// 通信可能か確認
	public static boolean reachable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, so the method returns false without
		// checking for a connection.
		if (ni != null)
			return manager.getActiveNetworkInfo().isConnected();
		return false;
	}

	/**
	 * The entity pairs become the URL query string, not a request body.
	 */
	public static void getAsync(Activity activity, final HttpCallback callback, final String url, final HashMap<String, String> header, final HashMap<String, String> entity) {
		queryAsync(activity, callback, url, "GET", header, entity, null);
	}

	/**
	 * The string body is sent as the whole POST entity in place of form fields.
	 */
	public static void postAsync(Activity activity, final HttpCallback callback, final String url, final HashMap<String, String> header, final String body) {
		queryAsync(activity, callback, url, "POST", header, null, body);
	}

	public static void postAsync(Activity activity, final HttpCallback callback, final String url, final HashMap<String, String> header, final HashMap<String, String> entity) {
		queryAsync(activity, callback, url, "POST", header, entity, null);
	}

	public static void queryAsync(Activity activity, final HttpCallback callback, final String url, final String method, final HashMap<String, String> header, final HashMap<String, String> entity, final String body) {
		final AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {

			@Override
			protected void onPostExecute(HttpResult result) {
				callback.callback(result);
				super.onPostExecute(result);
			}

			@Override
			protected HttpResult doInBackground(Void... params) {
				return query(method, url, header, entity, body);
			}
		};
		// AsyncTask.execute is posted to the activity's UI thread; with a null activity, the
		// caller has to already be on that thread.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					task.execute((Void) null);
				}
			});
		} else {
			task.execute((Void) null);
		}
	}

	public static HttpResult query(String method, String sUrl, HashMap<String, String> header, HashMap<String, String> entity, String body) {
		HttpClient objHttp = new DefaultHttpClient();
		HttpParams params = objHttp.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		// Redirects are not followed, so a 3xx response comes back as a success (below 400) with
		// its Location header in result.header.
		params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

		// システムのプロキシ設定を反映
		if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null) {
			// The proxy is used only when both the host and port properties are set.
			int port = Integer.parseInt(System.getProperty("http.proxyPort"));
			HttpHost proxy = new HttpHost(System.getProperty("http.proxyHost"), port);
			objHttp.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		HttpResult result = new HttpResult();

		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (entity != null) {
			for (String key : entity.keySet()) {
				pairs.add(new BasicNameValuePair(key, entity.get(key)));
			}
		}
		HttpRequestBase request;
		if (method.equals("GET")) {
			// Pairs follow HashMap iteration order; {"a":"b c"} gives "url?a=b+c", and no pairs
			// leave a trailing "?".
			String q = URLEncodedUtils.format(pairs, Encode);
			request = new HttpGet(sUrl + "?" + q);
		} else if (method.equals("POST")) {
			request = new HttpPost(sUrl);
			try {
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(pairs, Encode));
				// When a body is given it replaces the form entity set just above, so any entity
				// pairs are dropped.
				if (body != null)
					((HttpPost) request).setEntity(new StringEntity(body, Encode));
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			throw new IllegalArgumentException("Not implemented Method");
		}
		if (header != null) {
			for (String key : header.keySet()) {
				request.addHeader(key, header.get(key));
			}
		}

		// リクエスト送信
		try {
			HttpResponse objResponse = objHttp.execute(request);

			// ステータスコードを取得
			result.statusCode = objResponse.getStatusLine().getStatusCode();

			// 400以上はエラーとする
			if (result.statusCode < 400) {

				// レスポンスを文字列型で取得 (a response without an entity, such as 204 or 304, reads as "")
				InputStream objStream = objResponse.getEntity() != null ? objResponse.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder content = new StringBuilder();
				String sep = "";
				while (true) {
					String sLine = objBuf.readLine();
					if (sLine == null) {
						break;
					}
					// readLine drops line breaks, so "\n" is put back between lines.
					content.append(sep);
					sep = "\n";
					content.append(sLine);
				}
				String sReturn = content.toString();
				objStream.close();

				// データ登録
				Header[] headers = objResponse.getAllHeaders();
				// Headers with the same name collapse to one key; the last value read wins, so
				// only one of several Set-Cookie headers is kept.
				result.header = new HashMap<String, String>();
				for (Header h : headers) {
					result.header.put(h.getName(), h.getValue());
				}
				result.body = sReturn;
				// Set only after the full body has been read for a status below 400.
				result.result = true;
			}
		} catch (SSLException e) {
			// Each catch replaces the result with a new one, so a status code already read is
			// lost: statusCode 0, null header and body, result false.
			result = new HttpResult();
		} catch (IOException e) {
			result = new HttpResult();
		} catch (Exception e) {
			result = new HttpResult();
		}
		// Closes this query's connections, including one whose response entity was not read.
		objHttp.getConnectionManager().shutdown();

		return result;
	}

	/**
	 * 通信結果データ
	 */
	public static class HttpResult {
		/** ステータスコード */
		int statusCode;
		/** HTTPヘッダデータ */
		HashMap<String, String> header;
		/** HTTPボディデータ */
		String body;
		/** 通信結果 */
		boolean result = false;
	}

	/**
	 * The callback runs on the UI thread from onPostExecute and receives failed results as well as
	 * successful ones.
	 */
	public static abstract class HttpCallback {
		public abstract void callback(HttpResult res);
	}

}
