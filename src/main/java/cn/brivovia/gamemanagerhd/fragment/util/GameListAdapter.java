/*
 * Shows a fixed, unpaged list of games in GamePromptItemView rows, reusing convert views and
 * loading each logo through the base adapter's imageLoader. The list is kept by reference, not
 * copied, so changes to it appear only after the adapter is notified.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;

import java.util.List;

/**
 * 用于显示大量游戏，但不需要分页的场景.
 * 
 */
public class GameListAdapter extends GameItemBaseAdapter {

    private List<GameItem> items;

    private Context context;

    /**
     * @param items 需要显示的数据列表
     */
    public GameListAdapter(Context context, List<GameItem> items, DataKey dataKey, String statName) {
        super(dataKey, statName);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : Integer.valueOf(0);
    }

    @Override
    public long getItemId(int position) {
        GameItem game = (GameItem) getItem(position);
        // The row id is the game's game:id value.
        return game.getIntValue("game:id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GamePromptItemView view = (GamePromptItemView) convertView;
        // Listeners are bound only to new views; recycled views keep the binding they already
        // have.
        if (view == null) {
            view = new GamePromptItemView(context);
            bindItemView(view);
        }

        GameItem game = items.get(position);
        view.setGameItem(game);
        // 图标
        String url = game.getStringValue("game:logourl");
        imageLoader.loadImage(url, view.getLogoImageView());
        return view;
    }
}
