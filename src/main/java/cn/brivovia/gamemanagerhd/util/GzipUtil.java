/*
 * Compresses a string into GZIP bytes in memory and returns null for null or empty input.
 */
package cn.brivovia.gamemanagerhd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP压缩工具类
 */
public class GzipUtil {
	private static String DEFAULT_CHARSET = "utf-8";

	/**
	 * 使用平台默认charset压缩字符串,输入为空时返回null
	 * 
	 * @param input
	 * @return byte[]
	 */
	public static byte[] gzipCompress(String input) {
		if (input == null || input.length() == 0) {
			return null;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(os);
			// getBytes() uses the platform default charset, not DEFAULT_CHARSET.
			gzip.write(input.getBytes());
			// close writes the GZIP trailer, so the byte array is complete only after it.
			gzip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toByteArray();
	}
}
