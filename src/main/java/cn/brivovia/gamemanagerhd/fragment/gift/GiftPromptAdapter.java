/*
 * Supplies GiftPromptItemView cells for a list of GameItems, loading each item's "icon" logo when
 * an image loader is set. All cells built while an observer is registered share one
 * GiftStatusManager, which is created in registerDataSetObserver and released in
 * unregisterDataSetObserver. The action listener and status manager are passed to a cell only when
 * that cell is created.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.widget.GameItemListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter显示礼包提示列表
 */
public class GiftPromptAdapter extends GiftBaseAdapter {

    private List<GameItem> items;

    private GameItemListener actionClickListener;

    private GiftStatusManager statusManager;

    /**
     * Takes effect only for cells created after the call, because recycled cells keep the listener
     * they were built with.
     */
    public void setActionClickListener(GameItemListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    /**
     * The cells' action button is the gift's "download"; same as setActionClickListener.
     */
    @Override
    public void setDownloadClickListener(GameItemListener listener) {
        setActionClickListener(listener);
    }

    public GiftPromptAdapter(Context context) {
        super(context);
    }

    /**
     * Does not refresh the view; the caller must call notifyDataSetChanged.
     */
    public void setItems(List<GameItem> items) {
        this.items = items;
    }

    /**
     * Creates the list on first use, so appending works even before setItems.
     */
    public void addItems(List<GameItem> items) {
        if (this.items == null) {
            this.items = new ArrayList<GameItem>();
        }
        this.items.addAll(items);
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
        // Every recycled view is assumed to be a GiftPromptItemView, since this adapter creates
        // only that type.
        GiftPromptItemView itemView = (GiftPromptItemView) convertView;
        if (itemView == null) {
            itemView = new GiftPromptItemView(getContext());
            itemView.setOnActionClickListener(actionClickListener);
            itemView.setGiftViewStateManager(statusManager);
            applyBackground(itemView);
        }
        GameItem item = (GameItem) getItem(position);
        if (item != null) {
            itemView.bindItem(item);
            // When no loader is set, the cell's logo is left unchanged.
            if (imageLoader != null) {
                String logoUrl = item.getStringValue("icon");
                imageLoader.loadImage(logoUrl, itemView.getLogoImageView());
            }
        }
        return itemView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // A new manager is created on each registration, and cells made afterwards receive it in
        // getView.
        statusManager = new GiftStatusManager();
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        statusManager.release();
    }
}
