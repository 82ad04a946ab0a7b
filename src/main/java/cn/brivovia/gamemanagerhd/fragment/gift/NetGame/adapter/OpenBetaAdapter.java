/*
 * Adapter for the latest open beta event list. reloadData requests one page of events only while
 * nothing is loaded. onRequestComplete drops responses that do not answer the latest request and
 * decodes the rest with a DecodeGameItemsTask; its onItemsLoaded stores or appends items, and its
 * onItemsReady clears needsLoad and refreshes the list. Each row holds a GamePromptItemView for
 * the game plus a date line built from the event's start time and title. A row click passes the
 * bound item to the download click listener from the base class. The constructor chooses the
 * layout and row background, so subclasses can reuse the binding.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataRequest;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.Reloadable;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.GameItemBaseAdapter;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.statistics.Statistics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 最新开测列表的Adapter
 */
public class OpenBetaAdapter extends GameItemBaseAdapter implements View.OnClickListener, GameItemManager.GameItemListener, Reloadable {

    /**
     * Static, so it is shared by every instance, and each constructor call overwrites it with its
     * own pageSize.
     */
    protected static int pageSize = 200;
    private long requestStartTime;
    private boolean needsLoad;
    /**
     * The latest request sent; its reqId is compared with each response's respId.
     */
    private DataRequest request;
    private LayoutInflater inflater;

    private List<GameItem> items;
    private DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private int orangeColor;
    private final int layoutId;
    private final int itemBackgroundRes;
    @Override
    public Object getItem(int i) {
        return getGameItem(i);
    }

    /**
     * Protected so subclasses can supply their own row layout; the public constructor uses
     * game_open_or_beta_item_view.
     */
    protected OpenBetaAdapter(Context context, int pageSize, int layoutId, int itemBackgroundRes){
        OpenBetaAdapter.pageSize = pageSize;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.itemBackgroundRes = itemBackgroundRes;
        orangeColor = context.getResources().getColor(R.color.orange);
    }
    public OpenBetaAdapter(Context context, int pageSize, int itemBackgroundRes) {
        this(context, pageSize, R.layout.game_open_or_beta_item_view, itemBackgroundRes);
    }

    protected LayoutInflater getInflater(){
        return inflater;
    }

    public void setBackground(Drawable background) {
        setBackgroundDrawable(background);
    }
    public void setItems(List<GameItem> items){
        this.items = items;
    }
    /**
     * Creates the list on first use, so appending to an unloaded adapter works.
     */
    public void appendItems(List<GameItem> items){
        if(this.items == null){
            this.items = new ArrayList<>();
        }
        this.items.addAll(items);
    }

    @Override
    public void reloadData() {
        // Only an adapter with no items loads; a failed request leaves items null, so the next
        // call retries.
        if (items == null) {
            needsLoad = true;
            requestData();
        }
    }

    public void requestData() {
        requestStartTime = System.currentTimeMillis();
        Pair response = GiftHttpDataHelper.queryGameGiftList(2, -30, 60, 1, pageSize, this);
        // The request handle is replaced only when the helper returns a pair; otherwise request
        // keeps its earlier value or stays null.
        if (response != null) {
            request = (DataRequest) response.first;
        }
    }

    @Override
    public void onDataUpdate(DataKey dataKey) {

    }

    @Override
    public void onRequestComplete(DataKey dataKey) {
        // Only DataRequest responses can be matched. If the stored request has reqId 8, a response
        // with respId 7 is ignored and neither logged nor decoded. Other keys, or a missing stored
        // request, always pass.
        if (dataKey instanceof DataRequest) {
            DataRequest response = (DataRequest) dataKey;
            if (request != null && response.respId != request.reqId)
                return;
        }
        logRequestTime();
        new DecodeGameItemsTask(dataKey) {
            @Override
            protected void onItemsLoaded(String key, List<GameItem> items) {
                onDataLoaded(key, items);
            }

            @Override protected void onItemsReady() {
                onRequestFinished();
            }
        }.execute(new String[]{"game.event.listByType"});
    }

    private void logRequestTime(){
        long currentTimeMillis = System.currentTimeMillis();
        // Whole seconds by integer division, so 2500 ms is recorded as 2.
        long time = (currentTimeMillis - requestStartTime) / 1000;
        final String netType = BrivoViaClientApplication.getInstance().getNetworkState().getName();
        Statistics.recordWithArgs("requesttime", "wy_gc", netType, time);
    }

    @Override
    public void onRequestError(DataKey dataKey) {
        // Marks that data is still needed; items stay as they were.
        needsLoad = true;
    }

    private void onDataLoaded(String key, List<GameItem> items) {
        if (items != null) {
            // The first non-null batch becomes the list and is posted with GAME_BETA_DATA_LOADED;
            // later ones are appended. A null batch changes nothing.
            if (this.items == null) {
                this.items = items;
                notifyDataLoaded(items);
            } else
                this.items.addAll(items);
            updateItems(this.items);
        }
    }

    private void notifyDataLoaded(List<GameItem> items) {
        Message.Type messageType = Message.Type.GAME_BETA_DATA_LOADED;
        if (messageType != null) {
            MessagePump.getInstance().post(messageType, items, 3);
        }
    }

    public void updateItems(List<GameItem> items) {
        setItems(items);
    }

    private void onRequestFinished() {
        needsLoad = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public GameItem getGameItem(int position){
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View reallyView = convertView;
        if (reallyView == null) {
            // Inflated only for a new row; recycled rows reuse the ViewHolder in their tag, so the
            // click listener and background are set once per row view.
            reallyView = inflater.inflate(layoutId, null);
            TextView dateTextView = (TextView) reallyView.findViewById(R.id.desc);
            GamePromptItemView gamePromptItemView = (GamePromptItemView) reallyView.findViewById(R.id.game_item);
            bindItemView(gamePromptItemView);
            // The inner game view is made non-clickable so the row, which has this adapter as its
            // click listener, receives taps.
            gamePromptItemView.setClickable(false);
            viewHolder = new ViewHolder();
            viewHolder.dateText = dateTextView;
            viewHolder.gameView = gamePromptItemView;
            viewHolder.dividerView = reallyView.findViewById(R.id.iv_line);
            viewHolder.contentView = reallyView.findViewById(R.id.view_content);
            viewHolder.contentView.setBackgroundResource(itemBackgroundRes);
            reallyView.setTag(viewHolder);
            reallyView.setOnClickListener(this);
        } else {
            viewHolder = (ViewHolder) reallyView.getTag();
        }
        bindItem(viewHolder, position);
        return reallyView;
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing while no download listener is set; otherwise the listener gets the
        // tapped row and the item currently bound to its game view.
        if(downloadClickListener != null){
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            GameItem item = viewHolder.gameView.getData();
            downloadClickListener.onDownloadClick(view, item);
        }
    }

    protected void bindItem(ViewHolder viewHolder, int position) {
        GameItem gameItem = getGameItem(position);
        GamePromptItemView promptItemView = viewHolder.gameView;
        promptItemView.setGameViewStateManager(gameViewStateManager);
        promptItemView.setGameItem(gameItem);
        // Logo loading is skipped while imageLoader is null.
        if (imageLoader != null) {
            String img = gameItem.getStringValue("game:logourl");
            imageLoader.displayImage(img, promptItemView.getLogoImageView());
        }
        String beginTime = gameItem.getStringValue("eventinfo:beginTime");
        String eventTitle = gameItem.getStringValue("eventinfo:title");
        CharSequence subtitles = buildSubtitle(beginTime, eventTitle);
        // A missing or unparsable start time, or a missing title, leaves the date line empty.
        if (subtitles != null) {
            viewHolder.dateText.setText(subtitles);
        } else {
            viewHolder.dateText.setText("");
        }
    }

    private CharSequence buildSubtitle(String beginTime, String eventTitle){
        if(beginTime != null){
            try {
                // Converts yyyy-MM-dd HH:mm:ss to MM-dd HH:mm; a parse failure drops the time, so
                // only valid times are shown.
                Date bt = fullDateFormat.parse(beginTime);
                beginTime = shortDateFormat.format(bt);
            } catch (ParseException pe){
                beginTime = null;
                pe.printStackTrace();
            }
        }
        return parseContent(beginTime, eventTitle);
    }

    private CharSequence parseContent(String desc, String eventTitle){
        if(eventTitle != null && desc != null) {
            desc = desc + "  " + eventTitle;
            ForegroundColorSpan orangeLabel = new ForegroundColorSpan(orangeColor);
            final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(desc);
            // 标题紧跟在日期和两个空格之后
            int start = desc.length() - eventTitle.length();
            int end = desc.length();
            // With an 11-character time, two spaces and a 4-character title, the text is 17 long
            // and the span covers 13 to 17, so only the title is orange.
            stringBuilder.setSpan(orangeLabel, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return stringBuilder;
        }
        return null;
    }

    /**
     * Built once per row view in getView and stored as its tag; onClick reads it back from the
     * view, and bindItem receives it from getView.
     */
    class ViewHolder {
        TextView dateText;
        View dividerView, contentView;
        GamePromptItemView gameView;
    }
}
