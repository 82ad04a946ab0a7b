/*
 * Sends a request as a POST whose UTF-8 JSON body wraps a fresh id, the common client parameters,
 * the request's params and optional paging, through HttpWrapper.postGzipText. On finish it parses
 * through a BaseDataStore and copies the response state and id into the DataRequest. It reports
 * success only for a parsed response whose state code is 2000000.
 */
package cn.brivovia.gamemanagerhd.business;

import android.content.Context;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.json.DataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.BaseDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespState;
import cn.brivovia.gamemanagerhd.network.HttpWrapper;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostClientImpl implements HttpRestClient {
	private static final String KEY_ID = "id";
	private static final String KEY_CLIENT = "client";
	private static final String KEY_DATA = "data";
	private static final String KEY_PAGE = "page";
	private static final String KEY_SIZE = "size";

	@Override
	public String executeRequest(DataKey params) {
		// Always replaced by the postGzipText result, so "{}" is never returned.
		String result = "{}";
		
		if (!(params instanceof DataRequest)) {
			throw new IllegalArgumentException(
					"Param DataKey in loadAndParserJson must be instance of DataKeyWithParams!");
		}
		
		DataRequest request = (DataRequest)params;
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		Context context = app.getApplicationContext();
		JSONObject clientInfo = BrivoViaApi.getCommonParams(context, true);
		
		JSONObject root = new JSONObject();
		try {
			// The id is the current time in milliseconds and is also written back to
			// request.reqId.
			long reqId = System.currentTimeMillis();
			root.put(KEY_ID, request.reqId = reqId);
			root.put(KEY_CLIENT, clientInfo);
			root.put(KEY_DATA, request.getParams());
			int pageIndex = request.getCurrentPage();
			int pageSize = request.getPageSize();
			// Paging is sent only when both page and size are positive; page 0 sends no page
			// object.
			if (pageIndex > 0 && pageSize > 0) {
				JSONObject pageObject = new JSONObject();
				pageObject.put(KEY_PAGE, pageIndex);
				pageObject.put(KEY_SIZE, pageSize);
				root.put(KEY_PAGE, pageObject);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Stays empty if encoding fails, so an empty body is sent.
		byte[] data = new byte[0];
		try {
			data = root.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = request.getUrl();
		result = HttpWrapper.postGzipText(url, data);
		
		return result;
	}

	@Override
	public boolean onRequestFinish(DataKey params, String result,
			DataStore dataStore) {
		// Returns false for a store or request of any other type. The state and respId are set
		// only when parsing succeeds.
		boolean isSuccess = false;
		
		if (dataStore instanceof BaseDataStore &&
				params instanceof DataRequest) {
			BaseDataStore baseDataStore = (BaseDataStore) dataStore;
			DataRequest request = (DataRequest)params;
			String key = params.getUrl();
			if (baseDataStore.parserTotalJson(key, result)) {
				RespState state = baseDataStore.getResponseState(key);
				request.setState(state);
				request.respId = baseDataStore.getResponseId();
				if (state != null && state.code == 2000000) {
					isSuccess = true;
				}
			}
		}
		
		return isSuccess;
	}

}
