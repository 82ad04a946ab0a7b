package cn.brivovia.gamemanagerhd.bridge.io;

import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a whole text file for the JS bridges' readFile calls. The bridges check first that the
 * path stays inside the html folder. Gives "" when the file cannot be read.
 */
public class FileIo {

	public static String readText(String path, String charset) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// A null or empty charset means utf-8. An unknown charset throws
			// UnsupportedEncodingException, which is an IOException, so it also gives "".
			return out.toString(charset != null && charset.length() > 0 ? charset : "utf-8");
		} catch (IOException e) {
			// A missing file lands here too, as FileNotFoundException.
			return "";
		} finally {
			CommonUtil.closeQuietly(in);
		}
	}

	public static String readFile(String path, String charset) {
		return readText(path, charset);
	}
}
