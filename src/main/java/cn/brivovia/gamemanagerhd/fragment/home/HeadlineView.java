/*
 * Shows headline game items as a looping cover flow with reflections that auto-scrolls every 5
 * seconds. setItems replaces the shown list only when its elements differ by identity, renews the
 * image loader and requests just the first picture; loadRemainingImages later requests the rest
 * and lets getCoverView load every position. Image loads reported to onImageLoaded are counted,
 * and when the count reaches the item count with more than one item, auto-scroll starts and the
 * selection moves ahead by one list length. The adapter keeps one prebuilt ImageView per item,
 * tagged with a HeadlineItem, and a click opens that item's link through the host fragment's
 * FragmentManager.
 */
package cn.brivovia.gamemanagerhd.fragment.home;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.RoundRectImageView;
import cn.brivovia.gamemanagerhd.ui.autoscroll.AutoScrollController;
import cn.brivovia.gamemanagerhd.ui.autoscroll.AutoScrollHandler;
import cn.brivovia.gamemanagerhd.ui.coverflow.CoverFlowAdapter;
import cn.brivovia.gamemanagerhd.ui.coverflow.CoverFlowView;
import cn.brivovia.gamemanagerhd.ui.coverflow.InfiniteCoverFlowView;
import cn.brivovia.gamemanagerhd.ui.ecogallery.EcoGalleryAdapterView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;
import cn.brivovia.gamemanagerhd.util.loader.image.ImageWorker;

import java.util.ArrayList;
import java.util.List;

public class HeadlineView extends InfiniteCoverFlowView implements ImageWorker.ImageLoadListener {

    private HeadlineAdapter adapter;
    private ImageAsyncLoader imageLoader;
    private List<GameItem> items;
    /**
     * Counts image loads reported for the current list; setItems resets it.
     */
    private int loadedCount = 0;
    /**
     * False until loadRemainingImages runs; while false, getCoverView loads only position 0's
     * image.
     */
    private boolean allImagesRequested = false;
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Starts at -1, which matches no real orientation, so the first configuration change always
     * rebuilds.
     */
    private int lastOrientation = -1;
    /**
     * Pages are opened through this fragment's FragmentManager; with none set, a click does
     * nothing.
     */
    private Fragment hostFragment;
    private AutoScrollHandler autoScroller;

    public void setHostFragment(Fragment fragment) {
        hostFragment = fragment;
    }

    public HeadlineView(Context context) {
        super(context);
        initView();
    }

    public HeadlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HeadlineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setSpacing(0);
        setReflectionEnabled(true);
        setReflectionRatio(0.15f);
        setReflectionGap(0);

        autoScroller = new AutoScrollController(this);
        autoScroller.setInterval(5000L);
        // Sizes are read here because createImageView uses itemWidth and itemHeight for every view
        // it builds.
        loadDimens();
    }

    private void loadDimens() {
        itemWidth = getResources().getDimensionPixelSize(R.dimen.headline_coverflow_item_width);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.headline_coverflow_item_height);
    }

    private void resetImageLoader() {
        if (imageLoader != null) {
            // The previous loader is released, and each new list gets a fresh loader with the same
            // default and failure images.
            imageLoader.release();
        }
        imageLoader = new ImageAsyncLoader(getContext());
        imageLoader.setDefaultImage(R.drawable.coverflow_bg_default);
        imageLoader.setFailureImage(R.drawable.bg_big_img_load_fail);
    }

    public void startAutoScroll() {
        // With fewer than two items there is nothing to scroll to, so the scroller stays off.
        if (items != null && items.size() >= 2) {
            autoScroller.start();
        }
    }

    public void stopAutoScroll() {
        autoScroller.stop();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Item dimensions differ by orientation; detaching and reattaching the same adapter makes
        // getCoverView run again with the reloaded size, and the previous selection is then
        // restored without animation.
        if (newConfig != null && newConfig.orientation != lastOrientation) {
            // reload dimens
            loadDimens();

            int currentIndex = getSelectedItemPosition();

            setAdapter(null);
            setAdapter(adapter);

            setSelection(currentIndex, false);

            lastOrientation = newConfig.orientation;
        }
    }

    public void setItems(List<GameItem> items) {
        // Null or empty input keeps the current list and its images.
        if (items == null || items.isEmpty()) {
            return;
        }

        // A new list holding the same objects in the same order counts as unchanged and is
        // ignored.
        if (!isDifferent(items)) {
            return;
        }

        resetImageLoader();

        this.items = items;

        if (adapter == null) {
            adapter = new HeadlineAdapter(items);
            setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }

        // A click resolves to the adapter's HeadlineItem and opens the GameItem it holds.
        setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                HeadlineItem hitem = (HeadlineItem) parent.getAdapter().getItem(position);
                openItem(hitem.item);
            }
        });

        // Restarts the load count and the image gating for the new list, so only position 0 is
        // requested now.
        loadedCount = 0;
        allImagesRequested = false;
        showFirstItem(items);
    }

    /**
     * The lists differ when none is held, when the sizes differ, or when any index holds a
     * different object; equals is not consulted.
     */
    private boolean isDifferent(List<GameItem> items) {
        if (this.items == null || this.items.size() != items.size()) {
            return true;
        }

        int size = items.size();
        for (int i = 0; i < size; i++) {
            GameItem item = items.get(i);
            GameItem localItem = this.items.get(i);

            if (localItem != item) {
                return true;
            }
        }

        return false;
    }

    private void showFirstItem(List<GameItem> items) {
        if (items.size() > 0) {
            loadItemImage(0, items.get(0));
        }
    }

    public void loadRemainingImages() {
        if (items == null) {
            return;
        }

        int size = items.size();
        // A single item's image was already requested by showFirstItem, so nothing is done and the
        // flag stays false.
        if (size <= 1) {
            return;
        }

        for (int i = 1; i < size; i++) {
            loadItemImage(i, items.get(i));
        }

        // From here on getCoverView loads the image for every bound position, and the redraw
        // applies this at once.
        allImagesRequested = true;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadItemImage(int position, GameItem item) {
        if (item == null) {
            return;
        }

        String logo = item.getStringValue("logo");
        // Assumes the adapter already holds a view for this position, which setItems ensures
        // before showFirstItem or loadRemainingImages can run.
        ImageView view = adapter.getImageView(position);
        HeadlineItem headlineItem = (HeadlineItem) view.getTag();
        // The adapter tags every view it builds, so this branch runs only for a view without a
        // tag.
        if (headlineItem == null) {
            headlineItem = new HeadlineItem();
            headlineItem.item = item;
            headlineItem.position = position;
            view.setTag(headlineItem);
        }

        // Registering this view routes its load result to onImageLoaded, which drives the loop
        // restart.
        imageLoader.setLoadListener(view, this);
        imageLoader.loadImage(logo, view);
    }

    private void openItem(GameItem item) {
        if (item == null) {
            return;
        }

        String link = item.getStringValue("alink");
        String title = item.getStringValue("title");

        if (hostFragment != null) {
            // The same "dgg" tag is used for the tab statistic and passed along when the page is
            // opened.
            Statistics.recordWithArgs("tab_index", new Object[]{"dgg"});
            ActionDispatcher.getInstance().showPageWithTitleAndStat(hostFragment.getFragmentManager(), link, title,
                    "dgg");
        }
    }

    private ImageView createImageView() {
        ImageView view = new RoundRectImageView(getContext());
        ((RoundRectImageView) view).setCornerRadius(getResources().getDimensionPixelSize(R.dimen.round_corner_radius_cover));
        // Width and height come from the dimensions for the current orientation.
        view.setLayoutParams(new CoverFlowView.LayoutParams(itemWidth, itemHeight));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return view;
    }

    @Override
    public void onImageLoaded(ImageView imageView, Drawable drawable) {
        loadedCount++;
        // Example: with 4 items, the fourth reported load calls restartLoop; with 1 item it never
        // does, and later loads push the count past the size so it does not fire again.
        if (loadedCount == items.size() && loadedCount > 1) {
            // to loop of this coverFlow.
            restartLoop();
        }
    }

    private void restartLoop() {
        autoScroller.start();
        // Posted so the jump runs after pending layout; for example, with 5 items and position 2
        // selected, the selection moves, animated, to 7.
        post(new Runnable() {
            @Override
            public void run() {
                int current = getSelectedItemPosition();
                int changedIndex = current + items.size();
                setSelection(changedIndex, true);
            }
        });
    }

    // 保存对应的Item和Position
    class HeadlineItem {
        GameItem item;
        int position;
    }

    /**
     * 头条定制adapter,使用ImageView保存
     */
    public class HeadlineAdapter extends CoverFlowAdapter {

        private List<HeadlineItem> items;
        private List<ImageView> views;

        public HeadlineAdapter(List<GameItem> items) {
            setItems(items);
        }

        public void setItems(List<GameItem> items) {
            // Existing ImageViews are reused by index, so images already shown survive a list
            // update, and only extra positions get new views.
            List<ImageView> oldViews = views;
            this.items = new ArrayList<HeadlineItem>(items.size());
            views = new ArrayList<ImageView>(items.size());
            for (int i=0; i<items.size(); i++) {
                HeadlineItem item = new HeadlineItem();
                item.item = items.get(i);
                item.position = i;
                this.items.add(item);
                ImageView imageView = null;
                if (oldViews != null && oldViews.size() > i) {
                    imageView = oldViews.get(i);
                }
                if (imageView == null) {
                    imageView = createImageView();
                }
                // Each view's tag is replaced with the new HeadlineItem, which loadItemImage then
                // finds instead of creating one.
                imageView.setTag(item);
                views.add(imageView);
            }
        }

        public ImageView getImageView(int position) {
            // An out-of-range position returns null.
            if (position >= 0 && position < views.size()) {
                return views.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getCoverView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = getImageView(position);
                // An Android view can have only one parent, so if the prebuilt view is already
                // attached, a fresh one is built for this bind.
                if (view == null || view.getParent() != null) {
                    view = createImageView();
                }
            }

            if (allImagesRequested || position == 0) {
                // 已请求全部图片或当前为第一张时加载图片
                String logo = items.get(position).item.getStringValue("logo");
                imageLoader.loadImage(logo, view);
            }

            // The size is applied again on every bind, so a rebind after rotation picks up the
            // reloaded dimensions.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = itemWidth;
            lp.height = itemHeight;
            return view;
        }

    }
}
