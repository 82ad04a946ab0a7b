/*
 * A grid meant to sit inside a scroll container: it measures the full height of its content
 * instead of a height bounded by the parent, and writes that height into its layout params.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.brivovia.gamemanagerhd.ui.RotatableGridView;

/**
 * 该GridView用于放在ScrollView中显示部分数据的自适应高度
 */
public class CanInScrollGridView extends RotatableGridView {

	public CanInScrollGridView(Context context) {
		super(context);
	}

	public CanInScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CanInScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A very large AT_MOST bound lets every row be measured.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(16777215, MeasureSpec.AT_MOST));
		android.view.ViewGroup.LayoutParams params = getLayoutParams();
		params.height = getMeasuredHeight();
	}
}
