package cn.brivovia.gamemanagerhd.util.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.standin.ApiStandIn;

/**
 * The image loader the lists use (ImageAsyncLoader over ImageFetcher, ImageCache and ImageWorker)
 * fetches a picture from the stand-in once and sets it on the view; loading it again, through the
 * same loader (memory) or a new one (files), does not ask the server again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

	private static final String PATH = "/files/logo/1001.png";

	@Test
	public void fetchesOnceThenLoadsFromCache() throws Exception {
		AppHarness.warmUpNativeGraphics();
		ApiStandIn server = AppHarness.server();
		Application app = RuntimeEnvironment.getApplication();
		// The same host the server answers on, so the request shows up in server.requests.
		String url = app.getString(R.string.api_host) + PATH;

		ImageAsyncLoader loader = new ImageAsyncLoader(app);
		// Nothing is cached before the first load.
		assertFalse(loader.isCached(url));
		ImageView first = new ImageView(app);
		loader.loadImage(url, first);
		waitForPicture(first);
		assertEquals(96, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		// Exactly one request for the path, the baseline the later loads must not raise.
		assertEquals(1, Collections.frequency(server.requests, PATH));
		assertTrue(loader.isCached(url));

		// The same loader sets it from memory at once, before any looper turn.
		ImageView second = new ImageView(app);
		loader.loadImage(url, second);
		// No wait here: a memory hit must set the drawable inside loadImage.
		assertTrue(second.getDrawable() instanceof BitmapDrawable);

		// A new loader (empty memory cache, as each list makes its own) reads the kept file.
		ImageAsyncLoader other = new ImageAsyncLoader(app);
		// A fresh loader still reports it cached, which can only come from the kept file.
		assertTrue(other.isCached(url));
		ImageView third = new ImageView(app);
		other.loadImage(url, third);
		waitForPicture(third);
		assertEquals(96, ((BitmapDrawable) third.getDrawable()).getBitmap().getHeight());
		// Still one request: the file read did not reach the server.
		assertEquals(1, Collections.frequency(server.requests, PATH));
	}

	private static void waitForPicture(final ImageView view) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Drawable d = view.getDrawable();
				// Only a BitmapDrawable holding a bitmap counts as the loaded picture.
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
			}
		}, 20000);
	}
}
