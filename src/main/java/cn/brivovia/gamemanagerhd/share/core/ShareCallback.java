package cn.brivovia.gamemanagerhd.share.core;

/**
 * How a share platform reports back to the screen that started the share: the ShareParams it
 * was given come back as the argument.
 */
public interface ShareCallback
{
	/**
	 * The platform signed in and asks for the share text to be edited before it is posted.
	 */
	void onShareEditRequested(Object share);

	/**
	 * The share is over: sent, handed to another app, or the platform could not be reached.
	 */
	void onShareDone(Object share);
}
