/*
 * Runs one gift action (reserve, cancel a reservation, receive a code, activate, or submit
 * user-entered fields) and turns the server replies into local records, status broadcasts and
 * subclass callbacks. A start method picks the action, sends an interim status through
 * GiftStatusManager, registers this task with GameItemManager, and calls GiftHttpDataHelper with
 * this task as the listener. The reply arrives in onRequestComplete or onRequestError, which route
 * it to handlers that update mGiftInfo, GiftLocalDataHelper and the JS bridge. The handlers then
 * end in onSuccess, onTransitRequest or onError. mGiftInfo is the shared record: if it is still
 * null when a reply arrives, the reply is dropped.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import android.content.Context;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.bridge.JsBridge;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataRequest;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespState;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftStatusManager;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发起游戏礼包相关请求以及处理请求结果的任务
 */
public abstract class GiftRequestTask implements GameItemManager.GameItemListener {

    private static final boolean DEBUG = false;

    private static final String TAG = "GiftRequestTask";

    /**
     * Code passed to onError for failures found on the client (no network, empty input, reply
     * without a state), so onError always gets a numeric code.
     */
    private static final int ERROR_CODE_INTERNAL = 4000005;

    /**
     * Gift data from the server; null when the task was built from a MyGiftInfo alone, and
     * replaced by the detail reply in onGetDetailComplete.
     */
    private GameItem mGiftItem;
    /**
     * Record that the reply handlers fill in; when not supplied it is created in startRequest or
     * startCancelSubscribeRequest.
     */
    private MyGiftInfo mGiftInfo;
    private String mStatisCode;
    /**
     * Values the user entered for startTransitRequest; set through setRequestParamList before that
     * call.
     */
    private List<String> mRequestParamList;

    public GiftRequestTask(GameItem giftItem, String statisCode) {
        mGiftItem = giftItem;
        mStatisCode = statisCode;
    }

    public GiftRequestTask(MyGiftInfo giftInfo, String statisCode) {
        mGiftInfo = giftInfo;
        mStatisCode = statisCode;
    }

    public GiftRequestTask(GameItem giftItem, MyGiftInfo giftInfo, String statisCode) {
        mGiftItem = giftItem;
        mGiftInfo = giftInfo;
        mStatisCode = statisCode;
    }

    /**
     * Reads id, game, issue form and status from mGiftItem when present, otherwise from mGiftInfo,
     * and lets the current status choose the request. For example, status 30 with issueForm 1
     * sends 1280, calls queryKaDetail, and the reply goes through onGetDetailComplete and then
     * onTransitRequest.
     */
    public void startRequest() {
        // True means a MyGiftInfo must exist for the reply. The cancel branch builds its own
        // record, and the default branch sends no request.
        boolean addOrUpdateGiftInfo = true;
        if (mGiftItem != null || mGiftInfo != null) {
            long giftId;
            int gameId;
            int isTransfer;
            boolean isTransferGift;
            int status;
            if (mGiftItem != null) {
                giftId = mGiftItem.getLongValue("sceneId");
                gameId = mGiftItem.getIntValue("gameId");
                isTransfer = mGiftItem.getIntValue("issueForm");
                isTransferGift = isTransfer == 1;
                status = mGiftItem.getIntValue("status");
            } else {
                giftId = mGiftInfo.giftId;
                gameId = mGiftInfo.gameId;
                isTransfer = mGiftInfo.isTransfer;
                isTransferGift = mGiftInfo.isTransfer == 1;
                status = mGiftInfo.status;
            }

            Context ctx = BrivoViaClientApplication.getInstance();
            NetworkState networkState = NetworkStateDetector.getNetworkState(ctx);
            // Offline: reset the status to 0 so the UI leaves its pending state, then report the
            // error without sending anything.
            if (networkState == NetworkState.UNAVAILABLE) {
                GiftStatusManager.dispatchStatusChanged(giftId, 0);
                onError(mGiftItem, ERROR_CODE_INTERNAL, ctx.getString(R.string.net_no_connection));
                return;
            }

            switch (status) {
                case 10:  // 预定
                case 21:
                    Statistics.recordWithArgs("btn_reserve", mStatisCode, gameId);
                    GiftStatusManager.dispatchStatusChanged(giftId, 1024);
                    // Each request branch registers this task with GameItemManager before calling
                    // GiftHttpDataHelper with this as the listener.
                    GameItemManager.getInstance().holdGameItemListener(this);
                    GiftHttpDataHelper.subscribeTheKa(String.valueOf(giftId), this);
                    break;
                case 25: // 预约成功待领取
                    Statistics.recordWithArgs("btn_cancel", mStatisCode, gameId);
                    startCancelSubscribeRequest();
                    // startCancelSubscribeRequest sets up mGiftInfo itself.
                    addOrUpdateGiftInfo = false;
                    break;
                case 30:  // 领取、查看
                case 512:
                    Statistics.recordWithArgs("btn_receive", mStatisCode, gameId);
                    GiftStatusManager.dispatchStatusChanged(giftId, 1280);
                    GameItemManager.getInstance().holdGameItemListener(this);
                    if (isTransferGift) {
                        // 转码返回
                        GiftHttpDataHelper.queryKaDetail(String.valueOf(giftId), this);
                    } else {
                        // 激活码直接返回
                        GiftHttpDataHelper.directGetKa(String.valueOf(giftId), this);
                    }
                    break;
                case 40: // 开通、激活
                case 768:
                    Statistics.recordWithArgs("btn_dredge", mStatisCode, gameId);
                    GiftStatusManager.dispatchStatusChanged(giftId, 1536);
                    GameItemManager.getInstance().holdGameItemListener(this);
                    GiftHttpDataHelper.dredgeTheKa(String.valueOf(giftId), this);
                    break;
                default:
                    GiftStatusManager.dispatchStatusChanged(giftId, 0);
                    addOrUpdateGiftInfo = false;
                    break;
            }
            if (addOrUpdateGiftInfo) {
                // A supplied mGiftInfo is kept as it is; only a missing one is built from the
                // values read above.
                if (mGiftInfo == null) {
                    MyGiftInfo giftInfo = new MyGiftInfo();
                    giftInfo.giftId = giftId;
                    giftInfo.isTransfer = isTransfer;
                    giftInfo.status = status;
                    mGiftInfo = giftInfo;
                }
            }
        }

    }

    /**
     * Returns this so the call can be chained before startTransitRequest.
     */
    public GiftRequestTask setRequestParamList(List<String> list) {
        mRequestParamList = list;
        return this;
    }

    /**
     * Submits the user-entered fields for the gift. A null or empty list is rejected with an error
     * and status 0 before the network check.
     */
    public void startTransitRequest() {
        if (mGiftItem == null && mGiftInfo == null) {
            return;
        }
        long giftId = fetchGiftId();
        if (mRequestParamList == null || mRequestParamList.isEmpty()) {
            GiftStatusManager.dispatchStatusChanged(giftId, 0);
            onError(mGiftItem, ERROR_CODE_INTERNAL, "请输入完整信息");
            return;
        }
        Context ctx = BrivoViaClientApplication.getInstance();
        NetworkState networkState = NetworkStateDetector.getNetworkState(ctx);
        if (networkState == NetworkState.UNAVAILABLE) {
            GiftStatusManager.dispatchStatusChanged(giftId, 0);
            onError(mGiftItem, ERROR_CODE_INTERNAL, ctx.getString(R.string.net_no_connection));
            return;
        }
        GameItemManager.getInstance().holdGameItemListener(this);
        GiftHttpDataHelper.register2GetKa(String.valueOf(giftId), mRequestParamList, this);
    }

    /**
     * At least one of mGiftItem and mGiftInfo must be non-null; every caller checks this first.
     */
    private long fetchGiftId() {
        return mGiftItem != null ? mGiftItem.getLongValue("sceneId") : mGiftInfo.giftId;
    }

    /**
     * Sends no request; it only resets the shown status to 0, and only when a MyGiftInfo exists.
     */
    public void cancelTransitRequest() {
        if (mGiftInfo != null) {
            GiftStatusManager.dispatchStatusChanged(mGiftInfo.giftId, 0);
        }
    }

    /**
     * 发起取消订阅请求
     */
    public void startCancelSubscribeRequest() {
        if (mGiftItem != null || mGiftInfo != null) {
            long giftId = fetchGiftId();
            // Builds the record from the item so that onCancelSubscribeRequestComplete has
            // something to delete.
            if (mGiftInfo == null) {
                mGiftInfo = new MyGiftInfo();
                mGiftInfo.loadFromGameItem(mGiftItem);
            }
            GameItemManager.getInstance().holdGameItemListener(this);
            GiftHttpDataHelper.cancleTheKa(new String[]{String.valueOf(giftId)}, this);
        }
    }

    @Override
    public void onDataUpdate(DataKey key) {
        // do nothing
    }

    /**
     * Routes the reply by its URL key. Any key other than the three checked here goes to
     * onGetGiftComplete.
     */
    @Override
    public void onRequestComplete(DataKey key) {
        DataRequest request = (DataRequest) key;

        String sceneId = request.getParamValue("sceneId");
        MyGiftInfo giftInfo = mGiftInfo;
        // Without a record nothing can be updated, so the reply is ignored.
        if (giftInfo == null) {
            return;
        }
        final String urlKey = key.getKey();

        if (BusinessConst.URL_GET_KA_DETAIL.equals(urlKey)) {
            onGetDetailComplete(key, giftInfo);
        } else if (BusinessConst.URL_CANCLE_THE_KA.equals(urlKey)) {
            onCancelSubscribeRequestComplete(giftInfo);
        } else if (BusinessConst.URL_DIRECT_REGISTER_KA.equals(urlKey)) {
            onRegisterGiftComplete(giftInfo);
        } else {
            onGetGiftComplete(key, sceneId, giftInfo);
        }

    }

    /**
     * Runs only when mGiftItem is set. It joins the submitted fields into a tab-separated code and
     * pairs it with the item's property before finishing.
     */
    private void onRegisterGiftComplete(MyGiftInfo giftInfo) {
        if (mGiftItem != null) {
            String property = mGiftItem.getStringValue("property");
            String code = makeCodeFromRequestParams(mRequestParamList);
            if (property != null && code != null) {
                giftInfo.property = property;
                giftInfo.code = code;
                giftInfo.codePairs = MyGiftInfo.parseGiftCode(property, code);
            }
            finishRequestTask(mGiftItem, giftInfo);
            BrivoViaClientApplication.getInstance().showToast("提交成功");
        }
    }

    /**
     * 取消订阅请求完成处理
     *
     * @param giftInfo 礼包 info
     */
    private void onCancelSubscribeRequestComplete(MyGiftInfo giftInfo) {
        // Removes the booked record, posts the cancel-success message and sends status 1792, then
        // reports success.
        GiftLocalDataHelper.getInstance().deleteBookedGift(giftInfo);
        MessagePump.getInstance().post(Message.Type.CANCEL_BOOK_GAME_GIFT_SUCCEED, (Object) null);
        GiftStatusManager.dispatchStatusChanged(giftInfo.giftId, 1792);
        onSuccess(mGiftItem, mGiftInfo);
    }

    /**
     * Joins the values with tabs, for example ["a","b"] gives "a\tb". It expects a non-empty list,
     * which startTransitRequest ensures.
     */
    private String makeCodeFromRequestParams(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String code : list) {
            sb.append(code).append("\t");
        }
        // Drops the tab added after the last value.
        sb.delete(sb.length() - "\t".length(), sb.length());
        return sb.toString();
    }

    /**
     * 调用礼包详情后的处理（转码返回第一步）
     */
    private void onGetDetailComplete(DataKey key, MyGiftInfo giftInfo) {
        // Replaces mGiftItem with the detail reply, so later error handling and the finishing step
        // use the newer data.
        GameItem giftItem = GameItemManager.getInstance().getGameItem(key, "ka_detail_info", BusinessConst.keysOf("ka_detail_info"));
        mGiftItem = giftItem;
        // 继续转码返回
        if (giftInfo.isTransfer == 1) {
            onTransitRequest(giftItem, giftInfo);
        } else {
            finishRequestTask(giftItem, giftInfo);
        }
    }

    /**
     * 调用抢激活码后处理（转码返回第二步）
     */
    private void onGetGiftComplete(DataKey key, String sceneId, MyGiftInfo giftInfo) {
        // Stores the returned property and code in the record, then asks for the gift detail
        // again. That reply goes through onGetDetailComplete.
        GameItem giftItem = GameItemManager.getInstance().getGameItem(key, "activity.get.ka", BusinessConst.keysOf("activity.get.ka"));
        String property = giftItem.getStringValue("property");
        String code = giftItem.getStringValue("code");
        if (property != null && code != null) {
            giftInfo.property = property;
            giftInfo.code = code;
            giftInfo.codePairs = MyGiftInfo.parseGiftCode(property, code);
        }
        GameItemManager.getInstance().holdGameItemListener(this);
        GiftHttpDataHelper.queryKaDetail(sceneId, this);
    }

    /**
     * 完成请求任务时，需要处理的逻辑，抽取成统一方法调用
     *
     * @param giftItem 礼包 item
     * @param giftInfo 礼包 info
     */
    private void finishRequestTask(GameItem giftItem, MyGiftInfo giftInfo) {
        // Does nothing unless both are non-null. bookType is read before loadFromGameItem
        // refreshes the record, so the booking state comes from the record as it was before the
        // refresh.
        if (giftItem != null && giftInfo != null) {
            boolean isBooked = giftInfo.bookType == 1;
            giftInfo.loadFromGameItem(giftItem);
            // Maps the refreshed status to storage and a broadcast. 10 and 21 are stored as booked
            // with 256. 30, 32 and 1280 are stored with 512. 40 and 1536 are stored with 768. For
            // 30, 32, 1280, 40 and 1536, a booked record moves to the user's gifts and an unbooked
            // one is added new. Any other status sends 0.
            switch (giftInfo.status) {
                case 10:
                case 21:
                    // 预约成功，待领取
                    GiftLocalDataHelper.getInstance().addNewBookedGiftInfo(giftInfo);
                    GiftStatusManager.dispatchStatusChanged(giftInfo.giftId, 256);
                    break;
                case 30:
                case 32:
                case 1280:
                    // 礼包新增或更新
                    if (isBooked) {
                        GiftLocalDataHelper.getInstance().updateBookedGift2MyGift(giftInfo);
                    } else {
                        GiftLocalDataHelper.getInstance().addNewGiftInfo(giftInfo);
                    }
                    GiftStatusManager.dispatchStatusChanged(giftInfo.giftId, 512);
                    break;
                case 40:
                case 1536:
                    if (isBooked) {
                        GiftLocalDataHelper.getInstance().updateBookedGift2MyGift(giftInfo);
                    } else {
                        GiftLocalDataHelper.getInstance().addNewGiftInfo(giftInfo);
                    }

                    GiftStatusManager.dispatchStatusChanged(giftInfo.giftId, 768);
                    break;
                default:
                    GiftStatusManager.dispatchStatusChanged(giftInfo.giftId, 0);
                    break;
            }
            notifyGiftStateChanged(giftInfo);
            onSuccess(giftItem, giftInfo);
        }
    }

    /**
     * Builds the event for the web layer. If building the JSON throws, json stays null and the
     * event is still sent with null.
     */
    private void notifyGiftStateChanged(MyGiftInfo giftInfo) {
        JSONObject json = null;
        try {
            JSONObject data = new JSONObject().put("property", giftInfo.property).put("code", giftInfo.code);
            json = new JSONObject().put("data", data).put("giftName", giftInfo.title).put("sceneId", String.valueOf(giftInfo.giftId)).put(
                    "code", "2000000");
        } catch (JSONException e) {
            // do nothing
        }
        JsBridge.getInstance().dispatchEvent("gift_state_changed", json);
    }

    /**
     * Parses the gift id from the request's sceneId. A missing or non-numeric value
     * (Long.parseLong throws NumberFormatException for null too) ends the handler without a status
     * reset or onError.
     */
    @Override
    public void onRequestError(DataKey key) {
        DataRequest request = (DataRequest) key;

        String sceneId = request.getParamValue("sceneId");
        long giftId;
        try {
            giftId = Long.parseLong(sceneId);
        } catch (NumberFormatException e) {
            return;
        }

        RespState state = request.getState();
        if (mGiftItem != null && state != null) {
            // For these two server codes, sets the item's status to 31 before onError, so the
            // subclass sees the changed status.
            if (state.code == 5000111
                    || state.code == 5000112) {
                mGiftItem.getValueMap().put("status", 31);
            }
        }
        GiftStatusManager.dispatchStatusChanged(giftId, 0);
        if (state != null) {
            onError(mGiftItem, state.code, state.msg);
        } else {
            onError(mGiftItem, ERROR_CODE_INTERNAL, "未知错误，请重试");
        }

        // The failure toast is shown only for gifts whose issueForm is 1.
        if (mGiftItem != null && mGiftItem.getIntValue("issueForm") == 1) {
            BrivoViaClientApplication.getInstance().showToast("提交失败");
        }
    }

    /**
     * 订阅或者领取礼包失败回调
     *
     * @param item 礼包 item
     * @param state 错误码
     * @param msg 错误码描述
     */
    public abstract void onError(GameItem item, int state, String msg);

    /**
     * 如果请求为转码返回方式，请求成功后的回调
     * 转码返回第一步是获取礼包详情
     * 第二步是获取礼包激活码
     *
     * @param item 礼包 item
     * @param giftInfo 礼包 info
     */
    public abstract void onTransitRequest(GameItem item, MyGiftInfo giftInfo);

    /**
     * <p/>
     * 订阅或领取礼包成功后的回调
     *
     * @param item 礼包 item
     * @param giftInfo 礼包 info
     */
    public abstract void onSuccess(GameItem item, MyGiftInfo giftInfo);
}
