/*
 * Parses the root's data into a LastestKainfoList node and returns that node's info list, or null
 * when there is no root, no data or no node. Nothing is cached, so each parserJson call parses
 * again; cleanCache only drops the root.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.json.newApi.beans.LastestKainfoList;

import java.util.List;

/**
 * <p/> 礼包详情接口
 *
 */

public class GiftDetailDataStore extends BaseDataStore {

    @Override
    public Object parserJson(String key, String parserKey) {
        List<?> lastestKainfoList = null;

        if (mRespRoot != null && mRespRoot.data != null) {
            LastestKainfoList lastestListNode = jsonParser.parser(mRespRoot.data, LastestKainfoList.class);
            if (lastestListNode != null) {
                lastestKainfoList = lastestListNode.getInfoList();
            }
        }

        return lastestKainfoList;
    }

    @Override
    public void cleanCache(String key) {
        mRespRoot = null;
    }

}
