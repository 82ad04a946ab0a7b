/*
 * Holds one lazily parsed catalog list taken from the single response kept by the base class. Only
 * type "302" is answered, and the key argument is ignored.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.CatalogItemInfo;

import java.util.List;

public class CatalogPageDataStore extends GameItemDataStore {
    private List<CatalogItemInfo> mCatalogList;

    @SuppressWarnings("unchecked")
    @Override
    public Object parserJson(String key, String type) {
        List<CatalogItemInfo> list = null;
        if (mRespjson != null) {
            if (type.equals("302")) {
                if (mCatalogList == null) {
                    mCatalogList = jsonParser.parser(mRespjson, type);
                }
                list = mCatalogList;
            }
        }
        return list;
    }

    @Override
    public void cleanCache(String key) {
        super.cleanCache(key);
        // The list is cleared in place, so a caller still holding the returned list sees it
        // emptied too.
        if (mCatalogList != null) {
            mCatalogList.clear();
            mCatalogList = null;
        }
    }
}
