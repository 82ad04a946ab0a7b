/*
 * Reads the user's stored gift list off the UI thread and passes it to onGiftsLoaded on the UI
 * thread. loadGifts picks the source by what the local store returns: an empty list falls back to
 * a backup file, null leads to a single retry after one second, and a non-empty list is used as
 * is. The task's params are ignored.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.os.AsyncTask;

import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftDataBackupHelper;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.util.Logger;

import java.util.List;

public abstract class LoadGiftGamesTask extends AsyncTask<Object, Void, List<MyGiftInfo>> {

    @Override
    protected List<MyGiftInfo> doInBackground(Object... params) {
        return loadGifts(params);
    }

    protected List<MyGiftInfo> loadGifts(Object... params) {
        List<MyGiftInfo> items = null;
        GiftLocalDataHelper localDataHelper = GiftLocalDataHelper.getInstance();
        List<MyGiftInfo> localItems = localDataHelper.getAllMyGiftInfoList();
        // When the list is non-null but empty, the result comes from the backup file, and that
        // result may itself be empty or null.
        if(localItems != null && localItems.size() == 0){
            Logger.verbose("AsyncLoadGiftGamesTask", "local gift data size is zero");
            items = GiftDataBackupHelper.getInstance().loadBackup("backup_gift_data.bak");
        }else if(localItems == null){
            Logger.verbose("AsyncLoadGiftGamesTask", "try loading local gift data once again");
            // 等待一秒重新获取本地的礼包数据
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            localItems = localDataHelper.getAllMyGiftInfoList();
            items = localItems;
        }else{
            items = localItems;
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<MyGiftInfo> items) {
        handleGifts(items);
    }

    protected void handleGifts(List<MyGiftInfo> items) {
        onGiftsLoaded(items);
    }

    public abstract void onGiftsLoaded(List<MyGiftInfo> items);
}
