package cn.brivovia.gamemanagerhd.fragment.gift;

import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.persistence.InterestedGamePersistHelper;
import cn.brivovia.gamemanagerhd.fragment.util.FollowStateNotifier;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;

import java.util.LinkedHashMap;

public class InterestedGameManager {

    private static InterestedGameManager instance;

    /**
     * The same persistence store that FollowGameAdapter reads rows from.
     */
    InterestedGamePersistHelper persistHelper = (InterestedGamePersistHelper) InterestedGamePersistHelper.getHelper("interested_games_list");

    /**
     * Lazily creates one shared instance, locking only on the first calls.
     */
    public static InterestedGameManager getInstance() {
        if (instance == null) {
            synchronized (InterestedGameManager.class) {
                if (instance == null) {
                    instance = new InterestedGameManager();
                }
            }
        }
        return instance;
    }

    InterestedGameManager() {
    }

    /**
     * Returns false without writing when the store already holds INTEREST_GAME_UPPER_LIMIT games.
     * Otherwise it stores a row under the keys FollowGameAdapter reads back and returns whether
     * the store accepted it.
     */
    public boolean followGame(GameItem item) {
        if (persistHelper.size() == InterestedGamePersistHelper.INTEREST_GAME_UPPER_LIMIT) {
            return false;
        }
        boolean added = false;
        int interestedGameId = item.getIntValue("game:id");
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("interested_game_icon_url", item.getStringValue("game:logourl"));
        map.put("interested_game_name", item.getStringValue("game:name"));
        map.put("interested_game_id", String.valueOf(interestedGameId));
        map.put("interested_game_package_name", item.getStringValue("gpkg:packageName"));
        // Stores "1" when the item has a non-empty download URL and "0" otherwise.
        map.put("interested_game_has_pkg", !TextUtils.isEmpty(item.getStringValue("gpkg:downUrl")) ? "1" : "0");
        added = persistHelper.add(interestedGameId, map);
        // Notifications go out only on a real change: followers get +1, and
        // FOLLOW_OR_UNFOLLOW_GAME makes MyFollowFragment reload its list.
        if (added) {
            FollowStateNotifier.notifyFollowStateChanged(interestedGameId, 1);
            MessagePump.getInstance().post(Message.Type.FOLLOW_OR_UNFOLLOW_GAME, null);
        }
        return added;
    }

    /**
     * A null item or an id of 0 returns false without touching the store.
     */
    public boolean unfollowGame(GameItem item) {
        if (item != null) {
            int gameId = item.getIntValue("game:id");
            if (gameId != 0) {
                return unfollowById(gameId);
            }
        }
        return false;
    }

    public boolean unfollowById(int id) {
        boolean deleted = persistHelper.remove(id);
        if (deleted) {
            // Mirrors followGame with -1, and only when something was actually removed.
            FollowStateNotifier.notifyFollowStateChanged(id, -1);
            MessagePump.getInstance().post(Message.Type.FOLLOW_OR_UNFOLLOW_GAME, null);
        }
        return deleted;
    }

    public boolean isFollowingGame(GameItem item) {
        if (item != null) {
            int gameId = item.getIntValue("game:id");
            if (gameId != 0) {
                return isFollowingId(gameId);
            }
        }
        return false;
    }

    /**
     * A game counts as followed whenever the store finds a row for its id.
     */
    public boolean isFollowingId(int id) {
        return persistHelper.find(id) != null;
    }

}
