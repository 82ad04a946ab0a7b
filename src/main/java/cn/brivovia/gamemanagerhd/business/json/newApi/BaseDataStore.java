/*
 * Base for the newApi stores. parserTotalJson parses a whole JSON response into a RespRoot kept in
 * mRespRoot, and each subclass's parserJson turns that root into an object. getValue, getValueList
 * and getValueMap call parserJson and convert its result into GameItem values for the requested
 * fields through DataStoreUtil. parserTotalJson must run first; before it, or after a subclass
 * clears the root, the getters find no data.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.json.DataStore;
import cn.brivovia.gamemanagerhd.business.json.DataStoreUtil;
import cn.brivovia.gamemanagerhd.business.json.JsonParserManager;
import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespRoot;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespState;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class BaseDataStore implements DataStore<GameItem>{

    protected JsonParserManager jsonParser ;
    protected RespRoot mRespRoot;

    public BaseDataStore(){
        jsonParser = JsonParserManager.getInstance();
    }

    public long getResponseId(){
        // Zero when no root has been parsed or the root was cleared.
        return mRespRoot !=null? mRespRoot.id:0;
    }

    @Override
    public boolean parserTotalJson(String respJsonKey, String jsonStr) {
        // Each call overwrites the previous root; respJsonKey is not used here.
        mRespRoot = jsonParser.parserRootNote(jsonStr,RespRoot.class);
        return (mRespRoot != null);
    }

    public RespState getResponseState(String respJsonKey) {
        return  mRespRoot == null?null:mRespRoot.state;
    }

    @Override
    public GameItem getValue(String respJsonKey, String key, String[] fields) {

        GameItem gameItem = null;

        // fields is checked before any parsing; null throws at once.
        if(fields == null){
            throw new IllegalArgumentException("arg paramter is null in call method getValue");
        }

        Object object = parserJson(respJsonKey,key);

        // A null parse result gives a null item rather than an exception.
        if (object != null){
            gameItem = DataStoreUtil.getGameItem(fields, object);
        }

        return gameItem;
    }

    @Override
    public List<GameItem> getValueList(String respJsonKey, String key, String[] fields) {

        List<GameItem> gameItemList = null;

        if (fields == null) {
            throw new IllegalArgumentException("arg paramter is null in call method getValueList");
        }

        Object object = parserJson(respJsonKey, key);
        // Also catches null, since instanceof is false for null; a Map result gives null here too.
        if(!(object instanceof List)){
            return gameItemList;
        }

        List<GameDetail> gameList = (List<GameDetail>) object;

        // An empty list gives null, not an empty list, so callers must check for null.
        if (gameList != null && gameList.size() > 0) {
            gameItemList = DataStoreUtil.getGmaeItemList(fields, (List<?>) gameList);
        }

        return gameItemList;
    }

    public Map<String, GameItem> getValueMap(String respJsonKey, String key, String[] fields) {

        Map<String, GameItem> gameItemMap = null;

        if (fields == null) {
            throw new IllegalArgumentException("arg paramter is null in call method getValueList");
        }

        Object object = parserJson(respJsonKey, key);
        if(object == null){
            return gameItemMap;
        }
        if(!(object instanceof Map<?,?>)){
            return gameItemMap;
        }

        Map<?,?> map = (Map<?, ?>)object;
        // An empty map also yields null rather than an empty map.
        if (map.size() > 0) {
            gameItemMap = DataStoreUtil.getGmaeItemMap(fields, (Map) map);
        }

        return gameItemMap;
    }

    @Override
    public GameItem getValueFromCache(String respJsonKey, String key, String[] fields, Comparable<Serializable> comparable) {
        // This base has no cache lookup; the result is always null.
        return null;
    }

}
