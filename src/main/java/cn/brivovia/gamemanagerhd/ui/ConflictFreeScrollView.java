/*
 * A ScrollView that takes over a touch stream only when its own interception logic and a gesture
 * detector both agree. The detector reports true only for scroll steps that move more vertically
 * than horizontally, which leaves mostly horizontal drags to nested children.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 防止ScrollView嵌套发生的滑动矛盾
 */
public class ConflictFreeScrollView extends ScrollView {

    private GestureDetector mGestureDetector;

    public ConflictFreeScrollView(Context context) {
        super(context);
        initGestureDetector(context);
    }

    public ConflictFreeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    public ConflictFreeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector(context);
    }

    private void initGestureDetector(Context context) {
        mGestureDetector = new GestureDetector(context, new ScrollDirectionListener());
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean superResult = super.onInterceptTouchEvent(ev);
        // Both calls run on every event, so the detector sees the down event and each move it
        // needs to compute scroll distances.
        boolean selfResult = mGestureDetector.onTouchEvent(ev);
        return superResult && selfResult;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept) {
            // Only logs when a child asks to block interception; the request is still passed on.
            Log.w("ConflictFreeScrollView", "requestDisallowInterceptTouchEvent");
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Ties are not claimed: distanceX 5 and distanceY 5 return false.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    } 
}
