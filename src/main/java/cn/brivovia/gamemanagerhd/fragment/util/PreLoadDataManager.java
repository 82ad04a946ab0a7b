/*
 * Prefetches the home, catalog and rank pages and keeps their decoded item lists, by URL and type,
 * for pages that ask for them later. Loading runs in stages: startPreLoad requests the main page,
 * finishing it pauses the manager, resumePreLoad then requests the catalog page, and finishing the
 * catalog requests the three rank pages. Each URL moves from STARTED through DECODING to READY, or
 * to ERROR. On completion the URL's registered types are decoded with DecodeGameItemsTask, and
 * each type is cached and passed to any callback registered for that URL.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import cn.brivovia.gamemanagerhd.business.BusinessConst.DataStoreKeys;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.HomeFragment;
import cn.brivovia.gamemanagerhd.fragment.LoadingTimeReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreLoadDataManager implements GameItemManager.GameItemListener {

    private final boolean enabled = false;
    private final String tag = PreLoadDataManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and held in a static field from then on.
     */
    private static PreLoadDataManager instance;
    /**
     * Overall stage of the preload sequence, kept apart from the per-URL entries in statuses.
     */
    private LoadStatus status = LoadStatus.STOP;
    // 下载urls的参数，用于解析
    private Map<String, String[]> urlParams;
    /**
     * Holds at most one callback per URL, set by a page waiting on that URL and removed after
     * onLoadComplete.
     */
    private Map<String, PreLoadCallback> callbacks;
    private Map<String, LoadStatus> statuses;
    /**
     * Maps url to type to decoded items. It fills one type at a time, so a URL still DECODING may
     * be only partly cached.
     */
    private Map<String, Map<String, List<GameItem>>> cache;
    // 开始加载的时间点
    private long lastLoadTime;
    /**
     * URLs that have been requested but not yet fully decoded. When it empties after a page other
     * than the main page, the stage becomes STOP.
     */
    private ArrayList<String> pendingUrls;

    public static PreLoadDataManager getInstance() {
        if(instance == null) {
            instance = new PreLoadDataManager();
        }
        return instance;
    }

    private PreLoadDataManager() {
        urlParams = new HashMap<String, String[]>(4);
        callbacks = new HashMap<String, PreLoadCallback>(4);

        statuses = new HashMap<String, LoadStatus>(4);
        cache = new HashMap<String, Map<String, List<GameItem>>>(4);
        pendingUrls = new ArrayList<String>(4);
    }

    public boolean isRequested(String url) {
        LoadStatus status = statuses.get(url);
        // True for STARTED, DECODING and READY, that is, for any known URL that has not failed.
        return status != null && status != LoadStatus.ERROR;
    }

    public boolean isReady(String url) {
        LoadStatus status = statuses.get(url);
        return status != null && status == LoadStatus.READY;
    }

    public boolean isDecoding(String url) {
        LoadStatus status = statuses.get(url);
        return status != null && status == LoadStatus.DECODING;
    }

    public boolean hasError(String url) {
        LoadStatus status = statuses.get(url);
        return status != null && status == LoadStatus.ERROR;
    }

    public List<GameItem> getCachedItems(String url, String type) {
        Map<String, List<GameItem>> typeMap = cache.get(url);
        return typeMap != null ? typeMap.get(type) : null;
    }

    public void startPreLoad() {
        // 0. 已经开始才需要检查，如果已经Stop，那么将继续执行加载
        if(status == LoadStatus.STARTED) {
            return;
        }

        // 1. 加载首页
        preloadMainPage();
        // From PAUSE or STOP this starts again at the main page, which preloadMainPage skips when
        // it is already READY.
        status = LoadStatus.STARTED;
    }

    public void resumePreLoad() {
        if(status == LoadStatus.STARTED) {
            return;
        }

        // Only PAUSE resumes; STOP, which includes the state after any request error, does nothing
        // here.
        if(status == LoadStatus.PAUSE) {
            // If the catalog is already READY, the rank pages are requested now; otherwise they
            // are requested from the catalog's onItemsReady.
            if(preloadCatalogPage()) {
                preloadRankPages();
            }
            status = LoadStatus.STARTED;
            lastLoadTime = System.currentTimeMillis();
        }
    }

    public void preloadMainPage() {
        String url = DataStoreKeys.MAIN_PAGE.getUrl();
        // Skipped when the main page is READY, so starting again does not fetch it a second time.
        if(!isReady(url)) {
            // The home section ids become the list of types decoded from this response.
            String[] params = HomeFragment.SECTION_IDS;
            urlParams.put(url, params);
            statuses.put(url, LoadStatus.STARTED);
            // 使用原来的路径来获取GameItem
            GameItemManager.getInstance().setGameItemListener(DataStoreKeys.MAIN_PAGE, this);
            GameItemManager.getInstance().pushRequest(DataStoreKeys.MAIN_PAGE, true, true, true);
            pendingUrls.add(DataStoreKeys.MAIN_PAGE.getUrl());

            lastLoadTime = System.currentTimeMillis();
        }
    }

    public boolean preloadCatalogPage() {
        boolean ready = true;
        String url = DataStoreKeys.CATALOG_PAGE.getUrl();
        if(!isReady(url)) {
            urlParams.put(url, new String[] { "302" });
            statuses.put(url, LoadStatus.STARTED);

            GameItemManager.getInstance().setGameItemListener(DataStoreKeys.CATALOG_PAGE, this);
            GameItemManager.getInstance().pushRequest(DataStoreKeys.CATALOG_PAGE, true, false, false);
            pendingUrls.add(DataStoreKeys.CATALOG_PAGE.getUrl());
            ready = false;
        }

        // Returns true only when the catalog was already READY and no request was pushed.
        return ready;
    }

    public void preloadRankPages() {
        // 将三个页面的网游排行榜数据都请求下来
        final int STATUS_ALL = 4, STATUS_NEW = 7, STATUS_HISTORY = 0;
        // STATUS_HISTORY is the only rank request sent with sameToSelf set to true.
        preloadRankPage(STATUS_ALL, false);
        preloadRankPage(STATUS_NEW, false);
        preloadRankPage(STATUS_HISTORY, true);
    }

    /**
     * The int status here is a rank value sent as the first request param; it hides the LoadStatus
     * field of the same name.
     */
    private void preloadRankPage(int status, boolean sameToSelf) {
        int sameBit = sameToSelf ? 1 : 0;
        DataKeyWithParams key = new DataKeyWithParams(DataStoreKeys.RANK_PAGE);
        key.setParams(status, sameBit, 0, 20);
        // The URL returned by pushRequest is the key used in statuses, urlParams, pendingUrls and
        // the cache.
        String url = pushRankRequest(key);

        urlParams.put(url, new String[] {"102"});
        statuses.put(url, LoadStatus.STARTED);
        pendingUrls.add(url);
    }

    private String pushRankRequest(DataKeyWithParams dataKey) {
        GameItemManager.GameItemTask task = new GameItemManager.GameItemTask(dataKey, false, false);
        return GameItemManager.getInstance().pushRequest(this, task, dataKey.getParams());
    }


    @Override
    public void onDataUpdate(DataKey key) {

    }

    @Override
    public void onRequestComplete(DataKey key) {
        String[] splits = urlParams.get(key.getUrl());
        // A response for a URL with no registered types is marked ERROR, with no decoding and no
        // callback.
        if(splits == null) {
            statuses.put(key.getUrl(), LoadStatus.ERROR);
        } else {
            decodeAsync(key, splits);
        }
    }

    @Override
    public void onRequestError(DataKey key) {
        statuses.put(key.getUrl(), LoadStatus.ERROR);
        PreLoadCallback callback = callbacks.get(key.getUrl());
        if(callback != null) {
            callback.onLoadFailed(key);
        }
        // A single failure stops the whole stage sequence, and resumePreLoad does not restart from
        // STOP.
        status = LoadStatus.STOP;
    }

    private void decodeAsync(final DataKey key, String[] splits) {
        // 解析变得异步
        statuses.put(key.getUrl(), LoadStatus.DECODING);
        // No keyMap is passed, so field keys come only from BusinessConst.keysOf.
        new DecodeGameItemsTask(key) {
            @Override
            protected void onItemsLoaded(String type, List<GameItem> items) {
                String url = key.getUrl();
                // The callback receives each type as soon as it is decoded, before that type is
                // cached.
                PreLoadCallback callback = callbacks.get(url);
                if(callback != null) {
                    callback.onItemsLoaded(type, items);
                }

                // 缓存数据，可能部分已经加载，或全部加载完毕
                Map<String, List<GameItem>> typeMap = cache.get(url);
                if(typeMap == null) {
                    typeMap = new HashMap<String, List<GameItem>>();
                    cache.put(url, typeMap);
                }
                typeMap.put(type, items);
            }

            @Override
            protected void onItemsReady() {
                String url = key.getUrl();
                statuses.put(url, LoadStatus.READY);
                pendingUrls.remove(url);
                // Finishing the main page pauses the sequence until resumePreLoad is called; other
                // pages either continue the sequence or end it.
                if(DataStoreKeys.MAIN_PAGE.equals(key)) {
                    // 加载主界面数据完毕，暂停
                    status = LoadStatus.PAUSE;
                } else {
                    if(DataStoreKeys.CATALOG_PAGE.equals(key)) {
                        // This adds three URLs to pendingUrls, so the check below does not stop
                        // the sequence right after the catalog.
                        preloadRankPages();
                    }
                    if(pendingUrls.isEmpty()) {
                        status = LoadStatus.STOP;
                    }
                }

                PreLoadCallback callback = callbacks.get(url);
                if(callback != null) {
                    // The callback fires once and is then removed, so a page waiting on this URL
                    // is not called again.
                    callback.onLoadComplete();
                    setCallback(url, null);
                }

                // Elapsed time is measured from lastLoadTime, which is set when the main page is
                // requested or the paused sequence resumes.
                LoadingTimeReporter.reportLoading(key, lastLoadTime);
            }
        }.execute(splits);
    }

    /**
     * 设置回调
     */
    public void setCallback(String url, PreLoadCallback callback) {
        if(callbacks.containsKey(url)) {
            callbacks.remove(url);
        }

        if(callback != null) {
            callbacks.put(url, callback);
        }
    }

    public static interface PreLoadCallback {
        /**
         * 某一个模块已经加载完成
         * @param type
         * @param items
         */
        void onItemsLoaded(String type, List<GameItem> items);

        /**
         * 全部都加载完成
         */
        void onLoadComplete();

        /**
         * 加载失败
         * @param dataKey
         */
        void onLoadFailed(DataKey dataKey);
    }

    enum LoadStatus {
        STARTED,
        PAUSE,
        DECODING,
        READY,
        STOP,
        ERROR
    }
}
