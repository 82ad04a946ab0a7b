/*
 * Supplies a blurred copy of the current wallpaper, cached as a PNG in the app's folder on
 * external storage. getBlurredWallpaper decodes the cached file or, if it is missing, generates
 * it, and returns the bitmap. cacheBlurredWallpaper only makes the file when it is missing, and
 * the async variant runs that on a new named thread. Generating the file scales the wallpaper to a
 * quarter of its size, blurs it through BitmapBlur, saves it, and releases the wallpaper. Both
 * paths check and create the file under the class lock.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import cn.brivovia.gamemanagerhd.util.BitmapUtil;

import java.io.File;

public final class WallpaperBlurHelper {

    public static final Bitmap getBlurredWallpaper(Context context) {
        if (context == null) {
            return null;
        }

        Bitmap bitmap = null;
        // The same path is built in cacheBlurredWallpaper, so both methods share one cached file.
        final String blur_cache_path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/files/uicache/";
        File cacheFolder = new File(blur_cache_path);

        File blurredFile;
        boolean exists;
        // The folder and file check and the decode or generation after it are locked, as in
        // cacheBlurredWallpaper, so the file is made once and not read while it is written.
        synchronized (WallpaperBlurHelper.class) {
            if (!cacheFolder.exists()) {
                // Whether mkdirs succeeds is not checked; if it fails, generation still returns a
                // bitmap but skips saving it.
                cacheFolder.mkdirs();
            }

            blurredFile = new File(cacheFolder, "mygame_bg.png");
            exists = blurredFile.exists();

            if (exists) {
                bitmap = BitmapUtil.decodeBitmapFile(blurredFile.getPath());
            } else {
                bitmap = generateBlurredWallpaper(context, blurredFile, cacheFolder);
            }
        }

        return bitmap;
    }

    private static Bitmap generateBlurredWallpaper(Context context, File blurredFile, File cacheFolder) {
        long start = System.currentTimeMillis();

        Bitmap bitmap = null;
        Bitmap scaleBitmap = null;

        WallpaperManager wpm = WallpaperManager.getInstance(context);
        // A null drawable skips the work, and the method returns null.
        BitmapDrawable drawable = (BitmapDrawable) wpm.getDrawable();
        if (drawable != null) {
            scaleBitmap = drawable.getBitmap();
            // Each side is divided by four with integer division, for example 1080x1920 becomes
            // 270x480, with no filtering.
            bitmap = Bitmap.createScaledBitmap(scaleBitmap, scaleBitmap.getWidth() / 4, scaleBitmap.getHeight() / 4, false);
            bitmap = BitmapBlur.blurBitmap(bitmap, false);

            if (cacheFolder.exists()) {
                BitmapUtil.saveBitmap(bitmap, blurredFile.getPath());
            }

            long used = System.currentTimeMillis() - start;
        }

        // 清理系统内存中的壁纸
        wpm.forgetLoadedWallpaper();

        // Recycles the full-size wallpaper bitmap once the scaled copy has been made from it.
        if (scaleBitmap != null && !scaleBitmap.isRecycled()) {
            scaleBitmap.recycle();
        }

        return bitmap;
    }

    /**
     * 如果不存在则创建模糊壁纸图
     */
    public static final void cacheBlurredWallpaper(Context context) {
        if (context == null) {
            return;
        }

        final String blur_cache_path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/files/uicache/";
        File cacheFolder = new File(blur_cache_path);

        File blurredFile;
        synchronized (WallpaperBlurHelper.class) {
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }

            blurredFile = new File(cacheFolder, "mygame_bg.png");
            if (!blurredFile.exists()) {
                // The returned bitmap is discarded; only the cached file is kept.
                generateBlurredWallpaper(context, blurredFile, cacheFolder);
            }
        }
    }

    public static void cacheBlurredWallpaperAsync(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                cacheBlurredWallpaper(context);
            }
        });
        thread.setName("WallpaperBlurHelper");
        thread.start();
    }
}
