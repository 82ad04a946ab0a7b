/*
 * Backs a list view with game items fetched page by page for one data key and type. Registering an
 * observer clears the list and requests the first page, and later pages are requested from getView
 * when the last real item is bound and the end has not been reached. A page comes from
 * PreLoadDataManager when that URL is preloaded or in flight, or else from a GameItemManager
 * request with this adapter as listener. While a page loads, one extra footer row is counted, and
 * the Listener hears when paging starts, when each page finishes and when loading ends.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.ParamsProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class PageGameItemAdapter extends BaseAdapter implements GameItemManager.GameItemListener {

    private DataKey dataKey;
    private String type;
    /**
     * offset moves later request start indexes past the gaps that short pages leave; see
     * appendItems.
     */
    private int pageSize = 20, offset = 0;
    private boolean endReached = false;
    private boolean loading = false;
    /**
     * Key of the single page request in flight, or null when idle; onRequestComplete ignores
     * responses whose URL does not match it.
     */
    private DataKeyWithParams pendingKey;
    private ParamsProvider fragment;
    private ArrayList<GameItem> items;
    /**
     * The adapter keeps the footer view itself, because the footer's view type is left out of the
     * list's recycling.
     */
    private View loadingView;
    private Listener listener;

    public PageGameItemAdapter(DataKey dataKey, String type, ParamsProvider fragment) {
        this.items = new ArrayList<GameItem>(pageSize * 2);
        this.dataKey = dataKey;
        this.type = type;
        this.fragment = fragment;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isEmpty() {
        // A list that holds only the loading footer does not count as empty, so no empty view
        // shows during the first load.
        return getCount() == 0 && !loading;
    }

    @Override
    public int getCount() {
        int count = items.size();
        // While loading, one extra row at index items.size() is the footer.
        if(loading) {
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for the footer row and for any out-of-range index.
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isFooterPosition(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void setLoading(boolean loading) {
        updateLoading(loading, true);
    }

    /**
     * Passing update=false lets a caller change the flag and the items first and then notify only
     * once.
     */
    public void updateLoading(boolean loading, boolean update) {
        this.loading = loading;
        if(update) {
            notifyDataSetChanged();
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = null;
        if(isFooterPosition(position)) {
            loadingView = createFooterView(position, loadingView, viewGroup);
            view = loadingView;
        } else {
            view = createItemView(position, convertView, viewGroup);
            // Binding the last real item starts the next page. loadPage returns early while a page
            // is loading, so repeated binds do not stack requests.
            if(position == items.size() - 1 && !endReached) {
                loadPage(position + 1);
            }
        }

        return  view;
    }

    public abstract View createItemView(int position, View convertView, ViewGroup viewGroup);

    public abstract View createFooterView(int position, View convertView, ViewGroup viewGroup);

    private boolean isFooterPosition(int position) {
        return loading && position == items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the footer out of view recycling, so createFooterView gets
        // the adapter's own loadingView back.
        if(isFooterPosition(position)) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * startPos is the number of items already shown. The call is dropped while a page is loading.
     */
    private void loadPage(int startPos) {
        if(loading) {
            return;
        }

        // Example: with pageSize 20, a first page of 18 items leaves offset at 2. Binding index 17
        // then gives startPos 18 and startIndex 20.
        int startIndex = offset + startPos;
        pendingKey = fragment.createParams(dataKey, startIndex, pageSize);

        setLoading(true);
        if(listener != null) {
            listener.onPageLoadStarted(this, startIndex);
        }

        // 处理预加载的url
        PreLoadDataManager dataMgr = PreLoadDataManager.getInstance();
        // The key string is used as a format template filled with the key's params, and the result
        // is the URL looked up in PreLoadDataManager.
        String url = String.format(pendingKey.getKey(), pendingKey.getParams());
        // isRequested is true for every preload state except error, so an in-flight preload is
        // waited for instead of being requested again.
        if(dataMgr.isRequested(url)) {
            loadFromPreLoad(dataMgr, url, type);
            return;
        }

        GameItemManager.GameItemTask task = new GameItemManager.GameItemTask(pendingKey, true, true);
        // This adapter is the request's listener, so the result comes back through
        // onRequestComplete or onRequestError.
        GameItemManager.getInstance().pushRequest(this, task, pendingKey.getParams());
    }

    private void loadFromPreLoad(PreLoadDataManager dataMgr, String url, String type) {
        // 是否加载完毕
        if(dataMgr.isReady(url)) {
            handleItems(dataMgr.getCachedItems(url, type));
            cancelPendingRequest();
        } else {
            // When the preload is not ready, each list it decodes is appended as it arrives, and
            // the pending key is cleared once the preloader reports completion.
            dataMgr.setCallback(url, new PreLoadDataManager.PreLoadCallback() {

                @Override
                public void onItemsLoaded(String type, List<GameItem> items) {
                    PageGameItemAdapter.this.handleItems(items);
                }

                @Override
                public void onLoadComplete() {
                    // 清除请求
                    cancelPendingRequest();
                }

                @Override
                public void onLoadFailed(DataKey key) {
                    // Passes pendingKey rather than the callback's key, so fragment.getPosition
                    // gets this page's key.
                    PageGameItemAdapter.this.onRequestError(pendingKey);
                }

            });
        }
    }

    @Override
    public void onDataUpdate(DataKey key) {

    }

    @Override
    public void onRequestError(DataKey key) {
        cancelPendingRequest();
        // The key must be a DataKeyWithParams, or the cast throws.
        final int position = fragment.getPosition((DataKeyWithParams) key);
        // 当前页出错时，取消之后的所有加载请求
        endReached = true;
        // Hides the footer and refreshes the list. Listeners get a zero-count page and
        // onLoadFinished with ended=false, which sets a failure apart from the natural end.
        updateLoading(false, true);
        if(listener != null) {
            listener.onPageLoadDone(this, position, 0);
            listener.onLoadFinished(this, false);
        }
    }

    @Override
    public void onRequestComplete(DataKey key) {
        // Only the response whose URL matches the pending page is handled; any other response,
        // such as one arriving after a reset, is ignored.
        if(pendingKey != null && key.getUrl().equals(pendingKey.getUrl())) {
            final int position = fragment.getPosition((DataKeyWithParams) key);
            // Items are read on a background thread and appended on the UI thread in
            // onPostExecute.
            new AsyncTask<Void, Void, List<GameItem>>() {
                @Override
                protected List<GameItem> doInBackground(Void... v) {
                    return loadItems(v);
                }

                @Override
                protected void onPostExecute(List<GameItem> items) {
                    onItemsLoaded(items);
                }

                protected List<GameItem> loadItems(Void... params) {
                    // pendingKey may have been cleared before this background step runs; the null
                    // result then reaches appendItems as an empty page.
                    if(pendingKey == null) {
                        return null;
                    }

                    return GameItemManager.getInstance().getGameItemList(pendingKey, type, BusinessConst.keysOf(type));
                }

                protected void onItemsLoaded(List<GameItem> items) {
                    appendItems(pendingKey, items, position);
                    // The listener registration is cleared only after the items are appended.
                    cancelPendingRequest();
                }
            }.execute();
        }
    }

    private void cancelPendingRequest() {
        if(pendingKey != null) {
            // Removing the GameItemManager listener and the key means late callbacks for this page
            // no longer match in onRequestComplete.
            GameItemManager.getInstance().removeGameItemListener(pendingKey);
            pendingKey = null;
        }
    }

    private void handleItems(List<GameItem> items) {
        // Relies on pendingKey still being set, so callers run this before cancelPendingRequest.
        int position = fragment.getPosition(pendingKey);
        appendItems(pendingKey, items, position);
    }

    private void appendItems(DataKeyWithParams key, List<GameItem> items, int position) {
        // The flag is cleared without notifying, so the single notifyDataSetChanged below covers
        // both the footer removal and the new items.
        updateLoading(false, false);
        // 通知加载完成所在的位置
        if(listener != null) {
            listener.onPageLoadDone(this, position, items != null ? items.size() : 0);
        }

        if(items != null && items.size() > 0) {
            this.items.addAll(items);
            // A short page adds its shortfall to offset, and a full page leaves offset unchanged;
            // 18 items with pageSize 20 raise it by 2.
            offset += pageSize - items.size();
        } else {
            // An empty or null page marks the end: getView requests no more pages, and listeners
            // get onLoadFinished with ended=true.
            endReached = true;
            if(listener != null) {
                listener.onLoadFinished(this, true);
            }
        }

        // 执行到这里时items的长度发生了变化，所以需要先通知UI刷新
        notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Each new observer restarts paging from an empty list at position 0, with offset reset.
        resetState();
        if(listener != null) {
            listener.onLoadStarted(this);
        }
        // resetState has cleared loading, so loadPage's guard does not drop this first request.
        loadPage(0);
    }

    private void resetState() {
        loading = false;
        endReached = false;
        offset = 0;
        items.clear();
    }

    /**
     * onPageLoadStarted receives the absolute start index, while onPageLoadDone receives the
     * position that fragment.getPosition derives from the key.
     */
    public static interface Listener {
        public void onLoadStarted(PageGameItemAdapter adapter);
        public void onPageLoadStarted(PageGameItemAdapter adapter, int position);
        public void onPageLoadDone(PageGameItemAdapter adapter, int position, int count);
        public void onLoadFinished(PageGameItemAdapter adapter, boolean ended);
    }

    /**
     * 空白view
     */
    public static class LoadingStubView extends View {

        public LoadingStubView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the full width offered by the spec and a fixed height from
            // list_loading_footer_height, whatever the content.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getResources().getDimensionPixelSize(R.dimen.list_loading_footer_height));
        }
    }
}
