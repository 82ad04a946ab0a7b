/*
 * Parses game detail lists for the column types "105" and "1012" from the response saved under a
 * key, and caches the result per key until cleanCache.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogDetailDataStore extends GameItemPagerDataStore {
    private Map<String, List<GameDetail>> mDataMap = new HashMap<String, List<GameDetail>>();

    @SuppressWarnings("unchecked")
    @Override
    public Object parserJson(String key, String type) {
        List<GameDetail> list = null;
        RespJson rsp = mRespjsonMap.get(key);
        if (rsp != null) {
            if (type.equals("105") || type.equals("1012")) {
                // The cache is keyed only by key, so whichever of the two types is asked for first
                // fills the entry for that key, and a later call with the other type returns that
                // same list.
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
        super.cleanCache(key);
        List<GameDetail> list = mDataMap.get(key);
        if (list != null) {
            list.clear();
        }
        mDataMap.put(key, null);
    }
}
