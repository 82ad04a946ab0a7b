/*
 * Turns a call string from page script into a reflective call on a static bridge method, and sends
 * results and events back to the page as javascript: URLs. dispatchCall parses the string with
 * JsCall and resolves the short class name through CLASS_NAMES. It loads and caches the Class and
 * Method, invokes the method with the WebView and, when present, the JSONObject arguments, and
 * returns its String result or "". The callback helpers build JSBridge.onCallback(...) and
 * JSBridge.onEvent(...) expressions and pass them to evaluateJs. The three static maps are shared
 * caches filled on first use.
 */
package cn.brivovia.gamemanagerhd.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeDispatcher {
	
	private static final String TAG = JSBridgeDispatcher.class.getSimpleName();
	
	/**
	 * Maps the short names used by script to fully qualified class names; loadBridgeClass can only
	 * load classes whose short name is a key here.
	 */
	private static final HashMap<String, String> CLASS_NAMES = new HashMap<String, String>();
	
	private static final HashMap<String, Class<?>> LOADED_CLASSES = new HashMap<String, Class<?>>();
	
	/**
	 * Keyed by "<short class name> <method name>", so the first signature found for a name is
	 * reused on every later call.
	 */
	private static final HashMap<String, Method> METHOD_CACHE = new HashMap<String, Method>();
	
	static {
		CLASS_NAMES.put("XMLHttpRequest", "cn.brivovia.gamemanagerhd.bridge.xhr.XMLHttpRequestDispatcher");
		CLASS_NAMES.put("BrivoViaClient", "cn.brivovia.gamemanagerhd.bridge.BrivoViaHDClientJSBridge");
	}
	
	/**
	 * Class.getMethod throws NoSuchMethodException rather than returning null. So if both
	 * signatures are missing, the exception reaches the outer catch and the result is false.
	 */
	public static boolean hasJsMethod(String callerClassName, String method) {
		boolean hasFunc = false;
		if (callerClassName != null && method != null) {
			try {
				Class<?> clazz = loadBridgeClass(callerClassName);
				
				Method methodReflection = null;
				try {
					methodReflection = clazz.getMethod(method, WebView.class, JSONObject.class);
				} catch (NoSuchMethodException e) {
				}
				if (methodReflection == null) {
					methodReflection = clazz.getMethod(method, WebView.class);
				}
				
				hasFunc = (methodReflection != null);
			} catch (Exception e) {
			}
		}
		return hasFunc;
	}
	
	/**
	 * Every failure, whether an unknown class or method, an exception thrown by the bridge method,
	 * or a non-String return, is swallowed and gives "". A void bridge method returns null from
	 * invoke, which also becomes "".
	 */
	public static String dispatchCall(WebView webView, String url) {
		String result = "";
		if (!"".equals(url)) {
			final JsCall bridgeCall = new JsCall(url);
			try {
				Class<?> clazz = loadBridgeClass(bridgeCall.getClassName());
				String m = bridgeCall.getMethodName();
				// cached per class, so a method of one bridge class is not reached through another
				String cacheKey = bridgeCall.getClassName() + ' ' + m;
				Method methodReflection = METHOD_CACHE.get(cacheKey);
				
				if (methodReflection == null) {
					if (bridgeCall.getArgs() != null) {
						// arguments passed in with json string, like this: "BrivoVia startApp?pkgName=com.xxx"
						methodReflection = clazz.getMethod(m, WebView.class, JSONObject.class);
					} 
					else {
						// zero argument passed, like this: "BrivoVia restartApp"
						methodReflection = clazz.getMethod(m, WebView.class);
					}
					METHOD_CACHE.put(cacheKey, methodReflection);
				}
				
				// The parameter count of the cached Method decides how it is invoked, not whether
				// this call carried arguments. A two-parameter method receives getArgs() even when
				// that is null.
				if (methodReflection.getParameterTypes().length == 2) {
					result = (String)methodReflection.invoke(null, webView, bridgeCall.getArgs());
				} 
				else {
					result = (String)methodReflection.invoke(null, webView);
				}
				
				if (result == null) {
					result = "";
				}
			} 
			catch (NoSuchMethodException e) {
			}
			catch (ClassNotFoundException e) {
			}
			catch (InvocationTargetException e) {
			} 
			catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * A short name missing from CLASS_NAMES makes Class.forName(null) throw NullPointerException,
	 * which both callers catch.
	 */
	private static Class<?> loadBridgeClass(String className) throws ClassNotFoundException {
		Class<?> clazz = LOADED_CLASSES.get(className);
		if (clazz == null) {
			String fullName = CLASS_NAMES.get(className);
			clazz = Class.forName(fullName);
			LOADED_CLASSES.put(className, clazz);
		}
		return clazz;
	}

	/**
	 * For example, name "f" with args "1, 2" loads "javascript:f(1, 2)". A null args value gives
	 * "javascript:f()".
	 */
	public static void callJsFunction(final BrowserTab webView, final String functionName, final String functionArgsJson, final boolean immediate) {
		StringBuilder sb = CommonUtil.getSharedBuilder().append(functionName).append('(');
		if (functionArgsJson != null) {
			sb.append(functionArgsJson);
		}
		sb.append(')');
		evaluateJs(webView, sb.toString(), immediate);
	}
	
	/**
	 * Immediate calls load the URL at once. Otherwise a Task that loads it is handed to the
	 * application's addInitCallback.
	 */
	public static void evaluateJs(final BrowserTab webView, String js, final boolean immediate) {
		final String evaluateJsFunction = "javascript:" + js;
		if (immediate) {
			webView.loadPage(evaluateJsFunction);
		}
		else {
			BrivoViaClientApplication.getInstance().addInitCallback(new Task() {
				@Override
				public void execute() {
					webView.loadPage(evaluateJsFunction);
				}
			});
		}
	}
	
	public static void callbackWithJson(BrowserTab webView, String callbackId, JSONObject response) {
		callbackWithString(webView, callbackId, response.toString());
	}
	
	/**
	 * The response is inserted as raw script. For example, id 7 and {"state":"0"} give
	 * JSBridge.onCallback(7,{"state":"0"}).
	 */
	public static void callbackWithString(BrowserTab webView, String callbackId, String callbackResponse) {
		// JSBridge.onCallback(0, {id: 0, state: {code: 0, msg: 'ok'}})
		StringBuilder sb = CommonUtil.getSharedBuilder().append("JSBridge.onCallback(");
		sb.append(callbackId).append(',').append(callbackResponse).append(')');
		evaluateJs(webView, sb.toString(), false);
	}
	
	/**
	 * Wraps the response in single quotes without escaping it, so callers must escape quotes
	 * themselves, as readFileAsync does. For example, id 7 and abc give JSBridge.onCallback(7,
	 * 'abc').
	 */
	public static void callbackWithQuotedString(BrowserTab webView, String callbackId, String callbackResponse) {
		// JSBridge.onCallback(0, '...')
		StringBuilder sb = CommonUtil.getSharedBuilder().append("JSBridge.onCallback(");
		sb.append(callbackId).append(", '").append(callbackResponse).append("')");
		evaluateJs(webView, sb.toString(), false);
	}
	
	/**
	 * Always reports code 4000005 through callbackWithCode.
	 */
	public static void callbackErrorMessage(BrowserTab webView, String callbackId, String errorMessage) {
		callbackWithCode(webView, callbackId, 4000005, errorMessage);
	}
	
	/**
	 * Calls back with { 'id' : 0, 'state' : { 'code' : code, 'msg' : errorMessage } }.
	 */
	public static void callbackWithCode(BrowserTab webView, String callbackId, int code, String errorMessage) {
		try {
			JSONObject state = new JSONObject();
			state.put("code", code);
			state.put("msg", errorMessage);
			
			JSONObject result = new JSONObject();
			result.put("id", 0);
			result.put("state", state);
			
			JSBridgeDispatcher.callbackWithJson(webView, callbackId, result);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * The event name is double-quoted, and args are added only when non-empty. For example, "load"
	 * with {"a":1} gives JSBridge.onEvent("load", {"a":1}), while an empty args object gives
	 * JSBridge.onEvent("load"). The call is always immediate.
	 */
	public static void fireEvent(BrowserTab webView, String event, JSONObject args) {
		String eventName = "\"" + event + "\"";
		String eventAndArgs = eventName;
		if (args != null && args.length() > 0) {
			eventAndArgs += ", " + args.toString();
		}
		callJsFunction(webView, "JSBridge.onEvent", eventAndArgs, true);
	}
	
}
