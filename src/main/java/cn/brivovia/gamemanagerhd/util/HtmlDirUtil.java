/*
 * Builds a file URL for the html folder inside the app's private files directory.
 */
package cn.brivovia.gamemanagerhd.util;

import android.content.Context;

public class HtmlDirUtil {

	public static String getHtmlDirUrl(Context context) {
		return "file://" + context.getFilesDir() + "/html";
	}
	
}
