/*
 * Shows all game categories in a grid and opens a CategoryDetailFragment for the one tapped. The
 * instance is retained, and the container with its grid is built once and returned by every later
 * onCreateView. When MainActivity.appRunning holds, onActivityCreated takes the category list from
 * PreLoadDataManager if that request has started, or else requests it through GameItemManager;
 * once data has been shown, it decodes the stored page again. Each success path ends in
 * showCategories, and each error path in onRequestError, which shows a PageErrorView whose refresh
 * button requests again. The shared LoadingDialog is shown on the paths that wait for data and
 * dismissed when items are ready or the request fails.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.PreLoadDataManager;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.FlexibleGridView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.List;

public class CategoryListFragment extends Fragment implements AdapterView.OnItemClickListener, GameItemManager.GameItemListener {

    /**
     * Only item lists with this type code are decoded; the callbacks check the same code before
     * showing a list.
     */
    private static final String[] FILTER_TYPES = { "302" };

    private ImageAsyncLoader imageLoader;
    private LinearLayout container;
    private FlexibleGridView gridView;
    private CategoryListAdapter adapter;
    private PageErrorView errorView;
    /**
     * Set only when showCategories receives a non-empty list, so an empty result leads to a new
     * load on the next onActivityCreated.
     */
    private boolean dataLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across activity recreation, so imageLoader, container, gridView and dataLoaded
        // carry over to the new activity.
        setRetainInstance(true);

        this.imageLoader = new ImageAsyncLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built only on the first call; later calls return the same container, with the grid still
        // holding its adapter.
        if (this.container == null) {
            this.container = new LinearLayout(getActivity());

            this.gridView = new FlexibleGridView(getActivity());
            this.gridView.setNumColumns(4);
            this.gridView.setNumColumnsResId(R.integer.category_grid_column);
            this.gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            this.gridView.setOnItemClickListener(this);
            this.gridView.setContentDescription(getString(R.string.test_category_grid_view));
            this.container.addView(this.gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            int spacing = getResources().getDimensionPixelSize(R.dimen.grid_divider_thickness);
            this.gridView.setVerticalSpacing(spacing);
            this.gridView.setHorizontalSpacing(spacing);
            this.gridView.setBackgroundColor(getResources().getColor(R.color.divider_color_grid));
            this.gridView.setCacheColorHint(0);
        }

        return this.container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing is loaded while MainActivity.appRunning is false.
        if (MainActivity.appRunning) {
            if (!dataLoaded) {
                DataKey key = BusinessConst.DataStoreKeys.CATALOG_PAGE;
                String url = key.getUrl();
                // Three cases: a preload that was requested and failed shows the error view, a
                // preload that was requested without error is used, and otherwise this fragment
                // makes its own request.
                if (PreLoadDataManager.getInstance().isRequested(url)) {
                    if (PreLoadDataManager.getInstance().hasError(url)) { // 预请求出错，调用onRequestError
                        onRequestError(key);
                    } else { // 预请求没有出错
                        loadFromPreload(url);
                    }
                } else { // 预请求未开始或未结束
                    requestCategories();
                }
            } else {
                loadCategories();
            }
        }
    }

    /**
     * 通过预加载数据得子列表
     */
    private void loadFromPreload(String url) {
        // 预加载数据已就绪，直接加载
        if (PreLoadDataManager.getInstance().isReady(url)) {
            // Cached "302" items are shown at once; a null or empty list leaves the grid
            // unchanged.
            showCategories(PreLoadDataManager.getInstance().getCachedItems(url, "302"));
        } else { // 预加载数据未就绪，等待预加载结果
            // Not ready yet, so a callback is registered to receive the preload result.
            loadFromNetwork(url);
        }
    }

    /**
     * 注册回调，等待预加载结果
     */
    private void loadFromNetwork(String url) {
        // 显示进度指示
        if (getActivity() != null) LoadingDialog.getInstance(getActivity()).show();
        // Only a "302" list is shown; completion dismisses the dialog, and failure goes to
        // onRequestError, which also dismisses it and shows the error view.
        PreLoadDataManager.getInstance().setCallback(url, new PreLoadDataManager.PreLoadCallback() {
            @Override
            public void onItemsLoaded(String typeCode, List<GameItem> items) {
                // 显示分类列表
                if ("302".equals(typeCode)) {
                    showCategories(items);
                }
            }

            @Override
            public void onLoadComplete() {
                // 关闭进度指示
                if (getActivity() != null) LoadingDialog.getInstance(getActivity()).dismiss();
            }
            
            @Override
            public void onLoadFailed(DataKey key) {
                onRequestError(key);
            }
        });
    }

    /**
     * Also the refresh action of the error view. The listener is set before the request is pushed,
     * and the dialog stays up until loadCategories' onItemsReady or onRequestError dismisses it.
     */
    private void requestCategories() {
        DataKey key = BusinessConst.DataStoreKeys.CATALOG_PAGE;
        // 显示进度指示
        if (getActivity() != null) LoadingDialog.getInstance(getActivity()).show();
        GameItemManager.getInstance().setGameItemListener(key, this);
        GameItemManager.getInstance().pushRequest(key, true, true, true);
    }

    @Override
    public void onDataUpdate(DataKey key) {
    }

    @Override
    public void onRequestComplete(DataKey key) {
        // dataLoaded is not set here; showCategories sets it once a non-empty list arrives.
        loadCategories();

        if (errorView != null) errorView.hide();
    }

    @Override
    public void onRequestError(DataKey key) {
        // 关闭进度指示
        if (getActivity() != null) LoadingDialog.getInstance(getActivity()).dismiss();

        // An error shows a PageErrorView in the container; one already shown stays, and no
        // second one is added. Retrying hides it only when the request completes.
        if (errorView != null && errorView.getParent() != null) {
            return;
        }
        // The refresh button requests again and leaves this view in place; onRequestComplete hides
        // it.
        this.errorView = PageErrorView.show(this.container);
        this.errorView.setOnRefreshClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestCategories();
            }
        });
    }

    @Override
    public void onResume() {
        Statistics.record("tab_category```");

        super.onResume();
    }

    private void loadCategories() {
        // onItemsReady closes the dialog opened by requestCategories or loadFromNetwork.
        new DecodeGameItemsTask(BusinessConst.DataStoreKeys.CATALOG_PAGE) {

            @Override
            protected void onItemsLoaded(String typeCode, List<GameItem> items) {
                // 显示分类列表
                if ("302".equals(typeCode)) {
                    showCategories(items);
                }
            }

            @Override
            protected void onItemsReady() {
                // 关闭进度指示
                if (getActivity() != null) LoadingDialog.getInstance(getActivity()).dismiss();
            }
        }.execute(FILTER_TYPES);
    }

    private void showCategories(List<GameItem> items) {
        // A null or empty list is ignored: the grid keeps any previous adapter and dataLoaded
        // stays false.
        if (items != null && !items.isEmpty()) {
            this.adapter = new CategoryListAdapter(items);
            this.gridView.setAdapter(adapter);

            this.dataLoaded = true;
        }
    }

    /**
     * A null item loads no icon.
     */
    private void loadIcon(GameItem item, ImageView logoView) {
        if (item !=null) {
            String icon = (String) item.getValueMap().get("frontIcon");
            this.imageLoader.loadImage(icon, logoView);
        }
    }

    /**
     * Grid adapter whose ids are plain positions; clicks look items up by position through the
     * adapter field.
     */
    private class CategoryListAdapter extends BaseAdapter {
        private List<GameItem> items;

        public CategoryListAdapter(List<GameItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.category_item, null);
                convertView.setTag(new CategoryViewHolder(convertView));
            }

            GameItem item = items.get(position);
            CategoryViewHolder holder = (CategoryViewHolder) convertView.getTag();

            String label = item.getStringValue("name");
            holder.nameView.setText(label);

            loadIcon(item, holder.logoView);

            return convertView;
        }

        class CategoryViewHolder {
            ImageView logoView;
            TextView nameView;

            CategoryViewHolder(View convertView) {
                logoView = (ImageView) convertView.findViewById(R.id.logoImage);
                nameView = (TextView) convertView.findViewById(R.id.name);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter is the one last set by showCategories, so position indexes the list the grid
        // shows.
        GameItem item = (GameItem) adapter.getItem(position);
        if (item != null) {
            int categoryId = item.getIntValue("absPosId");
            String categoryName = item.getStringValue("name");
            // The cateType value becomes the detail fragment's category type, which decides which
            // data key it loads.
            openCategory(categoryId, categoryName, item.getStringValue("cateType"));
            Statistics.recordWithArgs("tab_category", new Object[] { categoryName });
        }
    }

    private void openCategory(int categoryId, String categoryName, String type) {
        // The cast requires the host activity to be MainActivity.
        CategoryDetailFragment categoryFragment = CategoryDetailFragment.newInstance(categoryId, categoryName, type);
        ((MainActivity) getActivity()).addFragment(categoryFragment);
    }
}
