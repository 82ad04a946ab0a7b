package cn.brivovia.gamemanagerhd.util;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

/**
 * Links put into shared texts.
 */
public class MediaUtils {

	/**
	 * The page of a game on the API server, e.g. &lt;api_host&gt;/game.html?gid=123.
	 */
	public static String buildGameUrl(int gameId) {
		// No separator is added, so a host ending in '/' gives "//game.html".
		return BrivoViaClientApplication.getInstance().getApiHost() + "/game.html?gid=" + gameId;
	}
}
