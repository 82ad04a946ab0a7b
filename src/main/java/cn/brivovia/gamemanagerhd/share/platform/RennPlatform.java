package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;

/**
 * Shares to Renren through the Renren SDK, signing in first (see SignInPlatform).
 */
public class RennPlatform extends SignInPlatform
{
	public RennPlatform(Activity activity)
	{
		// The name is used in the toast and as the sign-in dialog's title.
		super(activity, "人人网");
	}
}
