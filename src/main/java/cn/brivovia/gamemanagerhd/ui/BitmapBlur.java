/*
 * Blurs a bitmap by copying its pixels into an int array and passing them to the native
 * calcFastBlur from the photofilter library. The returned array is wrapped in a new ARGB_8888
 * bitmap of the same size.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.graphics.Bitmap;

public final class BitmapBlur {
    static {
        System.loadLibrary("photofilter");
    }

    /**
     * Returns null for a null or already recycled bitmap.
     */
    public static Bitmap blurBitmap(Bitmap bmp, boolean recycle) {
        Bitmap ret = null;
        if (null != bmp && !bmp.isRecycled()) {

            int[] inPixels = null;
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            if (inPixels == null || inPixels.length == 0) {
                inPixels = new int[width * height];
                bmp.getPixels(inPixels, 0, width, 0, 0, width, height);
            }
            if (recycle) {
                bmp.recycle();
            }
            ret = Bitmap.createBitmap(calcFastBlur(inPixels, width, height, 16), width, height, Bitmap.Config.ARGB_8888);
            System.gc();
        }
        return ret;
	} 
	
    public static native int[] calcFastBlur(int[] buf, int w, int h, int radius);
 
}
