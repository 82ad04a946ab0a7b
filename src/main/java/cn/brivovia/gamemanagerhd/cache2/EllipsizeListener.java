/*
 * Runs on each global layout of the text view it is registered with, and acts only when the text
 * wraps past one line.
 */
package cn.brivovia.gamemanagerhd.cache2;

import android.text.Layout;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * 文本超过一行时只保留首行, 按剩余宽度截掉末尾字符并追加省略号
 */
public class EllipsizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private TextView textView;
	private int ellipsisWidth;

	public EllipsizeListener(TextView textView, int ellipsisWidth) {
		this.textView = textView;
		this.ellipsisWidth = ellipsisWidth;
	}

	@Override
	public void onGlobalLayout() {
		if (textView.getLineCount() > 1) {
			Layout tvLayout = textView.getLayout();
			int availableWidth = textView.getWidth();
			int textWidth = (int) tvLayout.getLineWidth(0);
			if (textWidth + 3 * ellipsisWidth <= availableWidth) {
				textView.setText(textView.getText().subSequence(0, tvLayout.getLineEnd(0)) + "...");
			} else if (textWidth + 2 * ellipsisWidth <= availableWidth) {
				textView.setText(textView.getText().subSequence(0, tvLayout.getLineEnd(0) - 1) + "...");
			} else if (textWidth + 1 * ellipsisWidth <= availableWidth) {
				textView.setText(textView.getText().subSequence(0, tvLayout.getLineEnd(0) - 2) + "...");
			} else {
				textView.setText(textView.getText().subSequence(0, tvLayout.getLineEnd(0) - 3) + "...");
			}
		}
	}
}
