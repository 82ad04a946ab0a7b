/*
 * Base for stores that keep one parsed response at a time: parserTotalJson replaces mRespjson
 * whatever the key, and each subclass's parserJson pulls typed columns from it. The value methods
 * call parserJson and turn the results into GameItem maps through DataStoreUtil. parserTotalJson
 * must succeed first, or getValueList and getValueFromCache return null.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;

import java.io.Serializable;
import java.util.List;

public abstract class GameItemDataStore implements DataStore<GameItem> {
    protected RespJson mRespjson;
    protected JsonParserManager jsonParser = JsonParserManager.getInstance();

    @Override
    public boolean parserTotalJson(String key, String jsonText) {
        // A failed parse sets mRespjson to null and discards the previous response.
        mRespjson = jsonParser.parserRootNote(jsonText, RespJson.class);
        return mRespjson != null;
    }

    @Override
    public List<GameItem> getValueList(String jsonKey, String type, String[] keyNames) {
        if (keyNames == null) {
            throw new IllegalArgumentException("arg paramter is null in call method getValueList");
        }
        List<GameItem> gameItemList = null;
        Object dataObj = parserJson(jsonKey, type);
        // A null or empty column gives null rather than an empty list.
        if (dataObj instanceof List<?>) {
            List<?> dataList = (List<?>) dataObj;
            if (dataList != null && dataList.size() > 0) {
                gameItemList = DataStoreUtil.getGmaeItemList(keyNames, dataList);
            }
        }
        return gameItemList;
    }

    @Override
    public GameItem getValueFromCache(String jsonKey, String type, String[] keyNames, Comparable<Serializable> comparable) {
        GameItem item = null;
        Object dataObj = parserJson(jsonKey, type);
        if (dataObj instanceof List<?>) {
            List<?> dataList = (List<?>) dataObj;
            int len = dataList.size();
            for (int i = 0; i < len; i++) {
                Serializable temp = (Serializable) dataList.get(i);
                // Elements match when comparable.compareTo returns zero, and only the first match
                // is converted.
                if (comparable.compareTo(temp) == 0) {
                    item = DataStoreUtil.getGameItem(keyNames, temp);
                    break;
                }
            }
        }
        return item;
    }

    @Override
    public void cleanCache(String resId) {
    }

    @Override
    public GameItem getValue(String jsonKey, String type, String[] keyNames) {
        if (keyNames == null) {
            throw new IllegalArgumentException("arg paramter is null in call method getValue");
        }
        GameItem gameItem = null;
        Object dataObj = parserJson(jsonKey, type);
        // Only a non-list result is converted; a list result yields null.
        if (!(dataObj instanceof List<?>)) {
            gameItem = DataStoreUtil.getGameItem(keyNames, dataObj);
        }
        return gameItem;
    }
}
