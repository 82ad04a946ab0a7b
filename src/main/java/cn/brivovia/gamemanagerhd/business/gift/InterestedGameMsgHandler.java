/*
 * Polls a server for news about the games the user follows and turns each reply entry into a
 * notification. checkGameEventsFromServer builds the request from the stored followed-game rows
 * and passes it to GiftHttpDataHelper with one shared response listener. On a success reply the
 * listener walks three lists in turn. Scene entries and download entries are pushed at once
 * through NetGameNotificationPushServ. Timed game events are written to the notification table,
 * and the push service is then started to schedule them. Every entry first passes a daily limit
 * per game and per type, kept in shared preferences, and statistics records are written when an
 * entry is received and when it is shown.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.database.NotificationDao;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataRequest;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.persistence.InterestedGamePersistHelper;
import cn.brivovia.gamemanagerhd.business.persistence.PersistentHelper;
import cn.brivovia.gamemanagerhd.pojo.NetGameNotificationInfo;
import cn.brivovia.gamemanagerhd.service.NetGameNotificationPushServ;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestedGameMsgHandler {
    
    /**
     * Keys of the JSON sent to and received from the server; GAME_ID and GAME_GAME_ID hold the
     * same key, so outgoing and incoming game ids share one name.
     */
    public static final String GAME_CODE = "code";
    public static final String GAME_SCENE_LIST = "sceneList";
    public static final String GAME_EVENT_LIST = "eventList";
    public static final String GAME_APK_LIST = "apkList";
    public static final String GAME_SCENE_ID = "sceneId";
    public static final String GAME_EVENT_ID = "eventId";
    public static final String GAME_BEGIN_TIME = "beginTime";
    public static final String GAME_REQ_TIME = "reqTime";
    public static final String GAME_GAME_ID = "gameId";
    public static final String GAME_GAME_NAME = "gameName";
    public static final String GAME_GAME_LOGO = "gameLogo";
    public static final String GAME_APK_NAME = "apkName";
    public static final String GAME_PKG_NAME = "packageName";
    public static final String GAME_HAS_PKG = "hasPkg";
    public static final String GAME_MSG_1 = "msg1";
    public static final String GAME_MSG_2 = "msg2";
    public static final String GAME_LAST_TIME = "lastTime";
    public static final String GAME_CLIENT = "client";
    public static final String GAME_GAME_LIST = "gameList";
    public static final String GAME_ID = "gameId";
    public static final String GAME_STATE = "state";
    
    /**
     * Created on the first request that has games to send, then reused for every later request.
     */
    private InterestedGameResponseHandler mMsgListener;
 
    /**
     * Used by forbiddenNotify: the first and second call in a day pass, and the third and every
     * later call that day are denied.
     */
    private final int NOTIFY_MAX_COUNT_A_DAY = 2;

    /**
     * These codes become part of the shared-preferences keys of the daily limit, so each game
     * keeps a separate count per type; changing a value starts that type's counts afresh.
     */
    private final int DISPLAY_TYPE_SCENCE   = 1;
    private final int DISPLAY_TYPE_GAME_EVENT  = 2;
    private final int DISPLAY_TYPE_APK_DOWNLOAD  = 3;
    
    /**
     * 唯一的实例.
     */
    private static InterestedGameMsgHandler sInstance = null;
    
    /**
     * 获取InterestedGameMsgHandler的唯一实例.
     * @return InterestedGameMsgHandler
     */
    public static InterestedGameMsgHandler getInstance() {
        // Double-checked lazy creation: once the instance exists, the outer check returns it
        // without taking the lock.
        if (sInstance == null) {
            synchronized (BookedGiftMsgHandler.class) {
                if (sInstance == null) {
                    sInstance = new InterestedGameMsgHandler();
                }
            }
        }
        return sInstance;
    }
    
    private InterestedGameMsgHandler() {
    }

    /**
     * Nothing is sent when no followed games are stored, because getInterestedGameList then
     * returns null; a JSONException is only printed and also leaves nothing to send. The reply
     * arrives in InterestedGameResponseHandler.onRequestComplete.
     */
    public void checkGameEventsFromServer() {
        JSONArray gameArray = null;
        try {
            gameArray = getInterestedGameList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (gameArray != null) {
            if (mMsgListener == null) {
                mMsgListener = new InterestedGameResponseHandler();
            }
            GiftHttpDataHelper.checkInterestedGameMsg(gameArray,mMsgListener);
        }
    }
 
    
    public JSONArray getInterestedGameList()throws JSONException {
        // The helper registered under this name is cast to InterestedGamePersistHelper, and each
        // fetched row is a map from column name to value.
        InterestedGamePersistHelper helper = (InterestedGamePersistHelper) PersistentHelper.getHelper("interested_games_list");
        JSONArray gameArray = null;
        List<LinkedHashMap<String, String>> res = helper.fetchAll();
        // Returns null rather than an empty array when there are no rows, and
        // checkGameEventsFromServer takes null as nothing to ask about.
        if (res != null && res.size() != 0) {
            gameArray = new JSONArray();
            for (LinkedHashMap<String, String> dataMap: res) {
                JSONObject gameObj = new JSONObject();
                
                String id = dataMap.get("interested_game_id");
                String isGet = dataMap.get("interested_game_has_pkg");

                // Both values are sent as the strings stored in the row, without conversion.
                gameObj.put(InterestedGameMsgHandler.GAME_ID, id);
                gameObj.put(InterestedGameMsgHandler.GAME_HAS_PKG, isGet);
                
                gameArray.put(gameObj);
            }
        }
        return gameArray;
    }
    
    /**
     * Only the completion callback does any work; the update and error callbacks are empty, so a
     * failed request produces no notifications and no retry.
     */
    class InterestedGameResponseHandler implements GameItemManager.GameItemListener {

        @Override
        public void onDataUpdate(DataKey key) {
        }

        @Override
        public void onRequestComplete(DataKey key) {
            // Only a DataRequest carries respJson, so any other key type is ignored.
            if (key instanceof DataRequest) {
                DataRequest  dataKey = (DataRequest) key;
                String jsonKey = dataKey.respJson;
                JSONObject jObjectRoot;

                try {
                    jObjectRoot = new JSONObject(jsonKey);
                    JSONObject jState = null;
                    int stateCode = -1;
                    
                    if (jObjectRoot.has(GAME_STATE)) {
                        jState = jObjectRoot.getJSONObject(GAME_STATE);
                    }
                    
                    if (jState != null) {
                        // A missing state object or a missing code leaves stateCode at -1, which
                        // fails the check below.
                        stateCode = jState.has(InterestedGameMsgHandler.GAME_CODE) ? jState.getInt(InterestedGameMsgHandler.GAME_CODE) : -1;
                    }
                    
                    String stateCodeStr = String.valueOf(stateCode);
                    // Success is judged on the decimal text of the code: 200 gives "200" and
                    // passes, while -1 gives "-1" and fails; any code whose text begins with 2,
                    // such as 2 or 2500, also passes.
                    if (stateCodeStr.startsWith("2")) {
                        // 标识获取数据 成功, 服务器返回的数据
                        JSONObject data = jObjectRoot.getJSONObject("data");

                        // The three lists are handled in this order. Each process method swallows
                        // its own exceptions, so a bad or missing list does not stop the next one.
                        // A missing data object throws just above and is caught below, which skips
                        // all three lists.
                        processSceneEvents(data);
                        
                        processGameEvents(data);

                        processApkEvents(data);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } 
        }

        @Override
        public void onRequestError(DataKey key) {
        } 
    };

    /**
     * Any exception from an entry ends the loop, including a number-format error raised in
     * decodeSceneJsonNode, so the remaining entries of the list are skipped without a trace; a
     * missing list key throws at once and is swallowed the same way.
     */
    private void processSceneEvents(JSONObject data) {
        try {
            JSONArray eventList = data.getJSONArray(GAME_SCENE_LIST);
            if (eventList != null) {
                int size = eventList.length();
                for (int i = 0; i < size; i++) {
                    JSONObject event = eventList.getJSONObject(i);
                    if (event != null) {
                        decodeSceneJsonNode(event);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    
    /** 处理的是游戏自身活动信息 */
    private void processGameEvents(JSONObject data) {
        try {
            JSONArray eventList = data.getJSONArray(GAME_EVENT_LIST);
            if (eventList != null) {
                int size = eventList.length();
                for (int i = 0; i < size; i++) {
                    JSONObject event = eventList.getJSONObject(i);
                    if (event != null) {
                        decodeGameEventJsonNode(event);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    
    
    /**
     * Handled the same way as the other two lists: one failing entry abandons the rest of this
     * list.
     */
    private void processApkEvents(JSONObject data) {
        try {
            JSONArray eventList = data.getJSONArray(GAME_APK_LIST);
            if (eventList != null) {
                int size = eventList.length();
                for (int i = 0; i < size; i++) {
                    JSONObject event = eventList.getJSONObject(i);
                    if (event != null) {
                        decodeApkJsonNode(event);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A scene entry needs both sceneId and gameId. The daily limit is checked only after that, so
     * incomplete entries use up no count.
     */
    private void decodeSceneJsonNode(JSONObject eventObj) throws JSONException {
        String gameId, sceneId, msg1 = "", msg2 = "";

        sceneId = eventObj.has(GAME_SCENE_ID) ? eventObj.getString(GAME_SCENE_ID) : null;
        gameId = eventObj.has(GAME_GAME_ID) ? eventObj.getString(GAME_GAME_ID) : null;

        if (null == gameId || null == sceneId) {
            return;
        }

        // The call raises the stored count even when it then denies the notice.
        if (forbiddenNotify(gameId, DISPLAY_TYPE_SCENCE)) {
            return;
        }
        DemoStatistics.record("noti_receive`gz_lbfh`" + sceneId + "`");

        msg1 = eventObj.has(GAME_MSG_1) ? eventObj.getString(GAME_MSG_1): "";
        msg2 = eventObj.has(GAME_MSG_2) ? eventObj.getString(GAME_MSG_2): "";
        
        // The id is derived from the two ids, so the same scene and game always map to the same
        // notice; for example sceneId "5" and gameId "12" hash the string "512".
        int noticeId = Math.abs((sceneId + gameId).hashCode());
        NetGameNotificationInfo notiInfo = new NetGameNotificationInfo();
        notiInfo.recordId = noticeId;
        notiInfo.url = String.format("module=detail&src=gift&gid=%s&sceneid=%s", gameId, sceneId);
        notiInfo.alarmType = 2;
        notiInfo.title = msg1;
        notiInfo.content = msg2;

        // Both ids must be decimal integers; otherwise parseInt throws after the receive record
        // has been written and before anything is pushed.
        notiInfo.targetId = Integer.parseInt(sceneId);

        notiInfo.gameId = Integer.parseInt(gameId);

        NetGameNotificationPushServ.pushNotification(notiInfo);
        DemoStatistics.record("noti_display`gz_lbfh`" + sceneId + "`");
    }
    
    /**
     * 当天该游戏该类型的通知次数超过上限时返回true
     */
    private boolean forbiddenNotify(String gameId, int type) {
        // checkNotificationState has already counted this call, so with a maximum of 2 the third
        // call in a day returns 3 and is denied.
        int atLeastCountToDeny = NOTIFY_MAX_COUNT_A_DAY + 1;
        return checkNotificationState(gameId, type) >= atLeastCountToDeny;
    }

    /**
     * 累加并保存当天的通知次数, 返回累加后的次数
     */
    private int checkNotificationState(String gameId, int type) {
        SharedPreferences prefs = BrivoViaClientApplication.getInstance().getSharedPreferences(
                "net_name_msg_limit", Context.MODE_PRIVATE);
        // The keys combine game id and type; for example game 12 with type 1 gives
        // key_limit_date_game_id_12_type_1 and key_limit_value_game_id_12_type_1.
        String countLimitDateKey = "key_limit_date_game_id_" + gameId + "_type_" + type;
        String lastLimitDateValue = prefs.getString(countLimitDateKey, "");
        String countLimitKey = "key_limit_value_game_id_" + gameId + "_type_" + type;
        int countLimitValue = prefs.getInt(countLimitKey, 0);

        // The date follows the device's local time zone. If no date is stored, or the stored date
        // is not today, the count restarts at 1.
        String currentDate = new SimpleDateFormat("yyMMdd").format(new Date());
        int currentCount = currentDate.equals(lastLimitDateValue) ? countLimitValue + 1 : 1;
        // commit writes synchronously before returning, so the new count is in place before the
        // caller decides.
        prefs.edit().putString(countLimitDateKey, currentDate).putInt(countLimitKey, currentCount).commit();
        return currentCount;
    }

    
    /**
     * A game event needs eventId, gameId and beginTime. Title and body may be null, and
     * save2Database then does not treat them as changed.
     */
    private void decodeGameEventJsonNode(JSONObject eventObj) throws JSONException {
        String gameId, eventId, msg1, msg2, beginTime;
        gameId = eventId = msg1 = msg2 = beginTime = null;

        eventId = eventObj.has(GAME_EVENT_ID) ? eventObj.getString(GAME_EVENT_ID) : null;
        gameId = eventObj.has(GAME_GAME_ID) ? eventObj.getString(GAME_GAME_ID) : null;
        beginTime = eventObj.has(GAME_BEGIN_TIME) ? eventObj.getString(GAME_BEGIN_TIME) : null;
        msg1 = eventObj.has(GAME_MSG_1) ? eventObj.getString(GAME_MSG_1) : null;
        msg2 = eventObj.has(GAME_MSG_2) ? eventObj.getString(GAME_MSG_2) : null;

        if (null == eventId || null == gameId || null == beginTime) {
            return;
        }
        if (forbiddenNotify(gameId, DISPLAY_TYPE_GAME_EVENT)) {
            return;
        }

        // beginTime is read as epoch milliseconds, and m10 is one hour earlier; for example a
        // start of 7,200,000 gives an m10 of 3,600,000.
        long start = Long.parseLong(beginTime);
        long m10 = start - 3600 * 1000;
        long cur = System.currentTimeMillis();

        DemoStatistics.record("noti_receive`gz_kc`" + eventId + "`");
        // An event that has already started is only recorded as received. Otherwise a reminder at
        // the start time is stored with alarmType 1.
        if (cur < start) {
            NetGameNotificationInfo notificationInfo = new NetGameNotificationInfo();
            notificationInfo.url = String.format("module=detail&src=game&type=netgame&gid=%s&tab=detail", gameId);
            notificationInfo.title = msg1;
            notificationInfo.content = msg2;
            notificationInfo.gameId = Integer.parseInt(gameId);
            notificationInfo.targetId = Integer.parseInt(eventId);
            notificationInfo.alarmType = 1;
            notificationInfo.getGiftTime = start;

            ContentValues values1 = new ContentValues();
            values1.put("title", msg1);
            values1.put("content", msg2);
            values1.put("get_gift_time", start);
            
            save2Database(values1, notificationInfo);
            
            // Reuses the same object and changes only alarmType and the time, so the alarmType 1
            // record has already been looked up and saved before these fields change.
            if (cur < m10) { // 开始前一小时再提醒一次
                notificationInfo.alarmType = 4;
                notificationInfo.getGiftTime = m10;
                
                ContentValues values2 = new ContentValues();
                values2.put("title", msg1);
                values2.put("content", msg2);
                values2.put("get_gift_time", m10);
                
                save2Database(values2, notificationInfo);
            }
        }
    }
    
    /**
     * 通知保存到数据库, 提醒内容或时间有改变则更新
     * 
     * @param notificationInfo
     */
    private void save2Database(ContentValues values, NetGameNotificationInfo notificationInfo) {
        if (null != notificationInfo) {
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            NotificationDao dao = app.getDbManager().getNotificationDao();
            // Records are matched by targetId together with alarmType, so the start reminder and
            // the one-hour reminder of an event are stored as separate rows.
            NetGameNotificationInfo notificationInfoExists = dao.findByTarget(notificationInfo.targetId, notificationInfo.alarmType);
            if (null == notificationInfoExists) {
                // 不存在，添加，由拉起Service提醒
                dao.insert2(notificationInfo);
            } else {
                // 存在则校验是否需要更新数据
                if ((null != notificationInfo.title && !notificationInfo.title.equals(notificationInfoExists.title))
                        || (null != notificationInfo.content && !notificationInfo.content.equals(notificationInfoExists.content))
                        || (notificationInfo.getGiftTime != -1 && notificationInfo.getGiftTime != notificationInfoExists.getGiftTime)) {
                    // Only the title, content and time in values are written. A null title or
                    // content, or a time of -1, never counts as a change.
                    dao.updateByTarget(values, notificationInfo.targetId, notificationInfo.alarmType);
                }
            }
            // The service is started after every call with a non-null info, whether or not a row
            // was inserted or updated.
            Intent intent = new Intent("cn.brivovia.gamemanager.notifications.restoreNetGameNotification");
            intent.setClass(app.getApplicationContext(), NetGameNotificationPushServ.class);
            app.startService(intent);
        }
    }
    
    /**
     * A download entry needs only a gameId. It is read with getInt, so a numeric string is
     * accepted as well; a missing gameId gives -1, and the entry is dropped.
     */
    private void decodeApkJsonNode(JSONObject eventObj) throws  JSONException {
        String apkName, msg1, msg2;
        int gameId;
        gameId = eventObj.has(GAME_GAME_ID) ? eventObj.getInt(GAME_GAME_ID) : -1;
        apkName = eventObj.has(GAME_APK_NAME) ? eventObj.getString(GAME_APK_NAME) : "";
        msg1 = eventObj.has(GAME_MSG_1) ? eventObj.getString(GAME_MSG_1) : "";
        msg2 = eventObj.has(GAME_MSG_2) ? eventObj.getString(GAME_MSG_2) : "";
        
        // 判断gameId合法性
        if (-1 == gameId) {
            return;
        }

        if (forbiddenNotify(String.valueOf(gameId), DISPLAY_TYPE_APK_DOWNLOAD)) {
            return;
        }

        DemoStatistics.record("noti_receive`gz_azb`" + gameId + "`");

        String h = String.format("module=detail&src=game&type=netgame&gid=%d", gameId);
        // The id comes from the apk name followed by the game id; for example apkName "a" and
        // gameId 7 hash the string "a7". Unlike the scene id, this value is not passed through
        // Math.abs.
        int noticeId = (apkName + gameId).hashCode();
        NetGameNotificationInfo info = new NetGameNotificationInfo();
        info.recordId = noticeId;
        info.url = h;
        info.alarmType = 3;
        info.title = msg1;
        info.content = msg2;
        // No target id is set, and nothing goes through the database; the notice is pushed at
        // once.
        info.targetId = -1;
        info.gameId = gameId;
        NetGameNotificationPushServ.pushNotification(info);
        DemoStatistics.record("noti_display`gz_azb`" + gameId + "`");
    }
}
