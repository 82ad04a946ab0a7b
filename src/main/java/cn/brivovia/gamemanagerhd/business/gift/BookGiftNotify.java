/*
 * Turns gift data callbacks into service starts for NetGameNotificationPushServ. onDataChange maps
 * to UPDATE, onDataAdd to ADD and onDataRemove to REMOVE. Each call hands that type and the
 * affected ids to the service.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import android.content.Intent;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.service.NetGameNotificationPushServ;

public class BookGiftNotify implements GiftDataObserver {

    @Override
    public void onDataChange(long... ids) {
        sendBroadcast(BookedGiftMsgHandler.NotificationType.UPDATE, ids);
    }

    @Override
    public void onDataAdd(long... ids) {
        sendBroadcast(BookedGiftMsgHandler.NotificationType.ADD, ids);
    }

    @Override
    public void onDataRemove(long... ids) {
        sendBroadcast(BookedGiftMsgHandler.NotificationType.REMOVE, ids);
    }

    /**
     * The intent names both the service class and an action. The enum goes in as a Serializable
     * extra and the ids as a long array. An empty ids array is still sent.
     */
    private void sendBroadcast(BookedGiftMsgHandler.NotificationType notificationType, long... ids) {

        BrivoViaClientApplication mApp = BrivoViaClientApplication.getInstance();

        Intent intent = new Intent();
        intent.setClass(mApp.getApplicationContext(), NetGameNotificationPushServ.class);
        intent.setAction("cn.brivovia.gamemanager.notifications.syncNetGameGift");
        intent.putExtra("extra_notification_type", notificationType);
        intent.putExtra("extra_array_ids", ids);
        mApp.startService(intent);

    }
}
