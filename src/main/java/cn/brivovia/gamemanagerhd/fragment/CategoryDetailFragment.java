/*
 * Shows the games of one category in a grid, with a horizontal strip of all categories above it
 * for switching between them. The starting category's id, name and type come from the arguments
 * written by newInstance and read in onCreate. The first time, onActivityCreated requests the
 * catalog page through GameItemManager, and onRequestComplete then decodes its "302" items into
 * the strip; if data was already loaded, it decodes the stored page directly. The grid is filled
 * by loadGames after its first layout, and again on each strip click or error refresh. The click
 * handler, DetailAdapter and selectItem share the state in categoryId, categoryType, selectedId
 * and selectedView.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadClickListener;
import cn.brivovia.gamemanagerhd.fragment.util.GamePromptListAdapter;
import cn.brivovia.gamemanagerhd.fragment.util.PagedGameItemAdapter;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.ui.HorizontalListView;
import cn.brivovia.gamemanagerhd.ui.RoundRectImageView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.List;

/**
 * 游戏分类列表
 */
public class CategoryDetailFragment extends Fragment implements GameItemManager.GameItemListener {

    /**
     * Only item lists with this type code are decoded from the catalog page; loadCategories checks
     * the same code before showing them.
     */
    private static final String[] TYPE_FILTERS = { "302" };

    private HorizontalListView categoryList;

    private ImageAsyncLoader imageLoader;

    /**
     * Start time of a mode-0 load, or -1 for any other mode, so onLoadResult reports loading time
     * only for mode-0 loads.
     */
    private long loadStartTime;

    private ProgressBar progressBar;
    private View loadingView;
    private ViewGroup gridWrapper;
    private GridView gameGrid;

    /**
     * Set once the catalog page request completes; while true, onActivityCreated decodes the
     * stored page instead of requesting it again.
     */
    private boolean dataLoaded = false;

    /**
     * Category whose games the grid shows; it starts from the arguments and changes when another
     * strip item is clicked.
     */
    private int categoryId = 0;

    private String categoryName;
    private String categoryType;

    /**
     * absPosId of the highlighted strip item, -1 until onActivityCreated copies categoryId into
     * it; DetailAdapter compares item ids against it when drawing rows and when finding the
     * position to scroll to.
     */
    private int selectedId = -1;

    /**
     * Strip row currently drawn in the selected style, kept so selectItem can restore it to the
     * unselected style when another row is chosen.
     */
    private View selectedView = null;

    private PageErrorView errorView;

    /**
     * The argument keys written here must match those read in onCreate, or the fragment starts
     * with category 0 and a null name and type.
     */
    public static CategoryDetailFragment newInstance(int categoryId, String categoryName, String categoryType) {
        CategoryDetailFragment fragment = new CategoryDetailFragment();

        Bundle args = new Bundle();
        args.putInt("categroy_id", categoryId);
        args.putString("categroy_name", categoryName);
        args.putString("categroy_type", categoryType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, categoryId stays 0 and the name and type stay null; a null type makes
        // loadGames take the CATALOG_DETAIL branch.
        Bundle args = getArguments();
        if (args != null) {
            categoryId = args.getInt("categroy_id");
            categoryName = args.getString("categroy_name");
            categoryType = args.getString("categroy_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader is created for each view and released in onDestroyView; both the strip icons
        // and the grid adapter use it.
        imageLoader = new ImageAsyncLoader(getActivity(), getFragmentManager());

        View view = View.inflate(getActivity(), R.layout.category_detail_fragment, null);

        categoryList = (HorizontalListView) view.findViewById(R.id.category_list);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicking the already highlighted category does nothing, so its grid is not
                // reloaded; id is the adapter id, which is the item's absPosId.
                if (selectedId != id) {
                    // An error page left from the previous category is hidden before another
                    // category loads.
                    if (errorView != null) errorView.hide();
                    
                    GameItem item = (GameItem) adapterView.getItemAtPosition(position);
                    if (item != null) {
                        // The fields are updated as well as passed on, because the error view's
                        // refresh button reloads whatever categoryId and categoryType hold.
                        categoryId = item.getIntValue("absPosId");
                        categoryType = item.getStringValue("cateType");
                        loadGames(categoryId, categoryType);
                        categoryName = item.getStringValue("name");
                        // The title is set only while attached, since getActivity() has no
                        // activity to return otherwise.
                        if (isAdded()) {
                            getActivity().getActionBar().setTitle(categoryName);
                        }

                        // For DetailAdapter the id is the item's absPosId, so this matches what
                        // getView compares against when rows are redrawn.
                        selectedId = (int) adapterView.getAdapter().getItemId(position);
                        // Here view is the clicked row, not the fragment's root, and its tag is
                        // the DetailViewHolder set by DetailAdapter.
                        selectItem(view);
                    }
                }
            }
        });

        gridWrapper = (ViewGroup) view.findViewById(R.id.game_gridview_wrapper);
        
        gameGrid = (GridView) view.findViewById(R.id.game_gridview);

        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_divider_thickness);
        gameGrid.setVerticalSpacing(spacing);
        gameGrid.setHorizontalSpacing(spacing);
        // A cache colour hint of 0 tells the grid not to assume an opaque background when drawing
        // while scrolling.
        gameGrid.setCacheColorHint(0);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        loadingView = view.findViewById(R.id.loading);

        return view;
    }

    /**
     * toView must carry a DetailViewHolder tag, as rows built by DetailAdapter do; the old row is
     * restored only if it differs, otherwise the new style would be undone at once.
     */
    protected void selectItem(View toView) {
        // 新选中项：去掉遮罩，使用选中样式
        DetailViewHolder vh = (DetailViewHolder) toView.getTag();
        vh.logoView.setNeedShowMask(false);
        vh.nameView.setTextColor(getResources().getColor(R.color.select_text_color));
        toView.setBackgroundResource(R.drawable.category_list_indicator);

        if (selectedView != null && selectedView != toView) {
            DetailViewHolder svh = (DetailViewHolder) selectedView.getTag();
            svh.logoView.setNeedShowMask(true);
            svh.nameView.setTextColor(getResources().getColor(R.color.unselect_text_color));
            selectedView.setBackgroundDrawable(null);
        }
        selectedView = toView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The initial highlight follows the category passed in, and it must be set before
        // showCategories looks up its position.
        selectedId = categoryId;
        if (!dataLoaded) {
            // The listener is registered before the request is pushed, so its completion reaches
            // onRequestComplete on this fragment.
            GameItemManager.getInstance().setGameItemListener(BusinessConst.DataStoreKeys.CATALOG_PAGE, this);
            GameItemManager.getInstance().pushRequest(BusinessConst.DataStoreKeys.CATALOG_PAGE, true, true, true);

            getActivity().getActionBar().setTitle(categoryName);
        } else {
            loadCategories();
        }

        // loadGames runs only after the grid's first layout pass; the listener removes itself so
        // later layouts do not reload the games.
        this.gameGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                loadGames(categoryId, categoryType);
                
                gameGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The loader is stopped and its cache cleared before it is dropped; a new one is made on
        // the next onCreateView.
        this.imageLoader.stop();
        // 清除图片缓存
        this.imageLoader.clearCache();
        this.imageLoader = null;

        // Detaching the adapter stops it from holding on to the destroyed grid.
        this.gameGrid.setAdapter(null);
    }

    /**
     * Builds a new adapter for every call and replaces the grid's current one. Type "yzyx" uses
     * CATALOG_EXCELLENT with code "1012" and params {position, length}; any other type uses
     * CATALOG_DETAIL with "105" and params {categoryId, position, length}. For example, category
     * 7, position 20 and length 10 give {7, 20, 10}, and getPosition reads back 20.
     */
    private void loadGames(final int categoryId, String categoryType) {
        boolean isYzyx = "yzyx".equals(categoryType);

        GamePromptListAdapter adapter = null;
        if (isYzyx) {
            adapter = new GamePromptListAdapter(
                    gameGrid,
                    BusinessConst.DataStoreKeys.CATALOG_EXCELLENT,
                    "1012",
                    new ParamsProvider() {
                        @Override
                        public DataKeyWithParams createParams(DataKey key, int position, int length) {
                            DataKeyWithParams paramKey = new DataKeyWithParams(key);
                            paramKey.setParams(position, length); // 添加页号、页大小参数
                            return paramKey;
                        }
                        
                        @Override
                        public int getPosition(DataKeyWithParams key) {
                            // The page position is the first param here because this key carries
                            // no category id.
                            return (Integer) key.getParams()[0];
                        }
                    });
        } else {
            adapter = new GamePromptListAdapter(
                    gameGrid,
                    BusinessConst.DataStoreKeys.CATALOG_DETAIL,
                    "105",
                    new ParamsProvider() {
                        @Override
                        public DataKeyWithParams createParams(DataKey key, int position, int length) {
                            DataKeyWithParams paramKey = new DataKeyWithParams(key);
                            // categoryId is this method's final parameter, captured when the
                            // adapter is built, so later changes to the field do not affect this
                            // adapter.
                            paramKey.setParams(categoryId, position, length); // 添加分类ID、页号、页大小参数
                            return paramKey;
                        }
                        
                        @Override
                        public int getPosition(DataKeyWithParams key) {
                            // The position sits at index 1, after the category id written by
                            // createParams.
                            return (Integer) key.getParams()[1];
                        }
                    });
        }
        adapter.setPagingListener(new PagedGameItemAdapter.PagingListenerAdapter() {
            @Override
            public void onLoadStart(PagedGameItemAdapter adapt, int mode) {
                // Mode 0 shows the full loading view and starts the timer; any other mode shows
                // only the small progress bar and sets -1 so no time is reported.
                if (mode == 0) { 
                    // 纪录时分量起点
                    loadStartTime = System.currentTimeMillis();
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadStartTime = -1;
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadResult(PagedGameItemAdapter adapt, int mode, int count) {
                // 上报时限统计
                if (loadStartTime > -1) {
                    // The start time and the captured category id are sent as the report's
                    // arguments.
                    LoadingTimeReporter.reportLoading(BusinessConst.DataStoreKeys.CATALOG_DETAIL,
                            new Object[] { loadStartTime, categoryId });
                }

                if (mode == 0) {
                    // An empty mode-0 result shows the error view instead of hiding the loading
                    // view; later modes just hide the progress bar whatever the count.
                    if (count == 0) {
                        showErrorView();
                    } else {
                        loadingView.setVisibility(View.GONE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        adapter.setStatsPos(18);
        adapter.setImageLoader(imageLoader);
        // The download listener gets the same data key and code as the adapter, so both follow the
        // branch chosen by isYzyx.
        adapter.setDownloadClickListener(
                new DownloadClickListener(
                        this,
                        isYzyx ? BusinessConst.DataStoreKeys.CATALOG_EXCELLENT : BusinessConst.DataStoreKeys.CATALOG_DETAIL,
                        isYzyx ? "1012" : "105",
                        "fl"));
        adapter.setSelectorDrawable(getResources().getDrawable(R.drawable.grid_selector));
        this.gameGrid.setAdapter(adapter);
    }
    
    /**
     * The view is kept in errorView so a strip click can hide it; refresh reloads from the current
     * fields, not from the values loadGames was last given.
     */
    private void showErrorView() {
        this.errorView = PageErrorView.show(this.gridWrapper);
        this.errorView.setOnRefreshClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                errorView.hide();
                loadGames(categoryId, categoryType);
            }
        });
    }

    @Override
    public void onDataUpdate(DataKey key) {
    }

    @Override
    public void onRequestComplete(DataKey key) {
        // Marks the page as loaded so a later onActivityCreated on this instance decodes it
        // without a new request.
        dataLoaded = true;
        loadCategories();
    }

    @Override
    public void onRequestError(DataKey key) {
    }

    /**
     * Decodes the stored catalog page for the "302" filter and passes the matching list to
     * showCategories.
     */
    private void loadCategories() {
        new DecodeGameItemsTask(BusinessConst.DataStoreKeys.CATALOG_PAGE) {

            @Override
            protected void onItemsLoaded(String typeCode, List<GameItem> items) {
                // 显示分类列表
                if ("302".equals(typeCode)) {
                    showCategories(items);
                }
            }
        }.execute(TYPE_FILTERS);
    }

    /**
     * A new adapter is set each time and the strip scrolls to the selected category; for example,
     * with selectedId 12 and item ids [5, 12, 9] it selects position 1.
     */
    private void showCategories(List<GameItem> detailItems) {
        DetailAdapter detailAdapter = new DetailAdapter(detailItems);
        this.categoryList.setAdapter(detailAdapter);

        // 选择当前分类的项
        int position = detailAdapter.findPositionById(selectedId);
        // An id not found in the list gives position 0, so the strip starts at its first item.
        this.categoryList.setSelection(position);
    }

    /**
     * Strip adapter whose item ids are absPosId values, so they can be compared with selectedId
     * and the click handler's id.
     */
    private class DetailAdapter extends BaseAdapter {
        private List<GameItem> items;

        public DetailAdapter(List<GameItem> detailItems) {
            this.items = detailItems;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : 0;
        }

        @Override
        public long getItemId(int position) {
            // A null list or a null item gives -1, which never equals a selectedId copied from a
            // real category.
            if (items != null) {
                GameItem item = items.get(position);
                if (item != null) return item.getIntValue("absPosId");
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.category_item_vertical, null);
                convertView.setTag(new DetailViewHolder(convertView));
            }

            GameItem item = items.get(position);
            DetailViewHolder holder = (DetailViewHolder) convertView.getTag();

            String label = item.getStringValue("name");
            holder.nameView.setText(label);

            int id = item.getIntValue("absPosId");
            // Both branches set every style, because recycled rows may still carry the other
            // style.
            if (selectedId == id) {
                // 当前分类：去掉遮罩，使用选中样式
                holder.logoView.setNeedShowMask(false);
                holder.nameView.setTextColor(getResources().getColor(R.color.title_text_color));
                convertView.setBackgroundResource(R.drawable.category_list_indicator);

                // A row drawn during scrolling is not recorded, so selectedView keeps pointing at
                // the row it was last set to.
                if (!categoryList.isScrolling()) {
                    selectedView = convertView;
                }
            } else {
                // 其他分类：显示遮罩，背景变透明
                holder.logoView.setNeedShowMask(true);
                holder.nameView.setTextColor(getResources().getColor(R.color.summary_text_color));
                convertView.setBackgroundDrawable(null);
            }
            String icon = (String) item.getValueMap().get("frontIcon");
            imageLoader.loadImage(icon, holder.logoView);

            return convertView;
        }

        /**
         * Linear scan through getItemId; with duplicate ids the first match wins, and a null list
         * or no match returns 0.
         */
        public int findPositionById(int id) {
            if (items != null) {
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    if (getItemId(i) == id) return i;
                }
            }

            return 0;
        }
    }

    /**
     * Caches the row's lookups; selectItem reads the same fields to restyle rows.
     */
    private class DetailViewHolder {
        TextView nameView;
        RoundRectImageView logoView;

        DetailViewHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.name);
            logoView = (RoundRectImageView) convertView.findViewById(R.id.logoImage);
        }
    }
}
