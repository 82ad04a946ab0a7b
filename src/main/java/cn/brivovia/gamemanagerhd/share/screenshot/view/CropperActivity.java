package cn.brivovia.gamemanagerhd.share.screenshot.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.share.PlatformProxy;
import cn.brivovia.gamemanagerhd.share.ShareDialog;
import cn.brivovia.gamemanagerhd.share.ShareEditDialog;
import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;
import cn.brivovia.gamemanagerhd.share.screenshot.cropper.widget.CropOverlayView;
import cn.brivovia.gamemanagerhd.share.screenshot.util.ImageFitCalculator;
import cn.brivovia.gamemanagerhd.share.screenshot.util.ShareItemAdapter;
import cn.brivovia.gamemanagerhd.util.MediaUtils;

import java.io.File;

/**
 * Crop screen for a shake screenshot: shows the picture under the crop overlay; confirming crops
 * it and shows the share grid, whose platforms share the cropped picture. The screen closes once
 * the share is over, and the screenshot file is deleted with it.
 */
public class CropperActivity extends Activity implements ShareCallback
{
	public static final String EXTRA_PATH = "screenshot_path";
	public static final String EXTRA_GAME_ID = "game_id";
	public static final String EXTRA_GAME_NAME = "game_name";

	private String path;
	private int gameId;
	private String gameName;

	private Bitmap screenshot;
	/** Where the screenshot is shown in the image view. */
	private Rect shownRect;

	private ImageView imageView;
	private CropOverlayView overlay;

	private ShareChannel shareHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		path = getIntent().getStringExtra(EXTRA_PATH);
		// Defaults to 0 when the extra is missing.
		gameId = getIntent().getIntExtra(EXTRA_GAME_ID, 0);
		gameName = getIntent().getStringExtra(EXTRA_GAME_NAME);

		// With no path, or a file that doesn't decode, the screen shows a toast and closes.
		screenshot = path == null ? null : BitmapFactory.decodeFile(path);
		if (screenshot == null)
		{
			Toast.makeText(this, "截图失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.screenshot_cropper);

		imageView = (ImageView) findViewById(R.id.cropper_image);
		overlay = (CropOverlayView) findViewById(R.id.cropper_overlay);
		imageView.setImageBitmap(screenshot);

		// The image view shows the picture scaled down to fit and centred, as ImageFitCalculator
		// works it out; the crop window is kept to that area.
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom)
			{
				// The window resets only when the view's size changes and only while cropping.
				// Once the share grid hides the overlay, layout changes leave things alone.
				if (screenshot != null && overlay.getVisibility() == View.VISIBLE
						&& (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))
				{
					shownRect = ImageFitCalculator.fitImageToView(screenshot, imageView);
					overlay.setBitmapRect(shownRect);
				}
			}
		});

		findViewById(R.id.cropper_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		findViewById(R.id.cropper_confirm).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// shownRect stays null until the first layout, so confirming before that does
				// nothing.
				if (shownRect != null)
				{
					showShareGrid(crop());
				}
			}
		});
	}

	/**
	 * The part of the screenshot under the crop window, as a bitmap of its own.
	 */
	private Bitmap crop()
	{
		RectF window = overlay.getCropRect();
		// One scale serves both axes because the picture keeps its proportions when fitted. For
		// example, a 1920 px wide screenshot shown 960 wide gives a scale of 2, so a window 100 px
		// inside the shown area starts at x = 200.
		float scale = (float) screenshot.getWidth() / shownRect.width();

		// These clamps keep the region inside the bitmap and at least 1 by 1, which createBitmap
		// needs to avoid throwing.
		int x = clamp(Math.round((window.left - shownRect.left) * scale), 0, screenshot.getWidth() - 1);
		int y = clamp(Math.round((window.top - shownRect.top) * scale), 0, screenshot.getHeight() - 1);
		int width = clamp(Math.round(window.width() * scale), 1, screenshot.getWidth() - x);
		int height = clamp(Math.round(window.height() * scale), 1, screenshot.getHeight() - y);

		Bitmap cropped = Bitmap.createBitmap(screenshot, x, y, width, height);
		// createBitmap hands back the screenshot itself for the whole picture; the share recycles
		// its picture, so it gets a copy.
		if (cropped == screenshot)
		{
			cropped = screenshot.copy(screenshot.getConfig(), false);
		}
		return cropped;
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}

	private void showShareGrid(final Bitmap picture)
	{
		// Hiding the overlay also stops the layout listener from resetting the crop window.
		overlay.setVisibility(View.GONE);
		findViewById(R.id.cropper_buttons).setVisibility(View.GONE);
		imageView.setImageBitmap(picture);

		GridView gridView = (GridView) findViewById(R.id.cropper_share_grid);
		gridView.setAdapter(new ShareItemAdapter(this, ShareDialog.buildPlatforms(this, PlatformProxy.ShareContentType.SCREEN_SHOT)));
		gridView.setVisibility(View.VISIBLE);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The share frees the picture once it is over, so it is no longer shown.
				imageView.setImageBitmap(null);
				parent.setVisibility(View.GONE);

				String downloadUrl = MediaUtils.buildGameUrl(gameId);
				ShareParams params = new ShareParams();
				params.setGameId(String.valueOf(gameId));
				params.setGameName(gameName);
				params.setPicture(picture);
				// The share_game_content format takes the game name first and the download URL
				// second.
				params.setText(String.format(getString(R.string.share_game_content), gameName, downloadUrl));
				params.setDownloadUrl(downloadUrl);

				PlatformProxy platform = ((ShareItemAdapter) parent.getAdapter()).getPlatform(position);
				// The channel is kept so that the edit dialog can finish the share through it.
				shareHandler = platform.create(CropperActivity.this, platform.platformId, gameId);
				params.setStatAction(platform.buttonKey);
				// This activity is the callback, so onShareDone closes the screen.
				shareHandler.share(params, CropperActivity.this);
			}
		});
	}

	@Override
	public void onShareEditRequested(Object share)
	{
		// The edit dialog finishes this screen when it closes.
		new ShareEditDialog(this, (ShareParams) share, shareHandler).show();
	}

	@Override
	public void onShareDone(Object share)
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (screenshot != null)
		{
			// The image view is cleared before the bitmap is recycled, so it never draws a
			// recycled bitmap.
			imageView.setImageBitmap(null);
			screenshot.recycle();
			screenshot = null;
		}
		if (path != null)
		{
			// The file is deleted whether the screen closed after a share, a cancel or a failed
			// decode.
			new File(path).delete();
		}
	}
}
