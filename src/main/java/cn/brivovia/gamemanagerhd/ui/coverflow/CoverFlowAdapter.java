package cn.brivovia.gamemanagerhd.ui.coverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a CoverFlowView: each item is a cover view; the cover flow draws its tilt, scale and
 * reflection itself.
 */
public abstract class CoverFlowAdapter extends BaseAdapter {

	/**
	 * The gallery calls getView, so a subclass only supplies covers, through getCoverView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCoverView(position, convertView, parent);
	}

	public abstract View getCoverView(int position, View convertView, ViewGroup parent);
}
