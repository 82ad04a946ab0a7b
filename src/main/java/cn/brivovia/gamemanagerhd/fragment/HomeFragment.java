/*
 * Builds the home page from the MAIN_PAGE data: a headline gallery with a dot indicator, a grid of
 * new games, a subject block and a tabbed net game grid. onActivityCreated first asks
 * PreLoadDataManager about the MAIN_PAGE URL. It reads cached sections if they are ready, waits
 * for a callback if they are still decoding or being fetched, or asks GameItemManager for an
 * update when nothing was requested yet. Every route ends in dispatchGameList, which sends each
 * section id to its view, and then in onAllDataLoaded. The dataLoaded and requestStarted flags are
 * shared across these callbacks and decide whether an error view appears and whether a refresh
 * request follows the first display.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.action.datasource.BaseListAction;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.GameItemManager.GameItemListener;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.NetGameAdapterProvider;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.NetGameAdapterProvider.ReqType;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.NetGameFragment;
import cn.brivovia.gamemanagerhd.fragment.home.HeadlineView;
import cn.brivovia.gamemanagerhd.fragment.home.HomeSubjectView;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.PreLoadDataManager;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePageGridView;
import cn.brivovia.gamemanagerhd.fragment.widget.NetGamePageGridView;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.FlexibleViewPager;
import cn.brivovia.gamemanagerhd.ui.ecogallery.EcoGalleryAdapterView;
import cn.brivovia.gamemanagerhd.ui.indicator.SlideShowPageIndicator;
import cn.brivovia.gamemanagerhd.ui.indicator.TextIndicator;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

import java.util.List;

public class HomeFragment extends Fragment implements GameItemListener {

    /** 加载的所有数据段, 这些数据段会显示在首页上 */
    public static final String[] SECTION_IDS = {
            "a201",
            "b101",
            "c201"
    };

    private HeadlineView headlineView;
    private HomeSubjectView subjectView;
    private GamePageGridView gameGridView;
    private NetGamePageGridView netGameGrid;
    private View rootView;
    private SlideShowPageIndicator headlineIndicator;
    TextIndicator netGameIndicator;

    /**
     * Set once any full load finishes. After that, errors no longer cover the page, and a reused
     * view re-decodes its stored data instead of starting a new request.
     */
    private boolean dataLoaded = false;
    /**
     * True when the first display came from the preload manager, so onAllDataLoaded should follow
     * it with a fresh GameItemManager request; requestMainPageData clears it.
     */
    private boolean requestStarted = false;
    private PageErrorView errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and handed back on later calls, so the listeners and loaded
        // content survive when the fragment's view is recreated, for example when returning from a
        // pushed fragment.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.home_fragment, null, false);
        headlineView = (HeadlineView) rootView.findViewById(R.id.headlineView);
        headlineView.setHostFragment(this);
        setupHeadline(rootView);

        ((TextView) rootView.findViewById(R.id.title1)).getPaint().setFakeBoldText(true);
        ((Button) rootView.findViewById(R.id.btn_show_all1)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGameList("\u65b0\u54c1", "2001503", "sy_xp");
                Statistics.recordWithArgs("tab_index", new Object[]{"xp"}); // 新品
            }
        });
        gameGridView = (GamePageGridView) rootView.findViewById(R.id.game_gridview1);
        gameGridView.setHostFragment(this);
        gameGridView.setStatisCode("sy_xp");
        gameGridView.setProxyOnPageChangeListener(new HeadlinePageListener());
        subjectView = (HomeSubjectView) rootView.findViewById(R.id.home_subjects);
        subjectView.setHostFragment(this);
        ((TextView) rootView.findViewById(R.id.title3)).getPaint().setFakeBoldText(true);
        ((Button) rootView.findViewById(R.id.btn_show_all3)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNetGameZone();
                Statistics.recordWithArgs("tab_index", new Object[]{"wy"}); // 网游
            }
        });

        setupNetGameTabs(rootView);
        netGameGrid = (NetGamePageGridView) rootView.findViewById(R.id.game_gridview3);
        netGameGrid.setHostFragment(this);
        netGameGrid.setProxyOnPageChangeListener(new TextIndicatorPageListener(this));
        return rootView;
    }

    /**
     * 根据width变化, 更改indicator显示.
     *
     * @see android.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns the net game grid to its first page, since its paging may change with the new
        // width.
        netGameGrid.setCurrentItem(0);
        if (shouldShowIndicator(newConfig)) { // 竖屏且宽度不足时, 显示indicator
            headlineIndicator.setVisibility(View.VISIBLE);
        } else {
            headlineIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * 判断屏幕宽度为竖屏时, 是否允许显示indicator
     */
    private boolean shouldShowIndicator(Configuration newConfig) {
        // Shows the indicator only in portrait, when 1.1 times the headline item width is larger
        // than the smallest screen width converted to pixels. Example: with a 700 px item the
        // threshold is 770 px, so the indicator shows when the converted smallest width is under
        // 770 px.
        return (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && getResources()
                .getDimensionPixelSize(R.dimen.headline_coverflow_item_width) * 1.1 > ViewUtil.dpToPx(
                newConfig.smallestScreenWidthDp, getActivity()));
    }

    private void setupHeadline(View rootView) {
        headlineIndicator = (SlideShowPageIndicator) rootView.findViewById(R.id.headline_indicator);
        // indicator不在page上的排版: 宽度 * 1.1 = pageWidth
        if (shouldShowIndicator(getResources().getConfiguration())) {
            headlineIndicator.setVisibility(View.VISIBLE);
        } else {
            headlineIndicator.setVisibility(View.GONE);
        }
        headlineView.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position,
                    long id) {
                // Uses the gallery's real position rather than the callback position to set the
                // indicator.
                headlineIndicator.setCurrentItem(headlineView.getRealSelectedItemPosition());
            }
        });
    }

    private void setupNetGameTabs(View rootView) {
        netGameIndicator = (TextIndicator) rootView.findViewById(R.id.netgame_text_indicator);
        netGameIndicator.setOnItemSelectedListener(new TextIndicator.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TextIndicator tabs, TextView view, int position,
                    CharSequence text) {
                netGameGrid.setCurrentItem(position);
            }
        });
        // Without a device identity, the tab at index 2 is removed inside a begin/end config pair
        // and the first tab is selected. openNetGameZone matches this reduced tab list.
        if (!CommonUtil.hasDeviceIdentity(getActivity())) {
            netGameIndicator.beginConfig();
            netGameIndicator.removeItem(2);
            netGameIndicator.endConfig();
            netGameIndicator.setSelected(0);
        }
    }


    private void openGameList(String title, String specialId, String statisCode) {
        // Opens a full list through the "collist" list data source, with the column id encoded in
        // the URI. When the fragment is detached, getActivity is null and nothing is pushed.
        BaseListAction ds = ActionDispatcher.getInstance().getDataSource2(
                "list", "collist");
        Uri dataUri = ActionDispatcher.getInstance().buildUri(new String[]{"colid", specialId});
        GameGridFragment f = GameGridFragment.newInstance(title, ds, dataUri, statisCode);
        MainActivity act = (MainActivity) getActivity();
        if (act != null)
            act.addFragment(f);
    }

    private void openNetGameZone() {
        NetGameAdapterProvider.ReqType reqtype = null;
        // The page currently shown in the net game grid picks the request type of the zone that
        // opens. Without a device identity, only pages 0 and 1 are mapped; with one, every page
        // from 2 up shows all gifts.
        int pageIndex = netGameGrid.getPageIndex();

        if (!CommonUtil.hasDeviceIdentity(getActivity())) {
            // 没有设备ID, 开始、内测按页面顺序匹配
            switch (pageIndex) {
                case 0:
                    reqtype = ReqType.EXPECT_GAME; // 预约公测是第一页
                    break;
                case 1:
                    reqtype = ReqType.GIFT_BETA; // 开始、内测曲区是第二页
                    break;
            }
        } else {
            // 有设备ID的匹配顺序
            switch (pageIndex) {
                case 0:
                    reqtype = ReqType.EXPECT_GAME; // 预约公测是第一页
                    break;
                case 1:
                    reqtype = ReqType.GIFT_BETA; // 开始、内测曲区是第二页
                    break;
                case 2:
                    reqtype = ReqType.All_GIFT; // 所有礼包.
                    break;
                default:
                    reqtype = ReqType.All_GIFT; // 所有礼包.
            }
        }
        NetGameFragment fragment =
                NetGameFragment.newInstance("\u7f51\u6e38\u4e13\u533a",
                        reqtype);
        MainActivity act = (MainActivity) getActivity();
        if (act != null)
            act.addFragment(fragment);
    }

    // 在onActivityCreated时, 开始读取数据.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the app is not marked running, the method returns before any loading starts,
        // including the net game fetch.
        if (!MainActivity.appRunning)
            return;
        if (!dataLoaded) {
            DataKey key = BusinessConst.DataStoreKeys.MAIN_PAGE;
            String url = key.getUrl();
            // Preload state decides the path: a recorded error shows the error view at once, a
            // started preload is consumed through loadMainData, and otherwise a dialog is shown
            // and a fresh update is requested.
            if (PreLoadDataManager.getInstance().isRequested(url)) {
                if (PreLoadDataManager.getInstance().hasError(url))
                    onRequestError(key);
                else
                    loadMainData(url);
            } else {
                // 显示等待提示框
                if (getActivity() != null)
                    LoadingDialog.getInstance(getActivity()).show();
                requestMainPageData();
            }
        } else {
            // A reused view with data already shown re-decodes the stored sections rather than
            // requesting again.
            fetchFromNetwork();
        }
        netGameGrid.startFetchData();
    }

    private void loadMainData(String url) {
        // Marks that the first display is coming from preloaded data, so onAllDataLoaded will then
        // request an update.
        requestStarted = true;
        if (PreLoadDataManager.getInstance().isReady(url))
            loadPreloadedData(url);
        else if (PreLoadDataManager.getInstance().isDecoding(url))
            preloadThenLoad(url);
        else
            fetchMainData(url);
    }

    // 读取预下载的数据.
    private void loadPreloadedData(String dataSourceId) {
        // Every section is read from the cache, even an empty one, and is dispatched before the
        // load counts as complete.
        for (String section : SECTION_IDS) {
            dispatchGameList(section,
                    PreLoadDataManager.getInstance().getCachedItems(dataSourceId, section));
        }
        onAllDataLoaded();
    }

    // 预处理数据加载未完成，加载当前请求数据.
    private void preloadThenLoad(final String dataSourceId) {
        // 显示等待提示框.
        if (getActivity() != null)
            LoadingDialog.getInstance(getActivity()).show();
        // 设置回调.
        PreLoadDataManager.getInstance().setCallback(dataSourceId, new PreLoadDataManager.PreLoadCallback() {
            public void onLoadComplete() {
                if (getActivity() != null)
                    LoadingDialog.getInstance(getActivity()).dismiss();
                // 继续加载.
                loadPreloadedData(dataSourceId);
            }

            public void onItemsLoaded(String dataSectionId, List<GameItem> items) {
            }

            public void onLoadFailed(DataKey key) {
                // 显示错误.
                onRequestError(key);
            }
        });
    }

    // 直接加载数据.
    private void fetchMainData(final String dataSourceId) {
        if (getActivity() != null)
            LoadingDialog.getInstance(getActivity()).show();
        // Unlike preloadThenLoad, this places each section as soon as it arrives and only marks
        // completion at the end.
        PreLoadDataManager.getInstance().setCallback(dataSourceId, new PreLoadDataManager.PreLoadCallback() {
            public void onLoadComplete() {
                if (getActivity() != null)
                    LoadingDialog.getInstance(getActivity()).dismiss();
                onAllDataLoaded();
            }

            public void onItemsLoaded(String dataSectionId, List<GameItem> items) {
                dispatchGameList(dataSectionId, items);
            }

            public void onLoadFailed(DataKey key) {
                onRequestError(key);
            }
        });
    }

    private void requestMainPageData() {
        DataKey key = BusinessConst.DataStoreKeys.MAIN_PAGE;
        // Registers this fragment to receive onDataUpdate and onRequestError for MAIN_PAGE before
        // the request is pushed.
        GameItemManager.getInstance().setGameItemListener(key, this);
        GameItemManager.getInstance().pushUpdateRequest(key, true, true);
        if (errorView != null)
            errorView.hide();
        // Cleared so the onAllDataLoaded that follows this request's onDataUpdate does not issue
        // another request, which would otherwise repeat.
        requestStarted = false;
    }

    // 回调, 将数据更新到界面.
    @Override
    public void onDataUpdate(DataKey key) {
        // New data for MAIN_PAGE is read back from the store by decoding all sections again.
        fetchFromNetwork();
    }

    @Override
    public void onRequestComplete(DataKey key) {
    }

    @Override
    public void onRequestError(DataKey key) {
        if (getActivity() != null)
            LoadingDialog.getInstance(getActivity()).dismiss();
        // Once content is shown, a failed refresh leaves it in place; only a page that never
        // loaded gets the error view, whose refresh shows the dialog and requests again.
        if (!dataLoaded) {
            errorView = PageErrorView.create((ViewGroup) rootView.findViewById(R.id.root));
            errorView.setOnRefreshClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null)
                        LoadingDialog.getInstance(getActivity()).show();
                    requestMainPageData(); // retry
                }
            });
        }
    }

    private void dispatchGameList(String dataSectionId, List<GameItem> items) {
        // 不同数据加载到不同的位置
        if ("a201".equals(dataSectionId)) {
            if (items != null)
                headlineIndicator.setItemCount(items.size());
            headlineView.setItems(items);
        } else if ("b101".equals(dataSectionId)) {
            gameGridView.loadItems(items, BusinessConst.DataStoreKeys.MAIN_PAGE, "b101");
            headlineView.loadRemainingImages(); // 加载其余显示的图片
        } else if ("c201".equals(dataSectionId)) {
            subjectView.updateSubjects(items);
        }
    }

    private void onAllDataLoaded() {
        // Set before the refresh request, so an error from that request does not replace the shown
        // content with the error view.
        dataLoaded = true;
        if (requestStarted)
            requestMainPageData();
        // Lets the preload manager resume.
        PreLoadDataManager.getInstance().resumePreLoad();
    }

    private void fetchFromNetwork() {
        // Decodes all section ids from the MAIN_PAGE store on a background task and places each
        // one as it is decoded.
        new DecodeGameItemsTask(BusinessConst.DataStoreKeys.MAIN_PAGE) {
            @Override
            protected void onItemsLoaded(String dataSectionId, List<GameItem> items) {
                dispatchGameList(dataSectionId, items);
            }

            @Override
            protected void onItemsReady() {
                if (getActivity() != null)
                    LoadingDialog.getInstance(getActivity()).dismiss();
                // Only the first completed decode counts as the initial load; later decodes just
                // refresh the views.
                if (!dataLoaded)
                    onAllDataLoaded();
            }
        }.execute(SECTION_IDS);
    }

    @Override
    public void onResume() {
        Statistics.record("tab_index```"); // 记录Home页
        super.onResume();
        // Null before the first onCreateView, so auto-scroll is only toggled once the view exists.
        if (headlineView != null)
            headlineView.startAutoScroll();
    }

    @Override
    public void onPause() {
        if (headlineView != null)
            headlineView.stopAutoScroll();
        super.onPause();
    }

    /**
     * Stops headline auto-scroll for scroll state 1 and restarts it for state 0; other states
     * leave it as is. It is attached to the new games grid and, through its subclass, to the net
     * game grid.
     */
    public class HeadlinePageListener extends FlexibleViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == 1)
                headlineView.stopAutoScroll();
            else if (state == 0)
                headlineView.startAutoScroll();
        }
    }

}
