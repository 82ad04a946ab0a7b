package cn.brivovia.gamemanagerhd.share.core;

import android.app.Activity;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.share.OAuthDialog;
import cn.brivovia.gamemanagerhd.statistics.Statistics;

import social.sdk.SocialSdk;

/**
 * One share platform. share() starts a share from the grid; platforms that sign in first open
 * their sign-in page in OAuthDialog, which hands the callback URL to handleAuthCallback and then
 * asks the ShareCallback for the edit dialog, whose confirm calls postShare.
 */
public abstract class ShareChannel
{
	/**
	 * Used for toasts and dialogs, and by SystemShare to start the chooser.
	 */
	protected Activity activity;

	protected ShareChannel(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Counts the button that started the share, then starts it on the platform.
	 */
	public void share(ShareParams params, ShareCallback callback)
	{
		// A null stat action means the share is not counted.
		if (params.getStatAction() != null)
		{
			Statistics.record(params.getStatAction());
		}
		startShare(params, callback);
	}

	protected abstract void startShare(ShareParams params, ShareCallback callback);

	/**
	 * Posts a share whose text the user has edited. The callback may be null.
	 */
	public void postShare(ShareParams params, ShareCallback callback)
	{
		// By default the edited text just runs startShare again. SignInPlatform overrides this.
		startShare(params, callback);
	}

	/**
	 * Called with the sign-in page's callback URL; true once the platform is signed in. Platforms
	 * without a sign-in page never get one.
	 */
	public boolean handleAuthCallback(String url)
	{
		return false;
	}

	/**
	 * Hands the text and picture to the platform's SDK; a platform that can't be reached says so.
	 */
	protected void sendThroughSdk(SocialSdk sdk, String text, ShareParams params, ShareCallback callback)
	{
		if (sdk.send(text, params.getPicture()))
		{
			shareDone(params, callback);
		}
		else
		{
			reportUnreachable(sdk.getPlatform(), params, callback);
		}
	}

	/**
	 * Opens the platform's sign-in page. Once signed in, OAuthDialog asks the callback for the edit
	 * dialog; a sign-in service that can't be reached says so instead.
	 */
	protected void signIn(SocialSdk sdk, ShareParams params, ShareCallback callback)
	{
		String authUrl = sdk.getAuthorizeUrl();
		if (authUrl == null)
		{
			reportUnreachable(sdk.getPlatform(), params, callback);
			return;
		}

		// The sign-in dialog's title is the platform name.
		params.setTitle(sdk.getPlatform());
		params.setOauthUrl(authUrl);
		new OAuthDialog(activity, params, this, callback).show();
	}

	protected void reportUnreachable(String platform, ShareParams params, ShareCallback callback)
	{
		// Ends through shareDone, so the callback hears of the failure and the picture is freed.
		Toast.makeText(activity, "无法连接" + platform + "，请稍后再试", Toast.LENGTH_SHORT).show();
		shareDone(params, callback);
	}

	/**
	 * The share is over: the picture is freed and the callback, if any, told.
	 */
	protected void shareDone(ShareParams params, ShareCallback callback)
	{
		// The picture is freed before the callback runs, so the callback sees getPicture() return
		// null.
		params.recyclePicture();
		if (callback != null)
		{
			callback.onShareDone(params);
		}
	}
}
