package cn.brivovia.gamemanagerhd.ui.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;

/**
 * Implemented by an adapter whose items fall into sections, each shown under a header by
 * StickyGridHeadersGridView: the sections follow each other in item order, section n holding the
 * next getCountForHeader(n) items.
 */
public interface StickyHeaderProvider {

	int getHeaderCount();

	/**
	 * The count may exceed the items left; the grid then cuts it.
	 */
	int getCountForHeader(int header);

	/**
	 * position is the section index.
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);
}
