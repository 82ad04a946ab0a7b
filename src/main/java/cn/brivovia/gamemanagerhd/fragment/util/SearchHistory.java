/*
 * Singleton that keeps up to 30 recent search keywords, newest first, saved in shared preferences
 * as one backtick-joined string, and fetches autocomplete suggestions for typed text. Suggestions
 * are cached by trimmed keyword, and a cache hit is delivered through app.postTask with no network
 * call. On a cache miss, a TaskExecutor job runs; each new miss bumps requestSerial and interrupts
 * or aborts the previous job, and network calls are spaced at least 1.5 s apart. loadHistory must
 * run before addKeyword, or the saved list is overwritten with only the in-memory entries.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

public class SearchHistory {
    
    /**
     * loadHistory returns this same list, so callers see later changes made by addKeyword and
     * clearHistory.
     */
    private LinkedList<String> history = new LinkedList<String>();
    private BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
    /**
     * Written from pool threads and never evicted. A null result is stored but reads back as a
     * cache miss.
     */
    private Map<String, JSONArray> keywordCache = Collections.synchronizedMap(new HashMap<String, JSONArray>());
    private String tag = getClass().getSimpleName();
    private static SearchHistory instance;
    private Thread worker;
    private HttpGet pendingRequest;
    /**
     * Volatile because the wait loop reads it without the lock.
     */
    private volatile long lastRequestTime;
    /**
     * Each cancel bumps this value, and a job compares it with the value it captured to tell
     * whether it has been superseded.
     */
    private int requestSerial;
    
    private SearchHistory() {}
    
    public static SearchHistory getInstance() {
        if (instance == null) {
            synchronized (SearchHistory.class) {
                if (instance == null) {
                    instance = new SearchHistory();
                }
            }
        }
        return instance;
    }
    
    /**
     * StringTokenizer skips empty tokens, so "a`b`" gives [a, b] and an empty string gives an
     * empty list.
     */
    public LinkedList<String> loadHistory() {
        history.clear();
        SharedPreferences setting = BrivoViaClientApplication.getInstance().getSharedPreferences("BrivoViaClient",
                Context.MODE_MULTI_PROCESS);
        String historyStr = setting.getString("search_history", "");
        StringTokenizer token = new StringTokenizer(historyStr, "`");
        while (token.hasMoreTokens()) {
            String tokenStr = token.nextToken();
            history.add(tokenStr);
        }
        return history;
    }

    /**
     * An existing keyword moves to the front. When 30 keywords are stored, a new one drops the
     * oldest before it is added.
     */
    public void addKeyword(String keyword) {
        if (history.contains(keyword)) {
            history.remove(keyword);
            history.addFirst(keyword);
        } else {
            if (history.size() >= 30) {
                history.removeLast();
            }
            history.addFirst(keyword);
        }
        
        saveHistory(history);
    }

    private void saveHistory(List<String> history) {
        SharedPreferences setting = BrivoViaClientApplication.getInstance().
                getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        // The key is removed and committed, then written again in a second commit.
        setting.edit().remove("search_history").commit();
        StringBuilder builder = new StringBuilder();
        for (String keyword: history) {
            // For example, [b, a] is saved as "b`a`".
            builder.append(keyword).append("`");
        }
        SharedPreferences.Editor edit = setting.edit();
        edit.putString("search_history", builder.toString());
        edit.commit();
    }
    
    /**
     * The suggestion cache is left untouched.
     */
    public void clearHistory() {
        history.clear();
        app.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS).
                edit().remove("search_history").commit();
    }
    
    /**
     * Interrupts the thread of the previous job and aborts its HTTP request, if either exists. A
     * job that has not started yet sees the changed serial and exits.
     */
    private synchronized void cancelRequest() {
        requestSerial++;
        if (worker != null) {
            worker.interrupt();
        }
        if (pendingRequest != null) {
            pendingRequest.abort();
            pendingRequest = null;
        }
    }

    public void requestKeywords(final CharSequence keywords, final KeywordsCallback callback) {
        // keywords must not be null, because toString() is called on it directly.
        final String keyword = keywords.toString().trim();
        Log.d(tag, "requestKeywordsToList....keyword = " + keyword);
        if (keyword != null && keyword.length() > 0) {
            final JSONArray cached = keywordCache.get(keyword);
            // A cache hit does not cancel an older request still in flight, so that request's
            // callback can still arrive later.
            if (cached != null) {
                app.postTask(new Task() {
                    @Override
                    public void execute() {
                        callback.onKeywordsLoaded(cached);
                    }
                });
            } else {
                // 停止掉上次发送的一个请求
                final int serial;
                // The lock is re-entrant with cancelRequest, so bumping the serial and capturing
                // it happen as one step.
                synchronized (this) {
                    cancelRequest();
                    serial = requestSerial;
                }
                TaskExecutor.execute2(new Runnable() {
                    @Override
                    public void run() {
                        // worker and lastRequestTime are shared across pool threads; they are
                        // written under this object's lock.
                        synchronized (SearchHistory.this) {
                            // A newer request arrived before this job started, so it exits without
                            // touching worker.
                            if (serial != requestSerial) {
                                return;
                            }
                            // Clears any interrupt left on this pool thread by an earlier job, so
                            // it is not taken as a cancel.
                            Thread.interrupted();
                            worker = Thread.currentThread();
                        }
                        // 两次请求的间隔时间不小于1.5秒
                        while (System.currentTimeMillis() - lastRequestTime < 1500) {
                            SystemClock.sleep(100);
                        }
                        // 在等待的期间，有新的请求发送，则当前的请求直接退出
                        // 创建一个请求
                        HttpGet httpGet = new HttpGet();
                        synchronized (SearchHistory.this) {
                            if (Thread.currentThread().isInterrupted() || serial != requestSerial) {
                                if (worker == Thread.currentThread()) {
                                    worker = null;
                                }
                                return;
                            }
                            // The timestamp is set under the lock just before the call, so
                            // parallel jobs respect the 1.5 s spacing.
                            lastRequestTime = System.currentTimeMillis();
                            // Published so that cancelRequest can abort this request while it is
                            // in flight.
                            pendingRequest = httpGet;
                        }
                        long startTime = System.currentTimeMillis();
                        Log.d(tag, "request before = " + keyword);
                        final JSONArray array = BrivoViaApi
                                .autoComplete(app.getApplicationContext(), keyword, httpGet);
                        Log.d(tag, "request after = " + array);
                        double elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
                        synchronized (SearchHistory.this) {
                            if (pendingRequest == httpGet) {
                                pendingRequest = null;
                            }
                            // The pool thread goes on to other jobs, which a later cancel must
                            // not interrupt.
                            if (worker == Thread.currentThread()) {
                                worker = null;
                            }
                        }
                        // The result is cached and delivered without re-checking requestSerial.
                        keywordCache.put(keyword, array);
                        app.postTask(new Task() {
                            @Override
                            public void execute() {
                                callback.onKeywordsLoaded(array);
                            }
                        });
                    }
                });
            }
        } else {
            // Blank input cancels pending work, and no callback is made.
            cancelRequest();
        }
    }

    /**
     * Called through app.postTask, both for cache hits and for network results.
     */
    public interface KeywordsCallback {
        void onKeywordsLoaded(JSONArray array);
    }
}
