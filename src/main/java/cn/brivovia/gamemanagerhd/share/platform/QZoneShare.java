/*
 * Sends the share's text and picture to QZone through sendThroughSdk, which reports success or an
 * unreachable platform, then frees the picture and calls back.
 */
package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;

import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;

import social.sdk.SocialSdk;

/**
 * Shares to QZone through the QQ SDK.
 */
public class QZoneShare extends ShareChannel
{
	private SocialSdk sdk;

	public QZoneShare(Activity activity)
	{
		super(activity);
		this.sdk = new SocialSdk("QQ空间");
	}

	@Override
	protected void startShare(ShareParams params, ShareCallback callback)
	{
		// Unlike QQShare, the text is always sent.
		sendThroughSdk(sdk, params.getText(), params, callback);
	}
}
