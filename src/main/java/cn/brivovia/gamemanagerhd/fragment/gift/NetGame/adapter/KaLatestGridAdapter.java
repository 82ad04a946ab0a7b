/*
 * Loads a paged list of game items for one kaType and shows it in a sticky-header grid. reloadData
 * fetches page 1 only while no items are held. Each response is timed and handed to a
 * DecodeGameItemsTask, whose callbacks append the items, rebuild the headers, pass the list to the
 * parent adapter, clear the loading flag and redraw. Binding the last cell requests the next page
 * unless a load is pending or an empty later page has arrived. Headers come from buildHeaderMap,
 * which returns null here, so there are no headers unless a subclass overrides it.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftPromptAdapter;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.Reloadable;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.stickygridheaders.StickyHeaderProvider;

import java.util.List;
import java.util.Map;

/**
 * KA礼包大全 指定KA 适配器
 */
public class KaLatestGridAdapter extends GiftPromptAdapter implements GameItemManager.GameItemListener, Reloadable,
        StickyHeaderProvider {

    /**
     * Page numbers start at 1, and resetPaging also restores the page size of 16.
     */
    private int pageIndex;
    private int pageSize;

    /**
     * Maps a section index to its title and item count; null when no items are held or
     * buildHeaderMap yields nothing.
     */
    private Map<Integer, Pair<String, Integer>> headerMap;
    private LayoutInflater inflater;
    /**
     * Set when a page request starts and cleared when its decode finishes or the request fails, so
     * getView does not ask again while a page is pending.
     */
    private boolean loading;
    /**
     * Null until the first page arrives; later pages are added to this same list object.
     */
    private List<GameItem> items;
    /** Set when a later page comes back empty, so the last cell asks for no further page. */
    private boolean lastPageLoaded;

    private final int bottomPadding;
    private int kaType = 0;

    public KaLatestGridAdapter(Context context, int kaType) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.kaType = kaType;
        setBackground(context.getResources().getDrawable(R.drawable.grid_selector));
        bottomPadding = context.getResources()
                .getDimensionPixelOffset(R.dimen.net_game_page_grid_item_padding_bottom);
        // Paging has to be set before the first loadPage, which sends pageIndex and pageSize.
        resetPaging();
    }

    public void resetPaging() {
        pageIndex = 1;
        pageSize = 16;
    }

    @Override
    public void reloadData() {
        // Only the first load starts here; once items exist, later pages come only from
        // loadNextPage.
        if (items == null) {
            loading = true;
            loadPage();
        }
    }

    public void loadPage() {
        // Stamped just before the request so that notifyRequestFinish can report the elapsed time.
        requestStartTime = System.currentTimeMillis();
        GiftHttpDataHelper.fetchLastestKaList(String.valueOf(kaType), pageIndex, pageSize, this);
    }

    public void loadNextPage() {
        loading = true;
        // Incremented before the request, so the page that comes back is appended after the items
        // already held.
        pageIndex++;
        loadPage();
    }

    @Override
    public void onDataUpdate(DataKey key) {

    }

    @Override
    public void onRequestComplete(DataKey key) {
        // Timing is recorded before decoding starts, so it measures only the request itself.
        notifyRequestFinish();
        new DecodeGameItemsTask(key) {

            @Override
            protected void onItemsLoaded(String config, List<GameItem> items) {
                appendItems(config, items);
            }

            @Override
            protected void onItemsReady() {
                finishLoading();
            }
        }.execute("ka_lastest_info");
    }

    private long requestStartTime;

    private void notifyRequestFinish() {
        long endTime = System.currentTimeMillis();
        // Elapsed time in whole seconds, truncated, so a 2,900 ms request is recorded as 2.
        long calendar = (endTime - requestStartTime) / 1000L;
        Statistics.recordWithArgs("requesttime", "wy_lb",
                BrivoViaClientApplication.getInstance().getNetworkState().getName(), calendar);
    }

    @Override
    public void onRequestError(DataKey key) {
        // Clearing the flag lets the next bind of the last cell send another request.
        loading = false;
    }

    private void appendItems(String config, List<GameItem> items) {
        // A null result changes nothing, and the list and headers stay as they were.
        if (items != null) {
            // 连续加载
            if (this.items == null) {
                // On the first page the decoded list itself becomes the held list, and the loaded
                // message is posted only here.
                this.items = items;
                notifyGiftDataLoaded();
            } else {
                this.items.addAll(items);
                // Only a later page can mark the end; an empty first page leaves the flag false.
                lastPageLoaded = items.isEmpty();
            }
            // 更新UI
            buildHeaders(this.items);
        }
    }

    private void notifyGiftDataLoaded() {
        MessagePump.getInstance().post(Message.Type.GAME_GIFT_DATA_LOADED, null, 3);
    }

    private void buildHeaders(List<GameItem> items) {
        if (items != null && items.size() > 0) {
            headerMap = buildHeaderMap(items);
        } else {
            headerMap = null;
        }
        setItems(items);
    }

    private void finishLoading() {
        loading = false;
        notifyDataSetChanged();
    }

    /**
     * 生成分组信息
     */
    protected Map<Integer, Pair<String, Integer>> buildHeaderMap(List<GameItem> items) {
        // Returning null leaves the adapter with no sections; a subclass can override this to
        // group the items.
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Example: with 16 items held, binding position 15 requests page 2, unless a request is
        // still pending or an empty page has already come back.
        if (position == getCount() - 1 && !loading && !lastPageLoaded) {
            loadNextPage();
        }
        convertView = super.getView(position, convertView, parent);
        // Replaces the bottom padding set by the parent view with the fixed dimension and keeps
        // the other three sides.
        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(),
                convertView.getPaddingRight(), bottomPadding);
        return convertView;
    }

    @Override
    public int getCountForHeader(int header) {
        // Reads the item count stored for this section key; it is zero when no header map exists.
        return headerMap == null ? 0 : headerMap.get(header).second;
    }

    @Override
    public int getHeaderCount() {
        return headerMap == null ? 0 : headerMap.size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.net_game_gift_grid_header, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.textView1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        holder.titleView.setText(headerMap.get(position).first);
        return convertView;
    }

    class HeaderHolder {
        TextView titleView;
    }
}
