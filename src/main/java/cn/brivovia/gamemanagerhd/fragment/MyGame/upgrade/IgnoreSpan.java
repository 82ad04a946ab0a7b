/*
 * A URL span whose click is passed to a SpanClickListener instead of opening the URL, and which
 * draws its text in a fixed ARGB color.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame.upgrade;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * 忽略更新文字操作
 *
 */
public class IgnoreSpan extends URLSpan {

    private SpanClickListener listener;

    public IgnoreSpan(String url, SpanClickListener listener) {
        super(url);
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // With no listener the click does nothing, because the base URLSpan behavior is not
        // invoked.
        if (listener != null)
            listener.onSpanClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(0xFFFF7B00);
    }

    interface SpanClickListener {
        void onSpanClick(View view);
    }
}
