package cn.brivovia.gamemanagerhd.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; the two-string forms fill the one %s of a message such as R.string.install_succeed.
 */
public class ToastUtil {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, String format, String arg) {
		// Extra args are ignored. A format needing more than one argument throws
		// MissingFormatArgumentException.
		show(context, String.format(format, arg));
	}

	public static void showToast(Context context, String format, String arg) {
		show(context, format, arg);
	}
}
