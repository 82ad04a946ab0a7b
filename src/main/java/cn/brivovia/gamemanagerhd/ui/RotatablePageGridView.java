/*
 * An abstract PageGridView whose column count, row count, item height and item width can come from
 * resource ids that are resolved through the current resources. The attributes supply columns,
 * rows, item height and a requested item count, and the item width id is set only through its
 * setter. Each setter applies its value at once. On an orientation change all four values are
 * applied again, and then onOrientationChanged runs with the old and new orientation so subclasses
 * can react after the new sizes are set.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import cn.brivovia.gamemanagerhd.R;

public abstract class RotatablePageGridView extends PageGridView {

	private int numColumnsResId;
	private int numRowsResId;
	private int itemHeightResId;
	private int itemWidthResId;
	private int lastOrientation;

	public void setNumColumnsResId(int resId) {
		numColumnsResId = resId;
		applyColumnCount();
	}

	public void setNumRowsResId(int resId) {
		numRowsResId = resId;
		applyRowCount();
	}

	public void setItemHeightResId(int resId) {
		itemHeightResId = resId;
		applyItemHeight();
	}

	public void setItemWidthResId(int resId) {
		itemWidthResId = resId;
		applyItemWidth();
	}

	public RotatablePageGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public RotatablePageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RotatablePageGridView(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * -1 means no resource for each id, and the apply methods act only on ids greater than 0.
	 */
	private void init(Context context, AttributeSet attrs) {
		numColumnsResId = -1;
		numRowsResId = -1;
		itemHeightResId = -1;
		itemWidthResId = -1;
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

		// Each value is applied right after it is read, so a missing attribute leaves its id at
		// -1.
		numColumnsResId = a.getResourceId(0, -1);
		applyColumnCount();

		numRowsResId = a.getResourceId(1, -1);
		applyRowCount();

		itemHeightResId = a.getResourceId(2, -1);
		applyItemHeight();

		// The requested item count is passed through as read, with -1 when the attribute is
		// absent.
		setRequestItemCount(a.getInteger(4, -1));

		a.recycle();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig != null && newConfig.orientation != lastOrientation) {
			applyColumnCount();
			applyRowCount();
			applyItemHeight();
			applyItemWidth();

			// The hook runs before lastOrientation is updated, so it receives the previous value,
			// which is -1 on the first change.
			onOrientationChanged(lastOrientation, newConfig.orientation);

			lastOrientation = newConfig.orientation;
		}
	}

	protected void onOrientationChanged(int oldOrientation, int newOrientation) {

	}

	private void applyColumnCount() {
		if (numColumnsResId > 0) {
			Context context = getContext();
			if (context != null) {
				setColumnCount(context.getResources().getInteger(numColumnsResId));
			}
		} else if (getRequestColumnCount() == 0) {
			setColumnCount(0);
		}
	}

	private void applyRowCount() {
		if (numRowsResId > 0) {
			Context context = getContext();
			if (context != null) {
				setRowCount(context.getResources().getInteger(numRowsResId));
			}
		} else if (getRequestRowCount() == 0) {
			setRowCount(0);
		}
	}

	private void applyItemHeight() {
		// Item height and width have no fallback, so without a resource the current value is left
		// unchanged.
		if (itemHeightResId > 0) {
			Context context = getContext();
			if (context != null) {
				setItemHeight(context.getResources().getDimensionPixelSize(itemHeightResId));
			}
		}
	}

	private void applyItemWidth() {
		if (itemWidthResId > 0) {
			Context context = getContext();
			if (context != null) {
				setItemWidth(context.getResources().getDimensionPixelSize(itemWidthResId));
			}
		}
	}

}
