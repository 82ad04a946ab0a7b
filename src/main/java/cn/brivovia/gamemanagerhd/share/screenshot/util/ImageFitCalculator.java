/*
 * Computes where a bitmap or any width-by-height content should be drawn inside a container so
 * that it fits, keeps its aspect ratio and is centered. fitImageToView reads the bitmap and view
 * sizes and passes them through fitRect to computeFitRect, which holds all of the arithmetic.
 */
package cn.brivovia.gamemanagerhd.share.screenshot.util;

import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.ceil;
import static java.lang.Math.round;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public class ImageFitCalculator {
    /**
     * Before layout the view reports 0 by 0, and the result then collapses to an empty rectangle
     * at the origin.
     */
    public static Rect fitImageToView(Bitmap imageBitmap, View container) {
        int imageWidth = imageBitmap.getWidth();
        int imageHeight = imageBitmap.getHeight();

        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        return fitRect(imageWidth, imageHeight, containerWidth, containerHeight);
    }

    public static Rect fitRect(int rectWidth, int rectHeight, int containerWidth, int containerHeight) {
        return computeFitRect(rectWidth, rectHeight, containerWidth, containerHeight);
    }

    // Scales the content down (never up) to fit the container, keeping its aspect ratio, and centers it.
    private static Rect computeFitRect(int contentWidth, int contentHeight, int containerWidth, int containerHeight) {
        // Infinity marks an axis that already fits, so it can never be the smaller ratio below.
        double widthRatio = POSITIVE_INFINITY;
        double heightRatio = POSITIVE_INFINITY;
        if (containerWidth < contentWidth) {
            widthRatio = (double) containerWidth / contentWidth;
        }
        if (containerHeight < contentHeight) {
            heightRatio = (double) containerHeight / contentHeight;
        }

        double fitWidth;
        double fitHeight;
        // Content that fits on both axes keeps its natural size and is centered by the last offset
        // branch.
        if ((widthRatio == POSITIVE_INFINITY) && (heightRatio == POSITIVE_INFINITY)) {
            fitWidth = contentWidth;
            fitHeight = contentHeight;
        } else if (widthRatio <= heightRatio) {
            fitWidth = containerWidth;
            fitHeight = contentHeight * fitWidth / contentWidth;
        } else {
            fitHeight = containerHeight;
            fitWidth = contentWidth * fitHeight / contentHeight;
        }

        int xOffset;
        int yOffset;
        if (fitWidth == containerWidth) {
            xOffset = 0;
            yOffset = (int) round((containerHeight - fitHeight) / 2);
        } else if (fitHeight == containerHeight) {
            xOffset = (int) round((containerWidth - fitWidth) / 2);
            yOffset = 0;
        } else {
            xOffset = (int) round((containerWidth - fitWidth) / 2);
            yOffset = (int) round((containerHeight - fitHeight) / 2);
        }
        int left = xOffset;
        int top = yOffset;
        // ceil rounds fractional scaled sizes up so the rectangle covers the whole scaled content.
        int right = (int) ceil(fitWidth) + xOffset;
        int bottom = (int) ceil(fitHeight) + yOffset;
        return new Rect(left, top, right, bottom);
    }
}
