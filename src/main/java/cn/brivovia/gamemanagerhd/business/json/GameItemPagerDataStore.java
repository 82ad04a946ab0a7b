/*
 * Base for stores that keep several responses side by side, one per key. parserTotalJson parses
 * the root JSON, stores it under the key, and indexes its columns by name into Pager records. Each
 * subclass's parserJson then reads typed columns from mRespjsonMap, and getValueList converts them
 * into GameItem lists cached in mDataListMap. cleanCache here is an empty hook that subclasses
 * call before their own cleanup.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.json.beans.ColumnArray;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GameItemPagerDataStore implements DataStorePager {

    /**
     * The three maps share the same request key, holding the raw response, its per-column paging
     * info and the converted item list.
     */
    protected Map<String, RespJson> mRespjsonMap = new HashMap<String, RespJson>();
    protected Map<String, Map<String, Pager>> mTotalMapMap = new HashMap<String, Map<String, Pager>>();
    protected Map<String, List<GameItem>> mDataListMap = new HashMap<String, List<GameItem>>();

    protected JsonParserManager jsonParser = JsonParserManager.getInstance();

    @Override
    public boolean parserTotalJson(String key, String jsonText) {
        boolean result = false;
        RespJson rsp = jsonParser.parserRootNote(jsonText, RespJson.class);
        if (rsp != null) {
            result = true;
            mRespjsonMap.put(key, rsp);
            Map<String, Pager> totalMap = splitByColumn(rsp.getColumnArray());
            mTotalMapMap.put(key, totalMap);
        }
        return result;
    }

    /**
     * Columns with the same col_name collapse to the last one. For example, a column with data_idx
     * 20 and total 100 becomes a Pager with index 20 and total 100 under its name.
     */
    private Map<String, Pager> splitByColumn(List<ColumnArray> paraList) {
        int len = paraList.size();
        Map<String, Pager> map = new HashMap<String, Pager>(len);
        for (int i = 0; i < len; i++) {
            ColumnArray col = paraList.get(i);
            Pager pager = new Pager();
            pager.index = col.data_idx;
            pager.total = col.total;
            map.put(col.col_name, pager);
        }
        return map;
    }

    @Override
    public Pager getPagerInfo(String key, String type) {
        Pager pager = null;
        // Here type names a column; an unknown key or column gives null.
        Map<String, Pager> totalMap = mTotalMapMap.get(key);
        if (totalMap != null) {
            pager = totalMap.get(type);
        }
        return pager;
    }

    @Override
    public List<GameItem> getValueList(String jsonKey, String type, String[] keyNames) {
        if (keyNames == null) {
            throw new IllegalArgumentException("arg paramter is null in call method getPagerValueList");
        }
        // The list is cached by jsonKey alone. A missing or empty cached list triggers parsing and
        // conversion, and an empty result is not stored, so it is retried on the next call.
        List<GameItem> gameItemList = mDataListMap.get(jsonKey);
        if (gameItemList == null || gameItemList.size() <= 0) {
            Object dataObj = parserJson(jsonKey, type);
            if (dataObj instanceof List<?>) {
                List<?> dataList = (List<?>) dataObj;
                if (dataList != null && dataList.size() > 0) {
                    gameItemList = DataStoreUtil.getGmaeItemList(keyNames, dataList);
                    mDataListMap.put(jsonKey, gameItemList);
                }
            } else {
                gameItemList = null;
            }
        }
        return gameItemList;
    }

    @Override
    public Serializable getValueFromCache(String jsonKey, String type, String[] keyNames, Comparable comparable) {
        if (keyNames == null) {
            throw new IllegalArgumentException("arg paramter is null in call method getValueFromCache");
        }
        GameItem item = null;
        Object dataObj = parserJson(jsonKey, type);
        if (dataObj instanceof List<?>) {
            List<?> dataList = (List<?>) dataObj;
            int len = dataList.size();
            for (int i = 0; i < len; i++) {
                Serializable temp = (Serializable) dataList.get(i);
                if (comparable.compareTo(temp) == 0) {
                    item = DataStoreUtil.getGameItem(keyNames, temp);
                    break;
                }
            }
        }
        return item;
    }

    @Override
    public void cleanCache(String key) {
    }

    @Override
    @Deprecated
    public GameItem getValue(String jsonKey, String type, String[] keyNames) {
        // Always returns null; item lists come from getValueList.
        return null;
    }

}
