/*
 * Returns game detail lists parsed from the single response held by the base class, and answers
 * only type "1". The key selects an entry in mGameDetailMap, which cleanCache empties and sets to
 * null.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;

import java.util.HashMap;
import java.util.List;

/**
 * 获取游戏详细数据解析存储
 */
public class GameDetailDataStore extends GameItemDataStore {
    private HashMap<String, List<GameDetail>> mGameDetailMap = new HashMap<String, List<GameDetail>>();

    @SuppressWarnings("unchecked")
    @Override
    public Object parserJson(String key, String type) {
        List<GameDetail> list = null;
        if (mRespjson != null) {
            if (type.equals("1")) {
                // Without a map entry, the "1" column is parsed from the response and returned.
                list = mGameDetailMap.get(key);
                if (list == null) {
                    list = jsonParser.parser(mRespjson, type);
                }
            }
        }
        return list;
    }

    @Override
    public void cleanCache(String key) {
        super.cleanCache(key);
        List<GameDetail> list = mGameDetailMap.get(key);
        if (list != null) {
            list.clear();
        }
        mGameDetailMap.put(key, null);
    }
}
