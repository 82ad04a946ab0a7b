/*
 * Arranges children in a grid of columnCount columns and rowCount rows, filling each row left to
 * right before starting the next. onMeasure works out a cell size (columnWidth, rowHeight) from
 * the measure spec or from a preset item size. It then fits the item size inside the cell after
 * the margins, measures every child to that size and adds the cells up into its own size. onLayout
 * reuses the cell and item sizes stored by onMeasure, so it relies on a measure pass having run
 * first. Settings come from XML attributes or from setters, and most setters request a new layout.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.StyleableIds.Styleable;

public class SimpleGridLayout extends ViewGroup {
	/**
	 * Zero means unset; onMeasure builds a grid only when both counts end up positive, otherwise
	 * the view just takes the spec size.
	 */
	private int columnCount = 0;
	private int rowCount = 0;

	/**
	 * Margins around the item inside its cell; onMeasure subtracts them from the cell size to get
	 * the item size.
	 */
	private int itemMarginLeft = 0;
	private int itemMarginTop = 0;
	private int itemMarginRight = 0;
	private int itemMarginBottom = 0;

	/**
	 * Item size inside a cell; onMeasure overwrites it with cell size minus margins whenever auto
	 * sizing is on or the spec mode is not EXACTLY.
	 */
	private int itemWidth = 0;
	private int itemHeight = 0;

	/**
	 * Cell size written by onMeasure and read back by onLayout.
	 */
	private int columnWidth = 0;
	private int rowHeight = 0;

	/**
	 * Gaps between cells; they are not part of any cell.
	 */
	private int columnSpace = 0;
	private int rowSpace = 0;

	/**
	 * Set true by onMeasure when a fixed item size meets an EXACTLY spec, so that onLayout centers
	 * the item in its cell instead of applying the left and top margins.
	 */
	private boolean centerHorizontally = false;
	private boolean centerVertically = false;
	/**
	 * Stay true until a setter stores a positive item size; parseAttributes does not change them.
	 */
	private boolean autoItemWidth = true;
	private boolean autoItemHeight = true;

	/**
	 * When true, the measured size covers all columnCount × rowCount cells, however many children
	 * there are.
	 */
	private boolean retainSize = false;

	public SimpleGridLayout(Context context) {
		super(context);
	}

	public SimpleGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(attrs);
	}

	public SimpleGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttributes(attrs);
	}

	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Values below 1 are rejected; requestLayout reruns measure and layout with the new count.
	 */
	public void setColumnCount(int columnCount) {
		if (columnCount < 1)
			throw new IllegalArgumentException("Argument 'columnCount' must > 0");

		this.columnCount = columnCount;
		requestLayout();
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		if (rowCount < 1)
			throw new IllegalArgumentException("Argument 'rowCount' must > 0");

		this.rowCount = rowCount;
		requestLayout();
	}

	public int getItemMarginLeft() {
		return itemMarginLeft;
	}

	public void setItemMarginLeft(int itemMarginLeft) {
		this.itemMarginLeft = itemMarginLeft;
		requestLayout();
	}

	public int getItemMarginTop() {
		return itemMarginTop;
	}

	public void setItemMarginTop(int itemMarginTop) {
		this.itemMarginTop = itemMarginTop;
		requestLayout();
	}

	public int getItemMarginRight() {
		return itemMarginRight;
	}

	public void setItemMarginRight(int itemMarginRight) {
		this.itemMarginRight = itemMarginRight;
		requestLayout();
	}

	public int getItemMarginBottom() {
		return itemMarginBottom;
	}

	public void setItemMarginBottom(int itemMarginBottom) {
		this.itemMarginBottom = itemMarginBottom;
		requestLayout();
	}

	public void setItemMargin(int itemMarginLeft, int itemMarginTop, int itemMarginRight, int itemMarginBottom) {
		this.itemMarginLeft = itemMarginLeft;
		this.itemMarginTop = itemMarginTop;
		this.itemMarginRight = itemMarginRight;
		this.itemMarginBottom = itemMarginBottom;
		requestLayout();
	}

	public int getItemWidth() {
		return itemWidth;
	}

	/**
	 * Only a positive width turns auto sizing off; zero or a negative value is stored but leaves
	 * autoItemWidth as it was, and an unchanged value skips requestLayout.
	 */
	public void setItemWidth(int itemWidth) {
		if (this.itemWidth != itemWidth) {
			this.itemWidth = itemWidth;
			if (itemWidth > 0)
				this.autoItemWidth = false;
			requestLayout();
		}
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public void setItemHeight(int itemHeight) {
		if (this.itemHeight != itemHeight) {
			this.itemHeight = itemHeight;
			if (itemHeight > 0)
				this.autoItemHeight = false;
			requestLayout();
		}
	}

	public int getColumnSpace() {
		return columnSpace;
	}

	public void setColumnSpace(int columnSpace) {
		if (this.columnSpace != columnSpace) {
			this.columnSpace = columnSpace;
			requestLayout();
		}
	}

	public int getRowSpace() {
		return rowSpace;
	}

	public void setRowSpace(int rowSpace) {
		if (this.rowSpace != rowSpace) {
			this.rowSpace = rowSpace;
			requestLayout();
		}
	}

	/**
	 * Does not request a layout, so the change shows at the next measure pass.
	 */
	public void setRetainSize(boolean retainSize) {
		this.retainSize = retainSize;
	}

	/**
	 * getIndexCount and getIndex visit only the attributes present in XML, so absent ones keep
	 * their field defaults; the case labels are styleable indices.
	 */
	private void parseAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					Styleable.SimpleGridLayout);
			int n = a.getIndexCount();
			for (int i = 0; i < n; i++) {
				int attr = a.getIndex(i);
				switch (attr) {
					case 0:
						columnCount = a.getInt(0, 0);
						break;
					case 1:
						rowCount = a.getInt(1, 0);
						break;
					case 2:
						itemMarginLeft = a.getDimensionPixelOffset(2, 0);
						break;
					case 3:
						itemMarginTop = a.getDimensionPixelOffset(3, 0);
						break;
					case 4:
						itemMarginRight = a.getDimensionPixelOffset(4, 0);
						break;
					case 5:
						itemMarginBottom = a.getDimensionPixelOffset(5, 0);
						break;
					case 6:
						itemWidth = a.getDimensionPixelSize(6, 0);
						break;
					case 7:
						itemHeight = a.getDimensionPixelSize(7, 0);
						break;
					case 8:
						columnSpace = a.getDimensionPixelOffset(8, 0);
						break;
					case 9:
						rowSpace = a.getDimensionPixelOffset(9, 0);
						break;
					case 10:
						retainSize = a.getBoolean(10, false);
						break;
				}
			}
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();

		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

		int cellW = 0, cellH = 0;
		// With columns but no rows and a fixed item height, rows come from ceiling division, e.g.
		// 7 children in 3 columns give (7+2)/3 = 3 rows; rowCount is written, so later passes keep
		// it.
		if (columnCount > 0 && rowCount <= 0 && itemHeight > 0) {
			rowCount = (getChildCount() + columnCount - 1) / columnCount;
		}

		if (columnCount > 0 && rowCount > 0) {
			int horizontalSpace = columnSpace * (columnCount - 1);
			int verticalSpace = rowSpace * (rowCount - 1);
			// Under AT_MOST a preset item width plus its margins becomes the column width; otherwise
			// the free width is split evenly, e.g. (300 - 0 - 2*10)/3 = 93 px per column.
			if (specWidthMode == MeasureSpec.AT_MOST && itemWidth > 0) {
				columnWidth = itemWidth + itemMarginLeft + itemMarginRight;
			} else {
				columnWidth = (specWidthSize - paddingLeft - paddingRight - horizontalSpace) / columnCount;
			}
			// AT_MOST and UNSPECIFIED both use the preset height plus margins; EXACTLY, or no
			// preset height, splits the free height evenly between rows.
			if (specHeightMode == MeasureSpec.AT_MOST && itemHeight > 0) {
				rowHeight = itemHeight + itemMarginTop + itemMarginBottom;
			} else if (specHeightMode == MeasureSpec.UNSPECIFIED && itemHeight > 0) {
				rowHeight = itemHeight + itemMarginTop + itemMarginBottom;
			} else {
				rowHeight = (specHeightSize - paddingTop - paddingBottom - verticalSpace) / rowCount;
			}
			cellW = columnWidth;
			cellH = rowHeight;

			// With auto sizing or a non-EXACTLY spec the item fills its cell minus margins, e.g.
			// 93 - 5 - 5 = 83; a fixed size under EXACTLY is kept, and the item is centered
			// instead.
			if (autoItemWidth || specWidthMode != MeasureSpec.EXACTLY) {
				itemWidth = cellW - itemMarginLeft - itemMarginRight;
			} else {
				centerHorizontally = true;
			}
			if (autoItemHeight || specHeightMode != MeasureSpec.EXACTLY) {
				itemHeight = cellH - itemMarginTop - itemMarginBottom;
			} else {
				centerVertically = true;
			}

			int childWidthMeasureSpec, childHeightMeasureSpec;
			int w = paddingLeft + paddingRight + horizontalSpace;
			int h = paddingTop + paddingBottom + verticalSpace;
			// fixSize makes the grid size come from the full cell count instead of the children.
			boolean fixSize = false;
			if (retainSize && rowCount > 0) {
				fixSize = true;
			}
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				// Width is always exact; height is exact when positive, otherwise unspecified so
				// the child picks its own height.
				childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
				childHeightMeasureSpec = itemHeight > 0 ? MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				// Width adds one cell for each child in the first row, so 2 children in 3 columns
				// give a two-column-wide result; height adds one row for each child that starts a
				// row, using the child's measured height when the cell height is not positive.
				if (!fixSize) {
					if (i < columnCount) {
						w += cellW;
					}
					if (i % columnCount == 0) {
						if (rowHeight > 0) {
							h += cellH;
						} else {
							h += child.getMeasuredHeight();
						}
					}
				}
			}

			// If no positive cell height came out, the first child's measured height becomes the
			// row and item height that onLayout uses.
			if (rowHeight <= 0 && childCount > 0) {
				View child = getChildAt(0);
				rowHeight = child.getMeasuredHeight();
				cellH = rowHeight;
				itemHeight = rowHeight;
			}

			// w and h already hold padding and gaps, e.g. 3 columns of 93 with 2 gaps of 10 give
			// 299 plus padding.
			if (fixSize) {
				w += cellW * columnCount;
				h += cellH * rowCount;
			}

			setMeasuredDimension(w, h);
		} else {
			// Without a grid the spec sizes are used as they are and no child is measured.
			setMeasuredDimension(specWidthSize, specHeightSize);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cellW = columnWidth;
		int cellH = rowHeight;

		// Centering offset, e.g. a 93 px cell with a 60 px item gives (93 - 60) / 2 = 16.
		int marginTop = centerVertically ? (cellH - itemHeight) / 2 : itemMarginTop;
		int marginLeft = centerHorizontally ? (cellW - itemWidth) / 2 : itemMarginLeft;

		int offsetX = getPaddingLeft();
		// Starts one row above the first, so the first row step adds rowSpace + cellH and lands on
		// paddingTop + marginTop.
		int offsetY = getPaddingTop() - cellH - rowSpace + marginTop;
		if (columnCount > 0 && rowCount > 0) {
			for (int i = 0, n = getChildCount(); i < n; i++) {
				// Row-major order: child i goes to column i % columnCount and row i / columnCount,
				// even past rowCount rows.
				if (i % columnCount == 0) {
					offsetX = getPaddingLeft() + marginLeft;
					offsetY += rowSpace + cellH;
				} else {
					offsetX += columnSpace + cellW;
				}

				View child = getChildAt(i);
				// Each child's frame is its measured size placed at the cell offset.
				child.layout(offsetX, offsetY, offsetX + child.getMeasuredWidth(), offsetY + child.getMeasuredHeight());
			}
		}
	}
}
