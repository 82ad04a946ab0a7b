/*
 * Static helpers with no state of their own that route ad work to storage reached through the
 * application instance. Notification rows of type 10 are read and deleted through the notification
 * table. Ad rows are inserted, queried, flagged and deleted through MessageDao, and the game
 * detail request is handed to MyGameAdHttpDataHelper. Each call fetches the database manager
 * afresh.
 */
package cn.brivovia.gamemanagerhd.business.myGameAd;

import android.util.Pair;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.database.MessageDao;
import cn.brivovia.gamemanagerhd.pojo.MyGameAd;
import cn.brivovia.gamemanagerhd.pojo.MyGameNotificationInfo;

import java.util.List;

public class MyGameAdLocalDataHelper {

    /**
     * Deletes by type 10, the same type that fetchMyGameNotificationInfosTop10 reads, so the two
     * calls work on one set of rows.
     */
    public static void deleteMyGameAdNotification() {
        BrivoViaClientApplication.getInstance().getDbManager()
                .getNotificationTable().deleteByType(10);
    }

    public static List<MyGameNotificationInfo> fetchMyGameNotificationInfosTop10() {
        return BrivoViaClientApplication.getInstance().getDbManager()
                .getNotificationTable().queryByType(10, " limit 10");
    }

    public static boolean addMyGameAdToDb(List<MyGameAd> mlistAds) {
        return BrivoViaClientApplication.getInstance().getDbManager().getMessageDao().insertMyGameAds(mlistAds);
    }

    /**
     * Returns the request's DataKey and the index tags, such as a1 and b1, rather than the game
     * ids passed in.
     */
    public static Pair<DataKey, String[]> transformToMyGameAd(List<String> gameIds,
            GameItemManager.GameItemListener gameItemListener) {
        return MyGameAdHttpDataHelper.fetchAdGameDetails(gameIds, gameItemListener);
    }
    
    /**
     * Asks only for ads whose expiration_date is later than the current time in milliseconds; that
     * time is bound as a string argument.
     */
    public static List<MyGameAd> getMyGameAds(int limit) {
        final MessageDao messageDao = BrivoViaClientApplication.getInstance().getDbManager().getMessageDao();
        final String[] args = new String[] {String.valueOf(System.currentTimeMillis())};
        final Pair<String, String[]> where = new Pair<String, String[]>("expiration_date > ?", args);
        return messageDao.queryMyGameAds(where, limit);
    }
    
    /**
     * Builds one where clause with a game_id = ? test per ad, joined by or, and binds the game ids
     * in the same order. Two ads with ids 5 and 8 give game_id = ? or game_id = ? with args 5 and
     * 8.
     */
    public static boolean updateAdShowState(List<MyGameAd> ads, int isShow) {
        boolean result = false;
        final MessageDao messageDao = BrivoViaClientApplication.getInstance().getDbManager().getMessageDao();
        final StringBuffer whereBuffer = new StringBuffer();
        final String[] args = new String[ads.size()];
        for (int i = 0; i < ads.size(); i ++) {
            whereBuffer.append("game_id = ? or ");
            args[i] = String.valueOf(ads.get(i).gameId);
        }
        // The last o is the one in the trailing or, and deleting two characters removes it,
        // leaving only spaces behind. With an empty list there is no o, so nothing is updated and
        // false is returned.
        final int index = whereBuffer.lastIndexOf("o");
        if (index != -1) {
            whereBuffer.delete(index, index + 2);
            final Pair<String, String[]> where = new Pair<String, String[]>(whereBuffer.toString(), args);
            result = messageDao.updateShowState(where, isShow);
        }
        return result;
    }
    
    public static boolean deleteMyGameAd(Pair<String, String[]> where) {
        return BrivoViaClientApplication.getInstance().getDbManager().getMessageDao().deleteMyGameAds(where);
    }
}
