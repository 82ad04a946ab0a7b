package cn.brivovia.gamemanagerhd.ui.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView that shows the sections of a StickyHeaderProvider adapter: each section starts on a new
 * row with its header across the whole width, and the header of the section at the top stays
 * pinned there while the section scrolls, pushed up by the next one. Other adapters are shown as a
 * plain grid.
 */
public class StickyGridHeadersGridView extends GridView {

	private SectionAdapter sectionAdapter;
	private View stickyView;
	private int stickySection = -1;

	public StickyGridHeadersGridView(Context context) {
		super(context);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old delegate so that its changes no longer rebuild this grid.
		if (sectionAdapter != null) {
			sectionAdapter.release();
			sectionAdapter = null;
		}
		// The pinned header came from the old provider, so it must not be handed back as
		// convertView.
		stickyView = null;
		stickySection = -1;
		if (adapter instanceof StickyHeaderProvider) {
			// Before the first measure getNumColumns() may not be positive. build() needs at least
			// one column for n % columns.
			sectionAdapter = new SectionAdapter(adapter, Math.max(1, getNumColumns()));
			super.setAdapter(sectionAdapter);
		} else {
			super.setAdapter(adapter);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The number of columns is known only now (it may be auto-fit), and the sections' rows
		// depend on it.
		if (sectionAdapter != null && getNumColumns() > 0 && sectionAdapter.columns != getNumColumns()) {
			sectionAdapter.columns = getNumColumns();
			sectionAdapter.notifyDataSetChanged();
			// The adapter's count changed with the columns, so the grid is measured again.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (sectionAdapter == null || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		int section = sectionAdapter.sectionOf(first);
		// Nothing is pinned past the last section (section -1). Nothing is pinned while a header
		// row is first and its top has not scrolled above the padding, because the real header is
		// fully visible then.
		if (section < 0 || (sectionAdapter.isHeaderRow(first) && getChildAt(0).getTop() >= getPaddingTop())) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// The view is fetched again only when the top section changes. The old view is offered for
		// reuse.
		if (section != stickySection || stickyView == null) {
			stickyView = sectionAdapter.provider.getHeaderView(section, stickyView, this);
			stickySection = section;
		}
		// Full content width and its own height, like a HeaderCell.
		stickyView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		stickyView.layout(0, 0, width, stickyView.getMeasuredHeight());

		// The next section's header row pushes the pinned header up as it reaches it.
		int offset = 0;
		for (int n = 0; n < getChildCount(); n++) {
			int pos = first + n;
			if (sectionAdapter.isHeaderRow(pos) && sectionAdapter.sectionOf(pos) > section) {
				int top = getChildAt(n).getTop() - getPaddingTop();
				// The offset turns negative once the next header comes within the pinned header's
				// height. For example, a 40px header with the next header row 25px below the top
				// gives -15.
				offset = Math.min(0, top - stickyView.getMeasuredHeight());
				break;
			}
		}
		canvas.save();
		// Clipping to the padding keeps a header pushed up from painting over the top padding.
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		stickyView.draw(canvas);
		canvas.restore();
	}

	/**
	 * Lays the adapter's items out in sections: a header row (the header cell and fillers), the
	 * section's items, and fillers up to the end of its last row. Items after the last section
	 * follow plainly.
	 */
	private class SectionAdapter extends BaseAdapter {
		/**
		 * The markers are negative, so they never clash with item positions, which start at 0.
		 */
		private static final int HEADER = -1;
		private static final int FILLER = -2;

		final ListAdapter delegate;
		final StickyHeaderProvider provider;
		int columns;
		/** For each grid position: the item position, or HEADER or FILLER. */
		private int[] kinds = new int[0];
		private int[] sections = new int[0];
		/** The view last handed out; a filler takes its height from it, its left neighbour. */
		private View lastView;

		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				// Forces dispatchDraw to fetch the pinned header again after the data changes.
				stickySection = -1;
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				stickySection = -1;
				notifyDataSetInvalidated();
			}
		};

		SectionAdapter(ListAdapter delegate, int columns) {
			this.delegate = delegate;
			this.provider = (StickyHeaderProvider) delegate;
			this.columns = columns;
			delegate.registerDataSetObserver(observer);
			build();
		}

		void release() {
			delegate.unregisterDataSetObserver(observer);
		}

		@Override
		public void notifyDataSetChanged() {
			build();
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			build();
			super.notifyDataSetInvalidated();
		}

		private void build() {
			int itemCount = delegate.getCount();
			int headerCount = provider.getHeaderCount();
			// This is an upper bound. Each section adds one header row of columns cells and at
			// most columns-1 fillers, so items + 2·columns per header suffices. For example, 3
			// columns, 2 headers and 5 items give 17.
			int size = itemCount + headerCount * columns * 2;
			int[] k = new int[size];
			int[] s = new int[size];
			int n = 0;
			int item = 0;
			// Sections beyond the last item get no header. A section counting 0 still gets a
			// header row.
			for (int section = 0; section < headerCount && item < itemCount; section++) {
				for (int c = 0; c < columns; c++, n++) {
					k[n] = c == 0 ? HEADER : FILLER;
					s[n] = section;
				}
				// A section's count is cut to the items left.
				int end = Math.min(itemCount, item + provider.getCountForHeader(section));
				for (; item < end; item++, n++) {
					k[n] = item;
					s[n] = section;
				}
				// Fills the row out. For example, with 3 columns and 4 items in section 0,
				// positions 0–2 are the header row, 3–6 are the items, 7–8 are fillers, and
				// section 1's header is at 9.
				for (; n % columns != 0; n++) {
					k[n] = FILLER;
					s[n] = section;
				}
			}
			// Items past all the sections start on a fresh row with section -1, so no header is
			// pinned over them.
			for (; item < itemCount; item++, n++) {
				k[n] = item;
				s[n] = -1;
			}
			// Trims the arrays to the positions actually used.
			kinds = new int[n];
			sections = new int[n];
			System.arraycopy(k, 0, kinds, 0, n);
			System.arraycopy(s, 0, sections, 0, n);
		}

		int sectionOf(int position) {
			return position >= 0 && position < sections.length ? sections[position] : -1;
		}

		boolean isHeaderRow(int position) {
			// A row is a header row when its first cell is HEADER. Positions past the end give
			// false.
			int rowStart = position - position % columns;
			return rowStart < kinds.length && kinds[rowStart] == HEADER;
		}

		@Override
		public int getCount() {
			return kinds.length;
		}

		@Override
		public Object getItem(int position) {
			return kinds[position] >= 0 ? delegate.getItem(kinds[position]) : null;
		}

		@Override
		public long getItemId(int position) {
			return kinds[position] >= 0 ? delegate.getItemId(kinds[position]) : -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Header and filler cells cannot be clicked or selected.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return kinds[position] >= 0 && delegate.isEnabled(kinds[position]);
		}

		@Override
		public int getViewTypeCount() {
			// The delegate's types keep 0..T-1. A header is T and a filler is T+1, so the delegate
			// must return types below its own count.
			return delegate.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			int kind = kinds[position];
			if (kind == HEADER) {
				return delegate.getViewTypeCount();
			} else if (kind == FILLER) {
				return delegate.getViewTypeCount() + 1;
			}
			return delegate.getItemViewType(kind);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int kind = kinds[position];
			View view;
			if (kind == HEADER) {
				HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView
						: new HeaderCell(getContext());
				// The provider gets the cell's current header to reuse. The cell's content is
				// replaced only when a different view comes back.
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				View header = provider.getHeaderView(sections[position], old, cell);
				if (header != old) {
					cell.removeAllViews();
					cell.addView(header);
				}
				view = cell;
			} else if (kind == FILLER) {
				FillerView filler = convertView instanceof FillerView ? (FillerView) convertView
						: new FillerView(getContext());
				// Takes the height of the view handed out just before this one, which is the left
				// neighbour when a row's cells are made in order.
				filler.reference = lastView;
				view = filler;
			} else {
				view = delegate.getView(kind, convertView, parent);
			}
			lastView = view;
			return view;
		}
	}

	/**
	 * Holds a header in the first cell of its row, measured as wide as the grid so that it spans
	 * the row.
	 */
	private class HeaderCell extends FrameLayout {
		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// As wide as the grid's content, not one column, so the header spans the row. Its
			// height is left to the header.
			int width = StickyGridHeadersGridView.this.getMeasuredWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
					- StickyGridHeadersGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	/**
	 * An empty cell as high as the cell to its left, so that rows keep their height.
	 */
	private static class FillerView extends View {
		View reference;

		FillerView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// With no reference yet, the filler is 0 high.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					reference != null ? reference.getMeasuredHeight() : 0);
		}
	}
}
