/*
 * Builds and sends the app's gift-related HTTP requests. Most public methods follow one pattern.
 * generalDataRequest creates a DataRequest for a fixed URL with a position and page size. A
 * parameter map or JSON object is attached with setParams, and doDataRequest dispatches it with
 * the listener. The method then returns the request paired with the key array from
 * BusinessConst.keysOf. checkInterestedGameMsg and queryFollowedGameGifts instead go to
 * GameItemManager directly, registering the listener first only when one is given; timestamps for
 * those incremental queries are kept through getHttpCache and saveHttpCache.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import android.content.Context;
import android.util.Pair;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataRequest;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.GameItemManager.GameItemListener;
import cn.brivovia.gamemanagerhd.business.HttpRequestHelper;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static; the only shared data are the two constants below.
 */
public class GiftHttpDataHelper extends HttpRequestHelper {

    /*
     * 查询参数格式：{索引}-gid|{游戏id}^{索引}-acount|{数量}^{索引}-fcount|{数量}
     */
    private final static String QRY_PARAMS = "%s-gid|%s^%s-acount|%d^%s-fcount|%d";
    /**
     * Letter prefix for each id position; its ten entries are why generalRequestString rejects
     * lists longer than ten, which keeps the index inside this array.
     */
    public static final String[] En_Index = {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j"
    };

    /**
     * 获取已安装游戏的礼包列表
     *
     * @param gIds
     */
    public static Pair<DataRequest, String[]> fetchInstalledGameGiftList(String gIds,
                                                                         GameItemListener listener) {
        // The null default means no lastTime parameter is sent until a value has been cached under
        // "last_time"; this method only reads that entry.
        String lastTime = getHttpCache("last_time", null);
        // Not paged: position and page size are both 0.
        DataRequest request = generalDataRequest(BusinessConst.URL_GET_GAME_GIFT_BY_GIDS, 0, 0);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("gameIds", gIds);
        if (lastTime != null)
            map.put("lastTime", lastTime);
        request.setParams(map);
        doDataRequest(request, listener);
        String[] key = BusinessConst.keysOf("installed_game_ka_info");
        return new Pair<DataRequest, String[]>(request, key);
    }

    /**
     * 获取最新礼包列表
     */
    public static Pair<DataRequest, String[]> fetchLastestKaList(String categoryId, int page,
                                                                 int per_page, GameItemListener listener) {
        // page and per_page go straight into generalDataRequest; the category is sent under the
        // key "categeryId" exactly as written, so changing its spelling changes the parameter
        // sent.
        DataRequest request = generalDataRequest(BusinessConst.URL_GET_LAST_KA_LIST, page, per_page);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("categeryId", categoryId);
        request.setParams(map);
        doDataRequest(request, listener);
        String[] key = BusinessConst.keysOf("ka_lastest_info");
        return new Pair<DataRequest, String[]>(request, key);
    }


    /**
     * 同步获取相应礼包列表
     */
	public static Pair<DataRequest,String[]> syncKaList(String[] keyIds, int page, int per_page, GameItemListener listener) {
		DataRequest request = generalDataRequest(BusinessConst.URL_SYNC_KA_LIST_BY_IDS, page, per_page);
		StringBuilder sb = new StringBuilder();
		// Ids are joined with commas and the trailing comma is cut below, so {"3","8"} becomes
		// "3,8".
		for(String id : keyIds) {
			sb.append(id).append(",");
		}
		// keyIds must hold at least one id: with an empty array len is 0 and delete(-1, 0) throws
		// StringIndexOutOfBoundsException.
		int len = sb.length();
		sb.delete(len-1,len);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("sceneIds", sb.toString());
		request.setParams(map);
		doDataRequest(request, listener);
		String[] key = BusinessConst.keysOf("basic.listByKaIds");
		return new Pair<DataRequest, String[]>(request, key);
	}

    /**
     * 注册获取礼包
     *
     * @param game_leid
     *            礼包ID
     * @param params
     *            注册参数信息
     */
    public static Pair<DataRequest, String[]> register2GetKa(String game_leid,
                                                             List<String> params, GameItemListener listener) {
        DataRequest request = generalDataRequest(BusinessConst.URL_REGISTER_GET_KA, 0, 0);
        // Entries are joined with tab characters and the delete drops the last tab, so
        // ["name","qq"] gives "name\tqq"; an empty list leaves the builder empty and that delete
        // throws StringIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        for (String str : params)
            sb.append(str).append("\t");
        sb.delete(sb.length() - "\t".length(), sb.length());
        String content = sb.toString();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("sceneId", game_leid);
        map.put("content", content);
        // Device identifiers are read through the application singleton's context, so this method
        // needs no Context argument.
        Context context = BrivoViaClientApplication.getInstance().getApplicationContext();
        map.put("imei", CommonUtil.getImei(context));
        map.put("uuid", CommonUtil.getUuid(context));
        request.setParams(map);
        doDataRequest(request, listener);
        // The same key as tryGetKa, so register, direct, dredge and subscribe requests all return
        // one key array.
        String[] key = BusinessConst.keysOf("activity.get.ka");
        return new Pair<DataRequest, String[]>(request, key);
    }

    /**
     * 直通获取礼包
     */
    public static Pair<DataRequest, String[]> directGetKa(String game_leid, GameItemListener listener) {
        // directGetKa, dredgeTheKa and subscribeTheKa differ only in the URL handed to tryGetKa.
        return tryGetKa(BusinessConst.URL_DIRECT_GET_KA, game_leid, listener);
    }

    public static Pair<DataRequest, String[]> dredgeTheKa(String game_leid, GameItemListener listener) {
        return tryGetKa(BusinessConst.URL_DREDGE_THE_KA, game_leid, listener);
    }

    public static Pair<DataRequest, String[]> subscribeTheKa(String game_leid, GameItemListener listener) {
        return tryGetKa(BusinessConst.URL_SUBSCRIBE_THE_KA, game_leid, listener);
    }

    /**
     * 按指定地址请求礼包
     */
    public static Pair<DataRequest, String[]> tryGetKa(String url, String game_leid,
                                                       GameItemListener listener) {
        // Only sceneId is sent; the URL alone decides which kind of request this is.
        DataRequest request = generalDataRequest(url, 0, 0);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("sceneId", game_leid);
        request.setParams(map);
        doDataRequest(request, listener);
        String[] key = BusinessConst.keysOf("activity.get.ka");
        return new Pair<DataRequest, String[]>(request, key);
    }

    /**
     * 取消礼包
     *
     * @param lids
     *            礼包ID集合
     */
    public static void cancleTheKa(String[] lids, GameItemListener listener) {
        // Returns nothing, so callers learn the outcome only through the listener; lids must be
        // non-empty for the same reason as in syncKaList.
        DataRequest request = generalDataRequest(BusinessConst.URL_CANCLE_THE_KA, 0, 0);
        StringBuilder sb = new StringBuilder();
        for (String str : lids)
            sb.append(str).append(",");
        int len = sb.length();
        sb.delete(len - 1, len);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("sceneIds", sb.toString());
        request.setParams(map);
        doDataRequest(request, listener);
    }

    /**
     * 只用于礼包日历的礼包列表
     *
     * @param type 查找的时段
     * @param startWeek 开始日期
     * @param period 周期
     * @param lastId
     * @param per_page
     */
    public static Pair<DataRequest, String[]> queryGameGiftList(int type, int startWeek, int period, int lastId,
                                                                int per_page, GameItemListener listener) {
        // lastId is passed as the position argument of generalDataRequest; type, startWeek and
        // period are sent as strings, with startWeek under the name "startDay".
        DataRequest request = generalDataRequest(BusinessConst.URL_GET_GAME_LAST_BY_TYPE, lastId, per_page);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", String.valueOf(type));
        map.put("startDay", String.valueOf(startWeek));
        map.put("period", String.valueOf(period));
        request.setParams(map);
        doDataRequest(request, listener);
        String[] keys = BusinessConst.keysOf("game.event.listByType");
        return new Pair<DataRequest, String[]>(request, keys);
    }

    /**
     * 查询期待游戏列表数据
     */
    public static Pair<DataRequest, String[]> fetchExpertList(int position, int pageCount,
                                                              GameItemListener listener) {
        DataRequest request = generalDataRequest(BusinessConst.URL_EXPECT_LIST, position, pageCount);
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The rank tag is a fixed value; only position and page count change between calls.
        map.put("rankTag", "xyqdb");
        request.setParams(map);
        doDataRequest(request, listener);
        String[] key = BusinessConst.keysOf("game_categoryRank_getGameList");
        return new Pair<DataRequest, String[]>(request, key);
    }

    /**
     * 获取激活码数据
     */
    public static Pair<DataRequest, String[]> fetchActivtCode(int position, int pageCount,
                                                              int gameId, GameItemListener listener) {
        DataRequest request = generalDataRequest(BusinessConst.URL_GET_KA_LIST_BY_GID, position,
                pageCount);
        HashMap<String, Object> map = new HashMap<String, Object>();
        // gameId goes in as an Integer rather than a string, and categoryId is fixed at 2.
        map.put("gameId", gameId);
        map.put("categoryId", 2);
        request.setParams(map);
        doDataRequest(request, listener);
        String[] key = BusinessConst.keysOf("basic_listByGid");
        return new Pair<DataRequest, String[]>(request, key);
    }


    /**
     * 查询礼包详情
     *
     * @param sceneId
     */
    public static Pair<DataRequest, String[]> queryKaDetail(String sceneId, GameItemListener listener) {
        DataRequest request = generalDataRequest(BusinessConst.URL_GET_KA_DETAIL, 0, 0);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("sceneId", sceneId);
        request.setParams(map);
        doDataRequest(request, listener);
        String[] key = BusinessConst.keysOf("ka_detail_info");
        return new Pair<DataRequest, String[]>(request, key);
    }

    /**
     * check已预订游戏礼包信息
     *
     * @param gameIds       游戏ID数组
     * @param bookStartTime 预订游戏开始时间
     */
    public static Pair<DataRequest, String[]> checkBookedGameGifts(String[] gameIds,
                                                                   String[] bookStartTime, GameItemListener listener) {
        DataRequest request = generalDataRequest(
                BusinessConst.URL_CHECK_BOOKED_GIFT_MSG, 0, 0);
        // If building the JSON throws, the trace is printed, params stays null and the request is
        // still sent with null parameters.
        JSONObject params = null;
        try {
            params = getRequestParams(gameIds, bookStartTime);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        request.setParams(params);
        doDataRequest(request, listener);
        String[] key = BusinessConst.keysOf("op.ka.msg.listByKaIds");
        return new Pair<DataRequest, String[]>(request, key);
    }

    /**
     * Pairs keys[i] with values[i]; values must be at least as long as keys or indexing throws
     * ArrayIndexOutOfBoundsException. For keys {"7"} and values {"100"} the result is
     * {"list":[{"sceneId":"7","getStarttime":"100"}]}.
     */
    private static JSONObject getRequestParams(String[] keys, String[] values)
            throws JSONException {
        int len = keys.length;
        JSONArray array = new JSONArray();
        for (int i = 0; i < len; i++) {
            JSONObject temp = new JSONObject();
            temp.put("sceneId", String.valueOf(keys[i]));
            temp.put("getStarttime", String.valueOf(values[i]));
            array.put(temp);
        }

        JSONObject result = new JSONObject();
        result.put("list", array);
        return result;
    }

    /**
     * 检查感兴趣游戏的消息
     *
     * @param gameList
     */
    public static void checkInterestedGameMsg(JSONArray gameList, GameItemListener listener) {
        // The current time is also the cache default, so on the first call lastTime equals now;
        // later calls send the time saved at the end of the previous call.
        String currentTime = String.valueOf(System.currentTimeMillis());
        String lastTime = getHttpCache("check_interested_game_last_time",
                currentTime);
        // hasIMEI is 1 when CommonUtil returns a non-null IMEI, otherwise 0.
        int hasIMEI = (CommonUtil.getImei(BrivoViaClientApplication.getInstance().getApplicationContext()) == null ? 0 : 1);
        JSONObject params = new JSONObject();
        try {
            params.put("gameList", gameList);
            params.put("hasIMEI", hasIMEI);
            params.put("lastTime", lastTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataRequest request = generalDataRequest(BusinessConst.URL_CHECK_NET_GAME_MSG, 0, 0);
        request.setParams(params);
        // A listener marks the request important and is registered with GameItemManager before the
        // post, so it is already set when the request goes out.
        boolean important = listener != null;
        if (important) {
            GameItemManager.getInstance().setGameItemListener(request, listener);
        }
        GameItemManager.getInstance().postRequestForH5(request, important);
        // The new time is saved right after posting, without waiting for a reply, so the next call
        // sends this call's time as lastTime.
        saveHttpCache("check_interested_game_last_time", currentTime);
    }

    /**
     * 生成参数
     *
     * @param ids
     * @param acont
     */
    private static Pair<String, String> generalRequestString(List<String> ids, int acont) {
        // Ten matches the length of En_Index; more ids would have no letter prefix.
        int maxSize = 10;
        int size = ids.size();
        if (size > maxSize)
            throw new IllegalArgumentException("the size of id List is over than " + maxSize
                    + "!");
        StringBuilder sb_1 = new StringBuilder();
        StringBuilder sb_2 = new StringBuilder();
        for (int i = 0; i < size; i++) {
            String id = ids.get(i);
            String index = En_Index[i];
            // For ids ["11","22"] and acont 3, sb_1 becomes "a901-b901-" and sb_2
            // "a-gid|11^a-acount|3^a-fcount|3^b-gid|22^b-acount|3^b-fcount|3^"; the same acont
            // fills both counts.
            sb_1.append(index).append("901").append("-");
            sb_2.append(String.format(QRY_PARAMS, index, id, index, acont, index, acont)).append(
                    "^");
        }
        // 规格化
        int len_1 = sb_1.length();
        // Drop the trailing "-" and "^"; an empty id list leaves both builders empty and this
        // delete throws StringIndexOutOfBoundsException.
        sb_1.delete(len_1 - 1, len_1);

        int len_2 = sb_2.length();
        sb_2.delete(len_2 - 1, len_2);

        String key = sb_1.toString();
        String value = sb_2.toString();
        return new Pair<String, String>(key, value);
    }

    /**
     * 查询关注游戏的礼包
     * @param ids
     * @param acont
     * @param listener
     */
    public static Pair<DataKey, String[]> queryFollowedGameGifts(List<String> ids, int acont,
                                                                 GameItemListener listener) {
        /*键名集合和拼接的参数*/
        Pair<String, String> pair = generalRequestString(ids, acont);
        String key_1 = pair.first;
        String value = pair.second;
        String key_2 = BusinessConst.DataStoreKeys.SUBJECT_GAME_LIST.getKey();
        // The SUBJECT_GAME_LIST key serves as a format string whose placeholders take the joined
        // prefixes and the joined parameters; the DataKey keeps the unformatted key while its URL
        // holds the filled-in one.
        String realUrl = String.format(key_2, key_1, value);
        DataKey dataKey = new DataKey(key_2);
        dataKey.setUrl(realUrl);

        // As in checkInterestedGameMsg, a listener marks the request important and is attached to
        // the DataKey before pushRequest.
        boolean important = listener != null;
        if (important) {
            GameItemManager.getInstance().setGameItemListener(dataKey, listener);
        }
        GameItemManager.getInstance().pushRequest(dataKey, important, true, false);

        // Returns the per-id prefixes: "a901-b901" splits into {"a901","b901"}, while a single id
        // gives a one-element array.
        String[] key = key_1.contains("-")?key_1.split("-"):new String[]{key_1};

        return new Pair<DataKey, String[]>(dataKey, key);
    }
}
