/*
 * Declares JNI methods backed by the "util" native library, which is loaded once when the class
 * initializes.
 */
package cn.brivovia.gamemanagerhd.util;

public class NativeUtil {
	static {
		// If the library can't be loaded, this throws UnsatisfiedLinkError and the class can't be
		// used.
		System.loadLibrary("util");
	}

	public static native long lastAccessTime(String path);

	public static native boolean fileExists(String path);

	public static native String getMd5(String p);

	public static native String getMd5Treated(String p);
}
