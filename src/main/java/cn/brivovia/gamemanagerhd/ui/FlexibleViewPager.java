package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the paged widgets: the support library ViewPager, with its adapter typed as
 * {@link PageAdapter} and its page listener under the names the widgets use.
 */
public class FlexibleViewPager extends ViewPager {

	public FlexibleViewPager(Context context) {
		super(context);
	}

	public FlexibleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only PageAdapters are set on this pager.
	 */
	@Override
	public PageAdapter getAdapter() {
		// With any other adapter set, this cast would throw ClassCastException.
		return (PageAdapter) super.getAdapter();
	}

	/**
	 * ViewPager's page listener, so setOnPageChangeListener takes it as it is.
	 */
	public interface PageChangeListener extends ViewPager.OnPageChangeListener {
	}

	/**
	 * This is both ViewPager's do-nothing listener and a PageChangeListener, so subclasses
	 * override only what they need.
	 */
	public static class SimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener
			implements PageChangeListener {
	}
}
