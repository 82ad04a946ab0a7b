/*
 * Called through the main handler for each message of a registered type.
 */
package cn.brivovia.gamemanagerhd.message;

public interface MessageReceiver {
    public void onReceiveMessage(Message msg);
}
