/*
 * Shows a game's icon and a grid of share targets, and starts a share when one is tapped. A tap
 * builds ShareParams from the game id, name, icon and a formatted download link, asks the tapped
 * PlatformProxy for a ShareChannel and its stat key, then calls share with this dialog as the
 * ShareCallback and closes. The channel is kept in shareHandler so that a later
 * onShareEditRequested opens ShareEditDialog with the same channel and parameters; onShareDone
 * ends in an empty hook.
 */
package cn.brivovia.gamemanagerhd.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.OrientationLockDialog;
import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;
import cn.brivovia.gamemanagerhd.util.MediaUtils;

import java.util.ArrayList;

public class ShareDialog extends OrientationLockDialog implements ShareCallback
{
	private int gameId;
	private Bitmap icon;
	private GridView gridView;

	/**
	 * Set on each tap and read by showEditDialog, so it holds the most recently chosen channel.
	 */
	private ShareChannel shareHandler;

	private String gameName;

	public ShareDialog(Context context, int gameId, Bitmap icon, String name)
	{
		super(context);

		this.gameId = gameId;
		// icon must be non-null. The dialog keeps a mutable copy, and that copy is what goes into
		// ShareParams.
		this.icon = icon.copy(icon.getConfig(), true);
		this.gameName = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 去掉窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.share_dialog);

		initViews();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void initViews()
	{
		final ImageView iconView = (ImageView) findViewById(R.id.game_icon);
		iconView.setImageBitmap(icon);

		gridView = (GridView) findViewById(R.id.share_gridView);
		// Built with GAME, so each proxy's contentType, later passed to createHandler, marks a
		// game share.
		gridView.setAdapter(new ShareAdapter(getContext(), buildPlatforms(getContext(), PlatformProxy.ShareContentType.GAME)));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			/**
			 * position 0: WECHAT_FRIEND 1:WECHAT_FRIENDS_CIRCLE 2:QQ_FRIEND 3:QZONE 4:SINA_WEIBO
			 * 5:TENCENT_WEIBO 6:RENREN 7:SYSTEM
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				iconView.setImageBitmap(null);

				// The same link goes into the text and into the download URL.
				String downloadUrl = MediaUtils.buildGameUrl(gameId);
				String shareContent = String.format(getContext().getString(R.string.share_game_content),
						gameName, downloadUrl);

				ShareParams shareContent_ = new ShareParams();
				shareContent_.setGameId(String.valueOf(gameId));
				shareContent_.setPicture(icon);
				shareContent_.setGameName(gameName);
				shareContent_.setText(shareContent);
				shareContent_.setDownloadUrl(downloadUrl);
				ShareAdapter sadapter = (ShareAdapter) parent.getAdapter();
				PlatformProxy platform = sadapter.getPlatform(position);

				// createHandler also fills platform.buttonKey, so setStatAction has to follow this
				// call.
				shareHandler = platform.createHandler(MainActivity.getInstance(), platform.platformId,
						platform.contentType, gameId);

				shareContent_.setStatAction(platform.buttonKey);
				// This dialog receives onShareDone or onShareEditRequested back from the channel.
				shareHandler.share(shareContent_, ShareDialog.this);

				dismissDialog(false);
			}
		});
	}

	/**
	 * All arrays are indexed by the same position, and only titles sets the length. The string
	 * array must have no more than 8 items, or the other arrays overflow. Id i + 1 matches the
	 * cases in PlatformProxy.createHandler. CropperActivity builds its grid here too, for screenshots.
	 */
	public static ArrayList<PlatformProxy> buildPlatforms(Context context, PlatformProxy.ShareContentType contentType)
	{
		String[] titles = context.getResources().getStringArray(R.array.platform_list);
		int[] iconIds = new int[] {
				R.drawable.share_icon_wechat,
				R.drawable.share_icon_circle,
				R.drawable.share_icon_qq,
				R.drawable.share_icon_qzone,
				R.drawable.share_icon_weibo,
				R.drawable.share_icon_txweibo,
				R.drawable.share_icon_renren,
				R.drawable.share_icon_more
		};

		int[] iconBackgrounds = new int[] {
				R.drawable.bg_wechat,
				R.drawable.bg_wechat_circle,
				R.drawable.bg_qq,
				R.drawable.bg_qzone,
				R.drawable.bg_sina_weibo,
				R.drawable.bg_txweibo,
				R.drawable.bg_renren,
				R.drawable.bg_share_more
		};

		int[] platformIds = new int[] {
				1,
				2,
				3,
				4,
				5,
				6,
				7,
				8
		};

		ArrayList<PlatformProxy> platforms = new ArrayList<PlatformProxy>();

		for (int i = 0; i < titles.length; i++)
		{
			PlatformProxy platform = new PlatformProxy();
			platform.title = titles[i];
			platform.iconBackgroundRes = iconBackgrounds[i];
			platform.iconRes = iconIds[i];
			platform.platformId = platformIds[i];
			platform.contentType = contentType;
			platforms.add(platform);
		}

		return platforms;
	}

	@Override
	public void onShareDone(Object share)
	{
		// Callers must pass a ShareParams; any other type fails the cast.
		onShareFinished((ShareParams) share);
	}

	@Override
	public void onShareEditRequested(Object share)
	{
		showEditDialog((ShareParams) share);
	}

	public void showEditDialog(ShareParams content)
	{
		// Opened on the MainActivity instance rather than this dialog's context, with the channel
		// from the last tap.
		new ShareEditDialog(MainActivity.getInstance(), content, shareHandler).show();
	}

	/**
	 * Empty hook; finishing a share changes nothing here.
	 */
	public void onShareFinished(ShareParams param)
	{
	}

}
