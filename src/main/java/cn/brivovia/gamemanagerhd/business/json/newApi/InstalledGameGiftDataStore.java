/*
 * Parses the root's data into a list of installed-game gifts. On success it also saves the
 * response's currTime to the HTTP cache under last_time, and that save repeats on every parserJson
 * call.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.InstalledGameGift;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.InstalledGameGiftList;

import java.util.List;

/**
 * <p/> 游戏中心已安装游戏的礼包接口解析
 *
 */

public class InstalledGameGiftDataStore extends BaseDataStore {

    @Override
    public Object parserJson(String key, String parserKey) {
        List<InstalledGameGift> gameList = null;

        // Unlike the sibling stores, mRespRoot is not checked first, so parserTotalJson must have
        // succeeded before this call.
        InstalledGameGiftList list = jsonParser.parser(mRespRoot.data, InstalledGameGiftList.class);
        if(list != null){
            GiftHttpDataHelper.saveHttpCache("last_time",list.currTime);
            gameList = list.list;
        } else {
            gameList = null;
        }
        return gameList;
    }

    @Override
    public void cleanCache(String key) {
        mRespRoot = null;
    }

}
