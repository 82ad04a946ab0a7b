package cn.brivovia.gamemanagerhd.fragment.util;

import cn.brivovia.gamemanagerhd.fragment.gift.InterestedGameManager;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;

import java.lang.ref.WeakReference;

/**
 * Routes follow and unfollow messages to at most one weakly held listener per game id.
 */
public class FollowStateNotifier implements MessageReceiver {
    public static interface GameFollowListener {
        void onFollowStateChanged(long gameId, int followState);
    }

    private android.util.LongSparseArray<WeakReference<GameFollowListener>> listenerMap = new android.util.LongSparseArray<WeakReference<GameFollowListener>>();
    private MessagePump messageCenter = MessagePump.getInstance();

    public FollowStateNotifier() {
        messageCenter.addListener(Message.Type.EXPECT_FOLLOW_OR_UNFOLLOW_GAME, this);
    }

    public void registerListener(long gameId, GameFollowListener listener) {
        if (listener != null) {
            // An existing entry for the id is kept while its listener is alive, so a second listener
            // for the same game is not stored, though it still gets the current state.
            WeakReference<GameFollowListener> ref = listenerMap.get(gameId);
            if (ref == null || ref.get() == null) {
                listenerMap.put(gameId, new WeakReference<FollowStateNotifier.GameFollowListener>(listener));
            }

            // The id is cast to int; ids above the int range are truncated for the lookup.
            int followState = InterestedGameManager.getInstance().isFollowingId((int) gameId) ? 1 : -1;
            // New listeners get the current state at once: 1 if followed, -1 if not.
            listener.onFollowStateChanged(gameId, followState);
        }
    }

    public void unregisterListener(long gameId, GameFollowListener listener) {
        WeakReference<GameFollowListener> ref = listenerMap.get(gameId);
        if (ref != null) {
            GameFollowListener listener2 = ref.get();
            // Removes the entry only if the given listener is the one stored, so one listener
            // cannot remove another's registration.
            if (listener2 == listener) {
                listenerMap.delete(gameId);
            }
        }
    }

    @Override
    public void onReceiveMessage(Message msg) {
        Pair2 data = (Pair2) msg.data;
        // Assumes the data is a Pair2 of Long and Integer, as notifyFollowStateChanged posts it.
        long gameId = (Long) data.first;
        int followState = (Integer) data.second;
        WeakReference<GameFollowListener> ref = listenerMap.get(gameId);
        if (ref != null) {
            GameFollowListener listener = ref.get();
            // A listener that has been garbage collected is skipped; its entry stays until
            // unregistered, replaced by a new registration, or disposed.
            if (listener != null) {
                listener.onFollowStateChanged(gameId, followState);
            }
        }
    }

    public void dispose() {
        messageCenter.removeListener(Message.Type.EXPECT_FOLLOW_OR_UNFOLLOW_GAME, this);
        // After dispose no more messages arrive, and all registrations are cleared.
        listenerMap.clear();
    }

    /**
     * 通知游戏马上进行关注/取消关注操作
     * 
     * @param followState -1 表示取消关注， 1 表示关注
     */
    public static void notifyFollowStateChanged(long gameId, int followState) {
        MessagePump.getInstance().post(Message.Type.EXPECT_FOLLOW_OR_UNFOLLOW_GAME,
                new Pair2(Long.valueOf(gameId), Integer.valueOf(followState)));
    }
}
