/*
 * A paged game list adapter that builds GamePromptItemView rows and clears a row's game when the
 * list moves it to the scrap heap. Unless the caller passes one, the footer is a blank view as
 * wide as the list and list_loading_footer_height tall.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.fragment.ParamsProvider;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;

public class GamePromptListAdapter extends PagedGameItemAdapter implements AbsListView.RecyclerListener {
    private Context context;

    public GamePromptListAdapter(AbsListView listView, DataKey dataKey, String statName, ParamsProvider paramsProvider) {
        this(listView, dataKey, statName, paramsProvider, new LoadingFooterView(listView.getContext()));
    }

    public GamePromptListAdapter(AbsListView listView, DataKey dataKey, String statName,
            ParamsProvider paramsProvider, View footerView) {
        super(dataKey, statName, paramsProvider, footerView);
        // This replaces any recycler listener the list already had.
        listView.setRecyclerListener(this);
        this.context = listView.getContext();
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent) {
        // The view binding happens once per new view, while bindItemData runs for every position,
        // including reused views.
        GamePromptItemView view = (GamePromptItemView) convertView;
        if (view == null) {
            view = new GamePromptItemView(context);
            bindItemView(view);
        }
        bindItemData(view, position);
        return view;
    }

    /**
     * 当View有被回收到缓存中时，调用此方法
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        // Clearing the game keeps a scrapped row from holding the game it last showed.
        GamePromptItemView item = (GamePromptItemView) view;
        if (item != null) {
            item.clearGame();
        }
    }

    private static class LoadingFooterView extends View {
        
        public LoadingFooterView(Context context) {
            super(context);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width follows the parent's measure spec, and the height ignores the spec in
            // favour of the dimension resource.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = getResources().getDimensionPixelSize(R.dimen.list_loading_footer_height);
            setMeasuredDimension(width, height);
        }
    }
}
