/*
 * A RelativeLayout that shows a titled ranking panel, with a badge image and a list that is filled
 * page by page from a data key. A caller sets the host fragment, and optionally an image loader
 * and a statistics code, then calls loadRankList. That call builds a DownloadClickListener and an
 * inner paged adapter whose ParamsProvider packs the type, a refresh flag, the page index and the
 * page size into each request. The adapter caps the row count at maxItemCount and numbers each row
 * from one. Scrolling pauses the shared image loader and an idle list resumes it. Badge visibility
 * is recomputed at construction and on every configuration change, from orientation, device class
 * and this view's content description.
 */
package cn.brivovia.gamemanagerhd.fragment.rank;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.ParamsProvider;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadClickListener;
import cn.brivovia.gamemanagerhd.fragment.util.PagedGameItemAdapter;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;
import cn.brivovia.gamemanagerhd.ui.drawable.ColorStripeDrawable;
import cn.brivovia.gamemanagerhd.util.ViewUtil;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

public class RankListView extends RelativeLayout implements AbsListView.OnScrollListener {

    private TextView title;
    private ImageView badgeView;
    private ListView listView;
    /**
     * Created in loadRankList when none was injected. onScrollStateChanged calls it without a null
     * check, so it must be set before any scroll event arrives.
     */
    protected ImageAsyncLoader imageLoader;

    /**
     * Replaced on each loadRankList call. Row click handlers read this field at click time, so
     * rows built earlier send clicks to the latest listener.
     */
    protected DownloadClickListener loader;

    private int displayOptions = 227;

    /**
     * Upper bound applied by RankAdapter.getCount: with the default 100 and 130 loaded items, the
     * list shows 100 rows.
     */
    private int maxItemCount = 100;

    public DataKey getDataKey() {
        return dataKey;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Assigned by loadRankList and exposed by the getters above; both stay null until the first
     * load.
     */
    private DataKey dataKey;

    private String moduleName;
    private String statisCode;

    /**
     * Captured by the DownloadClickListener when loadRankList runs, so setHostFragment must come
     * before loadRankList to take effect.
     */
    private Fragment hostFragment;

    public RankListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor ends in initView, so the child views exist before any setter touches
        // title, badgeView or listView.
        initView();
    }

    public RankListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RankListView(Context context) {
        super(context);
        initView();
    }

    /**
     * 图片显示的配置选项
     */
    public int getDisplayOptions() {
        return displayOptions;
    }

    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    /**
     * 排行最大数量
     */
    public int getMaxItemCount() {
        return maxItemCount;
    }

    public void setMaxItemCount(int maxItemCount) {
        this.maxItemCount = maxItemCount;
    }

    public void setImageLoader(ImageAsyncLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setStatisCode(String statisCode) {
        this.statisCode = statisCode;
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation may have changed, so the badge rule is evaluated again.
        updateBadgeVisibility();
    }

    /**
     * A null content description matches neither case. In
     * portrait, a description matching neither case leaves the badge's current visibility
     * unchanged, so only landscape forces GONE.
     */
    private void updateBadgeVisibility() {
        // 竖屏
        if (ViewUtil.isPortraitScreen2(getContext())) {
            // Worked case: a phone in portrait whose description is the new-games string shows the
            // badge, and the same view turned to landscape falls to the else branch and hides it.
            if (getResources().getString(R.string.test_game_rank_list_net_games).equals(getContentDescription()) &&
                    ViewUtil.isTablet2(getContext())) {
                badgeView.setVisibility(VISIBLE);
            } else if (getResources().getString(R.string.test_game_rank_list_new_games).equals(getContentDescription()) &&
                    !ViewUtil.isTablet2(getContext())) {
                badgeView.setVisibility(VISIBLE);
            }
        } else {// 横屏
            // In landscape only the net-games description on a non-tablet keeps the badge visible;
            // every other combination, including a null description, sets GONE.
            if (getResources().getString(R.string.test_game_rank_list_net_games).equals(getContentDescription()) &&
                    !ViewUtil.isTablet2(getContext())) {
                badgeView.setVisibility(VISIBLE);
            } else {
                badgeView.setVisibility(GONE);
            }
        }
    }

    private void initView() {
        // Attaches the layout's children directly to this view, so the findViewById lookups below
        // resolve against them.
        inflate(getContext(), R.layout.rank_list_view, this);

        title = (TextView) findViewById(R.id.title);
        badgeView = (ImageView) findViewById(R.id.swap);
        listView = (ListView) findViewById(R.id.listview);
        // The ListView shows this view in place of the rows while its adapter reports zero items.
        View empty = findViewById(android.R.id.empty);
        listView.setEmptyView(empty);
        ColorStripeDrawable divider = ColorStripeDrawable.createDefault(getContext());
        listView.setDivider(divider);
        listView.setOnScrollListener(this);
        // Must run after badgeView is found. A content description given as a layout attribute is
        // applied by the View constructor, so the rule already sees it here.
        updateBadgeVisibility();
    }

    /**
     * Returns -1 when there is no list, the same sentinel setSelection ignores, so a stored -1
     * restores as a no-op.
     */
    public int getFirstVisiblePosition() {
        return listView == null ? -1 : listView.getFirstVisiblePosition();
    }

    public void setSelection(int position) {
        if (listView != null && position != -1) {
            listView.setSelection(position);
        }
    }

    public void setHostFragment(Fragment fragment) {
        hostFragment = fragment;
    }

    public void setTitle(CharSequence text) {
    	title.setText(text);
    }
    
    public CharSequence getTitle() {
    	return title.getText();
    }

    public void setBadgeOnClick(View.OnClickListener listener) {
        badgeView.setOnClickListener(listener);
    }

    public void setBadgeViewVisible() {
        badgeView.setVisibility(VISIBLE);
    }

    /**
     * isShown is false when the badge or any ancestor is not visible, or the view is detached, and
     * in that case callers get null.
     */
    public ImageView getBadgeView() {
        if (badgeView.isShown()) {
            return badgeView;
        }
        return null;
    }

    /**
     * Each call replaces the click listener and the adapter, so the list starts again from its
     * first page. The final type and refresh values are captured for every later page request.
     */
    public void loadRankList(DataKey dataKey, String moduleName, final int type, final boolean refresh) {
        if (imageLoader == null) {
            imageLoader = new ImageAsyncLoader(getContext());
        }

        this.dataKey = dataKey;
        this.moduleName = moduleName;

        // Uses whatever hostFragment and statisCode hold at this moment; later calls to their
        // setters do not reach this listener.
        loader = new DownloadClickListener(hostFragment, this.dataKey, this.moduleName, statisCode);

        // Inflated against listView only for its layout parameters and left unattached; the paged
        // adapter receives it as its footer.
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.listview_loading_footer, listView, false);
        RankAdapter adapter = new RankAdapter(dataKey, moduleName, new ParamsProvider() {
            @Override
            public DataKeyWithParams createParams(DataKey dataKey, int currentPageIndex, int pageSize) {
                // The boolean travels as 1 or 0 in the second parameter slot.
                int f = refresh ? 1 : 0;
                DataKeyWithParams params = new DataKeyWithParams(dataKey);
                params.setParams(type, f, currentPageIndex, pageSize);
                return params;
            }

            @Override
            public int getPosition(DataKeyWithParams key) {
                // Reads the third parameter, which is the page index in the order passed to
                // setParams above, so the two must stay in step. For example, type 3, refresh
                // true, page 2 and size 20 give [3, 1, 2, 20], and this returns 2.
                return (Integer) key.getParams()[2];
            }
        }, footer);
        // 20 rows per request; with the default cap of 100, only rows from the first five pages
        // can appear.
        adapter.setPageSize(20);
        adapter.setImageLoader2(imageLoader);
        adapter.setDownloadClickListener(loader);
        listView.setAdapter(adapter);
    }

    /**
     * An inner class, so it reads maxItemCount and loader from the enclosing view each time they
     * are used.
     */
    private class RankAdapter extends PagedGameItemAdapter {

        public RankAdapter(DataKey dataKey, String moduleName,
                           ParamsProvider paramsProvider, View footerView) {
            super(dataKey, moduleName, paramsProvider, footerView);
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // For example, 120 loaded items with a cap of 100 gives 100, so the ListView never
            // asks for positions 100 to 119.
            return count > maxItemCount ? maxItemCount : count;
        }

        /**
         * Cached as the row's tag so that recycled rows skip the findViewById lookups.
         */
        class ItemHolder {
            TextView indexView;
            GamePromptItemView gameItemView;

            ItemHolder(TextView index, GamePromptItemView game) {
                indexView = index;
                gameItemView = game;
            }
        }

        @Override
        public View createItemView(int position, View convertView, ViewGroup parent) {
        	if (convertView == null) {
        		// The row view and its click listener are created only when there is nothing to
        		// recycle. The listener takes the holder from the tag at click time, so it uses
        		// the game most recently bound to that row.
        		convertView = View.inflate(RankListView.this.getContext(), R.layout.rank_item_view, null);
        		convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemHolder holder = (ItemHolder) v.getTag();
                        GameItem gameItem = holder.gameItemView.getData();
                        loader.onItemClick(v, gameItem);
                    }
                });
        		TextView index = (TextView) convertView.findViewById(R.id.index);
        		GamePromptItemView game = (GamePromptItemView) convertView.findViewById(R.id.game_item);
                bindItemView(game);
                // Keeps the inner item view from consuming taps, so the row's own click listener
                // receives them.
                game.setClickable(false);
                convertView.setTag(new ItemHolder(index, game));
        	}

            // Set on every bind, because a recycled row may last have held the other parity.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_rank_selector);
            } else {
                convertView.setBackgroundResource(R.drawable.list_rank_alternative_selector);
            }

            ItemHolder holder = (ItemHolder) convertView.getTag();
            // The shown rank is one-based: position 0 displays "1".
            String idx = String.valueOf(position + 1);
            holder.indexView.setText(idx);
            bindItemData(holder.gameItemView, position);
            return convertView;
        }
    }

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pauses the loader during touch scrolling and flinging, and resumes it once the list is
        // idle.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            imageLoader.resume();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            imageLoader.pause();
            break;
        }
	}

    /**
     * Required by OnScrollListener; nothing here depends on scroll positions.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

}
