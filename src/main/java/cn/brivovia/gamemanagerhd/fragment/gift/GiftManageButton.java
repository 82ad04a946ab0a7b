/*
 * A tab header button whose tag picks which message it posts through MessagePump. On the followed
 * and gift tabs each tap flips the label between the manage and complete strings and posts the
 * matching manager or complete message. On the upgrade tab a tap sets the upgrade-all label and
 * posts UPGRADE_ALL_GAMES. Callers set the public per-tab visibility fields and apply one with the
 * setTab methods, and the setVisibility override turns every value except VISIBLE into INVISIBLE.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;

public class GiftManageButton extends Button implements View.OnClickListener {

    // 管理和完成两个状态
    public CharSequence defaultText; // 默认初始text值
    /**
     * Both text fields capture whatever label the super constructor left, taken from XML
     * attributes where they are given.
     */
    public CharSequence originalText;
    /**
     * Visibility applied for each tab; all start INVISIBLE and, being public, are set from
     * outside.
     */
    public int followedVisibility = INVISIBLE; // 已关注
    public int giftVisibility = INVISIBLE; // 礼包
    public int upgradeVisibility = INVISIBLE; // 一键升级

    public GiftManageButton(Context context) {
        super(context);
        init();
    }

    public GiftManageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GiftManageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout params are rebuilt on each configuration change, so the right margin is re-read
        // from resources for the new configuration. As RelativeLayout rules, they align the button
        // to the parent's right edge, vertically centred.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, getResources().getDimensionPixelOffset(R.dimen.my_tab_padding), 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        setLayoutParams(params);
    }

    public void setTabFollowedCurrentState() {
        setVisibility(followedVisibility);
    }

    public void setTabGiftCurrentState() {
        setVisibility(giftVisibility);
    }

    public void setTabUpgradeCurrentState() {
        // The upgrade visibility is applied only when the tag is the upgrade string; otherwise the
        // call does nothing.
        if (getResources().getString(R.string.upgrade).equals(getTag())) {
            setVisibility(upgradeVisibility);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // GONE is mapped to INVISIBLE, so hiding the button keeps its space in the layout.
        if (visibility == VISIBLE) {
            super.setVisibility(visibility);
        } else {
            super.setVisibility(INVISIBLE);
        }
    }

    private void init() {
        setOnClickListener(this);
        defaultText = getText();
        originalText = getText();
    }

    /**
     * v is this button, so its own tag selects the tab. A label that is neither the manage nor the
     * complete string matches no branch, and the tap does nothing. The upgrade branch does not
     * toggle, so repeated taps post the message again.
     */
    @Override
    public void onClick(View v) {
        // 根据tag区分事件
        if (getResources().getString(R.string.mine_tab_like_tag).equals(v.getTag())) {
            // 我的关注
            if (getText().equals(getResources().getString(R.string.mine_toggle_manager_text))) {
                setText(getResources().getString(R.string.mine_toggle_complete_text));
                MessagePump.getInstance().post(Message.Type.GIFT_FOLLOWED_MANAGER, null);

            } else if (getText().equals(getResources().getString(R.string.mine_toggle_complete_text))) {
                setText(getResources().getString(R.string.mine_toggle_manager_text));
                MessagePump.getInstance().post(Message.Type.GIFT_FOLLOWED_COMPLETE, null);
            }
        } else if (getResources().getString(R.string.mine_tab_gift_tag).equals(v.getTag())) {
            // 礼包
            if (getText().equals(getResources().getString(R.string.mine_toggle_manager_text))) {
                setText(getResources().getString(R.string.mine_toggle_complete_text));
                MessagePump.getInstance().post(Message.Type.GIFT_LOCAL_MANAGER, null);

            } else if (getText().equals(getResources().getString(R.string.mine_toggle_complete_text))) {
                setText(getResources().getString(R.string.mine_toggle_manager_text));
                MessagePump.getInstance().post(Message.Type.GIFT_LOCAL_COMPLETE, null);
            }

        } else if (getResources().getString(R.string.upgrade).equals(v.getTag())) {
            // 一键升级
            setText(getResources().getString(R.string.games_upgrade_label_upgrade_all));
            MessagePump.getInstance().post(Message.Type.UPGRADE_ALL_GAMES, null);
        }

    }
}
