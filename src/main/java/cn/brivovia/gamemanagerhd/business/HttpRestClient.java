package cn.brivovia.gamemanagerhd.business;

import cn.brivovia.gamemanagerhd.business.json.DataStore;

/**
 * One transport of GameItemManager: fetches the raw reply for a request, then hands it to the
 * data store that parses it.
 */
public interface HttpRestClient {

	/**
	 * Returns the reply text, or null when the request failed.
	 */
	String executeRequest(DataKey params);

	/**
	 * Parses the reply into the store; returns true when it succeeded.
	 */
	boolean onRequestFinish(DataKey params, String result, DataStore dataStore);
}
