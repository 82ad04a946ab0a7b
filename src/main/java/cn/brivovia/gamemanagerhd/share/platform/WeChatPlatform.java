package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;

import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;

import social.sdk.SocialSdk;

/**
 * Shares to a WeChat friend or to the WeChat timeline through the WeChat SDK.
 */
public class WeChatPlatform extends ShareChannel
{
	private SocialSdk sdk;
	private boolean isScreenshot;

	/**
	 * The target and the kind of content are fixed per instance, so each target and content kind
	 * needs its own channel.
	 */
	public WeChatPlatform(Activity activity, boolean timeline, boolean isScreenshot)
	{
		super(activity);
		// A friend chat and the timeline (朋友圈) are two targets of the same SDK.
		this.sdk = new SocialSdk(timeline ? "微信朋友圈" : "微信");
		this.isScreenshot = isScreenshot;
	}

	@Override
	protected void startShare(ShareParams params, ShareCallback callback)
	{
		// A screenshot goes as the picture alone; a game as its text with the icon.
		sendThroughSdk(sdk, isScreenshot ? null : params.getText(), params, callback);
	}
}
