/*
 * Shows a list of image URLs as swipeable full-size pages in a ViewPager, with a
 * SlideShowPageIndicator kept in step with the selected page. setImageUrls builds a
 * GalleryAdapter, and each page is a FrameLayout holding an ImageView and a hidden ProgressBar,
 * with the bar stored as the ImageView's tag. When the full image is not cached, a cached
 * thumbnail is shown first and the progress bar stays visible until the full-image loader calls
 * onImageLoaded. Every page's ImageView sends its clicks to this view, which passes the current
 * page index and URL to the ItemClickListener.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.ui.indicator.SlideShowPageIndicator;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;
import cn.brivovia.gamemanagerhd.util.loader.image.ImageWorker;

import java.util.List;

/**
 * 多页图库显示视图,该类需要配合ViewPager使用,实现多页显示图片相册集
 */
public class PageGalleryView extends RelativeLayout
        implements View.OnClickListener {

    /**
     * 用于显示图片的ViewPager
     **/
    private ViewPager pager;

    /**
     * 分页指示符
     **/
    private SlideShowPageIndicator indicator;

    /** 原图加载器 **/
    private ImageAsyncLoader imageLoader;
    /** 缩略图片加载器 **/
    private ImageAsyncLoader thumbImageLoader;

    /**
     * 设置图片加载器
     * @param imageLoader 图片加载器的引用
     */
    public void setImageLoader(ImageAsyncLoader imageLoader){
        this.imageLoader = imageLoader;
    }

    /**
     * Must be set before pages are created, since instantiateItem queries this loader whenever the
     * full image is not yet cached.
     */
    public void setThumbImageLoader(ImageAsyncLoader thumbImageLoader) {
        this.thumbImageLoader = thumbImageLoader;
    }

    /**
     * Passing null turns click reporting off, because onClick checks for a listener first.
     */
    public void setOnItemClickListener(ItemClickListener listener){
        itemClickListener = listener;
    }

    public PageGalleryView(Context context) {
        super(context);
        initViews();
    }

    public PageGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PageGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * 加载分页视图
     */
    private void initViews() {
        inflate(getContext(), R.layout.page_gallery_view, this);

        pager = (ViewPager)findViewById(R.id.view_pager);
        // Decides with the parent who scrolls: once a move passes the touch slop, the dominant
        // axis decides whether the parent may intercept. Example with a slop of 8: a press at
        // (100,100) that moves to (130,105) gives dx 30 and dy 5, so the parent is blocked and the
        // pager keeps the swipe. A move to (102,140) instead lets the parent intercept for
        // vertical scrolling.
        pager.setOnTouchListener(new OnTouchListener() {
            int downX, downY;
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:

                    int moveX = (int) event.getRawX();
                    int moveY = (int) event.getRawY();

                    int distanceX = Math.abs(moveX - downX);
                    int distanceY = Math.abs(moveY - downY);

                    if (distanceY > distanceX && distanceY > touchSlop) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    } else if (distanceX > distanceY && distanceX > touchSlop) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger clears the block, so the next gesture starts with the
                    // parent free to intercept again.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:break;
                }
                // Returning false leaves the event to the ViewPager itself, so paging still works;
                // the listener only adjusts the parent's interception.
                return false;
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}
            @Override
            public void onPageSelected(int i) {
                indicator.setCurrentItem(i);
            }
            @Override
            public void onPageScrollStateChanged(int i) {}
        });
        indicator = (SlideShowPageIndicator)findViewById(R.id.pageIndicator);
    }

    /**
     * 重新定位到当前页
     * @param page 页码序号
     */
    public void setCurrentPage(int page) {
        // Out-of-range requests are ignored: a negative page, no adapter yet, or page >= count.
        // With 3 pages, a request for page 3 does nothing.
        if (page < 0) return ;
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) return ;
        if (page < adapter.getCount()) {
            pager.setCurrentItem(page);
        }
    }

    public void setImageUrls(List<String> imgUrls) {

        // A null list leaves the current pages in place; a default full-image loader is created
        // only if none was set.
        if (imgUrls == null) return;
        if (imageLoader == null) imageLoader = new ImageAsyncLoader(getContext());

        GalleryAdapter adapter = new GalleryAdapter(imgUrls);
        pager.setAdapter(adapter);

        // For an empty list the indicator is left untouched, so it keeps whatever count it had
        // before.
        if (adapter.getCount() > 0) {
            indicator.setItemCount(adapter.getCount());
            indicator.setCurrentItem(0);
        }
    }

    public static interface ItemClickListener{
        public void onItemClick(View v, int position, String imageUrl);
    }

    private class GalleryAdapter extends PagerAdapter
        implements ImageWorker.ImageLoadListener {

        private List<String> urls;

        public GalleryAdapter(List<String> urls) {
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls == null ? 0 : urls.size();
        }

        /**
         * 获得当前的图片的URL地址
         */
        public String getUrl(int pos) {
            // Returns null for any position outside the list, and onClick passes that null on as
            // the URL.
            return urls != null && pos >= 0 &&  pos < urls.size() ?
                    urls.get(pos) : null;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page's FrameLayout wrapper, so the page key and its view
            // are the same object and an identity check is enough; destroyItem removes that same
            // wrapper.
            return view == o;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * 该方法是重要的实现点,ViewPager的每一页,都是由此instantiateItem()方法来
         * 进行创建和实例化的,注意负责创建view的方法createItemView()是新创建的.而网络流
         * 或是本地图片的加载,却是采用的另外的加载器去进行
         * @return Object 视图对象
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // createItemView has already added the wrapper to the container, so it is not added
            // again here.
            ImageView imageView = createItemView(container);
            // asyn load current photo
            String url = urls.get(position);

            Log.i("View", "load picture >>>>> ");

            // Only an uncached full image gets the thumbnail attempt, the visible progress bar and
            // the listener registration; a cached one skips all three.
            if(!imageLoader.isCached(url)) {
                if(thumbImageLoader.isCached(url)) {
                    // show the cached thumbnail first
                    Log.i("View", "load picture on thumb cache: " + url);
                    thumbImageLoader.loadImage(url, imageView);
                } else {
                    Log.i("View", "load picture from origin: " + url);
                }
                showProgress(imageView, url);
                imageLoader.setImageLoadListener(imageView, this);
            } else {
                // already in the image cache
                Log.i("View", "load picture on origin cache: " + url);
            }
            // load the full image; the listener registered above receives the result
            imageLoader.loadImage(url, imageView, false);

            return imageView.getParent();
        }

        /**
         * 显示进度条
         */
        private void showProgress(ImageView imageView, String url) {
            // createItemView sets this tag to the page's own ProgressBar; any other tag would fail
            // the cast.
            ProgressBar progressBar = (ProgressBar)imageView.getTag();
            progressBar.setVisibility(VISIBLE);
        }

        /**
         * 创建每一个单页的view
         * @return ImageView
         */
        private ImageView createItemView(ViewGroup container) {
            // Builds one page: a full-size FrameLayout with the image filling it and an
            // indeterminate ProgressBar centred on top, hidden at first. The ImageView's tag links
            // it to that bar for showProgress and hideProgress.
            FrameLayout wrapper = new FrameLayout(getContext());
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            wrapper.setLayoutParams(params);

            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // All pages share the gallery's onClick, which takes the page from the pager rather
            // than from the clicked view.
            imageView.setOnClickListener(PageGalleryView.this);
            wrapper.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            ProgressBar progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            wrapper.addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            progressBar.setVisibility(View.GONE);
            imageView.setTag(progressBar);

            container.addView(wrapper);
            return imageView;
        }

        @Override
        public void onImageLoaded(ImageView imageView, Drawable drawable) {
            // Called by the full-image loader for views registered in instantiateItem; it replaces
            // any thumbnail and hides that page's progress bar.
            imageView.setImageDrawable(drawable);
            hideProgress(imageView);
        }

        private void hideProgress(ImageView imageView) {
            ProgressBar progressBar = (ProgressBar)imageView.getTag();
            progressBar.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if(itemClickListener != null) {
            // The current item stands for the clicked page, since the ImageViews carry no position
            // of their own.
            int pagePos = pager.getCurrentItem();
            GalleryAdapter adapter = (GalleryAdapter)pager.getAdapter();
            String imgUrl = adapter.getUrl(pagePos);
            itemClickListener.onItemClick(view, pagePos, imgUrl);
        }
    }

    private ItemClickListener itemClickListener;

}
