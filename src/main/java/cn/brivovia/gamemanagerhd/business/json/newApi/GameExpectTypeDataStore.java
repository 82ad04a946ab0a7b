/*
 * Parses the root's data into a list of game details on each parserJson call, without caching;
 * null when no root or data is stored or parsing yields nothing. Both key arguments are ignored.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;

import java.util.List;

public class GameExpectTypeDataStore extends BaseDataStore {

    @Override
    public Object parserJson(String key, String parserKey) {
        List<GameDetail> gameList = null;
        
        if(mRespRoot != null && mRespRoot.data !=null ){
            gameList = jsonParser.parser(mRespRoot.data);
            if (gameList == null) {
                return null;
            }
        }
        return gameList;
    }

    @Override
    public void cleanCache(String key) {
        mRespRoot = null;
    }

}
