/*
 * Lets a horizontal list show extra views after its adapter's items. setAdapter wraps the given
 * adapter in an inner adapter that reports the wrapped items first and the footers after them.
 * That inner adapter reads the shared footer list on every call, so footers added before or after
 * setAdapter both appear. Change notices of the wrapped adapter are passed on, and adding a footer
 * sends one too, so the list lays itself out again.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link HorizontalListView} with footer views after the adapter's items. getAdapter returns the
 * adapter that joins them, so a footer's position gives the data it was added with.
 */
public class FlexibleHorizontalListView extends HorizontalListView {

	/**
	 * In the order added; with count items in the wrapped adapter, position count + i of the
	 * joined adapter is entry i.
	 */
	private List<FooterInfo> footers = new ArrayList<FooterInfo>();
	/**
	 * The adapter handed to the superclass; null while no adapter is set.
	 */
	private FooterAdapter footerAdapter;

	public FlexibleHorizontalListView(Context context) {
		super(context);
	}

	public FlexibleHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlexibleHorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The footer follows the items of the adapter set now or later; data is what getItem
	 * returns at its position, and selectable what isEnabled does.
	 */
	public void addFooterView(View view, Object data, boolean isSelectable) {
		FooterInfo info = new FooterInfo();
		info.view = view;
		info.data = data;
		info.selectable = isSelectable;
		footers.add(info);
		// With no joined adapter there is nobody to notify; the footer is picked up once
		// setAdapter wraps an adapter.
		if (footerAdapter != null) {
			footerAdapter.notifyDataSetChanged();
		}
	}

	public int getFooterViewsCount() {
		return footers.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The replaced joined adapter stops listening, so its wrapped adapter's later changes no
		// longer reach this list.
		if (footerAdapter != null) {
			footerAdapter.release();
		}
		// A null adapter is passed on as null, so footers show only while an adapter is set.
		footerAdapter = adapter != null ? new FooterAdapter(adapter) : null;
		super.setAdapter(footerAdapter);
	}

	private static class FooterInfo {
		View view;
		Object data;
		boolean selectable;
	}

	/**
	 * The items of the wrapped adapter, then the footers; footers are never recycled.
	 */
	private class FooterAdapter extends BaseAdapter {
		private ListAdapter adapter;

		/**
		 * Relays the wrapped adapter's notices to this adapter's own observers, which include the
		 * list.
		 */
		private DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		private FooterAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(observer);
		}

		private void release() {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount() + footers.size();
		}

		@Override
		public Object getItem(int position) {
			// Example: 5 items and 2 footers give a count of 7; position 6 is footer 1 and returns
			// its data.
			int count = adapter.getCount();
			return position < count ? adapter.getItem(position) : footers.get(position - count).data;
		}

		@Override
		public long getItemId(int position) {
			int count = adapter.getCount();
			return position < count ? adapter.getItemId(position) : -1;
		}

		@Override
		public boolean isEnabled(int position) {
			int count = adapter.getCount();
			return position < count ? adapter.isEnabled(position) : footers.get(position - count).selectable;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Footers may be added as not selectable, so the list is told to ask isEnabled per
			// position.
			return false;
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			int count = adapter.getCount();
			// Footers report ITEM_VIEW_TYPE_HEADER_OR_FOOTER, outside the wrapped adapter's type
			// range, so getViewTypeCount needs no extra slot.
			return position < count ? adapter.getItemViewType(position) : ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int count = adapter.getCount();
			// For a footer, convertView is ignored and the same view given to addFooterView is
			// returned each time.
			return position < count ? adapter.getView(position, convertView, parent) : footers.get(position - count).view;
		}
	}
}
