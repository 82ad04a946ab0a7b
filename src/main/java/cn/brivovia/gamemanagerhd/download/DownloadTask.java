/*
 * Runs one resumable download as a series of runs. resume() submits a run to the manager's thread
 * pool, and that run loops over connection attempts until the file is complete, fails, or is no
 * longer the current run. pause() and cancel() bump the run counter and drop the connection, so
 * the loop stops at its next check. The state field is changed under the task's monitor and
 * decides which calls may start a run. Progress is written to the .cfg record about once a second
 * and again when an attempt stops part way.
 */
package cn.brivovia.gamemanagerhd.download;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * One HTTP download of DownloadManager into destPath. What is on disk is kept in
 * "&lt;destPath&gt;.cfg" in the layout DownloadOffsetReader reads (longs: piece count 1, file
 * length, file length, then the piece still missing as [offset, file length]), and a later run
 * asks only for the missing range. The listener hears, in order: onStart() when a run starts,
 * onProgress(downloaded, length) once the server has answered, onProgressDetailed(downloaded,
 * length, bytes per second) about once a second, then onFinished(length, length, average
 * bytes per second) when the file is complete, or onError(downloaded, e). pause() and cancel()
 * stop a run without a call; a paused task goes on with resume().
 */
public class DownloadTask {

    /** Network failures went on after MAX_RETRY attempts. */
    public static class ReachMaxRetryException extends Exception {
        /**
         * Wraps the last network failure as the cause, so onError still sees what went wrong.
         */
        public ReachMaxRetryException(Throwable cause) {
            super("download failed " + MAX_RETRY + " times", cause);
        }
    }

    /** The server answered with neither 200 nor 206. */
    public static class WrongStatusCodeException extends Exception {
        public WrongStatusCodeException(int statusCode) {
            super("HTTP status " + statusCode);
        }
    }

    /**
     * Counts attempts, not extra retries: with 3, the third failure in a row ends the run.
     */
    static final int MAX_RETRY = 3;

    private static final int PROGRESS_INTERVAL = 1000;

    /**
     * STOPPED covers both never started and paused or failed; FINISHED and CANCELLED are final,
     * and resume() ignores them.
     */
    private static final int STOPPED = 0, RUNNING = 1, FINISHED = 2, CANCELLED = 3;

    private final DownloadManager manager;

    private final String url;

    private final String destPath;

    private final DownloadListener2 listener;

    private final boolean autoRetry;

    /**
     * Read and cleared by the first attempt of a run, so only that attempt deletes the file and
     * its record.
     */
    private boolean restart;

    private volatile int state = STOPPED;

    /** Counts the runs; a run that is no longer the current one stops and reports nothing. */
    private volatile int run;

    /**
     * Volatile so that stopRun on the calling thread sees the connection the download thread has
     * just opened.
     */
    private volatile HttpURLConnection connection;

    /**
     * Held for a whole run, so two runs of this task never write the file at once.
     */
    private final Object runLock = new Object();

    DownloadTask(DownloadManager manager, String url, String destPath, DownloadListener2 listener,
            boolean restart, boolean autoRetry) {
        this.manager = manager;
        this.url = url;
        this.destPath = destPath;
        this.listener = listener;
        this.restart = restart;
        this.autoRetry = autoRetry;
    }

    public DownloadListener2 getListener() {
        return listener;
    }

    public synchronized void pause() {
        if (state == RUNNING) {
            state = STOPPED;
            stopRun();
        }
    }

    public synchronized void cancel() {
        if (state != FINISHED) {
            state = CANCELLED;
            stopRun();
            manager.forget(this);
        }
    }

    /**
     * keepDownloaded: true goes on from the bytes already downloaded, false starts over.
     */
    public synchronized void resume(boolean keepDownloaded) {
        // A running task is not started twice.
        if (state == RUNNING || state == FINISHED || state == CANCELLED) {
            return;
        }
        if (!keepDownloaded) {
            restart = true;
        }
        state = RUNNING;
        // The new run number makes any earlier run stale, even one still blocked in a read.
        final int current = ++run;
        manager.submit(new Runnable() {
            @Override
            public void run() {
                // a new run waits until a stopped one has let go of the file
                synchronized (runLock) {
                    // Rechecked inside the lock because pause() or another resume() may have come
                    // between submit and now.
                    if (isCurrent(current) && state == RUNNING) {
                        download(current);
                    }
                }
            }
        });
    }

    private void stopRun() {
        // Bumping run is what stops the loop; disconnecting only wakes a read that is blocked on
        // the network.
        run++;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private boolean isCurrent(int current) {
        return current == run;
    }

    private void download(int current) {
        listener.onStart();
        int attempts = 0;
        long downloaded = 0;
        long length = 0;
        long runStart = now();
        long runStartBytes = -1;
        // Each pass is one connection attempt; a retry goes on from the offset that the .cfg
        // record saved.
        while (isCurrent(current)) {
            boolean writing = false;
            InputStream in = null;
            RandomAccessFile out = null;
            try {
                if (restart) {
                    restart = false;
                    new File(destPath).delete();
                    new File(destPath + ".cfg").delete();
                }
                // Read again on every attempt, so a retry asks only for the bytes still missing.
                long offset = readOffset();
                HttpURLConnection conn = manager.openConnection(url);
                connection = conn;
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int status = conn.getResponseCode();
                long contentLength = parseLength(conn.getHeaderField("Content-Length"));
                // A 206 is taken only when a Range was sent. For example, offset 1000 with
                // Content-Length 4000 gives a length of 5000.
                if (status == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
                    // A length of 0 stands for unknown; the short-read check below is then
                    // skipped, and the end of the stream counts as complete.
                    length = contentLength >= 0 ? offset + contentLength : 0;
                } else if (status == HttpURLConnection.HTTP_OK) {
                    offset = 0;
                    length = contentLength >= 0 ? contentLength : 0;
                } else {
                    conn.disconnect();
                    if (isCurrent(current)) {
                        fail(current, downloaded, new WrongStatusCodeException(status));
                    }
                    return;
                }
                downloaded = offset;
                if (runStartBytes < 0) {
                    runStartBytes = offset;
                }
                // Checked before any callback, so a run paused while waiting for the response
                // reports nothing.
                if (!isCurrent(current)) {
                    return;
                }
                listener.onProgress(downloaded, length);

                in = conn.getInputStream();
                // While writing is true, an IOException comes from the disk rather than the
                // network and is not retried.
                writing = true;
                File file = new File(destPath);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                out = new RandomAccessFile(file, "rw");
                // Truncates leftovers of an older file when the download starts from 0.
                if (offset == 0) {
                    out.setLength(0);
                }
                out.seek(offset);
                writing = false;

                byte[] buf = new byte[16 * 1024];
                long lastTime = now();
                long lastBytes = downloaded;
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (!isCurrent(current)) {
                        break;
                    }
                    writing = true;
                    out.write(buf, 0, n);
                    writing = false;
                    downloaded += n;
                    long now = now();
                    if (now - lastTime >= PROGRESS_INTERVAL) {
                        // Bytes per second over the last interval, e.g. 491520 bytes in 1200 ms
                        // gives 409600.
                        int speed = (int) ((downloaded - lastBytes) * 1000 / (now - lastTime));
                        writeCfg(downloaded, length);
                        listener.onProgressDetailed(downloaded, length, speed);
                        lastTime = now;
                        lastBytes = downloaded;
                    }
                }
                // A stopped run saves its position so that a later resume() can send a Range from
                // there.
                if (!isCurrent(current)) {
                    writeCfg(downloaded, length);
                    return;
                }
                // A stream that ends early counts as a network failure, so it is retried from the
                // saved position.
                if (length > 0 && downloaded < length) {
                    throw new IOException("connection closed at " + downloaded + " of " + length);
                }
                out.close();
                out = null;
                // With the record gone, a later readOffset returns 0.
                new File(destPath + ".cfg").delete();
                // Under the monitor, so a pause() or cancel() racing with completion either wins,
                // and no onFinished follows, or finds FINISHED and does nothing.
                synchronized (this) {
                    if (!isCurrent(current)) {
                        return;
                    }
                    state = FINISHED;
                }
                manager.forget(this);
                long elapsed = Math.max(1, now() - runStart);
                // Average over this run only, from its first offset, including retry waits. For
                // example, resuming at 1000000 and ending at 5000000 after 8000 ms gives 500000.
                listener.onFinished(downloaded, downloaded, (int) ((downloaded - runStartBytes) * 1000 / elapsed));
                return;
            } catch (IOException e) {
                if (!isCurrent(current)) {
                    if (downloaded > 0) {
                        writeCfg(downloaded, length);
                    }
                    return;
                }
                if (downloaded > 0) {
                    writeCfg(downloaded, length);
                }
                if (writing || !autoRetry) {
                    // a full card or an unwritable path is not helped by retrying
                    fail(current, downloaded, e);
                    return;
                }
                // Waits grow as 2 s and then 4 s, and the third failure reports
                // ReachMaxRetryException.
                if (++attempts >= MAX_RETRY) {
                    fail(current, downloaded, new ReachMaxRetryException(e));
                    return;
                }
                try {
                    Thread.sleep(2000L * attempts);
                } catch (InterruptedException ie) {
                    // An interrupt, for example from the manager's shutdownNow, ends the run
                    // without a callback.
                    return;
                }
            } catch (RuntimeException e) {
                // pause() and cancel() disconnect from another thread, which the JDK's connection
                // may report as a RuntimeException; a stopped run then ends as for an IOException.
                if (isCurrent(current)) {
                    throw e;
                }
                if (downloaded > 0) {
                    writeCfg(downloaded, length);
                }
                return;
            } finally {
                connection = null;
                closeQuietly(in);
                closeQuietly(out);
            }
        }
    }

    /**
     * Only the current run sets STOPPED and reports, so a cancelled or superseded run stays
     * silent; after this, resume() may start the task again.
     */
    private void fail(int current, long downloaded, Exception e) {
        synchronized (this) {
            if (!isCurrent(current)) {
                return;
            }
            state = STOPPED;
        }
        listener.onError(downloaded, e);
    }

    private static long now() {
        // Monotonic milliseconds, so elapsed times do not jump when the wall clock is changed.
        return System.nanoTime() / 1000000;
    }

    private static long parseLength(String value) {
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        // -1 marks a missing or non-numeric header, which the caller turns into an unknown length.
        return -1;
    }

    /**
     * The bytes already downloaded, from the ".cfg" record, or 0 without one.
     */
    private long readOffset() {
        File file = new File(destPath);
        File cfg = new File(destPath + ".cfg");
        // Without both the file and its record, the download starts from 0 with no Range.
        if (!file.exists() || !cfg.exists()) {
            return 0;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(cfg));
            long pieces = in.readLong();
            in.readLong();
            long downloaded = in.readLong();
            for (long i = 0; i < pieces; i++) {
                long start = in.readLong();
                long end = in.readLong();
                // With the record written by writeCfg (1, L, L, d, L), the piece [d, L] gives L -
                // (L - d) = d; it gives d as well when L is 0.
                downloaded -= end - start;
            }
            // Clamped to the bytes really on disk, so a record ahead of the file cannot make the
            // Range skip data.
            return Math.max(0, Math.min(downloaded, file.length()));
        } catch (IOException e) {
            return 0;
        } finally {
            closeQuietly(in);
        }
    }

    private void writeCfg(long downloaded, long length) {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(destPath + ".cfg"));
            out.writeLong(1);
            out.writeLong(length);
            out.writeLong(length);
            out.writeLong(downloaded);
            out.writeLong(length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
