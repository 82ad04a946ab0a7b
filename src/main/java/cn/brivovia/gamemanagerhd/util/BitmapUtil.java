/*
 * Decodes bitmaps from resources or files at a reduced sample size, draws a bitmap with rounded
 * corners onto a new canvas, and saves a bitmap as a compressed file. The sampled decoders make
 * two passes. A bounds-only decode fills outWidth and outHeight, calculateInSampleSize turns those
 * and the requested size into a sample factor, and a second decode then reads the pixels. The
 * static roundPaint is shared by every call to toRoundedBitmap, which resets it before each use.
 * decodeBitmap and createRoundedBitmap forward their arguments unchanged.
 */
package cn.brivovia.gamemanagerhd.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {
    private static final String TAG = BitmapUtil.class.getSimpleName();
    private static Paint roundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Returns 1 when the image already fits inside width x height. Otherwise it rounds the ratio
     * on each axis and takes the smaller one. Example: a 2000x1000 image with a 500x400 request
     * gives round(1000/400) = 3 (2.5 rounds up) and round(2000/500) = 4, so the result is 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options bo, int width, int height) {
        final int oh = bo.outHeight;
        final int ow = bo.outWidth;
        int s = 1;
        if (oh > height || ow > width) {
            s = Math.round((float) oh / height);
            final int sw = Math.round((float) ow / width);
            // The smaller ratio wins, so the side that needs less reduction keeps the decoded
            // image near or above the requested size.
            s = s < sw ? s : sw;
        }
        return s;
    }

    /**
     * 根据屏幕大小解码图片
     */
    public static Bitmap decodeScreenSizedBitmap(Resources res, int resId) {
        WindowManager w = (WindowManager) BrivoViaClientApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // From API 11 on, 48 scaled by density is added to one dimension: the width in portrait
        // (height > width), otherwise the height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int statusBarHeight = 48;
            // The cast truncates scaledDensity before multiplying, so 1.5 gives 48 * 1 = 48 and
            // 2.0 gives 96.
            statusBarHeight *= (int) dm.scaledDensity;
            if (height > width) {// 竖屏
                width += statusBarHeight;
            } else {// 横屏
                height += statusBarHeight;
            }
        }
        return decodeSampledBitmapResource(res, resId, width, height);
    }
    
    public static Bitmap decodeSampledBitmapResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // This flag must be cleared, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        final DisplayMetrics metrics = res.getDisplayMetrics();
        // With inDensity equal to inTargetDensity the decoder applies no density scaling, so only
        // inSampleSize changes the size.
        options.inScreenDensity = metrics.densityDpi;
        options.inTargetDensity = metrics.densityDpi;
        options.inDensity = metrics.densityDpi;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFile(String path, int reqWidth, int reqHeight) {
        Bitmap b = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return b;
    }

    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFile(path, reqWidth, reqHeight);
    }

    /**
     * Decodes at full size with default options, so it has no sampling protection against large
     * images.
     */
    public static Bitmap decodeBitmapFile(String path) {
        Bitmap b = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            b = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return b;
    }

    /**
     * Returns a rounded Bitmap from another Bitmap with defined round degree.
     * 
     * @param original Original bitmap.
     * @param roundPx Round pixel.
     * @param targetWidth Output bitmap width.
     * @param targetHeight Output bitmap height.
     * @param recycleOriginal The flag indicates whether the original bitmap
     *            should recycled.
     * @return The new Bitmap.
     */
    public static Bitmap toRoundedBitmap(final Bitmap original, float roundPx, int targetWidth, int targetHeight,
            final boolean recycleOriginal) {
        // A target dimension of 0 means the original's size is kept on that axis.
        if (targetWidth == 0) {
            targetWidth = original.getWidth();
        }
        if (targetHeight == 0) {
            targetHeight = original.getHeight();
        }
        // The whole source is stretched into dst, so the proportions change if the target's aspect
        // ratio differs from the original's.
        final Rect src = new Rect(0, 0, original.getWidth(), original.getHeight());
        final Rect dst = new Rect(0, 0, targetWidth, targetHeight);
        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The reset clears the SRC_IN xfermode left on this shared static paint by the previous
        // call, so the round rect is drawn normally.
        roundPaint.reset();
        // The rounded rectangle is drawn first. SRC_IN then keeps bitmap pixels only where that
        // shape exists, which leaves the corners transparent.
        canvas.drawRoundRect(new RectF(dst), roundPx, roundPx, roundPaint);
        roundPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(original, src, dst, roundPaint);
        // Recycling happens after drawing, and the caller must not use the original once it is
        // recycled.
        if (recycleOriginal) {
            original.recycle();
        }
        return output;
    }

    public static Bitmap createRoundedBitmap(Bitmap original, float roundPx, int targetWidth, int targetHeight,
            boolean recycleOriginal) {
        return toRoundedBitmap(original, roundPx, targetWidth, targetHeight, recycleOriginal);
    }

    /**
     * 保存图片到文件
     * 
     * @param bmp
     * @param path
     */
    public static boolean saveBitmap(final Bitmap bmp, final String path) {
        // PNG is lossless and ignores the quality value; 100 fills the generic parameter.
        return saveBitmapToFile(bmp, path, CompressFormat.PNG, 100);
    }

    public static boolean saveBitmapToFile(final Bitmap bitmap, final String filePath, final CompressFormat format,
            final int quality) {
        boolean result = false;

        // A null bitmap or an empty path logs a warning and returns false without touching the
        // file system.
        if (bitmap == null) {
            Log.w(TAG, "Argument 'bitmap' is null at saveBitmap(Bitmap, String, CompressFormat, int)");
        } else if (TextUtils.isEmpty(filePath)) {
            Log.w(TAG, "Argument 'filePath' is null or empty at saveBitmap(Bitmap, String, CompressFormat, int)");
        } else {
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;

            try {
                final File targetFile = new File(filePath);
                // createNewFile leaves an existing file in place, and the FileOutputStream below
                // truncates it either way.
                targetFile.createNewFile();

                fos = new FileOutputStream(targetFile);
                bos = new BufferedOutputStream(fos);

                bitmap.compress(format, quality, bos);

                bos.flush();
                fos.flush();

                // Reached only if creating, writing and flushing all finished without an
                // exception.
                result = true;
            } catch (Exception e) {
                Log.w(TAG, "Error on compressing and saving bitmap at saveBitmap(Bitmap, String, CompressFormat, int)", e);
            } finally {
                // Errors while closing are swallowed and do not change the result.
                try {
                    if (bos != null) {
                        bos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception ee) {
                }
            }
        }
        return result;
    }
}
