package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;

import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;

import social.sdk.SocialSdk;

/**
 * A platform whose SDK signs the user in first: the user signs in on the platform's page in OAuthDialog, edits the
 * text in ShareEditDialog, and postShare sends it. SinaPlatform, TencentWeiboShare and RennPlatform differ only in
 * their SDK.
 */
public abstract class SignInPlatform extends ShareChannel
{
	/**
	 * One SDK per instance, so the sign-in done in handleAuthCallback is kept for postShare on the
	 * same instance.
	 */
	private final SocialSdk sdk;

	protected SignInPlatform(Activity activity, String platformName)
	{
		super(activity);
		this.sdk = new SocialSdk(platformName);
	}

	@Override
	protected void startShare(ShareParams params, ShareCallback callback)
	{
		// Never sends. Sending happens only in postShare, after the user edits the text.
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
		// Replaces the default, which would start sign-in again.
		sendThroughSdk(sdk, params.getText(), params, callback);
	}
}
