/*
 * Handles a combined response whose data node holds several sub-results. parserTotalJson parses
 * the root, then turns its data into a map, and parserJson returns the entry stored under
 * parserKey. getValueList accepts an entry whose data is a list or whose data object holds a list
 * field, and converts that list into GameItems. cleanCache drops both the root and the map.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.json.DataStoreUtil;
import cn.brivovia.gamemanagerhd.business.json.JsonUtil;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CombinRequestDataStore extends BaseDataStore{
    
    /**
     * Sub-results keyed by name; null until parserTotalJson succeeds and again after cleanCache.
     */
    private Map<?,?> mDataMap;
    
    @Override
    public boolean parserTotalJson(String respJsonKey,String jsonStr){
        if(!super.parserTotalJson(respJsonKey,jsonStr)){
            return false;
        }
        
        if(mRespRoot == null || mRespRoot.data == null){
            return false;
        }
        
        mDataMap = JsonUtil.jsonToMap(mRespRoot.data);
        if (mDataMap != null) {
            return true;
        }
        return false;
        
    }
    
    @Override
    public Object parserJson(String respJsonKey, String parserKey) {
        // Here parserKey names the entry; respJsonKey is not used.
        return mDataMap == null ? null : mDataMap.get(parserKey);
    }
    
    @Override
    public List<GameItem> getValueList(String respJsonKey, String key, String[] fields){
        
        Object object = null;
        
        if(fields == null){
            throw new IllegalArgumentException("arg paramter is null in call method getValueList");
        }

        object = parserJson(respJsonKey, key);
        
        // Only LinkedTreeMap entries, Gson's map type for JSON objects, are read; anything else,
        // null included, gives null.
        if(!(object instanceof LinkedTreeMap<?,?>)){
            return null;
        }
        
        LinkedTreeMap<?,?> dateMap = (LinkedTreeMap<?, ?>)object;
        
        object = dateMap.get("data");
        if(object == null){
            return null;
        }
        
        if(object instanceof LinkedTreeMap<?,?>){
            // "data" 为对象时，列表位于其 "list" 字段中
        }else if(object instanceof List) {
            // Shape {"data": [...]}: the list itself is converted.
            ArrayList<?> dataList = (ArrayList<?>)object;
            return DataStoreUtil.getGmaeItemList(fields, dataList);
        }else{
            return null;
        }
        
        // Shape {"data": {"list": [...]}}: reached only from the object branch above.
        LinkedTreeMap<?,?> listMap = (LinkedTreeMap<?, ?>)object;
        
        object = listMap.get("list");
        
        if(object == null){
            return null;
        }
        // A missing or non-list list field gives null.
        if(!(object instanceof List)){
            return null;
        }
        
        ArrayList<?> listList = (ArrayList<?>)object;
        return DataStoreUtil.getGmaeItemList(fields, listList);
    }
    
    @Override
    public void cleanCache(String key) {
        
        mRespRoot = null;
        
        if (mDataMap != null) {
            // Cleared before the reference is dropped, so any holder of this map also sees it
            // empty.
            mDataMap.clear();
            mDataMap = null;
        }
    }
    
}
