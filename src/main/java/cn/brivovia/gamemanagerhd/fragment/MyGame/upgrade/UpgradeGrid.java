/*
 * Renders upgrade items in a StaggeredGridView and turns row actions into calls on an
 * UpgradeActionListener. createView inflates the root once, then installs a fresh UpgradeAdapter
 * that keeps the given list by reference and edits it directly. Each row has an upgrade button and
 * a clickable detail title that expands a description ending in an IgnoreSpan link. Upgrade and
 * ignore clicks remove the row from the list before the listener is told. The UPGRADE_ALL_GAMES
 * message, or onClick, starts upgrades for every remaining item and empties the list, which
 * requires that createView has already run.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.MyGame.GameStats;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.ui.StaggeredGridView.StaggeredGridView;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;

import java.util.List;

public class UpgradeGrid implements View.OnClickListener, MessageReceiver {

    private LayoutInflater inflater;
    private View rootView;
    private Context context;
    private StaggeredGridView gridView;
    
    private PackageManager packageManager;

    private UpgradeActionListener listener;

    public UpgradeGrid(Context context, UpgradeActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        packageManager = this.context.getPackageManager();
        this.listener = listener;
        // Registers with the MessagePump singleton at construction, so each grid instance receives
        // UPGRADE_ALL_GAMES.
        MessagePump.getInstance().addListener(Message.Type.UPGRADE_ALL_GAMES, this);
    }
    
    /**
     * Does nothing before createView. setItems calls notifyDataSetChanged again after swapping the
     * list, so the new list is what gets drawn.
     */
    public void updateItems(List<UpgradeItem> items) {
        if (gridView == null || gridView.getAdapter() == null)
            return;
        
        UpgradeAdapter upgradeAdapter = (UpgradeAdapter) gridView.getAdapter();
        upgradeAdapter.notifyDataSetChanged();
        upgradeAdapter.setItems(items);
    }

    public View createView(List<UpgradeItem> items) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.main_my_games_all_games_upgrade_detail_grid, null);
            gridView = (StaggeredGridView) rootView.findViewById(R.id.grid);
        }
        // The adapter constructor sets itself as the grid's scroll listener, so gridView must
        // already exist, which the inflation above ensures.
        UpgradeAdapter adapter = new UpgradeAdapter();
        gridView.setAdapter(adapter);
        adapter.setItems(items);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        upgradeAll();
    }

    /**
     * Pulls items off the front of the adapter's list until it is empty and starts each upgrade on
     * the calling thread, whatever the result. cnt is taken first, so with 3 items the report
     * sends 3 while the list ends empty.
     */
    private void upgradeAll() {
        if (gridView.getAdapter() != null) {
            UpgradeAdapter adapter = (UpgradeAdapter) gridView.getAdapter();
            List<UpgradeItem> items = adapter.getItems();
            int cnt = items.size();
            while (items.size() > 0)
                UpgradeDownloadHelper.startUpgrade(items.remove(0));
            adapter.notifyDataSetChanged();

			GameStats.report("btn_upgradeall", "wdyx_kgxyx", cnt);
        }
    }

    /**
     * Serves the rows and handles their clicks. It also tracks the one detail panel that is
     * currently expanded.
     */
    class UpgradeAdapter extends BaseAdapter implements View.OnClickListener, IgnoreSpan.SpanClickListener,
            StaggeredGridView.OnScrollListener
    {

        UpgradeAdapter() {
        	gridView.setOnScrollListener(this);
        }
        
        private List<UpgradeItem> items;
        
        public void setItems(List<UpgradeItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}
        
        public List<UpgradeItem> getItems() {
            return items;
        }

        
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        

        /**
         * Recycles row views through the ItemHolder tag. position is rewritten on every bind, so
         * click handlers always read the row's current index.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.main_my_games_all_games_upgrade_detail_grid_item, null);

                ItemHolder holder = new ItemHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.oldVersionView = (TextView) convertView.findViewById(R.id.tv_old_ver);
                holder.newVersionView = (TextView) convertView.findViewById(R.id.tv_new_ver);
                holder.detailTitleView = (TextView) convertView.findViewById(R.id.tv_detail_title);
                holder.detailView = (TextView) convertView.findViewById(R.id.tv_detail);
                holder.upgradeButton = (Button) convertView.findViewById(R.id.btn_upgrade);
                holder.divider = convertView.findViewById(R.id.grid_line_right);
                convertView.setTag(holder);
            }

            ItemHolder holder = (ItemHolder) convertView.getTag();
            holder.position = position;
            holder.upgradeButton.setTag(holder);
            holder.upgradeButton.setOnClickListener(this);

            UpgradeItem appItem = (UpgradeItem) getItem(position);
            holder.titleView.setText(appItem.appInfo.path);
            Drawable appIcon = PackageUtil.loadIcon(packageManager, appItem.appInfo.packageInfo.applicationInfo);
            holder.icon.setImageDrawable(appIcon);
            
            String oldVersionStr = context.getString(R.string.current)+"  "+appItem.appInfo.packageInfo.versionName;
            holder.oldVersionView.setText(oldVersionStr);
            String newVersionStr = context.getString(R.string.upgrade)+"  "+appItem.appInfo.extra.label;
            holder.newVersionView.setText(newVersionStr);
            View divider = holder.divider;
            // Hides the right divider on the last column. With 3 columns, positions 2, 5 and 8 are
            // hidden because 3, 6 and 9 divide evenly. parent must be a StaggeredGridView.
            if((position+1) % ((StaggeredGridView)parent).getColumnCount()==0){
                divider.setVisibility(View.GONE);
            }else{
                divider.setVisibility(View.VISIBLE);
            }
            bindDetail(holder, appItem);
            return convertView;
        }

        /**
         * The title reads the chosen label plus the formatted extra.createTime in parentheses. The
         * body is the description, then "\n \n", then the tips text, then a newline, or only the
         * tips text when the description is empty. For a description of "Fix bugs" (8 chars), the
         * tips text starts at index 11, and only that range gets the IgnoreSpan.
         */
        private void bindDetail(ItemHolder holder, UpgradeItem appItem) {
            String length = CommonUtil.formatFileSize(appItem.appInfo.extra.createTime);
            StringBuilder builder = new StringBuilder();
            String des = appItem.appInfo.extra.dataPath;//取得更新描述作为忽略更新弹出项标题
            // 如果没有更新描述
            if (des.length() == 0)
                builder.append(context.getString(R.string.no_upgrade_desc));// 如果没有更新描述，标题显示 “没有更新描述（13.23MB）”
            else
                builder.append(context.getString(R.string.upgrade_desc));// 如果有更新描述，标题显示 “应用 包括了以下改进（13.23MB）”

            builder.append("(").append(length).append(")");

            holder.detailTitleView.setText(builder.toString());// 设置忽略更新弹出项标题内容内容
            holder.detailTitleView.setOnClickListener(this);
            holder.detailTitleView.setTag(holder);

            String tips = context.getString(R.string.ignore_this_upgrade_tips);// 弹出项默认提示（如果选择忽略此更新，请点此）

            builder = new StringBuilder();// 忽略更新弹出项内容

            SpannableString textView;// 如果有更新内容，显示更新内容+空行+更新提示，否则只显示更新提示

            if (des.length() > 0)
                builder.append(des).append("\n \n");// 更新功能描述+空行

            builder.append(tips).append("\n");// 默认更新提示+换行

            String desc = builder.toString();

            int start = desc.indexOf(tips);// 取得默认更新提示在更新功能描述中的下标，如果有更新功能描述，则下标不为0
            IgnoreSpan span = null;
            span = new IgnoreSpan(tips, this);// 忽略此更新

            textView = new SpannableString(desc);// 更新内容
            textView.setSpan(span, start, start + tips.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);// 只让默认更新提示部分可点击

            holder.detailView.setText(textView);// 将展开的item中的textview填充更新提示内容
            holder.detailView.setTag(holder);
            // Every bind starts collapsed, so a recycled view never shows a previous row's
            // expanded detail.
            holder.detailView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Button is tested first because Button is itself a TextView.
            if (v instanceof Button) {
                upgradeClicked(v);
            } else if(v instanceof TextView){
                toggleDetail((TextView)v);
            }
        }

        // 滚动时收起已展开的详情
        @Override
        public void onScrollChanged() {
            hideDetail();
        }

        
        /**
         * LinkMovementMethod is set only while the detail is visible, which is what lets the
         * IgnoreSpan receive taps. Expanding a row also collapses the previously expanded one
         * through showDetail. The stats report is skipped when the stored position no longer fits
         * the list.
         */
        private void toggleDetail(TextView v){
            if (v.getTag() == null)
                return;
            ItemHolder holder = (ItemHolder) v.getTag();
            if (holder.detailView.getVisibility() == View.GONE) {
                holder.detailView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.detailView.setVisibility(View.VISIBLE);
                holder.detailTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_upgrade_item_detail_close, 0);
                showDetail(holder);
				
				if (holder.position < items.size()) {
					GameStats.reportWithGame("btn_clickgamerow", "wdyx_kgxyx", items.get(holder.position));
				}
            } else {
                holder.detailView.setMovementMethod(null);
                holder.detailView.setVisibility(View.GONE);
                holder.detailTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_upgrade_item_detail_open, 0);
            }
        }
        
        private TextView detailView;// 忽略更新的弹出项
        private TextView detailButton;// 忽略更新的标题点击触发的提示项

        // 记录当前展开的详情，并收起之前展开的那一项
        public void showDetail(ItemHolder holder) {
            if (detailView != null && detailView != holder.detailView) {
                detailView.setVisibility(View.GONE);
                detailView.setMovementMethod(null);
                detailButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_upgrade_item_detail_open, 0);
            }

            detailView = holder.detailView;// 设置忽略更新的弹出项
            detailButton = holder.detailTitleView;// 设置忽略更新的标题背景
        }
        
        // 收起当前展开的忽略更新详情
        public void hideDetail(){
            // References are kept after collapsing, so later calls just hide the same views again.
            if (detailView != null) {
                detailView.setVisibility(View.GONE);
                detailView.setMovementMethod(null);
            }
            
            if(detailButton != null)
                detailButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_upgrade_item_detail_open, 0);
        }

        /**
         * The bounds check guards against a holder whose position is past the end after earlier
         * removals. The row leaves the shared list before the listener starts the upgrade
         * asynchronously.
         */
        private void upgradeClicked(View v) {
            if (v.getTag() == null)
                return;
            int pos = ((ItemHolder) v.getTag()).position;
            if (pos < items.size()) {

                UpgradeItem appItem = items.get(pos);

                items.remove(pos);
                notifyDataSetChanged();

                if (listener != null)
                    listener.onUpgrade(appItem);
				
				GameStats.reportWithGame("btn_upgrade", "wdyx_kgxyx", appItem);
            }
        }

        /**
         * The widget is the detail TextView, tagged with its holder in bindDetail. The row is
         * removed before onIgnore persists the choice.
         */
        @Override
        public void onSpanClick(View widget) {
            if (widget.getTag() == null)
                return;
            ItemHolder holder = (ItemHolder) widget.getTag();

            UpgradeItem appItem = items.get(holder.position);
            items.remove(holder.position);
            notifyDataSetChanged();

            if (listener != null)
                listener.onIgnore(appItem);
			
			GameStats.reportWithGame("btn_ignore", "wdyx_kgxyx", appItem);
        }

    }

    /**
     * Caches a row's child views. position is reset on every getView.
     */
    class ItemHolder {
        ImageView icon;
        TextView titleView;
        TextView oldVersionView;
        TextView newVersionView;
        TextView detailTitleView;
        TextView detailView;
        Button upgradeButton;
        int position;
        View divider;
    }

    /**
     * After upgradeAll the list is empty, so a count of 0 is posted.
     */
    @Override
    public void onReceiveMessage(Message m) {
        switch (m.type) {
            case UPGRADE_ALL_GAMES: {
                upgradeAll();
                MessagePump.getInstance().post(Message.Type.UPDATE_UPGRADE_APP_COUNT, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Both methods are called after the row is already gone from the shared list.
     */
    interface UpgradeActionListener {
        void onUpgrade(UpgradeItem item);

        void onIgnore(UpgradeItem item);
    }
}
