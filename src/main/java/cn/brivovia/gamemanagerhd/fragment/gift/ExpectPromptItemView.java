/*
 * Renders one upcoming-game list row: rank badge, name, category, hot value, a summary built from
 * the modify time and operation status, and a follow button. bindItem fills the views from the
 * GameItem. When a FollowStateNotifier was set beforehand, bindItem also registers the row under
 * the game id; the notifier then calls onFollowStateChanged, which passes matching ids on to
 * setState and refreshButton. Rebinding a reused row unregisters the previous id first. Button
 * taps go to the listener's onItemClick, taps on the row itself to onItemAction.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.FollowStateNotifier;
import cn.brivovia.gamemanagerhd.fragment.widget.GameItemListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 即将上线的游戏
 */
public class ExpectPromptItemView extends RelativeLayout implements View.OnClickListener, FollowStateNotifier.GameFollowListener {

    private ImageView logoImage;
    private TextView titleView;
    private TextView hotValueView;
    private TextView summaryView;
    private TextView statusView;
    private Button actionButton;
    private GameItem gameItem;

    /**
     * Follow state; refreshButton handles only -1 and 1, and any other value leaves the button as
     * it was.
     */
    private int state;

    /**
     * Kept after binding so unbindItem unregisters the same id it registered, and so follow
     * changes for other games are ignored.
     */
    private long gameId;

    private FollowStateNotifier stateManager;

    private GameItemListener actionListener;

    // 排名数字
    private TextView rankNumView;
    // 排名背景
    private ImageView cornerMark;
    // 排名
    private int rank;

    /**
     * Used through buildSummary: the full pattern parses the stored timestamp and the short one
     * reformats it for display.
     */
    private DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    private Context context;
    private int orangeColor;

    public ExpectPromptItemView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ExpectPromptItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ExpectPromptItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void setGiftViewStateManager(FollowStateNotifier stateManager) {
        this.stateManager = stateManager;
    }

    public ImageView getLogoImageView() {
        return logoImage;
    }

    private void initViews() {
        inflate(getContext(), R.layout.expect_prompt_item, this);
        setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);

        Resources res = getResources();
        int padH = res.getDimensionPixelOffset(R.dimen.item_padding_horizontal);
        int padV = res.getDimensionPixelOffset(R.dimen.item_padding_vertical);
        // Padding is applied only on the right and bottom edges.
        setPadding(0, 0, padH, padV);
        setMinimumHeight(res.getDimensionPixelSize(R.dimen.item_min_height));
        setMinimumWidth(res.getDimensionPixelSize(R.dimen.item_min_width));

        logoImage = (ImageView) findViewById(R.id.logoImage);
        titleView = (TextView) findViewById(R.id.title);
        hotValueView = (TextView) findViewById(R.id.hot_value);
        summaryView = (TextView) findViewById(R.id.summary);
        statusView = (TextView) findViewById(R.id.opera_status);
        cornerMark = (ImageView) findViewById(R.id.corner_mark);
        rankNumView = (TextView) findViewById(R.id.rank_num_tv);

        actionButton = (Button) findViewById(R.id.button);
        // The button reports the row, the tapped view, the item and the rank field to onItemClick;
        // nothing happens until a listener is set.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemClick(ExpectPromptItemView.this, v, gameItem, rank,null);
                }
            }
        });
        orangeColor = getContext().getResources().getColor(R.color.orange);
    }

    /**
     * The row's own click listener is installed only for a non-null listener; passing null later
     * leaves it installed, but onClick then does nothing.
     */
    public void setOnActionClickListener(GameItemListener listener) {
        actionListener = listener;
        if (listener != null) {
            setOnClickListener(this);
        }
    }

    public void bindItem(GameItem item, int rank) {
        // The old game id is unregistered before the item is replaced, so a reused row stops
        // receiving follow changes for its previous game.
        if (gameItem != null) {
            unbindItem();
        }

        gameItem = item;
        if (item != null) {
            // Rank is zero-based and shown plus one; single-digit labels get 4 pixels of left
            // padding, e.g. rank 8 shows 9 padded and rank 9 shows 10 unpadded.
            if (rank + 1 < 10) {
                rankNumView.setPadding(4, 0, 0, 0);
            } else {
                rankNumView.setPadding(0, 0, 0, 0);
            }
            rankNumView.setText((rank + 1) + "");
            // Ranks 0 to 2 get their own badge images, and all later ranks share one.
            if (rank == 0) {
                cornerMark.setImageResource(R.drawable.tag_rank_no1);
            } else if (rank == 1) {
                cornerMark.setImageResource(R.drawable.tag_rank_no2);
            } else if (rank == 2) {
                cornerMark.setImageResource(R.drawable.tag_rank_no3);
            } else {
                cornerMark.setImageResource(R.drawable.tag_rank);
            }
            // Read before the registration below, which uses it as the key.
            gameId = gameItem.getLongValue("game:id");

            String gameName = item.getStringValue("game:name");
            String operationStatus = item.getStringValue("game:operationStatus");
            String modifyTime = item.getStringValue("game:modifyTime");
            String category = item.getStringValue("game:category");
            long hotValue = item.getLongValue("game:hotValue");

            titleView.setText(gameName);
            statusView.setText(category);
            hotValueView.setText("热度：" + hotValue);
            CharSequence summary = buildSummary(modifyTime, operationStatus);
            // An empty string replaces a missing summary so a reused row does not keep the
            // previous game's text.
            if (summary != null) {
                summaryView.setText(summary);
            } else {
                summaryView.setText("");
            }
            if (stateManager != null) {
                stateManager.registerListener(gameId, this);
            }
        }
    }

    /**
     * Returns null when either value is missing or the time fails to parse. The short pattern
     * always yields 11 characters, so start is 13, just past the two spaces, and only the
     * operation status is coloured orange.
     */
    private CharSequence buildSummary(String modifyTime, String operationStatus) {
        if (modifyTime != null) {
            try {
                Date date = fullDateFormat.parse(modifyTime);
                modifyTime = shortDateFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                modifyTime = null;
            }
        }
        CharSequence result = null;
        if (operationStatus != null && modifyTime != null) {
            String total = modifyTime + "  " + operationStatus;
            SpannableStringBuilder style = new SpannableStringBuilder(total);
            int start = modifyTime.length() + 2;
            int end = total.length();
            style.setSpan(new ForegroundColorSpan(orangeColor), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            result = style;
        }
        return result;
    }

    /**
     * Ignored until an item is bound, so a state arriving for an unbound row is dropped.
     */
    public void setState(int state) {
        if (gameItem != null) {
            this.state = state;
            refreshButton();
        }
    }

    private void refreshButton() {
        switch (state) {
            case -1:
                actionButton.setText("关注");
                actionButton.setBackgroundResource(R.drawable.btn_bg_primary_selector);
                actionButton.setTextColor(getResources().getColor(R.color.btn_text_color));
                actionButton.setEnabled(true);
                break;
            case 1:
                actionButton.setText("已关注");
                actionButton.setBackgroundResource(R.drawable.btn_bg_default_selector);
                actionButton.setTextColor(getResources().getColor(R.color.btn_text_color_inverse_disabled));
                actionButton.setEnabled(false);
                break;
        }
    }

    /**
     * Only unregisters from the notifier; the bound item and id stay set.
     */
    public void unbindItem() {
        if (stateManager != null) {
            stateManager.unregisterListener(gameId, this);
        }
    }

    @Override
    public void onClick(View v) {
        if (actionListener != null) {
            actionListener.onItemAction(v, gameItem);
        }
    }

    @Override
    public void onFollowStateChanged(long followId, int state) {
        // The notifier may report any game, so only the bound game id changes this row.
        if (followId == gameId) {
            setState(state);
        }
    }
}
