package cn.brivovia.gamemanagerhd.ui;

import android.support.v4.view.PagerAdapter;

/**
 * Adapter of {@link FlexibleViewPager}: the support library PagerAdapter under the widgets' name.
 */
public abstract class PageAdapter extends PagerAdapter {
}
