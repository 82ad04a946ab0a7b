/*
 * Adapter for the expert ranking grid on the net game gift page. reloadData starts one fetch only
 * while nothing is loaded. When the request completes, a DecodeGameItemsTask decodes the response;
 * its onItemsLoaded stores or appends the items, rebuilds the sections and hands the list to
 * setItems, and its onItemsReady clears the loading flag and refreshes the grid. The loading flag
 * is set before a fetch and cleared on finish or error, and it keeps getView from calling loadMore
 * while a request is running. Sticky headers come from sectionMap, which stays null unless a
 * subclass overrides buildSections.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter;

import android.content.Context;
import android.content.res.Resources;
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
import cn.brivovia.gamemanagerhd.fragment.gift.ExpectPromptAdapter;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.Reloadable;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.stickygridheaders.StickyHeaderProvider;

import java.util.List;
import java.util.Map;

/**
 * ---------------------------------------------------------------------------
 * 网游－礼包
 *
 * 专家榜列表的Adapter
 * ---------------------------------------------------------------------------
 */
public class ExpertGridAdapter extends ExpectPromptAdapter implements GameItemManager.GameItemListener, Reloadable,StickyHeaderProvider {
    private int category = 0; // 分类
    private int page;
    private int pageSize;
    private List<GameItem> loadedExperts;
    /**
     * Maps a header position to its title (first) and the number of rows under it (second); null
     * means no headers.
     */
    private Map<Integer, Pair<String, Integer>> sectionMap;
    private boolean loading;
    private LayoutInflater inflater;
    private final int itemPaddingBottom;
    private long requestStartTime;
    public ExpertGridAdapter(Context context, int category) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.category = category;
        setBackground(context.getResources().getDrawable(R.drawable.grid_selector));
        Resources resources = context.getResources();
        itemPaddingBottom = resources.getDimensionPixelOffset(R.dimen.net_game_page_grid_item_padding_bottom);
        resetPaging();
    }


    /**
     * Called from the constructor, so a new adapter starts at page 1 with 16 items per page.
     */
    public void resetPaging() {
        this.page = 1;
        this.pageSize = 16;
    }

    @Override
    public void reloadData() {
        // A failed request leaves loadedExperts null, so calling this again retries; once items
        // exist it does nothing.
        if (loadedExperts == null) {
            loading = true;
            fetchExperts();
        }
    }

    public void fetchExperts(){
        requestStartTime = System.currentTimeMillis();
        // The time stamp set just before this call is what logRequestTime measures against.
        GiftHttpDataHelper.fetchExpertList(1, 20, this);
    }

    public void loadMore() {}

    @Override
    public void onDataUpdate(DataKey dataKey) {

    }

    @Override
    public void onRequestComplete(DataKey dataKey) {
        logRequestTime();
        DecodeGameItemsTask requestCompleteTask = new DecodeGameItemsTask(dataKey){
            @Override
            protected void onItemsLoaded(String key, List<GameItem> items) {
                ExpertGridAdapter.this.onItemsLoaded(key, items);
            }

            @Override
            protected void onItemsReady() {
                onRequestFinished();
            }
        };
        requestCompleteTask.execute(new String[]{"game_categoryRank_getGameList"});
    }

    private void logRequestTime(){
        long currentTimeMillis = System.currentTimeMillis();
        // Whole seconds by integer division, so 2500 ms is recorded as 2.
        long time = (currentTimeMillis - requestStartTime) / 1000;
        final String netType = BrivoViaClientApplication.getInstance().getNetworkState().getName();
        Statistics.recordWithArgs("requesttime", "wy_lb", netType, time);
    }

    @Override
    public void onRequestError(DataKey dataKey) {
        // Only the flag is cleared and loadedExperts is untouched, so reloadData can fetch again.
        loading = false;

    }

    private void onItemsLoaded(String key, List<GameItem> items) {
        if (items != null) {
            // The first non-null batch becomes the list and posts GAME_EXPECT_DATA_LOADED; later
            // batches are appended to it. A null batch changes nothing.
            if (this.loadedExperts == null) {
                this.loadedExperts = items;
                notifyDataLoaded();
            } else
                this.loadedExperts.addAll(items);
            updateSections(this.loadedExperts);
        }
    }

    private void notifyDataLoaded() {
        MessagePump.getInstance().post(Message.Type.GAME_EXPECT_DATA_LOADED, null, 3);
    }


    /**
     * 获取分段地图
     * @param items
     */
    private void updateSections(List<GameItem> items) {
        // An empty or null list clears the headers instead of calling buildSections.
        if (items != null && items.size() > 0) {
            sectionMap = buildSections(items);
        } else {
            sectionMap = null;
        }
        setItems(items);
    }

    private void onRequestFinished() {
        loading = false;
        notifyDataSetChanged();
    }

    /**
     * 构建分段信息，默认不分段
     * @param exptItems
     * @return
     */
    protected Map<Integer, Pair<String, Integer>> buildSections(List<GameItem> exptItems) {
        return null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reaching the last row while no request is running triggers loadMore.
        if (i == getCount() - 1 && !loading) {
            loadMore();
        }

        view = super.getView(i, view, viewGroup);
        // Only the bottom padding is replaced; the other three sides keep the values the view
        // already has.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), itemPaddingBottom);

        return view;
    }

    @Override
    public int getCountForHeader(int position) {
        // Returns the row count stored under this header position, or 0 when there are no
        // sections.
        return sectionMap == null ? 0 : sectionMap.get(position).second;
    }

    @Override
    public int getHeaderCount() {
        return sectionMap == null ? 0 : sectionMap.size();
    }

    @Override
    public View getHeaderView(int position, View view,ViewGroup viewGroup) {
        HeaderHolder headerHolder ;
        if (view == null) {
            headerHolder = new HeaderHolder();
            // Inflated against the parent without attaching, so the parent's layout params apply
            // and the grid adds the view itself.
            view = inflater.inflate(R.layout.net_game_gift_grid_header, viewGroup,false);
            headerHolder.titleText = (TextView)view.findViewById(R.id.textView1);
            view.setTag(headerHolder);
        } else {
            headerHolder = (HeaderHolder)view.getTag();
        }
        headerHolder.titleText.setText(sectionMap.get(position).first);
        return view;
    }

    class HeaderHolder {
        TextView titleText;
    }
}
