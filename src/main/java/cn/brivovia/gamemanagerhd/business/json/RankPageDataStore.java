/*
 * Caches parsed game lists per response key for rank pages. parserJson parses the raw RespJson
 * stored for a key only when the parser key is 102 or 107 and nothing is cached yet, then reuses
 * that list on later calls. cleanCache clears the parent's cache, empties the cached list and
 * leaves a null entry, so the next parserJson call parses again.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;

import java.util.HashMap;
import java.util.List;

/**
 * 排行榜数据仓库类实现
 * @see DataStore
 * 
 */
public class RankPageDataStore extends GameItemPagerDataStore {

    /**
     * Parsed lists keyed by response key; a null value means not parsed yet or cleaned.
     */
    private HashMap<String,List<GameDetail>> mGameDetailListMap;
    
    public RankPageDataStore(){
        mGameDetailListMap = new HashMap<String, List<GameDetail>>();
    }
    
    @Override
    public Object parserJson(String respJsonKey, String parserKey) {
        
        List<GameDetail> gameDetailList = null;
        // Any other parser key returns null without touching the cache.
        if (parserKey.equals("102") || parserKey.equals("107")) {
            gameDetailList = mGameDetailListMap.get(respJsonKey);
            if (gameDetailList == null) {
                RespJson respJson = mRespjsonMap.get(respJsonKey);
                // No raw response for this key, so nothing is parsed or cached.
                if (respJson == null){
                    return null;
                }
                gameDetailList = jsonParser.parser(respJson,parserKey);
                mGameDetailListMap.put(respJsonKey,gameDetailList);
            }
        }

        return gameDetailList;

    }

    @Override
    public void cleanCache(String key){
        super.cleanCache(key);

        List<GameDetail> list = mGameDetailListMap.get(key);
        if(list != null){
            // Emptied in place, so any caller still holding this list also sees it empty.
            list.clear();
        }
        mGameDetailListMap.put(key,null);
    }
}
