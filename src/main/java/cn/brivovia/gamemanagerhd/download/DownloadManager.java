package cn.brivovia.gamemanagerhd.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HTTP download engine behind service/DownloadController: runs its DownloadTasks on at most
 * maxThreads threads, with the client's user agent. On a 2G WAP network (setWapMode) the
 * connections go through the carrier proxy the system reports, with longer timeouts.
 */
public class DownloadManager {

    private final String userAgent;

    private final ExecutorService executor;

    /**
     * Holds the tasks that are neither finished nor cancelled, so that release() can stop them.
     * Guarded by its own monitor.
     */
    private final Set<DownloadTask> tasks = new HashSet<DownloadTask>();

    private volatile boolean wapMode;

    public DownloadManager(String userAgent, int maxThreads) {
        this.userAgent = userAgent;
        this.executor = Executors.newFixedThreadPool(maxThreads, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "download-" + count.incrementAndGet());
                // Daemon threads do not keep the process alive while a download is still running.
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void setWapMode(boolean wapMode) {
        this.wapMode = wapMode;
    }

    /**
     * restart: false continues from the bytes already in destPath (its ".cfg" record), true starts
     * over; autoRetry: network failures are retried (DownloadTask.MAX_RETRY attempts) before
     * onError; startNow: the task is started at once, else by resume().
     */
    public DownloadTask createTask(String url, String destPath, DownloadListener2 listener,
            boolean restart, boolean autoRetry, boolean startNow) {
        DownloadTask task = new DownloadTask(this, url, destPath, listener, restart, autoRetry);
        synchronized (tasks) {
            // The task is registered before it starts, so a release() running at the same time
            // sees it.
            tasks.add(task);
        }
        if (startNow) {
            // restart already tells the task to start over, so it keeps its bytes only when
            // restart is false.
            task.resume(!restart);
        }
        return task;
    }

    /**
     * Stops every task and the threads; the manager is not used afterwards.
     */
    public void release() {
        List<DownloadTask> all;
        synchronized (tasks) {
            // The tasks are copied under the lock and cancelled outside it. cancel() holds the
            // task's monitor and then takes this one in forget(), so cancelling while holding this
            // lock would take the two monitors in the opposite order.
            all = new ArrayList<DownloadTask>(tasks);
            tasks.clear();
        }
        for (DownloadTask task : all) {
            task.cancel();
        }
        // shutdownNow interrupts the threads, and a task sleeping between retries then returns
        // without a report.
        executor.shutdownNow();
    }

    void submit(Runnable run) {
        executor.execute(run);
    }

    void forget(DownloadTask task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    HttpURLConnection openConnection(String url) throws IOException {
        URL u = new URL(url);
        HttpURLConnection conn = null;
        // Read once, so the proxy choice and the timeouts agree even if setWapMode changes in the
        // meantime.
        boolean wap = wapMode;
        if (wap) {
            @SuppressWarnings("deprecation")
            String host = android.net.Proxy.getDefaultHost();
            @SuppressWarnings("deprecation")
            int port = android.net.Proxy.getDefaultPort();
            // When no proxy host and port are reported, the connection goes direct but keeps the
            // longer WAP timeouts.
            if (host != null && port > 0) {
                conn = (HttpURLConnection) u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
            }
        }
        if (conn == null) {
            conn = (HttpURLConnection) u.openConnection();
        }
        // Connect 30 s and read 60 s on WAP, otherwise 15 s and 30 s.
        conn.setConnectTimeout(wap ? 30000 : 15000);
        conn.setReadTimeout(wap ? 60000 : 30000);
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return conn;
    }
}
