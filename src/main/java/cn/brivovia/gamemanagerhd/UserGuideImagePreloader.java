/*
 * Starts image loads for the main-page logo and for up to seven game logos after the main-page
 * data request has been made. onStart checks PreLoadDataManager for the main-page URL. It either
 * reads the cached "a201" items immediately or registers a callback that routes "a201" and "b101"
 * item lists as they arrive. Each image URL is loaded into an ImageView created here, and onStop
 * cancels every pending load and releases the loader. The list of image views is shared state
 * between these two phases.
 */
package cn.brivovia.gamemanagerhd;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.PreLoadDataManager;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;
import cn.brivovia.gamemanagerhd.util.loader.image.ImageWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * 新用户引导页面图片预加载任务
 */
public class UserGuideImagePreloader implements ImageWorker.ImageLoadListener {

    private String tag = "UserGuidePreLoadTask";
    private Context context;
    // 动态创建的ImageView用于加载功能
    private List<ImageView> imageViews;

    // 图片加载
    private ImageAsyncLoader imageLoader;

    // 调试模式
    private boolean debug = false;

    /**
     * 构造函数
     *
     * @param context
     */
    UserGuideImagePreloader(Context context, FragmentManager fm) {
        this.context = context;
        imageLoader = new ImageAsyncLoader(context, fm);
    }

    /**
     * onStart callback
     */
    public void onStart() {
        // Does nothing unless the main-page URL has already been requested and has not failed.
        preloadMainPage();
    }

    /**
     * stop
     */
    public void onStop() {
        Log.d(tag, ">>>on stop");
        if (imageLoader != null) {
            if (imageViews != null) {
                for (ImageView img : imageViews) {
                    // Cancels by view, so every ImageView created in addLogoView is tracked in
                    // imageViews.
                    imageLoader.cancelLoad(img);
                }
                imageViews.clear();
                // Set to null rather than only cleared, so a later addLogoView creates a fresh
                // list.
                imageViews = null;
            }
            // Runs even when no image view was ever created.
            imageLoader.release();
        }
    }

    private void preloadMainPage() {
        String url = BusinessConst.DataStoreKeys.MAIN_PAGE.getUrl();
        if (PreLoadDataManager.getInstance().isRequested(url) && !PreLoadDataManager.getInstance().hasError(url)) {
            loadUrlData(url);
        }
    }

    private void loadUrlData(String url) {
        // When the data is already ready, only the "a201" logo is loaded here; the "b101" game
        // logos are loaded only through the callback path.
        if (PreLoadDataManager.getInstance().isReady(url)) {
            // data ready
            showLogo(PreLoadDataManager.getInstance().getCachedItems(url, "a201"));
        } else {
            // setup callback
            requestPreloadData(url);
        }
    }

    private void requestPreloadData(String url) {
        PreLoadDataManager.getInstance().setCallback(url, new PreLoadDataManager.PreLoadCallback() {

            @Override
            public void onItemsLoaded(String menuName, List<GameItem> items) {

                if (debug) Log.d(tag, "onDataReady!");
                // Menus other than these two names are ignored.
                if ("a201".equals(menuName)) {
                    showLogo(items);
                } else if ("b101".equals(menuName)) {
                    showGameLogos(items);
                }
            }

            @Override
            public void onLoadComplete() {
                if (debug) Log.d(tag, "on data load complete!");
            }

            @Override
            public void onLoadFailed(DataKey dataKey) {
                if (debug) Log.w(tag, "onLoadError!");
            }
        });
    }

    private void showLogo(List<GameItem> items) {
        // An empty or null list loads nothing. Otherwise only the first item's "logo" field is
        // used.
        if (items == null || items.size() == 0) {
            return;
        }
        addLogoView(items.get(0), "logo");
    }

    private void showGameLogos(List<GameItem> items) {
        int count = items.size();
        // The check runs after each add, so i = 0 through 6 are loaded before the loop breaks. A
        // list of 10 items therefore yields 7 loads.
        for (int i = 0; i < count; i++) {
            addLogoView(items.get(i), "game:logourl");
            if (i > 5) {
                break;
            }
        }

    }

    private void addLogoView(GameItem item, String field) {
        if (imageViews == null) {
            // A capacity of 8 fits one main logo plus the seven game logos.
            imageViews = new ArrayList<ImageView>(8);
        }
        String url = item.getStringValue(field);
        ImageView imageView = new ImageView(context);
        // The view is never attached to a layout; it only gives the loader a target to fill.
        imageLoader.loadImage(url, imageView);
        imageLoader.setImageLoadListener(imageView, this);
        imageViews.add(imageView);
    }

    @Override
    public void onImageLoaded(ImageView imageView, Drawable drawable) {
        // Only logs, and only when debug is set; the drawable is not used here.
        if (debug) Log.d(tag, ">>>image download complete!");
    }
}
