/*
 * Shows a grid of game items for one data key, either by decoding locally stored items once or by
 * paging results from the server. newInstance packs every setting into the arguments Bundle, and
 * onCreate unpacks it, building a data provider only for remote requests. onActivityCreated then
 * picks the path: loadRemoteData sets up a paging adapter whose listener switches the loading
 * view, footer progress bar and error view, while loadGameList decodes items in a background task.
 * Both paths pass their adapter through configureGrid, which wires in the shared image loader.
 * onCreateView must create that loader before either path runs, and onDestroyView releases it.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.action.datasource.BaseListAction;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadClickListener;
import cn.brivovia.gamemanagerhd.fragment.util.GameItemBaseAdapter;
import cn.brivovia.gamemanagerhd.fragment.util.GameListAdapter;
import cn.brivovia.gamemanagerhd.fragment.util.GamePromptListAdapter;
import cn.brivovia.gamemanagerhd.fragment.util.PagedGameItemAdapter;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.ui.FlexibleGridView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.List;

/**
 * 展示游戏列表的页面. <br>
 * 可用于展示本地缓存的数据, 或者请求服务端返回的新数据. <br>
 * title: 页面标题.
 */
public class GameGridFragment extends Fragment implements OnItemClickListener {

    protected FlexibleGridView gridView;
    protected FrameLayout rootView;
    protected ProgressBar progressBar;
    protected View loadingView;

    private String title;
    private String moduleName;
    // Data store key
    private DataKey dataKey;
    private ImageAsyncLoader imageLoader;
    private String statisCode;

    /**
     * Chooses the loading path in onActivityCreated; it stays false when there are no arguments or
     * no need_request flag, which sends the fragment down the local decode path.
     */
    private boolean needRequest = false;
    /**
     * Stays null unless the arguments carry both a data source name and a URI; loadRemoteData then
     * substitutes a default that pages by dataKey alone.
     */
    private ParamsProvider dataProvider;
    private PageErrorView errorView;

    /**
     * Always sets need_request, so fragments built here always load remotely. The moduleName
     * parameter is stored as the statistics code, while the module name comes from the action's
     * type code.
     */
    public static GameGridFragment newInstance(String title, BaseListAction action, Uri dataUri,
            String moduleName) {
        GameGridFragment f = new GameGridFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("need_request", true);
        args.putString("module_name", action.getTypeCode());
        args.putSerializable("datakey", action.getDataKey());
        args.putString("data_src", action.getParamName());
        args.putParcelable("data_uri", dataUri);
        args.putString("statis_code", moduleName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            dataKey = (DataKey) args.getSerializable("datakey");
            moduleName = args.getString("module_name");
            needRequest = args.getBoolean("need_request", false);
            statisCode = args.getString("statis_code");
            // The provider is looked up under the "list" data source category by the stored name
            // and built from the stored URI.
            if (needRequest) {
                String name = args.getString("data_src");
                Uri uri = args.getParcelable("data_uri");
                if (name != null && uri != null) {
                    dataProvider = ActionDispatcher.getInstance().getDataSource2("list", name)
                            .createFragment(uri);
                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        imageLoader = new ImageAsyncLoader(getActivity());

        // Inflated with no parent, so the FrameLayout is cast and returned as it is; the later
        // calls add and remove the loading and error views on it.
        rootView = (FrameLayout) inflater.inflate(R.layout.game_grid_fragment, null);
        gridView = (FlexibleGridView) rootView.findViewById(R.id.game_gridview);
        // AUTO_FIT lets the grid compute its column count from the minimum item width set on the
        // next line.
        gridView.setNumColumns(GridView.AUTO_FIT); // set to auto fit.
        gridView.setColumnWidthResId(R.dimen.item_min_width);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        loadingView = rootView.findViewById(R.id.loading);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the grid, loading view and image loader that both
        // loaders use already exist.
        if (needRequest) {
            loadRemoteData();
        } else {
            loadGameList();
        }
        getActivity().getActionBar().setTitle(title);
    }

    protected void loadRemoteData() {
        if (dataProvider == null) {
            // Default pager: every page request becomes a copy of dataKey carrying the page number
            // and page size.
            dataProvider = new ParamsProvider() {
                @Override
                public DataKeyWithParams createParams(DataKey orgKey, int pageNumber, int pageSize) {
                    DataKeyWithParams key = new DataKeyWithParams(dataKey);
                    key.setParams(pageNumber, pageSize);
                    return key;
                }

                @Override
                public int getPosition(DataKeyWithParams key) {
                    // Reads the second entry of the key's params as an Integer; any other type
                    // there throws ClassCastException.
                    return ((Integer) key.getParams()[1]).intValue();
                }

            };
        }
        // Builds a fresh adapter on every call, including retries from the error view; an existing
        // dataProvider is reused.
        GamePromptListAdapter adp = new GamePromptListAdapter(gridView, dataKey, moduleName,
                dataProvider);
        // Each request asks for 18 items.
        adp.setPageSize(18);
        adp.setPagingListener(new PagedGameItemAdapter.PagingListenerAdapter() {
            @Override
            public void onLoadResult(PagedGameItemAdapter adapter, int position, int size) {
                // Position 0 is the first page. An empty first page shows the error view, and a
                // non-empty one removes the full-screen loading view for good. Later pages only
                // hide the footer progress bar.
                if (position == 0) {
                    if (size == 0)
                        showErrorView();
                    else {
                        rootView.removeView(loadingView);
                        // Nulled so that onLoadStart and loadGameList skip the view once it has
                        // been taken out of the layout.
                        loadingView = null;
                    }
                } else
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadStart(PagedGameItemAdapter adapter, int position) {
                if (position == 0) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.VISIBLE);
                } else
                    progressBar.setVisibility(View.VISIBLE);
            }
        });
        configureGrid(adp);
        gridView.setAdapter(adp);
    }

    protected void showErrorView() {
        // The refresh click hides this view and calls loadRemoteData again, which replaces the
        // grid's adapter and restarts paging from the first page.
        errorView = PageErrorView.create(rootView);
        errorView.setOnRefreshClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                errorView.hide();
                // 重发请求
                loadRemoteData();
            }
        });
    }

    /**
     * Shared by both loading paths: the adapter receives the fragment's image loader, a download
     * click handler with this fragment's key, module and statistics code, and the grid selector
     * background.
     */
    protected void configureGrid(GameItemBaseAdapter adapter) {
        adapter.setImageLoader2(imageLoader);
        adapter.setDownloadClickListener(new DownloadClickListener(this, dataKey, moduleName,
                statisCode));
        adapter.setBackgroundDrawable(getResources().getDrawable(R.drawable.grid_selector));
    }

    /**
     * The module name is passed as the single section id to decode from dataKey's store. The
     * loading view is removed and the adapter set only once the task reports the items.
     */
    private void loadGameList() {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        new DecodeGameItemsTask(dataKey) {
            @Override
            protected void onItemsLoaded(String dataSourceId, List<GameItem> items) {
                rootView.removeView(loadingView);
                loadingView = null;
                showGameList(items);
            }
        }.execute(new String[]{moduleName});
    }

    private void showGameList(List<GameItem> items) {
        GameListAdapter adapter = new GameListAdapter(getActivity(), items, dataKey, moduleName);
        configureGrid(adapter);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released here and recreated in onCreateView, so the loader lives only as long as the
        // view. Clearing the adapter lets the grid drop its item views.
        imageLoader.release();
        imageLoader = null;
        gridView.setAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((GamePromptItemView) view).onClick(view);
    }
}
