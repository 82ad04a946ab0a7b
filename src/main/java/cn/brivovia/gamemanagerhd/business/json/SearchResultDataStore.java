/*
 * Caches parsed search-result game lists per response key, like the rank page store, but parses
 * only parser key 104. The raw response for the key is looked up first, so a cached list is
 * returned only while that raw response is still present.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultDataStore extends GameItemPagerDataStore {

    /**
     * Parsed lists keyed by response key; a null value forces a reparse.
     */
    private Map<String, List<GameDetail>> mDataMap;

    public SearchResultDataStore() {
        mDataMap = new HashMap<String, List<GameDetail>>();
    }

    @Override
    public Object parserJson(String respJsonKey, String parserKey) {
        List<GameDetail> dataList = null;
        RespJson respJson = mRespjsonMap.get(respJsonKey);
        if(respJson != null){
            if (parserKey.equals("104")) {
                dataList = mDataMap.get(respJsonKey);
                if (dataList == null) {
                    dataList = jsonParser.parser(respJson,parserKey);
                    mDataMap.put(respJsonKey, dataList);
                }
            }
        }
        return dataList;
    }

    @Override
    public void cleanCache(String key){
        super.cleanCache(key);

        List<GameDetail> list = mDataMap.get(key);
        if(list != null){
            list.clear();
        }
        // A null entry instead of removal; get returns null either way, so parserJson parses
        // again.
        mDataMap.put(key,null);
    }
}
