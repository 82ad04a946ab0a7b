/*
 * Runs one shell command through su by writing the command and then exit to the su process's
 * standard input. The two methods differ only in how they judge success, and both are synchronized
 * on the class so that only one su call runs at a time. Any exception is printed and reported as
 * false.
 */
package cn.brivovia.gamemanagerhd.share.screenshot.util;

import java.io.DataOutputStream;

public class RootShell {
    public static synchronized boolean runRootCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        boolean flag = false;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // Success here means su wrote at least one byte to standard output, so a command that
            // succeeds silently counts as failure; the read blocks until a byte arrives or the
            // stream ends.
            if (process.getInputStream().read() != -1)
                flag = true;
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public static synchronized boolean runRootCommandAndCheckExit(String command) {
        Process process = null;
        DataOutputStream os = null;
        boolean flag = false;
        int exitValue = -1;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // Blocks until su exits, and only exit code 0 counts as success.
            exitValue = process.waitFor();
            if (exitValue == 0)
                flag = true;
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
