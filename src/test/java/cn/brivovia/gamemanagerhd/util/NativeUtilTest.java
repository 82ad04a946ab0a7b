/*
 * Calls the native helpers on host files and arrays: file existence, last access time, MD5 hex
 * digests and the fast blur. Each test works on its own data, either in a JUnit temporary folder
 * or in memory.
 */
package cn.brivovia.gamemanagerhd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import cn.brivovia.gamemanagerhd.ui.BitmapBlur;

/**
 * The project's JNI libraries (src/main/jni, built into target/native) called from Java: libutil
 * through NativeUtil and libphotofilter through BitmapBlur.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeUtilTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileExistsForFilesAndFoldersOnly() throws Exception {
		File file = tmp.newFile("a.png");
		assertTrue(NativeUtil.fileExists(file.getAbsolutePath()));
		assertTrue(NativeUtil.fileExists(tmp.getRoot().getAbsolutePath()));
		assertFalse(NativeUtil.fileExists(new File(tmp.getRoot(), "missing").getAbsolutePath()));
		// A null path must give false rather than throw.
		assertFalse(NativeUtil.fileExists(null));
	}

	@Test
	public void lastAccessTimeIsInSeconds() throws Exception {
		File file = tmp.newFile("old.png");
		// Kept in whole seconds and set as seconds * 1000 ms, so the file time has no sub-second
		// part and the native result must match exactly.
		long threeDaysAgo = System.currentTimeMillis() / 1000 - 3 * 24 * 3600;
		Files.setAttribute(file.toPath(), "lastAccessTime", FileTime.fromMillis(threeDaysAgo * 1000));
		assertEquals(threeDaysAgo, NativeUtil.lastAccessTime(file.getAbsolutePath()));
	}

	@Test
	public void md5DigestsAreHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", NativeUtil.getMd5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", NativeUtil.getMd5(""));
		assertEquals(NativeUtil.getMd5("abc"), CommonUtil.computeMd5("abc"));
		// A null input to getMd5Treated gives the same digest as the empty string.
		assertEquals(NativeUtil.getMd5(""), NativeUtil.getMd5Treated(null));
		// 32 hex characters, one pair per digest byte.
		assertEquals(32, NativeUtil.getMd5Treated("uuid-ch-1").length());
	}

	@Test
	public void fastBlurReturnsOnePixelPerInputPixel() {
		int w = 9, h = 5;
		int[] flat = new int[w * h];
		// A uniform picture must come out unchanged at any radius, even 16, which is larger than
		// the 9x5 image.
		Arrays.fill(flat, 0xff336699);
		int[] out = BitmapBlur.calcFastBlur(flat, w, h, 16);
		assertEquals(w * h, out.length);
		for (int p : out) {
			assertEquals(0xff336699, p);
		}

		int[] dot = new int[w * h];
		Arrays.fill(dot, 0xff000000);
		// One white pixel at row 2, column 4 (index 2 * 9 + 4 = 22); radius 1 must spread some of
		// it to its right neighbour and dim the pixel itself.
		dot[2 * w + 4] = 0xffffffff;
		int[] spread = BitmapBlur.calcFastBlur(dot, w, h, 1);
		assertEquals(w * h, spread.length);
		assertNotEquals(0, Color.red(spread[2 * w + 5]));
		assertTrue(Color.red(spread[2 * w + 4]) < 255);

		Bitmap bmp = Bitmap.createBitmap(w * 4, h * 4, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		// The blurred copy must keep the input's size and, for a single colour, that colour.
		Bitmap blurred = BitmapBlur.blurBitmap(bmp, true);
		assertEquals(w * 4, blurred.getWidth());
		assertEquals(h * 4, blurred.getHeight());
		assertEquals(Color.BLUE, blurred.getPixel(3, 3));
	}
}
