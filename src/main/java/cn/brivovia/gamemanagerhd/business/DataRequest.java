/*
 * Carries a keyed data request: its parameters in one of three forms, plus the response state and
 * paging info. getParams prefers the map and converts it to a new JSONObject on each call.
 * Otherwise it returns the array or, if there is none, the object.
 */
package cn.brivovia.gamemanagerhd.business;

import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespPager;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest extends DataKey {

    /**
     * 数据请求id, 用来识别请求的标示
     */
    public long reqId;
    public long respId;
    public String respJson;
    
    public DataRequest(String key) {
        super(key);
    }
    
    public DataRequest(DataKey key) {
        super(key.key);
    }
    
    private Map<String, Object> mParamMap;
    private JSONArray mParamArray;
    private JSONObject mParamObject;
    private RespState mState;
    private RespPager mPageInfo;

    /**
     * Map values must be Strings, because the cast throws for any other type; returns null when no
     * map was set.
     */
    public String getParamValue(Object key) {
        if (mParamMap != null) {
            return (String) mParamMap.get(key);
        }
        
        return null;
    }
    
    /**
     * Example: if an array and an object are both set but no map, the array is returned; if none
     * of the three is set, the result is null.
     */
    public Object getParams() {
        if (mParamMap != null) {
            Set<String> keyset = mParamMap.keySet();
            JSONObject obj = new JSONObject();
            try {
                for (String key : keyset) {
                    obj.put(key, mParamMap.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
        
        return mParamArray == null ? mParamObject : mParamArray;
    }
    
    public void setParams(HashMap<String, Object> data) {
        this.mParamMap = data;
    }
    
    public void setParams(JSONArray data) {
        this.mParamArray = data;
    }
    public void setParams(JSONObject data) {
        this.mParamObject = data;
    }
    
    public void setState(RespState state) {
        mState = state;
    }
    
    public RespState getState() {
        return mState;
    }
    
    /**
     * Either setter creates the pager on first use, so page and size can be set in any order; the
     * getters report 0 until then.
     */
    public void setPage(int currentPage) {
        if (mPageInfo == null) {
            mPageInfo = new RespPager();
        }
        mPageInfo.currPage = currentPage;
    }
    
    public int getCurrentPage() {
        return mPageInfo == null ? 0 : mPageInfo.currPage;
    }
    
    public void setPageSize(int pageSize) {
        if (mPageInfo == null) {
            mPageInfo = new RespPager();
        }
        mPageInfo.size = pageSize;
    }
    
    public int getPageSize() {
        return mPageInfo == null ? 0 : mPageInfo.size;
    }
}
