/*
 * Provides an AsyncTask-style base class: a caller runs executeOnExecutor (or execute3) once,
 * which calls onPreExecute on the calling thread and submits a FutureTask that wraps mWorker to an
 * Executor. On a pool thread, mWorker runs doInBackground2 and sends the result as a message to
 * sHandler, which calls finish, and finish calls either onCancelled or onPostExecute. If the task
 * is cancelled before mWorker starts, the FutureTask's done() posts a null result instead, so
 * finish is still reached. The static executors share one ThreadFactory, and SerialExecutor feeds
 * THREAD_POOL_EXECUTOR one task at a time.
 */
package cn.brivovia.gamemanagerhd.util.loader;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 真正实现多线程的AsyncTask
 */
public abstract class CustomAsyncTask</* 入参类型 */Params, /* 进度类型 */Progress, /* 返回值类型 */Result> {

    /**
     * 指示AsyncTask的状态
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link AsyncTask#onPostExecute} has finished.
         */
        FINISHED,
    }

    /**
     * All three executors use this one factory, so worker threads get unique names across them:
     * "AsyncTask #1", then "AsyncTask #2", and so on.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * 阻塞队列，采用链表实现
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(10);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    //从5～128个可用线程
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
            POOL_WORK_QUEUE, sThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy()
        );

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    public static final Executor SERIAL_EXECUTOR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            new SerialExecutor() : Executors.newSingleThreadExecutor(sThreadFactory);

    /**
     * 自定义：双线程 Executor，不使用POOL_WORK_QUEUE
     */
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);

    /**
     * execute3 uses this executor, so tasks started with it run one after another, not in
     * parallel.
     */
    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;
    /**
     * Built with Handler's no-argument constructor when the class is initialised, so messages are
     * handled on the looper thread that first loads this class.
     */
    private static final InternalHandler sHandler = new InternalHandler();

    /**
     * The state moves only PENDING to RUNNING in executeOnExecutor, then RUNNING to FINISHED in
     * finish; volatile so other threads see the latest value.
     */
    private volatile Status mStatus = Status.PENDING;

    /**
     * Set by cancel before the future is cancelled, so finish can tell whether to call
     * onCancelled.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Becomes true once call() starts; done() uses it to avoid posting a second result.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    /**
     * 具体任务
     */
    private final WorkerCallable<Params, Result> mWorker =
            new WorkerCallable<Params, Result>() {
                // Runs on an executor thread, and its return value becomes the future's value for
                // get().
                public Result call() {
                    mTaskInvoked.set(true);
                    //线程优先级：后台
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    // postResult returns its argument unchanged, so the same value is both posted
                    // to the handler and returned from the future.
                    return postResult(doInBackground2(mParams));
                }
            };

    /**
     * 封装了任务，可以返回结果
     */
    private final FutureTask<Result> mFuture =
            new FutureTask<Result>(mWorker) {
                // FutureTask calls done() after normal completion, after an exception and after
                // cancellation, so every way the task ends comes through here.
                @Override
                protected void done() {
                    try {
                        // After a normal run, get() returns at once; mTaskInvoked is already true,
                        // so nothing more is posted.
                        postResultIfNotCancelled(get());
                    } catch (InterruptedException e) {
                        Log.w("AsyncTask", e);
                    } catch (ExecutionException e) {
                        // An exception from doInBackground2 is rethrown with its cause on the
                        // executor thread, and no result message is sent.
                        throw new RuntimeException("An error occured while executing doInBackground()",
                                e.getCause());
                    } catch (CancellationException e) {
                        // Cancellation before call() started leaves mTaskInvoked false, so null is
                        // posted and finish runs onCancelled(null).
                        postResultIfNotCancelled(null);
                    }
                }
            };

    private void postResultIfNotCancelled(Result result) {
        if (mTaskInvoked.get()) {
            // 任务已执行，结果已由mWorker投递
            return ;
        }
        // Reached only when the worker never ran, which makes sure finish is called exactly once
        // per run.
        postResult(result);
    }

    /**
     * Wraps the task and result in a TaskPayload so the static handler can dispatch back to the
     * right instance.
     */
    private Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
                new TaskPayload<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * @see AsyncTask#onPreExecute()
     */
    protected void onPreExecute() {
    }

    /**
     * 运行在UI线程上，在doInBackground方法后执行，通常使用result参数更新UI控件
     * @see AsyncTask#onPostExecute(Object)
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * @see AsyncTask#onProgressUpdate(Object[])
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * @see AsyncTask#onCancelled(Object)
     */
    protected void onCancelled(Result result) {
        // By default the result is dropped, and the no-argument callback is called.
        onCancelled();
    }

    /**
     * @see AsyncTask#onCancelled()
     */
    protected void onCancelled() {
    }

    /**
     * @see AsyncTask#isCancelled()
     */
    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * 尝试取消执行该任务，会尝试中断正在执行的线程，但该方法并不是每次都会成功的，
     * 多数狂况下该方法实现的是，如果线程还没开始执行，则不让线程开始执行。
     * 调用该方法后，后续调用 isCancelled() 方法时，将返回true
     *
     * @param mayInterruptIfRunning <tt>true</tt>尝试中断正在执行的线程
     * @return 任务无法取消（通常是已经完成）时返回false，否则返回true.
     * @see AsyncTask#cancel(boolean)
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when the future cannot be cancelled, so a task that already
        // finished its background work still reports cancelled and reaches onCancelled if the
        // message has not been handled yet.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * 执行任务，此方法必须运行在UI线程上，task实例必须是pending状态
     *
     * @see #executeOnExecutor(Executor, Object[])
     * @see AsyncTask#execute(Object[])
     */
    public final CustomAsyncTask<Params, Progress, Result> execute3(Params... params) {
        // Delegates to the serial default executor.
        return executeOnExecutor(sDefaultExecutor, params);
    }
    
    /**
     * 执行任务，此方法必须运行在UI线程上，task实例必须是pending状态
     *
     * @see #execute3(Object[])
     * @see AsyncTask#executeOnExecutor(Executor, Object[])
     */
    public final CustomAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
            Params... params) {
        // Any state other than PENDING throws, so each instance runs at most once.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // The state is set before onPreExecute and submission, so a second call from inside
        // onPreExecute is rejected as already running.
        mStatus = Status.RUNNING;

        onPreExecute();

        // Params must be stored before execute, because the executor may start call() at once on
        // another thread.
        mWorker.mParams = params;
        exec.execute(mFuture);

        return this;
    }

    /**
     * 后台任务执行，运行在后台线程
     * @see AsyncTask#onProgressUpdate(Object[])
     * @see #onProgressUpdate
     */
    protected abstract Result doInBackground2(Params... params);

    /**
     * 任务执行结束
     *
     * @see #onPostExecute
     * @see #doInBackground2
     */
    private void finish(Result result) {
        // Runs on the handler's thread; the cancel flag alone decides which callback gets the
        // result.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // FINISHED is set after the callback, so the status is still RUNNING while onPostExecute
        // runs.
        mStatus = Status.FINISHED;
    }

    /**
     * A Callable that carries the execute parameters, filled in just before submission.
     */
    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] mParams;
    }

    /**
     * Pairs a task with varargs data: a single result, or an array of progress values.
     */
    private static class TaskPayload<Data> {
        final CustomAsyncTask mTask;
        final Data[] mData;

        TaskPayload(CustomAsyncTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    @SuppressWarnings({"unchecked"})
    private static class InternalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every message this handler handles is expected to carry a TaskPayload.
            TaskPayload payload = (TaskPayload) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    payload.mTask.finish(payload.mData[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    // Progress messages pass the whole data array as the varargs values.
                    payload.mTask.onProgressUpdate(payload.mData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Message codes that sHandler switches on.
     */
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Runs submitted tasks strictly in order, one at a time, each on THREAD_POOL_EXECUTOR.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        /**
         * Synchronized with scheduleNext, so queueing and picking the next task do not interleave.
         */
        public synchronized void execute(final Runnable r) {
            /**
             * Offers the specified element at the tail of this deque if possible.
             *
             * This method should be preferred over addLast(E), which can fail to insert an element only by throwing an exception.
             *
             * Returns:
             * true if the element was added to this deque, else false
             * Throws:
             * NullPointerException - if e is null
             */
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        // The task given by the caller, usually mFuture.
                        r.run();
                    } finally {
                        // The finally block starts the next queued task even if this one throws,
                        // so the chain keeps going.
                        scheduleNext();
                    }
                }
            });

            // A null mActive means no task is running, so this call starts the chain; otherwise
            // the running task's finally block picks it up later.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When the queue is empty, mActive becomes null, so the next execute restarts the
            // chain.
            if ((mActive = mTasks.poll()) != null) {
                // The pool keeps 5 core threads, then queues up to 10 tasks, then grows to 128
                // threads (idle extras end after 1 second); beyond that it drops the oldest queued
                // task.
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }

}
