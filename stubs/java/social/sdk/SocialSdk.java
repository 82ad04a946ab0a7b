package social.sdk;

import android.graphics.Bitmap;

/**
 * Stand-in for the social sign-in and share SDKs (WeChat, QQ and QZone, Sina Weibo, Tencent Weibo,
 * Renren) that the share platforms hand on to and that can't be had. It never signs in and never
 * reaches a platform: the project's share code then reports that the platform can't be reached.
 */
public class SocialSdk
{
	private final String platform;

	public SocialSdk(String platform)
	{
		this.platform = platform;
	}

	/**
	 * The platform's name, as the share screens show it.
	 */
	public String getPlatform()
	{
		return platform;
	}

	/**
	 * The sign-in page to open; null, as the sign-in service can't be reached.
	 */
	public String getAuthorizeUrl()
	{
		return null;
	}

	/**
	 * Completes a sign-in from the sign-in page's callback URL; false, as it never signs in.
	 */
	public boolean signIn(String callbackUrl)
	{
		return false;
	}

	/**
	 * Sends text and picture to the platform; false, as the platform can't be reached.
	 */
	public boolean send(String text, Bitmap picture)
	{
		return false;
	}
}
