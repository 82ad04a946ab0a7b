package cn.brivovia.gamemanagerhd.bridge;

import android.os.Handler;
import android.os.Looper;

import cn.brivovia.gamemanagerhd.browser.BrowserTab;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The JS event registry: pages register for event types through the bridge (registerEvent), and
 * an event, whether native (dispatchEvent) or sent by a page (triggerEvent), reaches every tab
 * registered for it as <code>JSBridge.onEvent(name, args)</code>. A tab's registrations end when
 * it loads another page or is destroyed (reset).
 */
public class JsBridge {

	private static JsBridge instance;

	/**
	 * LinkedHashMap keeps first-registration order, so tabs receive an event in that order. The
	 * map is guarded by its own monitor.
	 */
	private final Map<BrowserTab, Set<String>> registrations = new LinkedHashMap<BrowserTab, Set<String>>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized JsBridge getInstance() {
		if (instance == null) {
			instance = new JsBridge();
		}
		return instance;
	}

	/**
	 * params is the event's option from the page; for "page_scroll_bottom" it is the distance to
	 * the bottom, in pixels, at which the event fires.
	 */
	public void registerEvent(BrowserTab tab, String type, Object params) {
		synchronized (registrations) {
			Set<String> types = registrations.get(tab);
			if (types == null) {
				types = new HashSet<String>();
				registrations.put(tab, types);
			}
			// A set, so registering the same type twice is one registration, and a single
			// unregisterEvent ends it.
			types.add(type);
		}
		// Only an Integer option installs the scroll-bottom listener; any other option registers
		// the type without one.
		if (params instanceof Integer) {
			tab.setScrollBottomListener(type, params);
		}
	}

	public void unregisterEvent(BrowserTab tab, String type) {
		synchronized (registrations) {
			Set<String> types = registrations.get(tab);
			if (types != null) {
				types.remove(type);
				if (types.isEmpty()) {
					registrations.remove(tab);
				}
			}
		}
		// Called outside the lock, even when the tab had not registered the type.
		tab.clearScrollBottomListener(type);
	}

	public void reset(BrowserTab tab) {
		Set<String> types;
		synchronized (registrations) {
			// Removed under the lock but cleared outside it, so tab calls never run while the lock
			// is held.
			types = registrations.remove(tab);
		}
		if (types != null) {
			for (String type : types) {
				tab.clearScrollBottomListener(type);
			}
		}
	}

	/**
	 * Native event; data may be null.
	 */
	public void dispatchEvent(final String event, final JSONObject data) {
		// This snapshot is taken under the lock, and the posted runnable uses only the snapshot. A
		// tab reset after this point still gets this event.
		final List<BrowserTab> tabs = new ArrayList<BrowserTab>();
		synchronized (registrations) {
			for (Map.Entry<BrowserTab, Set<String>> entry : registrations.entrySet()) {
				if (entry.getValue().contains(event)) {
					tabs.add(entry.getKey());
				}
			}
		}
		if (tabs.isEmpty()) {
			return;
		}
		Runnable fire = new Runnable() {
			@Override
			public void run() {
				for (BrowserTab tab : tabs) {
					JSBridgeDispatcher.fireEvent(tab, event, data);
				}
			}
		};
		// a WebView is only driven from the main thread
		if (Looper.myLooper() == Looper.getMainLooper()) {
			fire.run();
		} else {
			mainHandler.post(fire);
		}
	}

	/**
	 * Event sent by a page to the pages registered for it.
	 */
	public void triggerEvent(String type, JSONObject params) {
		dispatchEvent(type, params);
	}
}
