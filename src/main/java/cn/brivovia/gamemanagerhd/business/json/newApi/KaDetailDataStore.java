/*
 * Parses the root's data into a KaInfo object on each parserJson call; null comes back when no
 * root or data is stored, and both keys are ignored.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.json.newApi.beans.KaInfo;

public class KaDetailDataStore extends BaseDataStore{

    @Override
    public Object parserJson(String key, String parserKey) {
        
        KaInfo  kaInfo = null;
        
        if(mRespRoot != null && mRespRoot.data !=null ){
            kaInfo = jsonParser.parser(mRespRoot.data,KaInfo.class);
        }
        
        return kaInfo;
    }

    @Override
    public void cleanCache(String key) {
        mRespRoot = null;
    }

}
