/*
 * Stores when gift data was last synced and whether that sync succeeded, in the "gift_sync_record"
 * shared preferences opened in multi-process mode. Each write uses commit, so it completes before
 * the call returns. needsSync combines both values to decide whether a new sync is due.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.Context;
import android.text.format.DateUtils;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

public class SyncRecordPrefs {

    public static long getSyncTimestamp() {
        return BrivoViaClientApplication.getInstance().getSharedPreferences("gift_sync_record", Context.MODE_MULTI_PROCESS)
                .getLong("gift_sync_timestamp", 0);
    }

    public static void setSyncTimestamp(long timestamp) {
        BrivoViaClientApplication.getInstance().getSharedPreferences("gift_sync_record", Context.MODE_MULTI_PROCESS)
                .edit().putLong("gift_sync_timestamp", timestamp).commit();
    }

    public static boolean isSyncSucceed() {
        return BrivoViaClientApplication.getInstance().getSharedPreferences("gift_sync_record", Context.MODE_MULTI_PROCESS)
                .getBoolean("gift_sync_succeed_flag", false);
    }

    public static void setSyncSucceed(boolean flag) {
        BrivoViaClientApplication.getInstance().getSharedPreferences("gift_sync_record", Context.MODE_MULTI_PROCESS)
                .edit().putBoolean("gift_sync_succeed_flag", flag).commit();
    }

    /**
     * When no flag is stored, the failure default makes this return true. Otherwise a sync is due
     * once an hour has passed: with the stored time at T, now = T + 3,600,000 returns true and now
     * = T + 3,599,999 returns false.
     */
    public static synchronized boolean needsSync() {
        long timestamp = System.currentTimeMillis();
        boolean syncSucceed = isSyncSucceed();
        if (!syncSucceed) {
            // 如果上次查询礼包数据失败，则需要重新同步
            return true;
        } else {
            final long INTERVAL = DateUtils.HOUR_IN_MILLIS;
            return ((timestamp - INTERVAL) >= getSyncTimestamp());
        }
    }
}
