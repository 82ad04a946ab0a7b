/*
 * Loads game item lists for one data key in the background, one list per requested type, and
 * passes each list to the UI thread as soon as it is ready. For each type, doInBackground finds
 * the field keys, queries GameItemManager and publishes a (type, items) pair, which
 * onProgressUpdate routes to the abstract onItemsLoaded. After every type is done, onPostExecute
 * reaches the onItemsReady hook, so subclasses get all per-type callbacks before the completion
 * call.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.os.AsyncTask;
import android.util.Pair;
import android.util.TimingLogger;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class DecodeGameItemsTask extends AsyncTask<String, Pair<String, List<GameItem>>, Void> {

    /**
     * Fallback type-to-keys table, read only when BusinessConst.keysOf has no entry for a type; it
     * stays null when the single-argument constructor is used.
     */
    private Map<String, String[]> keyMap;
    private DataKey key;

    public DecodeGameItemsTask(DataKey key, Map<String, String[]> keyMap) {
        this.key = key;
        this.keyMap = keyMap;
    }

    public DecodeGameItemsTask(DataKey key) {
        this.key = key;
    }

    @Override
    protected Void doInBackground(String... types) {
        return loadGameItems(types);
    }

    protected Void loadGameItems(String... types) {
        // 计时日志未启用
        TimingLogger logger = null;

        for(String type : types) {
            // Null entries in the types varargs are skipped, and nothing is published for them.
            if(type == null) {
                continue;
            }

            List<GameItem> items = null;
            String[] keys = BusinessConst.keysOf(type);
            if(keys == null && keyMap != null) {
                keys = keyMap.get(type);
            }

            items = GameItemManager.getInstance().getGameItemList(key, type, keys);
            // A null result becomes an empty list, so onItemsLoaded never receives null.
            if(items == null) {
                items = Collections.emptyList();
            }

            if(logger != null) {
                logger.addSplit("get game items, type=" + type + ", count=" + items.size());
            }

            // 更新某一个区块的数据
            publishProgress(new Pair<String, List<GameItem>>(type, items));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        onTaskFinished(param);
    }

    protected void onTaskFinished(Void ignore) {
        onItemsReady();
    }

    @Override
    protected void onProgressUpdate(Pair<String, List<GameItem>>... values) {
        dispatchProgress(values);
    }

    protected void dispatchProgress(Pair<String, List<GameItem>>... values) {
        // Each publishProgress call in loadGameItems carries exactly one pair, so reading only the
        // first element is enough.
        if(values != null && values.length != 0) {
            onItemsLoaded(values[0].first, values[0].second);
        }
    }

    protected void onItemsReady() {

    }

    protected abstract void onItemsLoaded(String type, List<GameItem> items);
}
