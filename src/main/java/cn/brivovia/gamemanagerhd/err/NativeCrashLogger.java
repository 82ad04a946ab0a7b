/*
 * Loads the crashlog native library when the class initializes and exposes its native setErrorDir
 * call.
 */
package cn.brivovia.gamemanagerhd.err;

public class NativeCrashLogger {
    static {
        System.loadLibrary("crashlog");
    }

    public static native void setErrorDir(String str);
}
