package cn.brivovia.gamemanagerhd.bridge.xhr;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge class "XMLHttpRequest": a page's XMLHttpRequest stand-in drives an XhrRequest through
 * these calls, and the request answers with <code>XMLHttpRequest.setProperties({id, readyState,
 * status, statusText, headers | responseText})</code>.
 * <ul>
 * <li><code>XMLHttpRequest newXMLHttpRequestObject</code> returns a new request id;</li>
 * <li><code>XMLHttpRequest open?{"id","method","url","async"}</code> (relative urls and file
 * urls are resolved against the page, file urls inside the html folder);</li>
 * <li><code>XMLHttpRequest setRequestHeader?{"id","name","value"}</code>,
 * <code>overrideMimeType?{"id","mimeType"}</code>;</li>
 * <li><code>XMLHttpRequest send?{"id"[,"data"]}</code>, <code>abort?{"id"}</code>.</li>
 * </ul>
 * A finished, failed or aborted request is freed; later calls with its id do nothing.
 */
public class XMLHttpRequestDispatcher {

	/**
	 * getAndIncrement gives each call a distinct id even under concurrent calls, starting at 1.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private static final Map<Integer, XhrRequest> requests = new ConcurrentHashMap<Integer, XhrRequest>();

	public static String newXMLHttpRequestObject(WebView view) {
		// Only hands out the number; nothing is stored until open registers a request under it.
		return String.valueOf(nextId.getAndIncrement());
	}

	public static void open(WebView view, JSONObject args) throws JSONException {
		int id = args.getInt("id");
		String method = args.optString("method", "GET");
		String url = args.getString("url");
		boolean async = args.optBoolean("async", true);

		XhrRequest request = new XhrRequest(id, url);
		// Opening with an id already in the map replaces that entry, and the earlier request is
		// not aborted here.
		requests.put(id, request);
		// The "http" prefix also matches https. Other urls, such as file urls, are sent with no
		// cookie.
		String cookie = url.startsWith("http") ? CookieManager.getInstance().getCookie(url) : null;
		request.open(view, method, url, async, view.getSettings().getUserAgentString(), view.getUrl(), cookie);
	}

	public static void setRequestHeader(WebView view, JSONObject args) throws JSONException {
		// getInt throws JSONException for a missing or non-numeric id; an id not in the map is
		// ignored.
		XhrRequest request = requests.get(args.getInt("id"));
		if (request != null) {
			request.setRequestHeader(args.getString("name"), args.getString("value"));
		}
	}

	public static void overrideMimeType(WebView view, JSONObject args) throws JSONException {
		XhrRequest request = requests.get(args.getInt("id"));
		if (request != null) {
			request.parseCharset(args.getString("mimeType"));
		}
	}

	public static void send(WebView view, JSONObject args) throws JSONException {
		XhrRequest request = requests.get(args.getInt("id"));
		if (request != null) {
			// A missing or empty "data" sends the request without a body.
			String data = args.optString("data", null);
			if (data != null && data.length() > 0) {
				request.sendWithBody(view, data);
			} else {
				request.send(view);
			}
		}
	}

	public static void abort(WebView view, JSONObject args) throws JSONException {
		int id = args.getInt("id");
		XhrRequest request = requests.get(id);
		if (request != null) {
			request.abort();
			freeXMLHttpRequestObject(view, id);
		}
	}

	public static void freeXMLHttpRequestObject(WebView view, int requestId) {
		requests.remove(requestId);
	}
}
