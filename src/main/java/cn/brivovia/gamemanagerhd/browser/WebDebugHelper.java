package cn.brivovia.gamemanagerhd.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 辅助开启 WebView 调试的工具类.
 */

public final class WebDebugHelper {

    private static SharedPreferences getDebugPreferences(final Context context) {
        // MODE_MULTI_PROCESS makes the flag be reread when written by another process.
        return context.getSharedPreferences("ClientDebug", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * 判断 WebContents Debug 功能是否已经启用.
     * 默认为 false(关闭).
     *
     * @param context called by context.
     * @return true - enabled; false - disabled.
     */
    public static boolean isWebContentsDebugEnabled(final Context context) {
        // Only the stored preference is read; it does not show whether enableWebContentsDebugging
        // succeeded.
        return getDebugPreferences(context).getBoolean("enable_webcontents_debug", false);
    }

    /**
     * 开启/关闭 WebContents Debugging 功能
     *
     * @param enabled WebContents 是否启用 Debug.
     */
    public static boolean enableWebContentsDebugging(final boolean enabled) {
        // Stays false below API 19 and on any reflection failure, so true means the call
        // completed.
        boolean enableSuccess = false;
        // 必须 API_LEVEL >= 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // All failures are logged and swallowed; the caller sees only the returned false.
            try {
                // dont use WebView.getClass().
                final Class<?> clazz = Class.forName("android.webkit.WebView");

                final Method m = clazz.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                // 必须是 static 方法, 采用反射动态调用.
                m.invoke(null, enabled);
                Log.i("WebViewDebugHelper", "Success at setWebContentsDebuggingEnabled(), enabled=" + enabled);
                enableSuccess = true;
            } catch (NoSuchMethodException e) {
                // 反射中使用, 忽略
                Log.w("WebViewDebugHelper", "Method not found at setWebContentsDebuggingEnabled()", e);
            } catch (InvocationTargetException e) {
                // 反射中使用, 忽略
                Log.w("WebViewDebugHelper", "InvocationTargetException at setWebContentsDebuggingEnabled()", e);
            } catch (Exception e) {
                // 反射中使用, 忽略
                Log.w("WebViewDebugHelper", "Unexpect exception at setWebContentsDebuggingEnabled()", e);
            }
        }
        return enableSuccess;
    }

}
