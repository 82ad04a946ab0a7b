package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;

/**
 * Shares to Sina Weibo through the Weibo SDK, signing in first (see SignInPlatform).
 */
public class SinaPlatform extends SignInPlatform
{
	public SinaPlatform(Activity activity)
	{
		// The name is used in the toast and as the sign-in dialog's title.
		super(activity, "新浪微博");
	}
}
