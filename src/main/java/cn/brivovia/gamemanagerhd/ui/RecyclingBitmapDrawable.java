/*
 * Counts users of a cached bitmap and recycles it once it has no users and no pins, may be
 * recycled, and has not been recycled already. setInUse(true) and setInUse(false) must come in
 * pairs, because every release triggers the recycle check.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 用于在不再被使用时回收Bitmap
 *
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int refCount = 0;
    private boolean canRecycle;
    private int pinCount = 0;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * 变更当前的使用状态
     */
    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                refCount++;
            } else {
                refCount--;
            }
        }

        // 检查缓存对象是否还在被使用
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        // A count of zero or below passes, so an extra release still meets the condition.
        if ((refCount <= 0) && (pinCount <= 0) && canRecycle && isBitmapValid()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean isBitmapValid() {
        Bitmap b = getBitmap();
        return b != null && !b.isRecycled();
    }
}
