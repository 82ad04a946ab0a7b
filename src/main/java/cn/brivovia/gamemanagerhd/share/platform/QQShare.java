package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;

import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;

import social.sdk.SocialSdk;

/**
 * Shares to a QQ friend through the QQ SDK.
 */
public class QQShare extends ShareChannel
{
	private SocialSdk sdk;
	/**
	 * True when sharing a screenshot. The text is then left out.
	 */
	private boolean isScreenshot;

	public QQShare(Activity activity, boolean isScreenshot)
	{
		super(activity);
		// The name appears in the "无法连接" toast.
		this.sdk = new SocialSdk("QQ好友");
		this.isScreenshot = isScreenshot;
	}

	@Override
	protected void startShare(ShareParams params, ShareCallback callback)
	{
		// A screenshot goes as the picture alone; a game as its text with the icon.
		sendThroughSdk(sdk, isScreenshot ? null : params.getText(), params, callback);
	}
}
