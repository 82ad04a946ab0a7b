/*
 * Builds a debug page in code: two switches over a scrolling log. For the life of its view it
 * listens for the message pump's WebView JS debug messages and appends each console message to the
 * log. The first switch saves and applies WebView contents debugging; the second broadcasts the
 * console-log toggle to the pages.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.browser.WebDebugHelper;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;

/**
 * 调试页面, opened from the settings dialog's debug entry: switches WebView contents debugging
 * (kept in the ClientDebug preferences) and the pages' console log, and lists the console messages
 * the pages write while it is open.
 */
public class DebugFragment extends Fragment implements MessageReceiver, CompoundButton.OnCheckedChangeListener {

	private CheckBox webDebugSwitch;
	private CheckBox consoleLogSwitch;
	private TextView consoleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// Opaque, so the page it is pushed over does not show through.
		root.setBackgroundColor(0xFFFFFFFF);

		webDebugSwitch = new CheckBox(context);
		webDebugSwitch.setText("WebView调试");
		// Starts from the current debugging setting, so the box matches what is already in effect.
		webDebugSwitch.setChecked(WebDebugHelper.isWebContentsDebugEnabled(context));
		webDebugSwitch.setOnCheckedChangeListener(this);
		root.addView(webDebugSwitch);

		consoleLogSwitch = new CheckBox(context);
		consoleLogSwitch.setText("显示console.log");
		// Always starts unchecked when the view is built; no earlier choice is read back.
		consoleLogSwitch.setOnCheckedChangeListener(this);
		root.addView(consoleLogSwitch);

		ScrollView scroll = new ScrollView(context);
		consoleView = new TextView(context);
		scroll.addView(consoleView);
		// A height of 0 with weight 1 lets the log fill the space left below the switches.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		// Registered with each new view and removed in onDestroyView, so every view holds exactly
		// one registration.
		MessagePump.getInstance().addListener(Message.Type.WEBVIEW_JS_DEBUG, this);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle("调试");
	}

	@Override
	public void onDestroyView() {
		MessagePump.getInstance().removeListener(Message.Type.WEBVIEW_JS_DEBUG, this);
		super.onDestroyView();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (button == webDebugSwitch) {
			// MODE_MULTI_PROCESS lets other processes that read ClientDebug see the change.
			SharedPreferences prefs = getActivity().getSharedPreferences("ClientDebug",
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			prefs.edit().putBoolean("enable_webcontents_debug", isChecked).commit();
			// Saving keeps the choice for later starts; this call applies it now as well.
			WebDebugHelper.enableWebContentsDebugging(isChecked);
		} else if (button == consoleLogSwitch) {
			MessagePump.getInstance().broadcast(Message.Type.SWITCH_WEBVIEW_CONSOLE_LOG, isChecked, 2);
		}
	}

	@Override
	public void onReceiveMessage(Message msg) {
		// The null check keeps a message that arrives before the view is built from touching a
		// missing log.
		if (msg.type == Message.Type.WEBVIEW_JS_DEBUG && consoleView != null) {
			// Messages of this type carry a WebView ConsoleMessage as their data.
			ConsoleMessage message = (ConsoleMessage) msg.data;
			// e.g. "[ERROR] detail.html:12 x is undefined"
			consoleView.append("[" + message.messageLevel() + "] " + message.sourceId() + ":"
					+ message.lineNumber() + " " + message.message() + "\n");
		}
	}
}
