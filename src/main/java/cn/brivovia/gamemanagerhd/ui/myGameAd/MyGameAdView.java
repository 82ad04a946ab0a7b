/*
 * Everything is set up once, from either constructor. loadAds fetches the ads and, only when there
 * are some, creates the image loader, attaches an AdAdapter over the list and registers a page
 * listener. AdAdapter builds each page on demand and gives it a click handler that calls openAd.
 * The page listener and the adapter share the same list, so a page position indexes the same ad in
 * both. markShown writes the shown state both to the ad object and to local storage.
 */
package cn.brivovia.gamemanagerhd.ui.myGameAd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.business.myGameAd.MyGameAdLocalDataHelper;
import cn.brivovia.gamemanagerhd.business.myGameAd.MyGameAdManager;
import cn.brivovia.gamemanagerhd.pojo.MyGameAd;
import cn.brivovia.gamemanagerhd.receiver.NotifyReceiver;
import cn.brivovia.gamemanagerhd.ui.FlexibleViewPager;
import cn.brivovia.gamemanagerhd.ui.PageAdapter;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.Collections;
import java.util.List;

/**
 * Ad strip of the "My Games" launcher: a pager of the stored game ads in MyGameAdManager's order,
 * with no adapter when there are none. A page shows the ad's picture (MyGameAdManager keeps the
 * notice's image URL in slogan) under the game's name; a tap hands the ad's link to NotifyReceiver
 * as an ad click and closes the launcher. An ad is marked shown when its page is shown.
 */
public class MyGameAdView extends FlexibleViewPager {

	/**
	 * Upper bound passed to getAdsForShow; the returned list may hold fewer ads.
	 */
	private static final int AD_LIMIT = 5;

	/**
	 * Left null when there are no ads; instantiateItem can rely on it because the adapter is
	 * attached only after it is created.
	 */
	private ImageAsyncLoader imageLoader;

	public MyGameAdView(Context context) {
		super(context);
		loadAds();
	}

	public MyGameAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAds();
	}

	private void loadAds() {
		final List<MyGameAd> ads = MyGameAdManager.getInstance().getAdsForShow(AD_LIMIT);
		// With a null or empty list, no adapter or listener is set, so the pager stays empty.
		if (ads == null || ads.isEmpty()) {
			return;
		}
		imageLoader = new ImageAsyncLoader(getContext());
		setAdapter(new AdAdapter(ads));
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markShown(ads.get(position));
			}
		});
		// The first page appears without any page change reaching the listener, so it is marked
		// here directly.
		markShown(ads.get(0));
	}

	private void markShown(MyGameAd ad) {
		// Ads already shown are skipped, so storage is updated only once per ad. showState is also
		// set on the in-memory object, not just in storage.
		if (!ad.isShown()) {
			ad.showState = 1;
			MyGameAdLocalDataHelper.updateAdShowState(Collections.singletonList(ad), 1);
		}
	}

	private void openAd(MyGameAd ad) {
		Context context = getContext();
		Intent intent = new Intent(context, NotifyReceiver.class);
		intent.setAction("cn.brivovia.gamemanagerhd.notifications.push_notification_mygame_click_ad");
		intent.putExtra("core", "a*cc*97*3ba*109*ver");
		intent.putExtra("notifications_targert_location", ad.url);
		intent.putExtra("notifications_title", ad.name);
		context.sendBroadcast(intent);
		// Only an Activity context is finished; any other context just gets the broadcast.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	private class AdAdapter extends PageAdapter {
		private List<MyGameAd> ads;

		private AdAdapter(List<MyGameAd> ads) {
			this.ads = ads;
		}

		@Override
		public int getCount() {
			return ads.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final MyGameAd ad = ads.get(position);
			Context context = container.getContext();
			FrameLayout page = new FrameLayout(context);

			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			page.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			imageLoader.loadImage(ad.slogan, imageView);

			TextView nameView = new TextView(context);
			nameView.setText(ad.name);
			nameView.setTextColor(Color.WHITE);
			nameView.setShadowLayer(2f, 1f, 1f, Color.BLACK);
			page.addView(nameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));

			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openAd(ad);
				}
			});
			// The page is both added to the container and returned as the key object, so
			// isViewFromObject can match by identity.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page that instantiateItem returned for this position.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
