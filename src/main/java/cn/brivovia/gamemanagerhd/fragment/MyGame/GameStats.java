/*
 * Static helpers that forward statistics events to Statistics.recordWithArgs; reportWithGame first
 * derives the game id from a DownloadItem.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import cn.brivovia.gamemanagerhd.statistics.Statistics;

/**
 * 游戏统计信息封装
 * 
 */

public class GameStats {
	public static void reportWithGame(String eventId, String pageId,
			DownloadItem downloadItem) {
		Integer gameId = 0;
		
		// A download record's gameId takes priority; otherwise the installed app's rank is used,
		// so appInfo must be non-null whenever downloadRecord is null.
		if (downloadItem.downloadRecord != null) {
			gameId = downloadItem.downloadRecord.gameId;
		} else {
			gameId = downloadItem.appInfo.rank;
		}
		
		Statistics.recordWithArgs(eventId, pageId, Integer.valueOf(gameId));
	}
	
	public static void report(String eventId, String pageId, Object param) {
		Statistics.recordWithArgs(eventId, pageId, param);
	}
}
