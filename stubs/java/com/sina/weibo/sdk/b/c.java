package com.sina.weibo.sdk.b;

import android.content.Context;

/**
 * Stand-in for a helper class of the Sina Weibo SDK (obfuscated as com.sina.weibo.sdk.b.c), which
 * can't be had. OAuthDialog calls a(Context, String) with the sign-in URL before loading it; there
 * is no SDK state to prepare, so it does nothing.
 */
public class c
{
	public static void a(Context context, String url)
	{
	}
}
