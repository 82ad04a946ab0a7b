/*
 * Base list adapter for gift rows that share one row layout. Subclasses fill the protected items
 * list and implement bindView. getView inflates a row only when no recycled view is given, caches
 * its logo, title and description views in a ViewHolder stored as the view tag, and then passes
 * that holder, with the item at the position, to bindView.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftBaseAdapter;

import java.util.List;

public abstract class BaseGiftAdapter extends GiftBaseAdapter {

    /**
     * Left null until a subclass assigns it; getCount and getGameItem treat null as an empty list.
     */
    protected List<GameItem> items;
    protected LayoutInflater inflater;
    @Override
    public Object getItem(int i) {
        return getGameItem(i);
    }

    public BaseGiftAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public GameItem getGameItem(int position){
        // Returns null while items is null; a position outside the list makes List.get throw.
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View reallyView = convertView;
        if (reallyView == null) {
            viewHolder = new ViewHolder();
            reallyView = inflater.inflate(R.layout.game_open_beta_list_item_view, null);
            reallyView.setTag(viewHolder);
            viewHolder.logoImage = (ImageView) reallyView.findViewById(R.id.logoImage);
            viewHolder.titleText = (TextView) reallyView.findViewById(R.id.titleTextView);
            viewHolder.descText = (TextView) reallyView.findViewById(R.id.descTextView);
        } else {
            viewHolder = (ViewHolder) reallyView.getTag();
        }
        bindView(viewHolder, getGameItem(position));
        return reallyView;
    }

    abstract void bindView(ViewHolder viewHolder, GameItem gameItem);

    class ViewHolder {
        // 图片
        ImageView logoImage;
        // 标题
        TextView titleText;
        // 描述文字
        TextView descText;

    }
}
