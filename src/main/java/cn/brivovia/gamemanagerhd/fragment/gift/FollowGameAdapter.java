/*
 * Shows each followed game as a grid cell with its logo, name, up to three latest news titles and,
 * in manage mode, a cancel-follow button. Row data comes from setGiftItems as string maps, and
 * news lists come later from setGameNewsMap, keyed by the same game-id string that getGameId
 * reads. getView caches each cell's child views in a ViewHolder, then bindItem fills the cell from
 * both sources. Manage mode is switched on and off only by MessagePump messages, each of which
 * rebinds every visible cell.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.persistence.InterestedGamePersistHelper;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.fragment.GameDetailFragment;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;

import java.util.HashMap;
import java.util.List;

/**
 * 我的关注游戏列表 Adapter
 */
public class FollowGameAdapter extends GiftBaseAdapter implements MessageReceiver {

    /**
     * Rows of the followed list, each a map whose "interested_game_*" keys are read back through
     * persistHelper; null means no rows, so getCount returns 0.
     */
    private List<HashMap<String, String>> giftItems;

    private InterestedGamePersistHelper persistHelper;

    private MessagePump messageCenter;

    /**
     * Game-id string to news items; null until the news query finishes, and while null every cell
     * shows the default gift text and its news area stays disabled.
     */
    private HashMap<String, List<GameItem>> gameNewsMap;

    private LayoutInflater inflater = null;

    /**
     * When true, bindItem disables both click areas and shows the cancel button on every cell.
     */
    private boolean manageMode = false;

    /**
     * %d takes the game id in openNewsPage.
     */
    private String newsUrlFormat = "module=news&src=gid&type=netgame&gid=%d";

    /**
     * Registers for the three manage-mode message types that onReceiveMessage handles.
     */
    public FollowGameAdapter(Context context) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        persistHelper = (InterestedGamePersistHelper) InterestedGamePersistHelper.getHelper("interested_games_list");
        messageCenter = MessagePump.getInstance();
        messageCenter.addListener(Message.Type.GIFT_FOLLOWED_COMPLETE, this);
        messageCenter.addListener(Message.Type.GIFT_FOLLOWED_MANAGER, this);
        messageCenter.addListener(Message.Type.GIFT_CANCEL_MANAGER, this);
    }

    /**
     * The list is stored as given and its elements are used as HashMap<String, String>. Passing
     * false lets a caller pair this with setGameNewsMap and refresh only once, as MyFollowFragment
     * does when the list is empty.
     */
    public void setGiftItems(List giftItems, boolean requestLayout) {
        this.giftItems = giftItems;
        if (requestLayout) {
            notifyDataSetChanged();
        }
    }

    public void setGameNewsMap(HashMap<String, List<GameItem>> gameNewsMap, boolean requestLayout) {
        this.gameNewsMap = gameNewsMap;
        if (requestLayout) {
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return giftItems == null ? 0 : giftItems.size();
    }

    /**
     * Gives the id as a string, the form used as the key into gameNewsMap.
     */
    public String getGameId(int position) {
        return giftItems.get(position).get("interested_game_id");
    }

    public long getItemId(int position) {
        return 0;
    }

    public Object getItem(int position) {
        return getGameId(position);
    }

    /**
     * The parent must be a GridView, because its column count is read on every call and the
     * divider rule in bindItem depends on it.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.follow_game_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_game_logo);
            holder.title = (TextView) convertView.findViewById(R.id.tv_name);
            holder.headLayout = (RelativeLayout) convertView.findViewById(R.id.head);
            holder.giftInfoLayout = (RelativeLayout) convertView.findViewById(R.id.layout_gift_info);
            holder.gift1View = (TextView) convertView.findViewById(R.id.tv_gift_1);
            holder.gift2View = (TextView) convertView.findViewById(R.id.tv_gift_2);
            holder.gift3View = (TextView) convertView.findViewById(R.id.tv_gift_3);
            holder.cancelButton = (ImageButton) convertView.findViewById(R.id.cancel_follow);
            holder.dividerView = convertView.findViewById(R.id.grid_line_right);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Must be set before bindItem runs, because the divider check divides by it.
        columnCount = ((GridView) parent).getNumColumns();
        bindItem(holder, position);
        return convertView;
    }

    /**
     * Binds every part of the cell each time, because recycled cells keep the text, listeners and
     * visibility from the row they last showed.
     */
    private void bindItem(ViewHolder holder, int position) {
        final HashMap<String, String> giftInfo = giftItems.get(position);
        // init game logo and game title
        String logoUrl = persistHelper.getStringValue(giftInfo, "interested_game_icon_url");
        imageLoader.loadImage(logoUrl, holder.icon);
        holder.title.setText(persistHelper.getStringValue(giftInfo, "interested_game_name"));
        // The listener captures this row's map, so a recycled cell opens the game it currently
        // shows; fragmentManager must already be set by the owning fragment.
        holder.headLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int gameId = persistHelper.getIntValue(giftInfo, "interested_game_id");
                GameDetailFragment.newInstance(gameId).show2(fragmentManager);
            }
        });
        // init gift titles (the top 3 latest)
        bindGiftInfo(holder, position);
        // init item click
        bindNewsClick(holder, giftInfo, position);
        // Runs after bindNewsClick, so manage mode overrides any enabling done there.
        if (manageMode) {
            holder.headLayout.setEnabled(false);
            holder.giftInfoLayout.setEnabled(false);
            bindCancelButton(holder, giftInfo);
        } else {
            holder.headLayout.setEnabled(true);
            holder.cancelButton.setVisibility(View.GONE);
        }

        // 每行最后一列不显示右侧分隔线
        if ((position + 1) % columnCount == 0) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Turns the news area on only when this game has at least one news item; a null map, a missing
     * key or an empty list leaves it disabled.
     */
    private void bindNewsClick(ViewHolder holder, final HashMap<String, String> giftInfo, int position) {
        if (gameNewsMap == null) {
            holder.giftInfoLayout.setEnabled(false);
        } else {
            String gameId = getGameId(position);
            List<GameItem> newsList = gameNewsMap.get(gameId);
            if (newsList == null || newsList.size() == 0) {
                holder.giftInfoLayout.setEnabled(false);
            } else {
                holder.giftInfoLayout.setEnabled(true);
                holder.giftInfoLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openNewsPage(persistHelper.getIntValue(giftInfo, "interested_game_id"),
                                persistHelper.getStringValue(giftInfo, "interested_game_name"));
                    }
                });
            }
        }
    }

    /**
     * getContext() must be an Activity here; MyFollowFragment builds this adapter with
     * getActivity().
     */
    private void openNewsPage(int gameId, String gameName) {
        Statistics.recordWithArgs("btn_morenews", new Object[] { gameId });
        ActionDispatcher.getInstance().startPageWithTitle((Activity) getContext(), String.format(newsUrlFormat, gameId),
                gameName);
    }

    /**
     * Fills up to three title slots from the game's news list, and shows the default text when
     * there is no map or no news for the game.
     */
    private void bindGiftInfo(ViewHolder holder, int position) {
        if (gameNewsMap == null) {
            showDefaultGiftInfo(holder);
        } else {
            String gameId = getGameId(position);
            List<GameItem> newsList = gameNewsMap.get(gameId);
            if (newsList != null && newsList.size() > 0) {
                int index = 0;
                // If fewer than three items exist, lower slots stay empty.
                holder.gift1View.setText(null);
                holder.gift2View.setText(null);
                holder.gift3View.setText(null);
                // Null entries are skipped without advancing index, so [null, A, B, C, D] puts A,
                // B and C into the three slots and ignores D.
                for (GameItem newsItem : newsList) {
                    if (newsItem == null) {
                        continue;
                    }
                    // Titles may carry HTML markup, which Html.fromHtml turns into styled text.
                    Spanned title = Html.fromHtml(newsItem.getStringValue("title"));
                    if (index == 0) {
                        holder.gift1View.setText(title);
                    } else if (index == 1) {
                        holder.gift2View.setText(title);
                    } else if (index == 2) {
                        holder.gift3View.setText(title);
                        break;
                    }
                    ++index;
                    if (index > 2) {
                        break;
                    }
                }
            } else {
                showDefaultGiftInfo(holder);
            }
        }

    }

    /**
     * Clears slots 2 and 3 as well, so a recycled cell does not keep titles from another game.
     */
    private void showDefaultGiftInfo(ViewHolder holder) {
        holder.gift1View.setText(context.getString(R.string.gift_latest_info_default_text));
        holder.gift2View.setText(null);
        holder.gift3View.setText(null);
    }

    /**
     * The click removes the game through InterestedGameManager, which posts
     * FOLLOW_OR_UNFOLLOW_GAME; MyFollowFragment reacts to that message by reloading the list.
     */
    private void bindCancelButton(ViewHolder holder, final HashMap<String, String> giftInfo) {
        // Only visible in manage mode
        holder.cancelButton.setVisibility(View.VISIBLE);
        holder.cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int gameId = persistHelper.getIntValue(giftInfo, "interested_game_id");
                InterestedGameManager.getInstance().unfollowById(gameId);
            }
        });
    }

    /**
     * Child views of one cell, looked up once on inflation and stored in the cell's tag.
     */
    final class ViewHolder {

        ImageView icon;

        TextView title;

        RelativeLayout headLayout;

        RelativeLayout giftInfoLayout;

        TextView gift1View;

        TextView gift2View;

        TextView gift3View;

        ImageButton cancelButton;

        View dividerView;
    }

    /**
     * Entering manage mode and both ways of leaving it set the flag and then rebind, so visible
     * cells switch their cancel buttons and click state at once.
     */
    @Override
    public void onReceiveMessage(Message message) {
        switch (message.type) {
            case GIFT_FOLLOWED_MANAGER:
                manageMode = true;
                notifyDataSetChanged();
                break;
            case GIFT_FOLLOWED_COMPLETE:
                manageMode = false;
                notifyDataSetChanged();
                break;
            case GIFT_CANCEL_MANAGER:
                manageMode = false;
                notifyDataSetChanged();
                break;
        }
    }

}
