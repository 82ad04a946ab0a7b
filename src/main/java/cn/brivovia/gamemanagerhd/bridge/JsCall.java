package cn.brivovia.gamemanagerhd.bridge;

import android.net.Uri;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call from a page, as BrowserChromeClient.onJsPrompt hands it to JSBridgeDispatcher:
 * "&lt;class&gt; &lt;method&gt;[?&lt;args&gt;]", e.g. <code>BrivoViaClient showMessage?{"msg":"hi"}</code>.
 * The args are a JSON object, or a query string such as "pkgName=com.xxx" whose values become
 * strings; without args getArgs() is null.
 */
public class JsCall {

	private String className;

	private String methodName;

	private JSONObject args;

	public JsCall(String url) {
		String call = url.trim();
		String argText = null;
		// The first '?' splits the call from its args, so a later '?' stays in the args;
		// "showMessage?{"msg":"a?"}" gives {"msg":"a?"}.
		int query = call.indexOf('?');
		if (query != -1) {
			argText = call.substring(query + 1).trim();
			call = call.substring(0, query).trim();
		}

		int space = call.indexOf(' ');
		if (space != -1) {
			className = call.substring(0, space).trim();
			methodName = call.substring(space + 1).trim();
		} else {
			// Without a space the whole call is the method name, and className stays null.
			methodName = call;
		}

		if (argText != null && argText.length() > 0) {
			args = parseArgs(argText);
		}
	}

	private static JSONObject parseArgs(String text) {
		try {
			// Text that starts with '{' but is not valid JSON gives null args; it is not retried
			// as a query string.
			if (text.startsWith("{")) {
				return new JSONObject(text);
			}
			JSONObject json = new JSONObject();
			Uri uri = Uri.parse("jscall://call?" + text);
			Iterator<String> names = uri.getQueryParameterNames().iterator();
			while (names.hasNext()) {
				String name = names.next();
				// getQueryParameter decodes the value and keeps only the first of repeated names;
				// "a=1&a=2" gives "1".
				json.put(name, uri.getQueryParameter(name));
			}
			return json;
		} catch (JSONException e) {
			// bad arguments: the call is looked up without them
			return null;
		}
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public JSONObject getArgs() {
		return args;
	}
}
