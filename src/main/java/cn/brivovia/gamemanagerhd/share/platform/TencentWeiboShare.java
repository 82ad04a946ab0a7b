package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;

/**
 * Shares to Tencent Weibo through its SDK, signing in first (see SignInPlatform).
 */
public class TencentWeiboShare extends SignInPlatform
{
	public TencentWeiboShare(Activity activity)
	{
		// The second argument is the platform name that SignInPlatform receives.
		super(activity, "腾讯微博");
	}
}
