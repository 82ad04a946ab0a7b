package cn.brivovia.gamemanagerhd.business;

import android.content.Context;
import android.content.SharedPreferences;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static base of the new-API helpers (gift, my-game ads): builds POST requests, sends them through
 * GameItemManager, batches several into one /combine call, and keeps small values such as the
 * server's last sync time between calls.
 */
public class HttpRequestHelper {

	private static final String HTTP_CACHE_PREFS = "http_cache";

	/**
	 * A request to url; page and pageSize are sent only when both are above 0.
	 */
	public static DataRequest generalDataRequest(String url, int page, int pageSize) {
		DataRequest request = new DataRequest(url);
		request.setPage(page);
		request.setPageSize(pageSize);
		return request;
	}

	/**
	 * Posts the request at once; the listener, when given, is called back on the main thread.
	 */
	public static void doDataRequest(DataRequest request, GameItemManager.GameItemListener listener) {
		// The listener is registered before posting, so it is in place before any reply comes
		// back. Requests without a listener are posted as not important.
		boolean important = listener != null;
		if (important) {
			GameItemManager.getInstance().setGameItemListener(request, listener);
		}
		GameItemManager.getInstance().postRequest(request, important);
	}

	/**
	 * Sends all requests as one POST to /combine. Its data is an array of {url, data, page}, one per
	 * request, and the reply's data maps each request's URL to that request's own reply, which
	 * CombinRequestDataStore serves by the same URL.
	 */
	public static void doCombineRequest(List<DataRequest> requests, GameItemManager.GameItemListener listener) {
		JSONArray subRequests = new JSONArray();
		try {
			for (DataRequest request : requests) {
				JSONObject sub = new JSONObject();
				sub.put("url", request.getUrl());
				sub.put("data", request.getParams());
				int page = request.getCurrentPage();
				int pageSize = request.getPageSize();
				// Paging goes out only when both values are positive. For example, page 2 and size
				// 20 add "page":{"page":2,"size":20}, while page 0 sends no page object.
				if (page > 0 && pageSize > 0) {
					JSONObject pageObject = new JSONObject();
					pageObject.put("page", page);
					pageObject.put("size", pageSize);
					sub.put("page", pageObject);
				}
				subRequests.put(sub);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DataRequest combined = new DataRequest(BusinessConst.URL_COMBINE);
		combined.setParams(subRequests);
		// The listener is keyed on the combined request, not on the sub-requests, so it hears
		// about the /combine call as a whole.
		if (listener != null) {
			GameItemManager.getInstance().setGameItemListener(combined, listener);
		}
		GameItemManager.getInstance().postCombinRequest(combined, listener != null);
	}

	public static String getHttpCache(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	public static void saveHttpCache(String key, String value) {
		// commit writes before returning, so the value can be read back at once.
		getPrefs().edit().putString(key, value).commit();
	}

	private static SharedPreferences getPrefs() {
		// This is a private file of its own, so these values do not mix with other preferences.
		return BrivoViaClientApplication.getInstance().getSharedPreferences(HTTP_CACHE_PREFS,
				Context.MODE_PRIVATE);
	}
}
