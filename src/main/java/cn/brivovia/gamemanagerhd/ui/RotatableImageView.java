/*
 * An ImageView whose layout width and height can be taken from dimension resources and read again
 * whenever the orientation changes. The resource ids come from the RotatableView attributes, with
 * -1000 meaning the dimension is not set. applySizeResources writes the resolved pixel sizes into
 * the current layout params and keeps the existing value for any dimension that is not set.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import cn.brivovia.gamemanagerhd.R;

public class RotatableImageView extends ImageView {

	private int widthResId;
	private int heightResId;
	private int lastOrientation;

	public RotatableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public RotatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RotatableImageView(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		widthResId = -1000;
		heightResId = -1000;
		lastOrientation = -1;
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatableView);
		if (a == null) {
			return;
		}

		widthResId = a.getResourceId(5, -1000);
		heightResId = a.getResourceId(6, -1000);
		// With no layout params yet, this returns without changes, and the sizes are first applied
		// on a later orientation change.
		applySizeResources();

		a.recycle();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Comparing against the last orientation seen skips configuration changes that keep the
		// same orientation. The initial -1 makes the first change always apply.
		if (newConfig != null && newConfig.orientation != lastOrientation) {
			applySizeResources();

			lastOrientation = newConfig.orientation;
		}
	}

	private void applySizeResources() {
		if (getContext() == null) {
			return;
		}

		final ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			return;
		}

		int newWidth = params.width;
		int newHeight = params.height;
		if (widthResId != -1000) {
			newWidth = getResources().getDimensionPixelSize(widthResId);
		}
		if (heightResId != -1000) {
			newHeight = getResources().getDimensionPixelSize(heightResId);
		}

		// setLayoutParams, which requests a new layout, is called only when a size really changed.
		if (newWidth != params.width || newHeight != params.height) {
			params.width = newWidth;
			params.height = newHeight;
			setLayoutParams(params);
		}
	}
}
