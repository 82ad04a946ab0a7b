/*
 * Parses advertisement lists out of the responses that the paging base class stores per key, and
 * caches each list per key. Only type "201" is answered, and cleanCache empties and drops the
 * cached list for a key.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.AdInfo;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdDataStore extends GameItemPagerDataStore {
    private Map<String, List<AdInfo>> mDataMap = new HashMap<String, List<AdInfo>>();

    @Override
    public Object parserJson(String key, String type) {
        List<AdInfo> list = null;
        RespJson rsp = mRespjsonMap.get(key);
        if (rsp != null) {
            if (type.equals("201")) {
                // A non-null entry is reused, so each key is parsed once until cleanCache. Any
                // type other than "201", or a key with no stored response, yields null.
                list = mDataMap.get(key);
                if (list == null) {
                    list = jsonParser.parser(rsp, type);
                    mDataMap.put(key, list);
                }
            }
        }
        return list;
    }

    @Override
    public void cleanCache(String key) {
        super.cleanCache(key);
        List<AdInfo> list = mDataMap.get(key);
        if (list != null) {
            list.clear();
        }
        mDataMap.put(key, null);
    }
}
