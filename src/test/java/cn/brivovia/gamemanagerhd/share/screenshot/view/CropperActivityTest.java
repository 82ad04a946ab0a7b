/*
 * Drives CropperActivity end to end under Robolectric with native graphics. writeScreenshot draws
 * a known picture into the cache dir, startCropper opens the activity on it with path, game id and
 * game name extras, and drag feeds the crop overlay a down, move and up touch sequence. The test
 * checks where the picture and crop window sit, moves both crop corners, confirms, picks a share
 * platform and reads the cropped bitmap back out of the sent intent. The main looper is idled
 * after each click so that work the activity queues on it has run before the checks.
 */
package cn.brivovia.gamemanagerhd.share.screenshot.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.share.screenshot.cropper.widget.CropOverlayView;

/**
 * Sharing a screenshot once it is taken (root can't be had on the host, so the test writes the screenshot and
 * starts CropperActivity as ScreenshotHelper does): the crop window over the picture, dragged by
 * its corner handles, crops the picture, which the share grid hands to the chosen platform; the
 * screen closes once the share is over and deletes the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class CropperActivityTest {

	@Test
	public void croppedScreenshotGoesToTheShareGrid() throws Exception {
		// Runs before the first Bitmap is made, since the assertions below depend on real pixel
		// values.
		AppHarness.warmUpNativeGraphics();
		// 800x500, smaller than the 1280x800 screen, so it shows unscaled at (240, 150); red at (200, 100)-(400, 300).
		File file = writeScreenshot("screenshot_1.png");
		// startCropper returns only after setup() and a looper idle, so the layout and the image
		// matrix are already in place here.
		ActivityController<CropperActivity> cropper = startCropper(file);
		CropOverlayView overlay = (CropOverlayView) cropper.get().findViewById(R.id.cropper_overlay);
		// The picture shows where the crop window is kept: unscaled, centred, the window a tenth inside it.
		RectF shown = new RectF(0, 0, 800, 500);
		((ImageView) cropper.get().findViewById(R.id.cropper_image)).getImageMatrix().mapRect(shown);
		// Centred on the 1280x800 screen: (1280 - 800) / 2 = 240 and (800 - 500) / 2 = 150, so the
		// picture spans 240..1040 by 150..650.
		assertEquals(new RectF(240, 150, 1040, 650), shown);
		// A tenth inside means 800 / 10 = 80 and 500 / 10 = 50 on each side: 240 + 80 = 320, 1040
		// - 80 = 960, 150 + 50 = 200, 650 - 50 = 600.
		assertEquals(new RectF(320, 200, 960, 600), overlay.getCropRect());
		// The first drag takes the top-left handle to (440, 250) and the second the bottom-right
		// one to (640, 450). Less the picture offset (240, 150), that is (200, 100)-(400, 300) in
		// picture pixels, exactly the red square.
		drag(overlay, 320, 200, 440, 250);
		drag(overlay, 960, 600, 640, 450);
		assertEquals(new RectF(440, 250, 640, 450), overlay.getCropRect());
		// Saves a render of the screen under this name so the crop state can be looked at.
		AppHarness.screenshot(cropper.get(), "f8-cropper");

		cropper.get().findViewById(R.id.cropper_confirm).performClick();
		GridView grid = (GridView) cropper.get().findViewById(R.id.cropper_share_grid);
		shadowOf(Looper.getMainLooper()).idle();
		// Confirm must hide the overlay and show the share grid in its place.
		assertTrue(grid.isShown() && !overlay.isShown());
		// One grid cell per entry of the platform_list array.
		assertEquals(cropper.get().getResources().getStringArray(R.array.platform_list).length, grid.getCount());
		AppHarness.screenshot(cropper.get(), "f8-share-grid");
		// Item 7 is chosen by position; the looper idle above lets the grid lay out its children
		// so getChildAt returns a view.
		grid.performItemClick(grid.getChildAt(7), 7, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent carries the real send intent in EXTRA_INTENT, as a chooser intent
		// does, so the text and stream are read from that inner intent.
		Intent send = shadowOf(cropper.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The text is built from the game name and game id 1001 passed to startCropper.
		assertEquals("我正在玩Sky Racer，快来下载吧：http://127.0.0.1:18080/game.html?gid=1001",
				send.getStringExtra(Intent.EXTRA_TEXT));
		// The shared image is read back through the content resolver from the EXTRA_STREAM uri.
		Bitmap sent = BitmapFactory.decodeStream(cropper.get().getContentResolver()
				.openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
		// 200 by 200 is the crop window's size at scale 1, since the picture is shown unscaled.
		assertEquals(200, sent.getWidth());
		assertEquals(200, sent.getHeight());
		// Red in opposite corners shows the crop is exactly the red square with no white border on
		// either side.
		assertEquals(Color.RED, sent.getPixel(0, 0));
		assertEquals(Color.RED, sent.getPixel(199, 199));
		assertTrue(cropper.get().isFinishing());
		// The file is checked only after the lifecycle has been run down to destroy.
		cropper.pause().stop().destroy();
		assertFalse(file.exists());

		// A platform that can't be reached says so, and the screen closes.
		cropper = startCropper(writeScreenshot("screenshot_2.png"));
		// A second screenshot under a new name, so the deletion of the first one can't affect this
		// run.
		cropper.get().findViewById(R.id.cropper_confirm).performClick();
		grid = (GridView) cropper.get().findViewById(R.id.cropper_share_grid);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0's platform can't be reached from the host, so the exact failure toast text is
		// expected and the screen must still close.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("无法连接微信，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertTrue(cropper.get().isFinishing());
	}

	/**
	 * Makes an 800x500 white picture with a red rectangle at (200, 100)-(400, 300); PNG is
	 * lossless, so pure red and white read back exactly.
	 */
	private static File writeScreenshot(String name) throws Exception {
		Bitmap shot = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawColor(Color.WHITE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		canvas.drawRect(200, 100, 400, 300, red);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream os = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return file;
	}

	private static ActivityController<CropperActivity> startCropper(File screenshot) {
		Context app = RuntimeEnvironment.getApplication();
		// NEW_TASK is set because the start comes from the application context, not from an
		// activity.
		Intent intent = new Intent(app, CropperActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(CropperActivity.EXTRA_PATH, screenshot.getAbsolutePath());
		intent.putExtra(CropperActivity.EXTRA_GAME_ID, 1001);
		intent.putExtra(CropperActivity.EXTRA_GAME_NAME, "Sky Racer");
		// setup() runs create, start, resume and makes the activity visible before the looper
		// idle.
		ActivityController<CropperActivity> controller = Robolectric.buildActivity(CropperActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * The three events go straight to the given view, so the coordinates are in that view's own
	 * space.
	 */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// The down event must be taken (true) for the view to get the rest of the gesture, so a
		// missed handle fails here rather than silently.
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0)));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
