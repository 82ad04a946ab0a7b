/*
 * Parses the root's data into a GetKaInfo object on every parserJson call; both key arguments are
 * ignored, and null comes back when no root or data is stored.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.json.newApi.beans.GetKaInfo;

public class GetKaDataStore extends BaseDataStore{

    @Override
    public Object parserJson(String key, String parserKey) {
        
        GetKaInfo  getKaInfo = null;
        
        if(mRespRoot != null && mRespRoot.data !=null ){
            getKaInfo = jsonParser.parser(mRespRoot.data,GetKaInfo.class);
        }
        
        return getKaInfo;
    }

    @Override
    public void cleanCache(String key) {
        mRespRoot = null;
    }

}
