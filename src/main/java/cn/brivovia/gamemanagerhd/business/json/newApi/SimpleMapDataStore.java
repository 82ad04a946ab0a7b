/*
 * Converts the root's data into a map through JsonUtil afresh on each parserJson call, the form
 * the base getValueMap reads; null when no root or data is stored, and keys are ignored.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.json.JsonUtil;

public class SimpleMapDataStore extends BaseDataStore {
    
    @Override
    public Object parserJson(String key, String parserKey) {
        return mRespRoot == null || mRespRoot.data==null ? null : JsonUtil.jsonToMap(mRespRoot.data);
    }

    @Override
    public void cleanCache(String key) {
        mRespRoot = null;
    }

}
