/*
 * Runs Task objects on the handler's looper thread by wrapping each one in a Message's obj field.
 * handleMessage casts it back and calls execute, so every message this handler receives must carry
 * a Task.
 */
package cn.brivovia.gamemanagerhd.handler;

import android.os.Handler;
import android.os.Message;

public class CallbackHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
        Task task = (Task) message.obj;
        task.execute();
    }

    /**
     * A Task is not a Runnable; posting one schedules it.
     */
    public final boolean post(Task task) {
        schedule(task);
        return true;
    }

    public void schedule(Task task) {
        Message msg = Message.obtain();
        msg.obj = task;
        sendMessage(msg);
    }

    public void scheduleDelayed(Task task, long delayMillis) {
        Message msg = Message.obtain();
        msg.obj = task;
        sendMessageDelayed(msg, delayMillis);
    }
}
