package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;

import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;

import social.sdk.SocialSdk;

/**
 * Shares to Renren through the Renren SDK. The user signs in on the platform's page in OAuthDialog, edits the text in
 * ShareEditDialog, and postShare sends it.
 */
public class RennPlatform extends ShareChannel
{
	private SocialSdk sdk;

	public RennPlatform(Activity activity)
	{
		super(activity);
		this.sdk = new SocialSdk("人人网");
	}

	@Override
	protected void startShare(ShareParams params, ShareCallback callback)
	{
		signIn(sdk, params, callback);
	}

	@Override
	public boolean handleAuthCallback(String url)
	{
		return sdk.signIn(url);
	}

	@Override
	public void postShare(ShareParams params, ShareCallback callback)
	{
		sendThroughSdk(sdk, params.getText(), params, callback);
	}
}
