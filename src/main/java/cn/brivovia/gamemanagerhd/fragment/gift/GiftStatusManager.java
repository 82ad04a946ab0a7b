/*
 * Routes gift status changes to one listener per game id. Listeners are held through weak
 * references in a LongSparseArray, and registering a listener immediately pushes a status derived
 * from GiftStatusCache. Updates arrive as GIFT_STATUS_CHANGED messages, which
 * dispatchStatusChanged posts as a (Long id, Integer status) pair. release detaches from the pump
 * and drops all listeners.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;

import java.lang.ref.WeakReference;

/**
 * 礼包状态的管理器
 */
public class GiftStatusManager implements MessageReceiver {

    // 键为游戏ID，值为某一状态监听器
    private android.util.LongSparseArray<WeakReference<StatusListener>> listeners = new android.util.LongSparseArray<WeakReference<StatusListener>>();

    /**
     * Only the initial status in registerListener is read from this cache; later updates come from
     * messages.
     */
    private GiftStatusCache statusSource = GiftStatusCache.getInstance();

    private MessagePump messageCenter;

    public interface StatusListener {

        void onStatusChanged(long gameId, int status);
    }

    public GiftStatusManager() {
        messageCenter = MessagePump.getInstance();
        messageCenter.addListener(Message.Type.GIFT_STATUS_CHANGED, this);
    }

    /**
     * 注册监听器
     */
    public void registerListener(long gameId, StatusListener listener) {
        // A second listener for the same id replaces the first. The cached status is mapped before
        // delivery: 0 becomes 512, 2 becomes 256, and any other value becomes 0.
        if (listener != null) {
            listeners.put(gameId, new WeakReference<StatusListener>(listener));
            int status = statusSource.getStatus(gameId);
            int uiStatus = 0;
            switch (status) {
                case 0:
                    uiStatus = 512;
                    break;
                case 2:
                    uiStatus = 256;
                    break;
            }
            listener.onStatusChanged(gameId, uiStatus);
        }
    }
    
    public void unregisterListener(long gameId, StatusListener listener) {
        WeakReference<StatusListener> wf = listeners.get(gameId);
        // Removes the entry only if it still refers to this listener, so an old owner cannot
        // remove a listener registered later for the same id.
        if (wf != null && wf.get() == listener) {
            listeners.delete(gameId);
        }
    }

    @Override
    public void onReceiveMessage(Message message) {
        // The payload must be the Pair2 of Long and Integer built by dispatchStatusChanged. That
        // status is delivered unmapped, unlike the one in registerListener.
        Pair2 para = (Pair2) message.data;
        long gameId = (Long) para.first;
        int status = (Integer) para.second;
        WeakReference<StatusListener> wf = listeners.get(gameId);
        if (wf != null) {
            StatusListener l = wf.get();
            if (l != null) {
                l.onStatusChanged(gameId, status);
            }
        }
    }
    
    public void release() {
        messageCenter.removeListener(Message.Type.GIFT_STATUS_CHANGED, this);
        listeners.clear();
    }
    
    public static void dispatchStatusChanged(long gameId, int status) {
        MessagePump.getInstance().post(Message.Type.GIFT_STATUS_CHANGED, new Pair2(Long.valueOf(gameId), Integer.valueOf(status)));
    }

}
