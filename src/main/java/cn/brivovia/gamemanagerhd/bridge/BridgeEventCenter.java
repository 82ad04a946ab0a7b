package cn.brivovia.gamemanagerhd.bridge;

import org.json.JSONObject;

/**
 * Posts native events (e.g. "comment_added") to the pages registered for them, through
 * JsBridge.
 */
public class BridgeEventCenter {

	private static BridgeEventCenter instance;

	public static synchronized BridgeEventCenter getInstance() {
		if (instance == null) {
			instance = new BridgeEventCenter();
		}
		return instance;
	}

	/**
	 * Only forwards the event; JsBridge.dispatchEvent decides which tabs receive it and on which
	 * thread.
	 */
	public void postEvent(String event, JSONObject data) {
		JsBridge.getInstance().dispatchEvent(event, data);
	}
}
