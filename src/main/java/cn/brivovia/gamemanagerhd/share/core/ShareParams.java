package cn.brivovia.gamemanagerhd.share.core;

import android.graphics.Bitmap;

/**
 * The content of one share: the game, its text and download link, the picture, the statistics
 * key of the button that started it, and, for platforms that sign in first, the sign-in page's
 * title and URL.
 */
public class ShareParams
{
	private String title;
	private String oauthUrl;
	private String text;
	private String gameId;
	private String gameName;
	private String downloadUrl;
	private String statAction;
	private Bitmap picture;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getOauthUrl()
	{
		return oauthUrl;
	}

	public void setOauthUrl(String oauthUrl)
	{
		this.oauthUrl = oauthUrl;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getGameId()
	{
		return gameId;
	}

	public void setGameId(String gameId)
	{
		this.gameId = gameId;
	}

	public String getGameName()
	{
		return gameName;
	}

	public void setGameName(String gameName)
	{
		this.gameName = gameName;
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}

	public String getStatAction()
	{
		return statAction;
	}

	public void setStatAction(String statAction)
	{
		this.statAction = statAction;
	}

	public Bitmap getPicture()
	{
		return picture;
	}

	public void setPicture(Bitmap picture)
	{
		// Keeps the caller's bitmap itself, so recyclePicture also recycles the caller's bitmap.
		this.picture = picture;
	}

	/**
	 * Frees the picture once nothing shows or sends it any more; later getPicture returns null.
	 */
	public void recyclePicture()
	{
		if (picture != null && !picture.isRecycled())
		{
			picture.recycle();
		}
		// Cleared even when it was already recycled, so a second call does nothing more.
		picture = null;
	}
}
