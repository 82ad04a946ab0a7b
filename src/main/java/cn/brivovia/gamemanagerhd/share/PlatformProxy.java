/*
 * Describes one share target in the grid (icon, title, numeric id, content type) and turns its id
 * into a ShareChannel. createHandler stores the new channel in handler and a stat key in buttonKey
 * as side effects, so callers read buttonKey only after calling it.
 */
package cn.brivovia.gamemanagerhd.share;

import android.app.Activity;

import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.platform.QQShare;
import cn.brivovia.gamemanagerhd.share.platform.QZoneShare;
import cn.brivovia.gamemanagerhd.share.platform.RennPlatform;
import cn.brivovia.gamemanagerhd.share.platform.SinaPlatform;
import cn.brivovia.gamemanagerhd.share.platform.SystemShare;
import cn.brivovia.gamemanagerhd.share.platform.TencentWeiboShare;
import cn.brivovia.gamemanagerhd.share.platform.WeChatPlatform;

public class PlatformProxy
{
	public enum ShareContentType
	{
		GAME, SCREEN_SHOT
	};

	public int iconRes;
	public String title;
	public int iconBackgroundRes;
	public ShareContentType contentType = ShareContentType.SCREEN_SHOT;

	public int platformId;

	public ShareChannel handler;

	public String buttonKey;

	/**
	 * Shorthand that always uses SCREEN_SHOT, whatever contentType holds.
	 */
	public ShareChannel create(Activity activity, int platform, int gameid)
	{
		return createHandler(activity, platform, ShareContentType.SCREEN_SHOT, gameid);
	}

	public ShareChannel createHandler(Activity activity, int platform, ShareContentType shareContentType,
			int gameId)
	{
		String platformKey;
		// Ids 1 to 8 match the order buildPlatforms assigns. Any other id creates nothing: handler
		// keeps its earlier value (null on a fresh instance) and the key falls back to "more".
		switch (platform)
		{
		case 1:

			// Ids 1 and 2 build the same class and differ only in the second argument.
			handler = new WeChatPlatform(activity, false, shareContentType == ShareContentType.SCREEN_SHOT);

			platformKey = "wechat_friend";
			break;

		case 2:

			handler = new WeChatPlatform(activity, true, shareContentType == ShareContentType.SCREEN_SHOT);

			platformKey = "wechat_timeLine";
			break;

		case 3:

			handler = new QQShare(activity, shareContentType == ShareContentType.SCREEN_SHOT);

			platformKey = "qq_friend";
			break;

		case 4:

			handler = new QZoneShare(activity);

			platformKey = "qq_zone";
			break;

		case 5:

			handler = new SinaPlatform(activity);

			platformKey = "wb_sina";
			break;

		case 6:

			handler = new TencentWeiboShare(activity);

			platformKey = "wb_qq";
			break;

		case 7:

			handler = new RennPlatform(activity);

			platformKey = "renren";
			break;

		case 8:

			handler = new SystemShare(activity);

			platformKey = "more";
			break;
		default:

			platformKey = "more";
			break;
		}

		buttonKey = buildButtonKey("btn_share", shareContentType, platformKey, gameId);

		return handler;
	}

	private String buildButtonKey(String prefixString, ShareContentType shareContentType, String platformKey,
			int gameId)
	{
		// The result is the prefix, a backquote-wrapped tag picked by the content type, the
		// platform key, a backquote and the game id, e.g. ending in "wb_sina`42" for id 5 and game
		// 42.
		StringBuffer buffer = new StringBuffer(prefixString);

		if (shareContentType == ShareContentType.GAME)
		{
			buffer.append("`screenshot`");
		}
		else
		{
			buffer.append("`game`");
		}

		buffer.append(platformKey).append("`").append(gameId);

		return buffer.toString();
	}

}
