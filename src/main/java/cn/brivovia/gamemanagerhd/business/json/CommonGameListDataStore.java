/*
 * Generalizes the per-key game list store to one column type fixed at construction. parserJson
 * answers only that type, parses the stored response for a key once, and reuses that list until
 * cleanCache removes the entry.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 可使用一般列表获取解析方式的数据存储对象
 */
public class CommonGameListDataStore extends GameItemPagerDataStore {
    private Map<String, List<GameDetail>> mDataMap = new HashMap<String, List<GameDetail>>();
    /**
     * Column name that the requested type is matched against; it is never null after construction.
     */
    private String mType;

    public CommonGameListDataStore(String type) {
        if (type == null) {
            throw new IllegalArgumentException("Argument 'type' should not be null!");
        }
        this.mType = type;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object parserJson(String key, String type) {
        List<GameDetail> list = null;
        RespJson rsp = mRespjsonMap.get(key);
        if (rsp != null) {
            // equals is called on the argument, so a null type throws NullPointerException rather
            // than returning null.
            if (type.equals(mType)) {
                list = mDataMap.get(key);
                if (list == null) {
                    list = jsonParser.parser(rsp, type);
                    mDataMap.put(key, list);
                }
            }
        }
        return list;
    }

    @Override
    public void cleanCache(String key) {
        // The parent cleanup runs, and the parsed list for this key is dropped from mDataMap.
        super.cleanCache(key);
        mDataMap.remove(key);
    }
}
