/*
 * Looks up gift news for the games the user follows and passes it to onCacheReady, first from the
 * stored copy and again once the server responds. doInBackground collects each followed game's id
 * and sends a gift query with this task as item listener, and onPostExecute then loads the stored
 * map. When the request completes, onRequestComplete decodes one list per returned gift id, keys
 * it by the matching game id, reports the map and stores it.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.os.AsyncTask;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.business.persistence.InterestedGameNewsPersistHelper;
import cn.brivovia.gamemanagerhd.business.persistence.InterestedGamePersistHelper;
import cn.brivovia.gamemanagerhd.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class QueryFollowedGiftsTask extends AsyncTask<List, Void, List> implements GameItemManager.GameItemListener {

    private String[] giftIds;
    private List<List<GameItem>> itemLists = new ArrayList<List<GameItem>>();
    private List<String> gameIdList = new ArrayList<String>();
    private HashMap<String, List<GameItem>> cacheMap = new HashMap<String, List<GameItem>>();

    @Override
    protected List doInBackground(List... params) {
        return queryFollowedGifts(params);
    }

    protected List queryFollowedGifts(List... params) {
        // params[0] is the list of followed-game maps. A null or empty list returns early, but
        // onPostExecute still loads the stored map.
        List<HashMap> list = params[0];
        // 没有关注的游戏无礼包
        if (list == null || list.size() <= 0) return null;
        InterestedGamePersistHelper persistHelper = (InterestedGamePersistHelper)
                InterestedGamePersistHelper.getHelper("interested_games_list");
        for (HashMap map : list) {
            gameIdList.add(persistHelper.getStringValue(map, "interested_game_id"));
        }
        // 从服务端获得有礼包的游戏与礼包ID映射
        synchronized (this) {
            // Holding the monitor while giftIds is assigned means onRequestComplete, also
            // synchronized on this, cannot read it before it is set.
            GameItemManager.getInstance().holdGameItemListener(this);
            giftIds = (String[]) GiftHttpDataHelper.queryFollowedGameGifts(gameIdList, 3, this).second;
        }

        // Always returns null; results reach the caller only through onCacheReady.
        return null;
    }

    @Override
    protected void onPostExecute(List items) {
        onQueryFinished(items);
    }


    protected void onQueryFinished(List items) {
        super.onPostExecute(items);
        loadCachedMap();
    }

    @Override
    public void onDataUpdate(DataKey key) {
    }

    @Override
    public synchronized void onRequestComplete(DataKey key) {
        // Pairs the i-th gift id with the i-th followed game id, so giftIds must be in the same
        // order as gameIdList.
        for (int i = 0; i < giftIds.length; i++) {
            List<GameItem> items = GameItemManager.getInstance()
                    .getGameItemList(key, giftIds[i], BusinessConst.keysOf("901"));
            itemLists.add(items);
            cacheMap.put(gameIdList.get(i), items);
        }
        onCacheReady(cacheMap);

        InterestedGameNewsPersistHelper persistHelper = (InterestedGameNewsPersistHelper)InterestedGameNewsPersistHelper.getHelper("followed_list_news");
        // Storing the fresh map makes it the copy that loadCachedMap reads on a later run.
        persistHelper.flush(cacheMap);

        Logger.verbose("AsyncRequestFollowedGift", "onRequestComplete cacheMap size:" + cacheMap.size());
    }

    @Override
    public void onRequestError(DataKey key) {
        Logger.verbose("AsyncRequestFollowedGift", "onRequestError");
    }

    private void loadCachedMap() {
        InterestedGameNewsPersistHelper persistHelper = (InterestedGameNewsPersistHelper)InterestedGameNewsPersistHelper.getHelper("followed_list_news");
        // Replaces the field with the stored map. onCacheReady is skipped when that map is null or
        // empty.
        cacheMap = persistHelper.fetch();
        if (cacheMap != null && cacheMap.size() > 0) {
            onCacheReady(cacheMap);
        }
    }

    public abstract void onCacheReady(HashMap<String, List<GameItem>> cacheMap);
}
