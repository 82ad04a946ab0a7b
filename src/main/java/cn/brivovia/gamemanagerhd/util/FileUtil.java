package cn.brivovia.gamemanagerhd.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File helpers: a content checksum and a delete that also takes folders.
 */
public class FileUtil {

	/**
	 * MD5 of the file's contents as 32 lower-case hex digits, or null if it cannot be read.
	 */
	public static String computeChecksum(String path) {
		if (path == null) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Two hex digits per byte, high half first. The & 0xf drops sign extension, so
				// byte -1 gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			CommonUtil.closeQuietly(in);
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFile(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// Children go first because a directory must be empty to delete. A failed
					// child makes the final delete return false.
					deleteFile(child);
				}
			}
		}
		return file.delete();
	}
}
