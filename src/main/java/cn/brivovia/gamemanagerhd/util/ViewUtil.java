/*
 * Converts sizes between pixels and Android dimension units using the context's DisplayMetrics,
 * and classifies the screen by size, aspect ratio and orientation. Public methods log a warning
 * and return 0 or false when the context is null. The private convertToPixels and
 * convertFromPixels hold the unit formulas; the public conversions differ only in rounding.
 */
package cn.brivovia.gamemanagerhd.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

/**
 * 
 * 一些View的常用方法
 */
public final class ViewUtil {
    /**
     * Value is DIP
     */
    public static int dpToPx(float value, Context context) {
        // Rounds through dimensionToPixelSize, so any non-zero dp value gives at least one pixel.
        return dimensionToPixelSize(TypedValue.COMPLEX_UNIT_DIP, value, context);
    }

    /**
     * Value is pixels, result is DIP
     */
    public static float pxToDip(int value, Context context) {
        float converted = 0;
        if (context == null) {
            Log.w("ViewUtil", "Argument 'context' is null at pixelToDip(int, Context)");
        } else {
            // Plain division by density with no rounding: 90 px at density 1.5 gives 60.
            converted = convertFromPixels(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }
        return converted;
    }

    /**
     * Value is in the given unit
     */
    public static int applyDimension(int unit, float value, Context context) {
        int convertedValue = 0;
        if (context == null) {
            Log.w("ViewUtil", "Argument 'context' is null at dimensionToPixelOffset(int, int, Context)");
        } else {
            // The cast truncates toward zero, so 0.3 dp at density 1.5 (0.45 px) becomes 0, unlike
            // in dimensionToPixelSize.
            convertedValue = (int) convertToPixels(unit, value, context.getResources().getDisplayMetrics());
        }
        return convertedValue;
    }

    /**
     * Value is in the given unit
     */
    public static int dimensionToPixelSize(int unit, float value, Context context) {
        int result = 0;
        if (context == null) {
            Log.w("ViewUtil", "Argument 'context' is null at dimensionToPixelOffset(int, int, Context)");
        } else {
            float f = convertToPixels(unit, value, context.getResources().getDisplayMetrics());
            // Adds 0.5, then truncates: 10 dp at density 1.5 is 15.0 and stays 15. A non-zero
            // value that rounds to 0 is forced to 1 or -1 by its sign, so 0.3 dp at density 1.5
            // gives 1 and -0.3 gives -1.
            result = (int) (f + 0.5f);
            if (result != 0) {
                return result;
            } else if (value == 0) {
                return 0;
            } else if (value > 0) {
                return 1;
            } else {
                return -1;
            }
        }
        return result;
    }

    private static float convertToPixels(int unit, float value, DisplayMetrics metrics) {
        final float MM_PER_INCH = 25.4f;
        float PT_PER_INCH = 72.0f;
        float converted = 0;
        // Units not listed convert to 0. Millimetres and points go through xdpi, the horizontal
        // dots per inch: 10 mm at xdpi 254 gives 100 px, and 36 pt at xdpi 160 gives 80 px.
        switch (unit) {
        case TypedValue.COMPLEX_UNIT_PX: {
            converted = value;
            break;
        }
        case TypedValue.COMPLEX_UNIT_DIP: {
            converted = value * metrics.density;
            break;
        }
        case TypedValue.COMPLEX_UNIT_SP: {
            converted = value * metrics.scaledDensity;
            break;
        }
        case TypedValue.COMPLEX_UNIT_MM: {
            converted = value * metrics.xdpi * (1.0f / MM_PER_INCH);
            break;
        }
        case TypedValue.COMPLEX_UNIT_IN: {
            converted = value * metrics.xdpi;
            break;
        }
        case TypedValue.COMPLEX_UNIT_PT: {
            converted = value * metrics.xdpi * (1.0f / PT_PER_INCH);
            break;
        }
        }
        return converted;
    }

    private static float convertFromPixels(int unit, float value, DisplayMetrics metrics) {
        final float MM_PER_INCH = 25.4f;
        float PT_PER_INCH = 72.0f;
        float converted = 0;
        // Inverse of convertToPixels for the same units; an unlisted unit also gives 0.
        switch (unit) {
        case TypedValue.COMPLEX_UNIT_PX: {
            converted = value;
            break;
        }
        case TypedValue.COMPLEX_UNIT_DIP: {
            converted = value / metrics.density;
            break;
        }
        case TypedValue.COMPLEX_UNIT_SP: {
            converted = value / metrics.scaledDensity;
            break;
        }
        case TypedValue.COMPLEX_UNIT_MM: {
            converted = value / (metrics.xdpi * (1.0f / MM_PER_INCH));
            break;
        }
        case TypedValue.COMPLEX_UNIT_IN: {
            converted = value / metrics.xdpi;
            break;
        }
        case TypedValue.COMPLEX_UNIT_PT: {
            converted = value / (metrics.xdpi * (1.0f / PT_PER_INCH));
            break;
        }
        }
        return converted;
    }

    public static boolean isTablet2(Context context) {
        boolean result = false;
        if (context == null) {
            Log.w("ViewUtil", "Argument 'context' is null at isTablet(Context)");
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The longer screen side must reach 912 dp in pixels, in either orientation. At
            // density 2 that is 1824 px, so 1920x1200 qualifies and 1280x800 does not.
            int requiredDP = 912;
            int minDemension = dpToPx(requiredDP, context);
            result = Math.max(dm.widthPixels, dm.heightPixels) >= minDemension;
        }
        return result;
    }

    public static boolean isTablet(Context context) {
        return isTablet2(context);
    }

    public static boolean isWideScreen(Context context) {
        return isWideScreen2(context);
    }

    public static boolean isPortraitScreen(Context context) {
        return isPortraitScreen2(context);
    }

    /**
     * A wide screen held in landscape.
     */
    public static boolean isWideLayout(Context context) {
        return !isPortraitScreen2(context) && isWideScreen2(context);
    }

    public static boolean isWideScreen2(Context context) {
        boolean result = false;
        if (context == null) {
            Log.w("ViewUtil", "Argument 'context' is null at isWideScreen(Context)");

        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Longer side over shorter side, whatever the orientation: 1280x800 gives 1.6 and
            // counts as wide, while 1024x768 gives about 1.33 and does not.
            float rate = ((float) Math.max(dm.widthPixels, dm.heightPixels)) / Math.min(dm.widthPixels, dm.heightPixels);
            result = rate >= 1.5F;
        }
        return result;
    }

    public static boolean isPortraitScreen2(Context context) {
        boolean result = false;
        if (context == null) {
            Log.w("ViewUtil", "Argument 'context' is null at isPortraitScreen(Context)");
        } else {
            // Reads the current configuration, so the result changes when the device rotates.
            result = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }
        return result;
    }
}
