/*
 * A checked exception whose message names the bridge method and the WebView, with an optional
 * extra message and cause.
 */
package cn.brivovia.gamemanagerhd.bridge;

import android.webkit.WebView;

import org.json.JSONObject;

public class JSBridgeException extends Exception{
	
	private static final boolean DEBUG = false;
	
	private static final String PATTERN_MESSAGE = "Illegal JSBridge operation '%1$s' at %2$s";
	
	public JSBridgeException(String method, WebView webView, JSONObject args) {
		super(buildDetailMessage(method, webView, args, null));
	}
	
	public JSBridgeException(String method, WebView webView, JSONObject args, String message) {
		super(buildDetailMessage(method, webView, args, message));
	}
	
	public JSBridgeException(String method, WebView webView, JSONObject args, Throwable throwable) {
		super(buildDetailMessage(method, webView, args, null), throwable);
	}
	
	public JSBridgeException(String method, WebView webView, JSONObject args, String message, Throwable throwable) {
		super(buildDetailMessage(method, webView, args, message), throwable);
	}
	
	/**
	 * For example, method "open" and message "bad" give "Illegal JSBridge operation 'open' at
	 * <webView.toString()>: bad". A null webView throws NullPointerException here.
	 */
	private static String buildDetailMessage(String method, WebView webView, JSONObject args, String message) {
		String s = String.format(PATTERN_MESSAGE, method, webView.toString());
		if (message != null) {
			s += ": " + message;
		}
		return s;
	}

}
