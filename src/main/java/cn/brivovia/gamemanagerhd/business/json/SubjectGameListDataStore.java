/*
 * Parses the one stored response (mRespjson from the parent) into a game list on every call, with
 * no caching here. Every branch makes the same parser call; together they accept any parser key
 * containing "1", a601 included, and return null for other keys or when no response is stored.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;

import java.util.List;

/**
 * 游戏专题数据仓库类实现
 * @see DataStore
 *
 */
public class SubjectGameListDataStore extends GameItemDataStore {

    @Override
    public Object parserJson(String respJsonKey,String parserKey) {

        List<GameDetail> gameList = null;

        if (mRespjson != null) {
            if (parserKey.contains("101")) {
                gameList = jsonParser.parser(mRespjson,parserKey);
            }else if("a601".equals(parserKey)){
                gameList = jsonParser.parser(mRespjson,parserKey);
            }else if(parserKey.contains("901")) {
                // 主题专题
                gameList = jsonParser.parser(mRespjson,parserKey);
            }else if(parserKey.contains("1")) {
                gameList = jsonParser.parser(mRespjson,parserKey);
            }
        }

        return gameList;
    }

    @Override
    public void cleanCache(String key){
        // Only the parent's cache is cleared; this class keeps no state of its own.
        super.cleanCache(key);

    }

}
