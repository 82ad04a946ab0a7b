/*
 * Shows a view as a floating overlay window for a set time, one at a time, in the order toasts are
 * queued. enqueue adds the toast to a shared static queue and starts one background dispatch loop
 * through TaskExecutor.execute2 if none is running. The loop takes the head, keeps re-checking
 * while the toast it showed before is still attached, posts show() to the main thread, removes the
 * head and sleeps for that toast's duration. show() attaches the view and starts a CountDownTimer
 * that detaches it when the duration runs out. isAttached is the state the loop reads to tell
 * whether the last toast has gone.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Float Toast实现
 *
 */
public class FloatToast {

    /**
     * Shared by all toasts and touched from both the caller thread and the dispatch thread; guarded
     * by the FloatToast class lock.
     */
    private static Queue<FloatToast> pendingToasts = new LinkedList<FloatToast>();
    /**
     * True from the moment a dispatch loop is started until that loop finds the queue empty. It is
     * set and cleared only under the class lock, so a toast queued just as the loop exits either
     * is seen by the loop or starts a new loop.
     */
    private static boolean isDispatching = false;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Context context;
    /**
     * Whether the view is currently added to the window manager; read from the dispatch thread
     * through isShown().
     */
    private boolean isAttached;
    private View view;
    /**
     * In milliseconds; it sets both the hide timer and how long the dispatch loop sleeps after
     * posting this toast.
     */
    private int duration = 3000;

    private CountDownTimer hideTimer;

    public FloatToast(Context context, View view) {
        this.context = context;
        // The window manager comes from the application context, not the given context.
        this.windowManager = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A system-level overlay type, which Android shows above other apps only when the app
        // holds the overlay permission.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // 窗口外的触摸事件交给下层窗口处理
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // 使用系统Toast动画
        params.windowAnimations = android.R.style.Animation_Toast;
        // 宽高自动匹配内容大小
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A per-pixel alpha format, so transparent parts of the view blend with what lies beneath.
        params.format = PixelFormat.RGBA_8888;

        this.layoutParams = params;
        this.view = view;
    }

    public void enqueue() {
        // Queueing and the running-loop check share one lock with the loop's empty check, so a
        // toast is never left queued with no loop running.
        synchronized (FloatToast.class) {
            pendingToasts.offer(this);
            if (!isDispatching) {
                dispatchQueue();
            }
        }
    }

    /**
     * Must be called with the class lock held, as enqueue does, because it sets isDispatching
     * before the loop thread exists.
     */
    private static void dispatchQueue() {
        isDispatching = true;
        // 在队列消费完成前一直运行
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                FloatToast lastToast = null;
                while (true) {
                    final FloatToast toast;
                    synchronized (FloatToast.class) {
                        // peek, not poll: the toast stays at the head while the loop waits, so the
                        // queue is not seen as empty in that time.
                        toast = pendingToasts.peek();
                        if (toast == null) {
                            isDispatching = false;
                            break;
                        }
                    }
                    // 上一个Toast仍在显示时继续等待
                    if (lastToast != null && lastToast.isShown()) {
                        continue;
                    }

                    // show() runs on the main looper because CountDownTimer needs a looper thread
                    // to deliver onFinish.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            toast.show();
                        }
                    });

                    synchronized (FloatToast.class) {
                        // Only this loop removes items, so this poll takes the same toast that was
                        // peeked and posted above.
                        lastToast = pendingToasts.poll();
                    }
                    // With the default duration the loop sleeps 3000 ms, roughly as long as the
                    // hide timer; if the toast is still attached afterwards, the isShown check
                    // holds the next one back.
                    SystemClock.sleep(toast.getDuration());
                }
            }
        });
    }

    /**
     * 手动显示Toast
     */
    public void show() {
        // 将View插入Window中，并开始显示
        addToWindow();
        // 开始倒计时计算隐藏时间
        hideTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            @Override
            public void onFinish() {
                // onFinish runs on the main thread; the tick interval of 1000 ms is not used,
                // since onTick does nothing.
                if (windowManager != null) {
                    removeFromWindow();
                }
            }
        };
        hideTimer.start();
    }

    /**
     * 添加到Window层级
     */
    private void addToWindow() {
        // Showing an instance that is already attached detaches it first, because adding a view
        // that is already in the window manager throws.
        if (this.isAttached) {
            // 触发onDetachedFromWindow回调
            removeFromWindow();
        }
        windowManager.addView(this.view, layoutParams);
        this.isAttached = true;
    }

    /**
     * 从Window层级中移除
     */
    private void removeFromWindow() {
        // The guard makes removal repeatable: hide() after the timer has fired, or a second timer
        // finish, does nothing.
        if (this.isAttached) {
            // 触发onDetachedFromWindow回调
            windowManager.removeView(this.view);
            this.isAttached = false;
        }
    }

    /**
     * 是否已经显示
     */
    public boolean isShown() {
        return this.isAttached;
    }

    /**
     * 提前取消显示
     */
    public void hide() {
        removeFromWindow();
    }

    /**
     * 修改展示宽度
     *
     * @param width 如果是定值，单位为像素
     */
    public void setWidth(int width) {
        // Layout changes take effect only the next time the view is added, as no layout update is
        // sent to a view already attached.
        layoutParams.width = width;
    }

    /**
     * 修改展示位置
     *
     * @param gravity 相对位置
     * @param xOffset 相对gravity的水平偏移量
     * @param yOffset 相对gravity的垂直偏移量
     */
    public void setPosition(int gravity, int xOffset, int yOffset) {
        layoutParams.gravity = gravity;
        layoutParams.x = xOffset;
        layoutParams.y = yOffset;
    }

    /**
     * 设置显示时长
     *
     * @param duration 单位毫秒
     */
    public void setDuration(int duration) {
        // Takes effect for the hide timer on the next show(), and for the dispatch loop's sleep if
        // set before the loop reads it after posting.
        this.duration = duration;
    }

    /**
     * 获取显示时长
     *
     * @return 单位毫秒
     */
    public int getDuration() {
        return this.duration;
    }
}
