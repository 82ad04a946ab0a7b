/*
 * Hit-tests a touch point against a crop rectangle to decide which handle (a corner, an edge or
 * the whole rectangle) is grabbed, and measures how far the touch sits from that handle's anchor.
 * getHandleAt returns the handle, or null, and getHandleDelta takes such a handle with the same
 * rectangle to produce the offset that a drag can keep. Whether a touch inside the rectangle near
 * an edge grabs the edge or the whole rectangle depends on the static edge-priority flag read from
 * CropOverlayView.
 */
package cn.brivovia.gamemanagerhd.share.screenshot.util;

import android.content.Context;
import android.util.Pair;
import android.util.TypedValue;

import cn.brivovia.gamemanagerhd.share.screenshot.cropper.handle.Handle;
import cn.brivovia.gamemanagerhd.share.screenshot.cropper.widget.CropOverlayView;

public class CropHandleUtil {
    /**
     * Converts 24 dp to pixels with the display metrics, so at a density of 2.0 the hit radius is
     * 48 px.
     */
    public static float getDefaultHandleSize(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
    }

    // Corners first, then edges; the center is checked before the edges only in free mode.
    public static Handle getHandleAt(float x, float y, float left, float top, float right, float bottom, float threshold) {
        if (isNearPoint(x, y, left, top, threshold)) {
            return Handle.TOP_LEFT;
        } else if (isNearPoint(x, y, right, top, threshold)) {
            return Handle.TOP_RIGHT;
        } else if (isNearPoint(x, y, left, bottom, threshold)) {
            return Handle.BOTTOM_LEFT;
        } else if (isNearPoint(x, y, right, bottom, threshold)) {
            return Handle.BOTTOM_RIGHT;
        } else if (isInsideRect(x, y, left, top, right, bottom) && isFreeMode()) {
            return Handle.CENTER;
        } else if (isOnHorizontalEdge(x, y, left, right, top, threshold)) {
            return Handle.TOP;
        } else if (isOnHorizontalEdge(x, y, left, right, bottom, threshold)) {
            return Handle.BOTTOM;
        } else if (isOnVerticalEdge(x, y, left, top, bottom, threshold)) {
            return Handle.LEFT;
        } else if (isOnVerticalEdge(x, y, right, top, bottom, threshold)) {
            return Handle.RIGHT;
        } else if (isInsideRect(x, y, left, top, right, bottom) && !isFreeMode()) {
            return Handle.CENTER;
        } else {
            // Reached when the point is outside the rectangle and farther than threshold from
            // every corner and edge.
            return null;
        }
    }

    /**
     * Each delta is the anchor minus the touch, and the axis an edge handle does not move stays 0;
     * for example a RIGHT touch at x=295 with right=300 gives (5, 0). A null handle yields a null
     * pair.
     */
    public static Pair<Float, Float> getHandleDelta(Handle mPressedHandle, float x, float y, float left, float top, float right, float bottom) {
        Pair pair = null;

        if (mPressedHandle != null) {
            float dx = 0.0F;
            float dy = 0.0F;
            switch (mPressedHandle) {
                case TOP_LEFT:
                    dx = left - x;
                    dy = top - y;
                    break;
                case TOP_RIGHT:
                    dx = right - x;
                    dy = top - y;
                    break;
                case BOTTOM_LEFT:
                    dx = left - x;
                    dy = bottom - y;
                    break;
                case BOTTOM_RIGHT:
                    dx = right - x;
                    dy = bottom - y;
                    break;
                case LEFT:
                    dx = left - x;
                    break;
                case RIGHT:
                    dx = right - x;
                    break;
                case TOP:
                    dy = top - y;
                    break;
                case BOTTOM:
                    dy = bottom - y;
                    break;
                case CENTER:
                    // The center anchor is the midpoint, so left=0, right=200 and x=90 give dx=10.
                    dx = (right + left) / 2.0f - x;
                    dy = (bottom + top) / 2.0f - y;
                    break;
            }
            pair = new Pair(dx, dy);
        }
        return pair;
    }

    /**
     * Tests a square region with inclusive bounds, not a circle, so a point threshold away on both
     * axes still counts.
     */
    private static boolean isNearPoint(float x, float y, float px, float py, float threshold) {
        return (Math.abs(x - px) <= threshold) && (Math.abs(y - py) <= threshold);
    }

    private static boolean isOnHorizontalEdge(float x, float y, float left, float right, float edgeY, float threshold) {
        // The strict bounds keep the exact corner x values out, although corners are already
        // matched earlier.
        return (x > left) && (x < right) && (Math.abs(y - edgeY) <= threshold);
    }

    private static boolean isOnVerticalEdge(float x, float y, float edgeX, float top, float bottom, float threshold) {
        return (Math.abs(x - edgeX) <= threshold) && (y > top) && (y < bottom);
    }

    private static boolean isInsideRect(float x, float y, float left, float top, float right, float bottom) {
        return (x > left) && (x < right) && (y > top) && (y < bottom);
    }


    private static boolean isFreeMode() {
        return !CropOverlayView.isEdgePriority();
    }
}
