package cn.brivovia.gamemanagerhd.business;

import java.io.Serializable;

/**
 * Identifies one data request. The key is the URL template (or plain URL) that selects the data
 * store in GameItemManager; the URL is the filled-in address actually requested, which also keys
 * the response cache and the listener. Until setUrl is called the URL is the key itself.
 */
public class DataKey implements Serializable {

	private static final long serialVersionUID = 1L;

	public String key;
	private String url;

	public DataKey(String key) {
		this.key = key;
		// The URL starts out as the key, so a request that never calls setUrl is cached and
		// listened for under its key.
		this.url = key;
	}

	public String getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
