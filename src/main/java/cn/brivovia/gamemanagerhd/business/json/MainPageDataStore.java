/*
 * Serves the home page from the one response held by the base class and maps four column types to
 * four lazily parsed lists: "a201" and "c201" to ad lists, "d1010" and "b101" to game detail
 * lists. Each list is parsed once and reused until cleanCache, and the key is ignored throughout.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.AdInfo;
import cn.brivovia.gamemanagerhd.business.json.beans.GameDetail;

import java.util.List;

/**
 * 获取首页数据存储对象
 */
public class MainPageDataStore extends GameItemDataStore {
    private List<GameDetail> mGameHotDetails;
    private List<GameDetail> mGameNewDetails;
    private List<AdInfo> mAdInfos;
    private List<AdInfo> mSubjectInfos;

    @Override
    public Object parserJson(String key, String type) {
        List<?> list = null;
        // Any other type, or a call before a response has been parsed, returns null.
        if (mRespjson != null) {
            if (type.equals("a201")) {
                if (mAdInfos == null) {
                    mAdInfos = jsonParser.parser(mRespjson, type);
                }
                list = mAdInfos;
            } else if (type.equals("c201")) {
                if (mSubjectInfos == null) {
                    mSubjectInfos = jsonParser.parser(mRespjson, type);
                }
                list = mSubjectInfos;
            } else if (type.equals("d1010")) {
                if (mGameHotDetails == null) {
                    mGameHotDetails = jsonParser.parser(mRespjson, type);
                }
                list = mGameHotDetails;
            } else if (type.equals("b101")) {
                if (mGameNewDetails == null) {
                    mGameNewDetails = jsonParser.parser(mRespjson, type);
                }
                list = mGameNewDetails;
            }
        }
        return list;
    }

    @Override
    public void cleanCache(String key) {
        // All four lists are cleared and dropped whatever the key, so the next request for any
        // type parses again from mRespjson.
        super.cleanCache(key);
        releaseListData(mAdInfos);
        mAdInfos = null;
        releaseListData(mSubjectInfos);
        mSubjectInfos = null;
        releaseListData(mGameNewDetails);
        mGameNewDetails = null;
        releaseListData(mGameHotDetails);
        mGameHotDetails = null;
    }

    /**
     * Clears in place, so callers still holding a returned list see it emptied.
     */
    private void releaseListData(List<?> list) {
        if (list != null) {
            list.clear();
        }
    }
}
