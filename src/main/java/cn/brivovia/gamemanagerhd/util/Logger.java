/*
 * Static logging facade over android.util.Log whose error method forwards through a level switch
 * to Log.e.
 */
package cn.brivovia.gamemanagerhd.util;

import android.os.Environment;
import android.util.Log;

public class Logger {
	/**
	 * Evaluated once when the class loads; debugLogPath is built from it.
	 */
	private static final String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String debugLogPath = externalDir + "/ninegamehd_debug.txt";

	private static void printLog(int level, String tag, String msg) {
		// A level outside VERBOSE through ERROR matches no case and prints nothing.
		switch (level) {
		case Log.VERBOSE:
			Log.v(tag, msg);
			break;
		case Log.DEBUG:
			Log.d(tag, msg);
			break;
		case Log.INFO:
			Log.i(tag, msg);
			break;
		case Log.WARN:
			Log.w(tag, msg);
			break;
		case Log.ERROR:
			Log.e(tag, msg);
			break;
		}
	}

	/**
	 * Verbose, debug, info and warn do nothing; only e() reaches printLog.
	 */
	public static void verbose(String tag, String msg) {
	}

	/**
	 * Short alias that delegates to verbose.
	 */
	public static void v(String tag, String msg) {
		verbose(tag, msg);
	}

	public static void debug(String tag, String msg) {
	}

	public static void info(String tag, String msg) {
	}

	public static void e(String tag, String msg) {
		printLog(Log.ERROR, tag, msg);
	}

	public static void warn(String tag, String msg) {
	}
}
