package cn.brivovia.gamemanagerhd.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * 任务处理线程。<br/>
 * 依次处理队列中的Runnable任务，取到非Runnable对象时结束。<br/>
 * 
 */
public class TaskQueueThread extends Thread {
    private BlockingQueue<Object> queue;

    public TaskQueueThread(int capacity) {
        // A bounded queue: enqueue blocks while it is full.
        this.queue = new LinkedBlockingQueue<Object>(capacity);
    }

    public synchronized void start() {
        super.start();
    }

    // 放入一个非Runnable对象，线程取到后结束
    public synchronized void quit() {
        // put() waits while the queue is full. The stop
        // marker is queued behind any pending tasks, so those run first.
        try {
            queue.put(new Object());
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("TaskQueue", e.getMessage());
        }
    }

    public synchronized void enqueue(Runnable runnable) {
        try {
            // Because enqueue is synchronized, a put blocked on a full queue keeps the lock and
            // also holds back wakeUp.
            queue.put(runnable);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("TaskQueue", e.getMessage());
        }
    }

    /**
     * Runs tasks one at a time in queue order. An exception thrown by a task is logged and the next task runs.
     */
    public void run() {
        while (true) {
            try {
                Object object = queue.take();
                if (object instanceof Runnable) {
                    try {
                        ((Runnable) object).run();
                    } catch (RuntimeException e) {
                        Log.e("TaskQueue", "task failed", e);
                    }
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // Interruption does not stop the loop; only the non-Runnable marker does.
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     * 需要在主线程中运行的任务
     * 
     * @param delayMillis
     *            延迟时间
     * @param r
     *            任务
     * 
     */
    public static void postDelayed2(long delayMillis, Runnable r) {
        // Makes a new main-looper Handler on each call, so this works from any thread.
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

}
