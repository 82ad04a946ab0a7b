/*
 * Returns capture lists parsed from the single response held by the base class, and answers only
 * type "701". cleanCache empties the map entry for a key and sets it to null.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.CaptureInfo;

import java.util.HashMap;
import java.util.List;

public class GameCaptureDataStore extends GameItemDataStore {
    private HashMap<String, List<CaptureInfo>> mCaptureMap = new HashMap<String, List<CaptureInfo>>();

    @SuppressWarnings("unchecked")
    @Override
    public Object parserJson(String key, String type) {
        List<CaptureInfo> list = null;
        if (mRespjson != null) {
            if (type.equals("701")) {
                // A list is taken from mCaptureMap when present. Otherwise the column is parsed
                // from the response on this call and returned.
                list = mCaptureMap.get(key);
                if (list == null) {
                    list = jsonParser.parser(mRespjson, type);
                }
            }
        }
        return list;
    }

    @Override
    public void cleanCache(String key) {
        super.cleanCache(key);
        List<CaptureInfo> list = mCaptureMap.get(key);
        if (list != null) {
            list.clear();
        }
        mCaptureMap.put(key, null);
    }
}
