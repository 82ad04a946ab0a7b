package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid whose column count and column width come from resources, set by setNumColumnsResId and
 * setColumnWidthResId or the RotatableView attrs: {@link RotatableGridView} under the name the
 * screens use.
 */
public class FlexibleGridView extends RotatableGridView {

	/**
	 * The constructors only pass through; everything else comes from RotatableGridView.
	 */
	public FlexibleGridView(Context context) {
		super(context);
	}

	public FlexibleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlexibleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
