/*
 * A GridView whose column count and column width come from resource ids rather than fixed values.
 * The ids come from the RotatableView attributes or from the setters, and each is resolved through
 * the current resources as soon as it is set. On an orientation change only the column count is
 * read again, so a count that differs by orientation takes effect. The width is applied only when
 * its id or attribute is set.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;
import cn.brivovia.gamemanagerhd.R;

public class RotatableGridView extends GridView {

	private int numColumnsResId;
	private int columnWidthResId;
	private int lastOrientation;

	public void setNumColumnsResId(int resId) {
		numColumnsResId = resId;
		applyNumColumns();
	}

	public void setColumnWidthResId(int resId) {
		columnWidthResId = resId;
		applyColumnWidth();
	}

	public RotatableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public RotatableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RotatableGridView(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		// -1 means no resource, and the apply methods act only on ids greater than 0.
		this.numColumnsResId = -1;
		this.columnWidthResId = -1;
		this.lastOrientation = -1;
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

		numColumnsResId = a.getResourceId(0, -1);
		applyNumColumns();

		// The width attribute can be a resource reference or a literal dimension. getResourceId
		// returns the -1 default for a literal, so the literal pixel size is applied directly and
		// is not read again later.
		if (a.hasValue(3)) {
			columnWidthResId = a.getResourceId(3, -1);
			if (columnWidthResId > 0) {
				applyColumnWidth();
			} else {
				setColumnWidth(a.getDimensionPixelSize(3, 0));
			}
		}

		a.recycle();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// lastOrientation starts at -1, so the first configuration change always reapplies the
		// column count.
		if (newConfig != null && newConfig.orientation != lastOrientation) {
			applyNumColumns();

			lastOrientation = newConfig.orientation;
		}
	}

	private void applyNumColumns() {
		if (numColumnsResId > 0) {
			Context context = getContext();
			if (context != null) {
				setNumColumns(context.getResources().getInteger(numColumnsResId));
			}
		}
	}

	private void applyColumnWidth() {
		if (columnWidthResId > 0) {
			Context context = getContext();
			if (context != null) {
				setColumnWidth(context.getResources().getDimensionPixelSize(columnWidthResId));
			}
		}
	}

}
