/*
 * Shows a pager of guide pages inflated into a ViewStub and reports when the user taps the start
 * button. inflateGuide must run once before anything else, because it creates the pager, its
 * adapter and the page indicator. The adapter builds each page on demand and keeps the single most
 * recently destroyed page for reuse. The start button on page 0 calls notifyFinished, which
 * forwards to the listener set through setGuideListener.
 */
package cn.brivovia.gamemanagerhd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.ui.indicator.NumberPageIndicator;
import cn.brivovia.gamemanagerhd.util.BitmapUtil;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

/**
 * The User guide controller
 */
public class UserGuideController {

	/**
	 * 引导页面消失监听器
	 */
	public interface GuideListener {
		public void onGuideFinished();
	}

	private Context context;

	// 新用户引导页
	private ViewPager viewPager;

	private NumberPageIndicator pageIndicator;

	private boolean showGuide = true;

	private GuideListener listener = null;

	/**
	 * 构造函数
	 *
	 */
	UserGuideController(Context context) {
		this.context = context;
		// The value comes from ViewUtil.isTablet2 and replaces the initial true.
		showGuide = ViewUtil.isTablet2(context);
	}

	public void setGuideListener(GuideListener listener) {
		this.listener = listener;
	}

    /**
     * inflate the guide layout
     */
	public void inflateGuide(ViewStub stub) {
		// Replacing the stub's layout before inflate() means the stub can be used only once,
		// because inflate removes it from its parent.
		stub.setLayoutResource(R.layout.user_guide_page_views);
		View view = stub.inflate();

		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		GuidePagerAdapter adapter = new GuidePagerAdapter(context);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// This callback uses pageIndicator even though the field is assigned further down.
				// That works because page-change callbacks arrive only after inflateGuide has
				// returned.
				pageIndicator.setCurrentItem(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		Resources res = context.getResources();
		pageIndicator = (NumberPageIndicator) view
				.findViewById(R.id.pageIndicator);
		pageIndicator.setNeedNumberOnSelected(true);
		pageIndicator.setNumberTextColor(res
				.getColor(R.color.page_indicator_text_color));
		pageIndicator.setNumberTextSize(res
				.getDimensionPixelSize(R.dimen.page_indicator_text_size));
		pageIndicator.setDotDrawable((TransitionDrawable) res
				.getDrawable(R.drawable.pager_blue_dots_with_number));
		// Sizes the indicator from the adapter, which is 1 page while pageCount stays at 1.
		pageIndicator.setItemCount(adapter.getCount());
		pageIndicator.setCurrentItem(0);
		// The indicator is fully configured but starts hidden.
		pageIndicator.setVisibility(View.GONE);
	}

	class GuidePagerAdapter extends PagerAdapter {

		/**
		 * With a count of 1, only position 0 is ever requested, so only case 0 of setupPage runs.
		 */
		int pageCount = 1;
		LayoutInflater inflater = null;
		/**
		 * Holds at most one detached page view together with its position.
		 */
		View cachedView = null;
		int cachedPosition = -1;

		GuidePagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			// Reuses the cached view only when its position matches. The cache is then cleared so
			// the same view is never added to the container twice.
			if (cachedView != null && cachedPosition == position) {
				view = cachedView;
				cachedView = null;
			} else {
				view = createGuideView(position);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Keeps the removed view instead of dropping it, so scrolling back to that position
			// skips inflation and bitmap decoding.
			cachedView = (View) obj;
			cachedPosition = position;
			container.removeView(cachedView);
		}

		private View createGuideView(int position) {
			View view = inflater.inflate(R.layout.user_guide_base_view, null);
			// set content
			setupPage(view, position);
			return view;
		}

		private void setupPage(View view, int position) {
			ImageView content1 = (ImageView) view
					.findViewById(R.id.iv_content);
			ImageView content2 = (ImageView) view
					.findViewById(R.id.iv_content_2);
			// Position 0 fills both images and shows the start button. Positions 1 and 2 hide the
			// first image, and case 2 falls through to an empty default.
			switch (position) {
			case 0:
				// set image
				setPageImage(content1, R.raw.img_user_guide_01);
				setPageImage(content2, R.raw.img_user_guide_02);
				// set start button visible
				Button actionView = (Button) view
						.findViewById(R.id.btn_start);
				actionView.setVisibility(View.VISIBLE);
				actionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyFinished();
					}
				});
				break;
            case 1:
				content1.setVisibility(View.GONE);
				// visibility
				break;
			case 2:
				content1.setVisibility(View.GONE);
			default:
			}
		}

		private void setPageImage(ImageView view, int resId) {
			// Decodes the raw resource through BitmapUtil each time a page is created; cached
			// views skip this step.
			view.setImageBitmap(BitmapUtil.decodeScreenSizedBitmap(context
					.getResources(), resId));
		}
	}

	private void notifyFinished() {

	    // A listener is optional; without one, tapping start has no effect.
	    if(listener != null) {
	        listener.onGuideFinished();
	    }
	}
}
