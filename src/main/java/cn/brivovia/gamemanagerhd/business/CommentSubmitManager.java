/*
 * Submits a user's comment or rating for a game as a background task through TaskExecutor, records
 * each successful submission in the comment history DAO, and reports the outcome through
 * SubmitCallback on the application's main handler. Comments are throttled per game:
 * asyncSubmitComment first asks checkSubmitComment whether the submission interval has passed
 * since the last commit. That check uses an in-memory record of the most recently commented game
 * before falling back to the DAO. The query methods read back the stored rating and comment, and
 * createCommentJson wraps a comment and its time into a one-element JSON array.
 */
package cn.brivovia.gamemanagerhd.business;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.database.CommentHistoryDao;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理评分与评论的提交
 */
public class CommentSubmitManager {
    private static final String TAG = "CommentSubmitManager";
    private static final boolean DEBUG = false;

    /**
     * Callers get the game id back, so one callback can serve several games; the manager calls it
     * only through notifySuccess or notifyError.
     */
    public interface SubmitCallback {
        void onSubmitSuccess(int gameId);

        void onSubmitError(int gameId);
    }

    private static CommentSubmitManager sInstance = null;

    /**
     * Creates the single instance lazily with double-checked locking; the application instance
     * must already exist, because the constructor takes the context, handler and DAO from it.
     */
    public static CommentSubmitManager getInstance() {
        if (sInstance == null) {
            synchronized (CommentSubmitManager.class) {
                if (sInstance == null) {
                    sInstance = new CommentSubmitManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 评论提交间隔时间20分钟
     */
    private static final long COMMENT_INTERVAL_TIME = 20 * 60 * 1000;

    /**
     * Records the last successful comment submission; SubmitCommentTask writes it so that
     * checkSubmitComment can skip the database for that game.
     */
    private int mPrevGameId = 0;
    private long mPrevCommitTime = 0;

    private Context mContext = null;
    private CommentHistoryDao mHistoryDAO;
    private Handler mUiHandler;

    private CommentSubmitManager() {
        mContext = BrivoViaClientApplication.getInstance();
        mUiHandler = BrivoViaClientApplication.getInstance().getMainHandler();
        mHistoryDAO = BrivoViaClientApplication.getInstance().getDbManager().getCommentHistoryDao();
    }

    /**
     * If the interval check fails, nothing is queued and the callback is never called.
     */
    public void asyncSubmitComment(int gameId, String title, String comment, SubmitCallback callback) {
        if (checkSubmitComment(gameId)) {
            TaskExecutor.execute2(new SubmitCommentTask(gameId, title, comment, callback));
        }
    }

    /**
     * Example: if the last comment on this game was at 10:00 and the check runs at 10:15, the gap
     * is 900000 ms, which is below 1200000, so it returns false; at 10:20 it returns true. If game
     * 0 is checked while mPrevGameId is still 0 and nothing has been committed, prevCommitTime is
     * 0, so the check passes.
     */
    public boolean checkSubmitComment(int gameId) {
        long prevCommitTime = 0;

        if (mPrevGameId == gameId) {
            prevCommitTime = mPrevCommitTime;
        } else {
            prevCommitTime = mHistoryDAO.getLastCommitTime(gameId);
        }

        return System.currentTimeMillis() - prevCommitTime >= COMMENT_INTERVAL_TIME;
    }

    public float queryUserSubmitRating(int gameId) {
        return mHistoryDAO.getRating(gameId);
    }

    public String queryUserSubmitComment(int gameId) {
        Pair<String, Long> commentPair = mHistoryDAO.getCommentPair(gameId);
        // Returns an empty string, not null, when no comment is stored.
        return commentPair != null ? commentPair.first : "";
    }

    public JSONArray queryUserSubmitCommentAsJson(int gameId) {
        Pair<String, Long> commentPair = mHistoryDAO.getCommentPair(gameId);
        // If no comment is stored, the result is an empty array, not null.
        if (commentPair == null) {
            return new JSONArray();
        }

        return createCommentJson(commentPair.first, commentPair.second);
    }

    /**
     * Builds a one-element array holding the comment text and a createTime string formatted from
     * the millisecond time.
     */
    public JSONArray createCommentJson(String comment, long time) {
        JSONArray commentArray = null;
        try {
            JSONObject commentObj = new JSONObject();
            commentObj.put("createTime", generateCreateTimeFrom(time));
            commentObj.put("comment", comment);

            commentArray = new JSONArray();
            commentArray.put(commentObj);

        } catch (JSONException e) {
        }

        return commentArray;
    }

    private String generateCreateTimeFrom(long time) {
        Date date = new Date(time);
        // Makes a new formatter on each call, using the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return sdf.format(date);
    }

    public void submitRating(int gameId, float rating, SubmitCallback callback) {
        TaskExecutor.execute2(new SubmitRatingTask(gameId, rating, callback));
    }

    private class SubmitCommentTask implements Runnable {

        private int gameId;
        private String title;
        private String comment;
        private SubmitCallback callback = null;

        public SubmitCommentTask(int gameId, String title, String comment, SubmitCallback callback) {
            this.gameId = gameId;
            this.title = title;
            this.comment = comment;
            this.callback = callback;
        }

        @Override
        public void run() {
            String returnCode = null;
            try {
                // Any exception from the network call is treated the same as a non-success code.
                returnCode = BrivoViaApi.postComment(mContext, String.valueOf(gameId), comment, title);
            } catch (Exception e) {
                returnCode = null;

            }
            // Only a return code of exactly "1" counts as success; null or any other value goes to
            // the error callback.
            if ("1".equals(returnCode)) {
                long currentTime =  System.currentTimeMillis();
                // The history record and the in-memory record get the same timestamp, so later
                // checks agree whichever source they read.
                mHistoryDAO.saveComment(gameId, comment, currentTime);
                synchronized (this) {
                    mPrevGameId = gameId;
                    mPrevCommitTime = currentTime;
                }
                notifySuccess(gameId, callback);
            } else {
                notifyError(gameId, callback);
            }
        }
    }

    private class SubmitRatingTask implements Runnable {

        private int gameId;
        private float rating;
        private SubmitCallback callback;

        public SubmitRatingTask(int gameId, float rating, SubmitCallback callback) {
            this.gameId = gameId;
            this.rating = rating;
            this.callback = callback;
        }

        @Override
        public void run() {
            String returnCode = null;
            try {
                returnCode = BrivoViaApi.postScore(mContext, String.valueOf(gameId), rating);
            } catch (Exception e) {
                returnCode = null;
            }
            if ("1".equals(returnCode)) {
                // Ratings are stored in history but leave the comment throttling fields alone, and
                // submitRating runs no interval check.
                mHistoryDAO.saveRating(gameId, rating, System.currentTimeMillis());
                notifySuccess(gameId, callback);
            } else {
                notifyError(gameId, callback);
            }
        }
    }


    /**
     * Callbacks run on mUiHandler's thread, not the worker thread; when the callback is null, the
     * result is dropped without notice.
     */
    private void notifySuccess(final int gameId, final SubmitCallback callback) {
        if (callback != null) {
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onSubmitSuccess(gameId);
                }
            });
        }
    }

    private void notifyError(final int gameId, final SubmitCallback callback) {
        if (callback != null) {
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onSubmitError(gameId);
                }
            });
        }
    }
}
