/*
 * Shows a booked gift's state on a button and acts on taps. updateButtonState picks the label,
 * colours and enabled flag from the gift's expired, bookType and getGiftTime fields, and onClick
 * later dispatches on that label, so the text itself is the button's state. A tap on the available
 * label starts a request through GiftHttpDataHelper with this view as listener. onRequestComplete
 * then stores the returned codes on the gift, saves it and shows them, while onRequestError
 * reports the failure. setTextByState or setBookGift must run before any tap, since every click
 * path reads mBookGift.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataRequest;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespState;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.Logger;

public class BookGiftButton extends Button implements View.OnClickListener, GameItemManager.GameItemListener {

    private Resources mResources;
    /**
     * It is added to the current time in milliseconds before the comparison with getGiftTime, so
     * it is read in that unit; it sets how early before the pick-up time the button switches to
     * the disabled prepare label.
     */
    private long mRemindInterval;
    private MyGiftInfo mBookGift;
    /**
     * Pair returned by directGetKa; only its second element, the request keys, is read here.
     */
    private Pair<DataRequest, String[]> mPendingRequest;
    /**
     * Saved at tap time and passed to getGameItem so onRequestComplete finds this request's
     * result.
     */
    private String[] mRequestKeys;

    public BookGiftButton(Context context) {
        super(context);

        initResources();
        setOnClickListener(this);
    }

    public BookGiftButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initResources();
        setOnClickListener(this);
    }

    public BookGiftButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initResources();
        setOnClickListener(this);
    }

    private void initResources() {
        mResources = getResources();
        mRemindInterval = mResources.getInteger(R.integer.gift_book_interver_remind);
    }

    /**
     * Only stores the gift and leaves the label as it was; setTextByState also redraws.
     */
    public void setBookGift(MyGiftInfo gift) {
        mBookGift = gift;
    }


    public void setTextByState(MyGiftInfo gift) {
        setBookGift(gift);
        updateButtonState(gift);
    }

    private void updateButtonState(MyGiftInfo gift) {
        // Background and text colour are reset first because only the available branch changes
        // them, so a button redrawn for another gift would otherwise keep the blue look. Example
        // with a ten-minute remind interval, bookType not 0 and expired 1: a pick-up time five
        // minutes away gives the disabled prepare label, one twenty minutes away gives the cancel
        // label, and one already passed gives the available label. An expired value other than 0
        // or 1 always reaches the cancel label.
        long now = System.currentTimeMillis();
        // 有的属性需要还原
        setBackgroundResource(R.drawable.btn_bg_default_large_selector);
        setTextColor(mResources.getColor(R.color.tv_summary_color));

        if (gift.expired == 0) {
            setEnabled(false);
            setText(mResources.getString(R.string.gift_status_invalid));
        } else {
            if (gift.bookType == 0) {
                setEnabled(true);
                setText(mResources.getString(R.string.gift_status_look_code));
            } else {
                if (now >= gift.getGiftTime && gift.expired == 1) {
                    setEnabled(true);
                    setBackgroundResource(R.drawable.btn_blue_selector);
                    setTextColor(mResources.getColor(R.color.white));
                    setText(mResources.getString(R.string.gift_status_get_available));
                } else {
                    if (now + mRemindInterval >= gift.getGiftTime && gift.expired == 1) {
                        setEnabled(false);
                        setText(mResources.getString(R.string.gift_status_get_prepare));
                    } else {
                        setEnabled(true);
                        setText(mResources.getString(R.string.gift_status_book_cancel));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Button button = (Button) v;
        String text = button.getText().toString().trim();
        // Taps are matched against the current label; the getting label set below matches no
        // branch, so further taps while the request is in flight do nothing.
        if (mResources.getString(R.string.gift_status_book_cancel).equals(text)) {
            // 取消预约
            GiftDialogHelper.showCancelBooking(mBookGift, getContext(), "wd_lb");
        } else if (getResources().getString(R.string.gift_status_get_available).equals(text)) {
            // 领取单个礼包
            Statistics.recordWithArgs("btn_receive", "wd_lb", mBookGift.gameId);
            // This view is the listener, so the outcome arrives in onRequestComplete or
            // onRequestError.
            mPendingRequest = GiftHttpDataHelper.directGetKa(String.valueOf(mBookGift.giftId), this);
            mRequestKeys = mPendingRequest.second;
            setText(mResources.getString(R.string.gift_status_getting));
        } else if (mResources.getString(R.string.gift_status_look_code).equals(text)) {
            // 查看使用码
            GiftDialogHelper.showGiftCodes(mBookGift, false);
        }
    }

    @Override
    public void onDataUpdate(DataKey key) {
        // Intermediate updates are only logged; the gift is handled once the request completes.
        Logger.verbose("BookGiftButton", "onDataUpdate:" + key.toString());
    }

    @Override
    public void onRequestComplete(DataKey key) {
        Logger.verbose("BookGiftButton", "onDataUpdate:" + key.toString());
        GameItem gameItem = GameItemManager.getInstance().getGameItem(key, null, mRequestKeys);
        String property = gameItem.getStringValue("property");
        String code = gameItem.getStringValue("code");

        // The gift keeps its old codes unless both fields came back, but it is still saved
        // locally, success is still broadcast and the code dialog still opens.
        if (property != null && code != null) {
            mBookGift.property = property;
            mBookGift.code = code;
            mBookGift.codePairs = MyGiftInfo.parseGiftCode(property, code);
        }

        GiftLocalDataHelper.getInstance().updateBookedGift2MyGift(mBookGift);
        MessagePump.getInstance().post(Message.Type.RECEIVE_GAME_GIFT_SUCCEED, null);

        GiftDialogHelper.showGiftCodes(mBookGift, true);
    }

    @Override
    public void onRequestError(DataKey key) {
        // The error key is cast to DataRequest to reach the server's response state.
        DataRequest request = (DataRequest) key;

        RespState state = request.getState();
        // Without a response state a fixed toast is shown; otherwise the server's code and message
        // go to the status tip dialog.
        if (state == null) {
            Toast.makeText(getContext(), "领号失败", Toast.LENGTH_SHORT).show();
        } else {
            GiftDialogHelper.showStatusTips(getContext(), null, state.code, state.msg);
        }
        // Putting the available label back makes the next tap retry the request.
        setText(mResources.getString(R.string.gift_status_get_available));
    }
}
