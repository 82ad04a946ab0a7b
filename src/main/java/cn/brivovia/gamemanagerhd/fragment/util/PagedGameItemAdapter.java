/*
 * Loads game items into a list one page at a time. Registering an observer clears the state and
 * loads the first page; after that, binding the last loaded item loads the next page, until a page
 * comes back empty or a request fails. While a request is in flight the footer row is shown and
 * loadPage does nothing, so only one page is requested at a time. A page comes from
 * PreLoadDataManager when its key was already requested there, or otherwise from a GameItemManager
 * request whose list is read on an AsyncTask. Both paths end in appendItems, and requestParams
 * holds the pending request until cancelPendingRequest clears it.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.ParamsProvider;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedGameItemAdapter extends GameItemBaseAdapter implements GameItemManager.GameItemListener {
    private int pageSize = 20;
    private int offset = 0;
    /**
     * Set by an empty page or an error and cleared only by resetState; while set, bindItemData
     * stops asking for more pages.
     */
    private boolean noMoreData = false;
    /**
     * True while a page request is pending. It adds the footer row and makes loadPage ignore
     * further calls.
     */
    private boolean footerShown = false;
    /**
     * The initial capacity is computed with the default page size of 20, so setPageSize does not
     * change it.
     */
    private ArrayList<GameItem> items = new ArrayList<GameItem>(pageSize * 2);

    private ParamsProvider requestBuilder;
    private DataKeyWithParams requestParams;
    private View footerView;
    private PagingListener listener;

    public interface PagingListener {
        void onAttached(PagedGameItemAdapter adapter);

        void onLoadStart(PagedGameItemAdapter adapter, int offset);

        void onLoadResult(PagedGameItemAdapter adapter, int offset, int count);

        void onEndReached(PagedGameItemAdapter adapter, boolean endReached);
    }

    public static abstract class PagingListenerAdapter implements PagingListener {
        @Override
        public void onAttached(PagedGameItemAdapter adapter) {
        }

        @Override
        public void onLoadStart(PagedGameItemAdapter adapter, int offset) {
        }

        @Override
        public void onLoadResult(PagedGameItemAdapter adapter, int offset, int count) {
        }

        @Override
        public void onEndReached(PagedGameItemAdapter adapter, boolean endReached) {
        }
    }

    public PagedGameItemAdapter(DataKey dataKey, String dataTag, ParamsProvider requestBuilder, View footerView) {
        super(dataKey, dataTag);
        this.requestBuilder = requestBuilder;
        this.footerView = footerView;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPagingListener(PagingListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isEmpty() {
        // A visible footer counts as content, so a list still waiting for its first page is not
        // reported as empty.
        return getCount() == 0 && !footerShown;
    }

    @Override
    public int getCount() {
        int count = items.size();
        if (footerShown) {
            count += 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isFooterPosition(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void setFooterShown(boolean shown) {
        setFooterShown(shown, true);
    }

    public void setFooterShown(boolean shown, boolean notify) {
        this.footerShown = shown;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (isFooterPosition(position)) {
            view = footerView;
        } else {
            view = createItemView(position, convertView, parent);
        }
        return view;
    }

    private boolean isFooterPosition(int position) {
        // The footer sits one past the last item: with 20 items it is position 20, and getCount
        // returns 21.
        return footerShown && position == items.size();
    }

    public abstract View createItemView(int position, View convertView, ViewGroup parent);

    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            // -1 is AdapterView's ignore type, so the footer is never passed back as a recycled
            // convertView. Items use type 0, within the two types declared below.
            return -1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    protected void bindItemData(GamePromptItemView view, int position) {
        GameItem item = (GameItem) getItem(position);
        view.setGameViewStateManager(gameViewStateManager);
        view.setGameItem(item);
        String logoUrl = item.getStringValue("game:logourl");
        imageLoader.loadImage(logoUrl, view.getLogoImageView());

        // Binding the last loaded item asks for the page that starts after it, since position + 1
        // equals items.size().
        if (position == items.size() - 1 && !noMoreData) { // 滑到最后，加载数据
            loadPage(position + 1);
        }
    }

    private void loadPage(int pageOffset) {
        if (!footerShown) {
            // this.offset adds up the shortfall of short pages so that requests advance in whole
            // page steps. E.g. with pageSize 20, a first page of 15 items raises it to 5, and
            // binding item 14 then requests offset 5 + 15 = 20.
            final int offset = this.offset + pageOffset;
            requestParams = requestBuilder.createParams(dataKey, offset, pageSize);
            // Shown before the request starts, which also blocks any further loadPage until the
            // result is appended or the request fails.
            setFooterShown(true);

            if (listener != null) {
                listener.onLoadStart(PagedGameItemAdapter.this, offset);
            }

            PreLoadDataManager preLoadDataManager = PreLoadDataManager.getInstance();
            // The key is the request's key pattern filled in with its params. It must match the
            // key under which PreLoadDataManager stored the request.
            String key = String.format(requestParams.getKey(), requestParams.getParams());
            if (preLoadDataManager.isRequested(key)) {
                loadPageData(preLoadDataManager, key, listTag);
            } else {
                GameItemManager.GameItemTask task = new GameItemManager.GameItemTask(requestParams, true, true);
                GameItemManager.getInstance().pushRequest(this, task, requestParams.getParams());
            }
        }
    }

    private void loadPageData(PreLoadDataManager preLoadDataManager, String key, String listTag) {
        // Data that is already ready is appended at once. Otherwise the callback appends it when
        // it arrives, and ends the request on completion or failure.
        if (preLoadDataManager.isReady(key)) {
            appendPreloadedItems(PreLoadDataManager.getInstance().getCachedItems(key, listTag));
            cancelPendingRequest();
        } else {
            // 加载回调
            preLoadDataManager.setCallback(key, new PreLoadDataManager.PreLoadCallback() {
                @Override
                public void onItemsLoaded(String key2, List<GameItem> items) {
                    PagedGameItemAdapter.this.appendPreloadedItems(items);
                }

                @Override
                public void onLoadComplete() {
                    PagedGameItemAdapter.this.cancelPendingRequest();
                }

                @Override
                public void onLoadFailed(DataKey key2) {
                    PagedGameItemAdapter.this.onRequestError(requestParams);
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
        // The page offset is recovered from the failed key. noMoreData stops further loads until
        // an observer registers again, and onEndReached(false) tells listeners the end came from
        // an error rather than an empty page.
        final int offset = requestBuilder.getPosition((DataKeyWithParams) key);
        noMoreData = true;
        setFooterShown(false, true);
        if (listener != null) {
            listener.onLoadResult(this, offset, 0);
            listener.onEndReached(this, false);
        }
    }

    @Override
    public void onRequestComplete(final DataKey key) {
        // Only a response for the pending request's URL is handled; once cancelPendingRequest has
        // cleared requestParams, late responses are ignored.
        if (requestParams != null && key.getUrl().equals(requestParams.getUrl())) {
            final int offset = requestBuilder.getPosition((DataKeyWithParams) key);
            // The item list is read off the main thread and appended in onPostExecute on the main
            // thread, where adapter changes belong.
            new AsyncTask<Void, Void, List<GameItem>>() {
                @Override
                protected List<GameItem> doInBackground(Void... voids) {
                    return loadGameItems(voids);
                }

                @Override
                protected void onPostExecute(List<GameItem> items) {
                    onItemsLoaded(items);
                }

                protected List<GameItem> loadGameItems(Void... voids) {
                    // requestParams is read again when the task runs. If it was cleared in the
                    // meantime, the null list is appended as an empty page and paging ends.
                    return requestParams == null ? null : GameItemManager.getInstance().getGameItemList(requestParams,
                            listTag, BusinessConst.keysOf(listTag));
                }

                protected void onItemsLoaded(List<GameItem> items) {
                    appendItems(requestParams, items, offset);
                    cancelPendingRequest();
                }
            }.execute();
        }
    }

    private void cancelPendingRequest() {
        if (requestParams != null) {
            GameItemManager.getInstance().removeGameItemListener(this.requestParams);
            requestParams = null;
        }
    }

    private void appendPreloadedItems(List<GameItem> items) {
        // Expects requestParams to still hold the pending request, because both the offset and the
        // append use it.
        final int offset = requestBuilder.getPosition(requestParams);
        appendItems(requestParams, items, offset);
    }

    private void appendItems(DataKeyWithParams params, List<GameItem> items, int offset) {
        setFooterShown(false, false);
        if (listener != null) {
            listener.onLoadResult(this, offset, items == null ? 0 : items.size());
        }
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
            // A page shorter than pageSize moves offset forward by the missing count; a full page
            // leaves it unchanged.
            this.offset += pageSize - items.size();
        } else {
            noMoreData = true;
            if (listener != null) {
                listener.onEndReached(this, true);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Each new observer restarts paging from the first page.
        resetState();

        if (listener != null) {
            listener.onAttached(this);
        }

        // After resetState the offset is 0 and the footer is hidden, so this starts a request at
        // offset 0.
        loadPage(0);
    }

    private void resetState() {
        footerShown = false;
        noMoreData = false;
        offset = 0;
        items.clear();
    }
}
