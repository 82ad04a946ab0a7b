/*
 * Routes a WebView's JavaScript dialogs and console output into the app. prompt() calls become
 * native bridge calls through JSBridgeDispatcher, alerts are confirmed without a dialog, and each
 * console message is forwarded to the message center. A SWITCH_WEBVIEW_CONSOLE_LOG message toggles
 * whether the WebView's default console logging also runs.
 */
package cn.brivovia.gamemanagerhd.browser;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.bridge.JSBridgeDispatcher;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;

public class BrowserChromeClient extends WebChromeClient implements MessageReceiver {
    private static final String TAG = BrowserChromeClient.class.getSimpleName();
    private static BrowserChromeClient instance;
    private boolean consoleLogEnabled;

    /**
     * Registers for console-log switch messages so that onReceiveMessage can update
     * consoleLogEnabled.
     */
    public BrowserChromeClient(){
        BrivoViaClientApplication.getInstance().getMessageCenter().registerReceiver(Message.Type.SWITCH_WEBVIEW_CONSOLE_LOG,this);
    }

    public static BrowserChromeClient getInstance() {
        if (instance == null) {
            instance = new BrowserChromeClient();
        }
        return instance;
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage message) {
        BrivoViaClientApplication.getInstance().getMessageCenter().sendMessage(Message.Type.WEBVIEW_JS_DEBUG, message,1);
        // Returning true marks the message as handled and suppresses default logging. It is false
        // only while logging is switched on.
        return !consoleLogEnabled;
    }

    @Override
    public boolean onJsPrompt(final WebView view, final String url, final String message,
                              final String defaultValue, final JsPromptResult result) {
        // The prompt text carries the bridge call. Confirming with the dispatcher's result makes
        // prompt() return that string to the page, and no dialog is shown.
        final String ret = JSBridgeDispatcher.dispatchCall(view, message);
        result.confirm(ret);
        return true;
    }

    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        result.confirm();
        return true;
    }

    @Override
    public void onReceiveMessage(Message message) {
        switch (message.type){
            case SWITCH_WEBVIEW_CONSOLE_LOG:
                // The payload must be a Boolean for this type, or the cast fails.
                consoleLogEnabled = (Boolean)message.data;
                break;
        }

    }
}
