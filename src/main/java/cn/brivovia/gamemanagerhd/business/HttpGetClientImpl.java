/*
 * Sends a GET for the request URL after percent-encoding its query values as UTF-8, and returns
 * the response text from HttpWrapper. A response is parsed by handing the whole JSON to the
 * DataStore, with the request URL as the entry key.
 */
package cn.brivovia.gamemanagerhd.business;

import cn.brivovia.gamemanagerhd.business.json.DataStore;
import cn.brivovia.gamemanagerhd.network.HttpWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpGetClientImpl implements HttpRestClient {

	@Override
	public String executeRequest(DataKey params) {
		String result = null;
		String url = params.getUrl();
		
		url = handleUrlEncode(url);
		result = HttpWrapper.getText(url);
		
		return result;
	}

	@Override
	public boolean onRequestFinish(DataKey params, String result,
			DataStore dataStore) {
		String param = params.getUrl();		
		return dataStore.parserTotalJson(param, result);
	}
	
	/**
	 * Only values are encoded: "a?q=x y&flag" becomes "a?q=x+y&flag", and a value already holding
	 * %20 becomes %2520.
	 */
	private String handleUrlEncode(String url) {
		if (url.contains("?")) {
			String[] strings = url.split("\\?", 2);
			StringBuilder destBuilder = new StringBuilder(strings[0]);
			destBuilder.append("?");
			// split drops trailing empty parts, so "a?x=1&" becomes "a?x=1".
			strings = strings[1].split("&");
			try {
				for (int i = 0, n = strings.length; i < n; i++) {
					// A parameter without "=" is kept as given; anything after the first "="
					// belongs to the value.
					String[] params = strings[i].split("=", 2);
					
					if (params.length < 2) {
						destBuilder.append(strings[i]);
					} else {
						params[1] = URLEncoder.encode(params[1], "utf-8");
						destBuilder.append(params[0]).append("=").append(params[1]);
					}
					if (i < n - 1) {
						destBuilder.append("&");
					}
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				destBuilder = null;
			}
			if (destBuilder != null) {
				url = destBuilder.toString();
			}
		}
		
		return url;
	}

}
