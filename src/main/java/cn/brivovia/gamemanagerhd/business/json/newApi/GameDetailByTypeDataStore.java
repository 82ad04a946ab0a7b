/*
 * Parses a root whose data is a list node, then replaces the root's data with that node's list.
 * parserJson then parses that data directly into game details on each call, without caching, and
 * cleanCache drops the root.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.DataListNode;

import java.util.List;

public class GameDetailByTypeDataStore extends BaseDataStore {
    
    /**
     * 解析根节点，获取游戏列表数据节点
     */
    @Override
    public boolean parserTotalJson(String respJsonKey, String jsonStr) {
        if(!super.parserTotalJson(respJsonKey, jsonStr)){
            return false;
        }
        
        // Runs only after the base parse succeeded, so mRespRoot is non-null here.
        DataListNode dataListNode = jsonParser.parserRootNote(mRespRoot.data, DataListNode.class);
        
        if(dataListNode == null){
            return false;
        }
        // From here on data holds the list, which is what parserJson expects.
        mRespRoot.data = dataListNode.list;
        
        return true;
    }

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
