/*
 * Wraps an ImageFetcher with a memory and disk cache named "thumbs" and gives views a simple load,
 * pause and release API. The constructors build the fetcher, attach the cache (tied to a
 * FragmentManager and optional subdirectory when given) and note the network type once. The loader
 * registers itself as the fetcher's UrlProcessor, so image URLs pass through getOptimizedUrl. That
 * method rewrites ".jpg" URLs based on the chosen IMG_QUALITY and whether Wi-Fi was seen. release
 * sets mDestroyed, after which loads and cache checks do nothing.
 */
package cn.brivovia.gamemanagerhd.util.loader;

import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.util.loader.image.ImageCache;
import cn.brivovia.gamemanagerhd.util.loader.image.ImageFetcher;
import cn.brivovia.gamemanagerhd.util.loader.image.ImageWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageAsyncLoader implements ImageFetcher.UrlProcessor {

    /**
     * Stays -1 when no connection was active at construction, so isWifi then returns false.
     */
    private int mNetworkType = -1;
    /**
     * ORIGIN by default, so URLs are rewritten only on Wi-Fi until setQuality changes it.
     */
    private IMG_QUALITY mQuality = IMG_QUALITY.ORIGIN;
    private ImageFetcher mLoader;
    /**
     * Set only by release; checked by both loadImage overloads and isCached, but not by pause,
     * resume or the cache methods.
     */
    private boolean mDestroyed;

    /**
     * 日志输出，当前不输出任何内容
     */
    private void log(String logString) {
    }

    /**
     * 创建异步加载图片实例
     * @param context context
     */
    public ImageAsyncLoader(Context context) {
    	// Without a FragmentManager, the memory cache share is 0.2 rather than the 0.1 used by the
    	// other constructors.
    	this(context, null, 0.2f, null);
    }

    /**
     * 创建异步加载图片实例
     * @param context context
     * @param fm fragmentManager
     */
    public ImageAsyncLoader(Context context, FragmentManager fm) {
    	this(context, fm, 0.1f, null);
    }

    /**
     * 创建异步加载图片实例
     * @param context context
     * @param fm fragmentManager
     * @param subDir 缓存子目录，来区分不同模块的缓存
     */
    public ImageAsyncLoader(Context context, FragmentManager fm, String subDir) {
    	this(context, fm, 0.1f, subDir);
    }
    
    /**
     * 创建异步加载图片实例
     * @param context context
     * @param fm fragmentManager，可为null
     * @param cacheSizePercent 缓存大小
     */
	private ImageAsyncLoader(Context context, FragmentManager fm, float cacheSizePercent, String subDir) {
		// The fetcher must exist before a cache is attached to it.
		mLoader = createLoader(context);
		ImageCache.Builder buidler = createBuilder(context, cacheSizePercent);
    	
		// The cache is attached with the FragmentManager and subDir when they are given; without
		// fm, subDir is ignored.
		if (fm == null) {
    		mLoader.addImageCache(buidler);
    	} else if (subDir == null) {
    		mLoader.addImageCache(fm, buidler);
    	} else {
    		mLoader.addImageCache(fm, buidler, subDir);
    	}
    	
    	// Network type is read only here and never refreshed, so later Wi-Fi changes do not affect
    	// URL rewriting.
    	checkConnection(context);
	}

	private ImageCache.Builder createBuilder(Context context, float cacheSizePercent) {
		// The cache name "thumbs" is passed to ImageCache.Builder.
		ImageCache.Builder buidler = new ImageCache.Builder(context, "thumbs");
    	buidler.setMemCacheSizePercent(cacheSizePercent);
		return buidler;
	}

	private ImageFetcher createLoader(Context context) {
		// 1024×1024 is the default decode size until setImageSize overrides it.
		ImageFetcher imageWorker = new ImageFetcher(context, 1024, 1024);
    	imageWorker.setLoadFailImage(R.drawable.bg_img_load_fail);
    	imageWorker.setImageFadeIn(false);
    	// Registers processUrl with the fetcher, tying URL rewriting to mQuality and mNetworkType.
    	imageWorker.setUrlProcessor(this);
		return imageWorker;
	}
    
    /**
     * 设置加载出来的图片缩放大小
     * @param width
     * @param height
     */
    public void setImageSize(int width, int height) {
    	mLoader.setImageSize(width, height);
    }

    /**
     * 设置加载图片过程显示的位图resId
     * @param resId
     */
    public void setDefaultImage(int resId) {
        mLoader.setLoadingImage(resId);
    }

    /**
     * 设置加载图片失败显示的位图resId
     * @param resId
     */
    public void setFailureImage(int resId) {
        mLoader.setLoadFailImage(resId);
    }
    
    /**
     * 显示图片
     * @param imageView 图片容器
     * @param listener 加载监听
     */
    public void setImageLoadListener(ImageView imageView, ImageWorker.ImageLoadListener listener) {
    	// Passes the view and listener to the fetcher's displayImage; no URL is given here.
    	mLoader.displayImage(imageView, listener);
    }

    public void setLoadListener(ImageView imageView, ImageWorker.ImageLoadListener listener) {
    	setImageLoadListener(imageView, listener);
    }

    /**
     * 加载图片
     * @param url 图片地址
     * @param imageView 图片容器
     */
    public void loadImage(String url, ImageView imageView) {
    	if (!mDestroyed) {
    		// This overload always asks for the small image first.
    		mLoader.loadImage(url, imageView, true);
    	}
    }

    public void displayImage(String url, ImageView imageView) {
    	loadImage(url, imageView);
    }

    /**
     * 加载图片
     * @param url 图片地址
     * @param imageView 图片容器
     * @param isLoadSmall 是否优先加载缩略图或默认头像
     */
    public void loadImage(String url, ImageView imageView, boolean isLoadSmall) {
    	if (!mDestroyed) {
    		mLoader.loadImage(url, imageView, isLoadSmall);
    	}
    }

    /**
     * 判断图片是否被缓存
     * @param url 图片地址
     * @return 缓存有返回true，否则返回false
     */
    public boolean isCached(String url) {
    	// Reports false after release rather than asking a closed cache.
    	return !mDestroyed ? mLoader.isCached(url) : false;
    }

    /**
     * 暂停加载和缓存图片, 提高fling卡顿
     */
    public void pause() {
        mLoader.setPauseWork(true);
    }

    /**
     * 恢复
     */
    public void resume() {
        mLoader.setPauseWork(false);
    }

    /**
     * FragmentManager onDestroy中标记
     */
    public void release() {
        // Flushes before closing so pending cache writes are kept, then marks the loader
        // destroyed.
        mLoader.flushCache();
        mLoader.closeCache();
        mDestroyed = true;
    }
    
    public void clearCache() {
    	mLoader.clearCache();
    }

    public void flushCache() {
    	mLoader.flushCache();
    }

    public void closeCache() {
    	mLoader.closeCache();
    }

    /**
     * 停止所有未完成的加载
     */
    public void cancelTasks() {
    	// Sets the fetcher's exit-early flag; nothing here clears it again.
    	mLoader.setExitTasksEarly(true);
    }

    public void stop() {
    	cancelTasks();
    }
    
    public void cancelLoad(ImageView imageView) {
    	// Static on ImageFetcher, so it works on the view alone, not this loader's state.
    	ImageFetcher.cancelWork(imageView);
    }
    
    /**
     * 记录网络类型
     * @param context context
     */
    private void checkConnection(Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Counts a connection that is still connecting as well as one that is connected.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            mNetworkType = networkInfo.getType();
        } else {
            log("checkConnection - no connection found");
        }
    }

    /**
     * 判断当前网络是否为Wifi
     * @return Wifi下返回true，手机网络下返回false
     */
    public boolean isWifi() {
        return mNetworkType == ConnectivityManager.TYPE_WIFI;
    }
    
    public void setQuality(IMG_QUALITY quality) {
    	mQuality = quality;
    }

    public void setImageQuality(IMG_QUALITY quality) {
    	setQuality(quality);
    }

    /**
     * ********************************************************
     * <p/>
     * 下面这段是处理图片下载地址的逻辑
     * <p/>
     * <p/>
     * **********************************************************
     */
    
    @Override
    public String processUrl(String url) {
    	return getOptimizedUrl(url);
    }
    
    /**
     * 根据用户设置和网络状态，处理下载图片地址
     *
     * @param url origin url
     * @return url 优化后的url
     */
    private String getOptimizedUrl(String url) {
        // Non-jpg URLs, with either case of the suffix, are returned unchanged before quality is
        // checked.
        int postfixIndex = indexOfJpg(url);
        if (postfixIndex == -1) {
            log("maybe image is not jpg format: " + url);
            return url;
        }

        final boolean isWifi = isWifi();

        // HD always keeps the original URL, underscores included.
        if (mQuality == IMG_QUALITY.HD) {
            log("load high quality image: " + url);
            return url;
        }

        String originUrl = url;
        // Underscores are stripped from the working URL; originUrl keeps them for the cases that
        // fall back.
        if (url.contains("_")) {
            url = url.replaceAll("_", "");
            // Removing characters before the suffix moves it, so the index is found again;
            // "img/a_b.jpg" becomes "img/ab.jpg" with the index at 6.
            postfixIndex = indexOfJpg(url);
        }

        String thumbImageName = "thumb.jpg";

        switch (mQuality) {
            case THUMB:
                if (hasDateInPath(originUrl)) {
                    // Everything from ".jpg" on is replaced: "img/ab.jpg" becomes "img/ab" plus
                    // "thumb.jpg", giving "img/abthumb.jpg".
                    CharSequence prefixName = url.subSequence(0, postfixIndex);
                    url = prefixName + thumbImageName;
                    log("effect thumb image exited "
                        + "---> load image thumb from: " + url);
                    return url;
                } else {
                    log("maybe thumb is too old that can not be used "
                        + "---> load image from: " + originUrl);
                    return originUrl;
                }
            // On Wi-Fi, ORIGIN falls through and returns the underscore-free URL; off Wi-Fi it
            // returns the original URL.
            case ORIGIN:
                if (isWifi) {
                    log("load origin image: " + url);
                } else {
                    log("change to load high quality image for not wifi: " + originUrl);
                    return originUrl;
                }
                break;
        }

        return url;
    }

    /**
     * 路径名中是否包含日期且在2013/9/25之后
     *
     * @param url 原图路径
     * @return 满足条件返回true，否则返回false
     */
    private boolean hasDateInPath(String url) {
        // Takes the first run of three slash-separated numbers anywhere in the URL.
        Pattern pattern = Pattern.compile("\\d+/\\d+/\\d+");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String group = matcher.group();
            return isAfterCutoffDate(group);
        }
        return false;
    }

    /**
     * 路径名中包含的时间
     *
     * @param date 路径名中包含的时间
     * @return 在切割时间后返回true，否则返回false
     */
    private boolean isAfterCutoffDate(String date) {
        // The format is lenient by default, so values such as month 13 roll over into the next
        // year instead of failing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        try {

            Date cutoffDate = format.parse("2013/9/25");
            Date pathDate = format.parse(date);
            // A path date equal to the cutoff is not counted as after it.
            return pathDate.getTime() > cutoffDate.getTime();
        } catch (ParseException e) {
            // A value that cannot be parsed is logged, and the method returns false, so THUMB
            // keeps the original URL.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查找jpg及JPG后缀符index
     * 
     * @param url
     * @return 存在返回 index，否则返回-1
     */
    private int indexOfJpg(String url) {
        int index = url.indexOf(".jpg");
        // The lowercase suffix is preferred, and uppercase is checked only when lowercase is
        // absent; mixed case such as ".Jpg" is not found.
        return index == -1 ? url.indexOf(".JPG") : index;
    }
    
    /**
     * 原图，高清图，缩略图
     */
    public enum IMG_QUALITY {
    	ORIGIN, HD, THUMB
    }
}
