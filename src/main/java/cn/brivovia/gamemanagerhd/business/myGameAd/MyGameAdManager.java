/*
 * Turns stored ad notifications into MyGameAd rows and orders them for display. triggerHandleAds
 * caches the notifications returned by fetchMyGameNotificationInfosTop10, keyed by the gid in each
 * jump link, and requests those games' details. onRequestComplete then pairs each returned game
 * with its cached notification and inserts the ads; on success it deletes the notifications and
 * any expired ads. The outcome is saved in shared preferences so checkTriggerHandleAdsIfNeed can
 * retry after a failure. mCacheData and mPair carry state from the trigger to the callback.
 */
package cn.brivovia.gamemanagerhd.business.myGameAd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.pojo.MyGameAd;
import cn.brivovia.gamemanagerhd.pojo.MyGameNotificationInfo;
import cn.brivovia.gamemanagerhd.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MyGameAdManager implements GameItemManager.GameItemListener {

    private String TAG = "MyGameAdManager";
    /**
     * Shared instance, created on the first getInstance call while holding the class lock so two
     * threads cannot each create one.
     */
    private static MyGameAdManager mGameAdManager;
    private MyGameAdManager() {
        
    };
    public static MyGameAdManager getInstance() {
        synchronized (MyGameAdManager.class) {
            if ( mGameAdManager == null) {
                mGameAdManager = new MyGameAdManager();
            }
        }
        return mGameAdManager;
    }
    
    /**
     * Notifications keyed by the gid query parameter of their jump link. A new map is built by
     * each trigger, and the field is set to null after a completed request.
     */
    private HashMap<String, MyGameNotificationInfo> mCacheData;
    /**
     * DataKey and index tags of the pending detail request. Set in triggerHandleAds, read and
     * cleared in onRequestComplete.
     */
    private Pair<DataKey, String[]> mPair = null;
    private final String PARAM_GID = "gid";
    private final String PARAM_PRIVILEGE = "privilege";
    /**
     * Prepended to a stored jump path so Uri can parse it and read its query parameters.
     */
    private final String URI_PREFIX = "ng://link?";
    private final String PRE_FILE_NAME = "pre_mygame_ad";
    /**
     * Preference flag recording whether the last fetch stored its ads; a missing value reads as
     * true.
     */
    private final String KEY_GET_AD_STATE = "get_mygame_ad_state";
    
    private void cacheMyGameNotifi(List<MyGameNotificationInfo> listNotifi) {
        mCacheData = new HashMap<String, MyGameNotificationInfo>();
        for (MyGameNotificationInfo info : listNotifi) {
            // A link without gid is stored under a null key. If two notifications share a gid,
            // only the later one in the list is kept.
            final Uri uri = Uri.parse(URI_PREFIX + info.jumpUrl);
            mCacheData.put(uri.getQueryParameter(PARAM_GID), info);
        }
    }
    
    //取出待展示的广告，限制指定个数
    public List<MyGameAd> getAdsForShow(int limit) {
       // Rows arrive already filtered to unexpired ads and limited by the database query; the
       // rules below tag this same list and reorder it in place.
       final List<MyGameAd> mGameAds = MyGameAdLocalDataHelper.getMyGameAds(limit);
        handleMyGameAdWithRules(mGameAds);
        return mGameAds;
    }

    /**
     * 具体广告的展示规则处理：
     * 1.有特权&没展过--1
     * 2.无特权&没展过--2
     * 3.展过--3
     * 所有广告都展过时，重置展示状态
     * @param mGameAds
     */
    private void handleMyGameAdWithRules(List<MyGameAd> mGameAds) {
        if (mGameAds != null && mGameAds.size() != 0) {
        	//标识是否所有广告都已展示过
        	boolean openDefaultRule = true;
			// openDefaultRule stays true only if every ad in the list has already been shown; any
			// unshown ad clears it.
			for (MyGameAd ad : mGameAds) {
				//没有展示过的，有特权的
				if (ad.isPrivileged() && !ad.isShown()) {
					ad.posTag = 1;
					openDefaultRule = false;
					continue;
				//没有展示过的，无特权的
				}  else if (!ad.isPrivileged() && !ad.isShown()) {
					ad.posTag = 2;
					openDefaultRule = false;
					continue;
				//展示过的广告
				} else {
					ad.posTag = 3;
					continue;
				}
			}
			// Sorting uses MyGameAd's natural ordering and runs after every ad in the list has its
			// posTag set.
			Collections.sort(mGameAds);
			// When every ad was shown, their shown state is reset to 0 in the database. The list
			// returned now still carries posTag 3 for all of them.
			if (openDefaultRule) {
				MyGameAdLocalDataHelper.updateAdShowState(mGameAds, 0);
			}
        }
    }
    
    //上次请求未成功时，重新触发广告处理
    public void checkTriggerHandleAdsIfNeed() {
        // With no saved flag the default is true, so no fetch is triggered.
        final boolean hasPostSuccess = getLastRequestState();
        if (!hasPostSuccess) {
            triggerHandleAds();
        }
        Logger.v(TAG, "last time fetch my game ad's state was " + hasPostSuccess);
    }

    /**
     * Synchronized so two concurrent triggers cannot interleave while rebuilding mCacheData and
     * replacing mPair.
     */
    public synchronized void triggerHandleAds() {
        //处理通知数据，从数据库中获取通知数据
    	cacheMyGameNotifi(MyGameAdLocalDataHelper.fetchMyGameNotificationInfosTop10());
        //将要获取的游戏Id列表封装起来
        if (mCacheData != null && mCacheData.size() > 0) {
            // Only the gid keys are sent; more than ten of them would make fetchAdGameDetails
            // throw IllegalArgumentException.
            final List<String> listGameIds = new ArrayList<String>();
            Set<String> keys = mCacheData.keySet();
            for (String key : keys) {
                listGameIds.add(key);
            }
            // Passing this manager as the listener routes the request's completion and error to
            // onRequestComplete and onRequestError below.
            mPair = MyGameAdLocalDataHelper.transformToMyGameAd(listGameIds, this);
        }
    }
    
    @Override
    public void onDataUpdate(DataKey dataKey) {
        
    }

    @Override
    public void onRequestComplete(DataKey dataKey) {
        // Both are null before any trigger and after a previous completion; a callback in that
        // state is recorded as a failed fetch.
        if (mPair != null && mCacheData != null) {
            final List<MyGameAd> mlistAds = new ArrayList<MyGameAd>();
            //取出包含广告信息的游戏列表
            for (String gameId : mPair.second) {
                List<GameItem> mListGames = GameItemManager.getInstance()
                        .getGameItemList(dataKey, gameId,
                                BusinessConst.keysOf("1"));
                if (mListGames != null) {
                    // Only the first item of each returned list is used.
                    GameItem mGame = mListGames.get(0);
					int id = mGame.getIntValue("game:id");
					// The id from the response is matched against the gid cached from the
					// notification link; a game with no matching notification is skipped.
					MyGameNotificationInfo mNotificationInfo = mCacheData.get(String.valueOf(id));
					if (mNotificationInfo != null) {
                        final String name = mGame.getStringValue("game:name");
                        final String iconUrl = mGame.getStringValue("game:logourl");
                        final String adImageUrl = mNotificationInfo.imageUrl;
                        final String msgJumpUrl = mNotificationInfo.jumpUrl;
                        final long expDate = mNotificationInfo.expireDate;
                        final double avrgScore = mGame.getDoubleValue("game:avrgScore");
                        final Uri uri = Uri.parse(URI_PREFIX + mNotificationInfo.jumpUrl);
                        // The privilege parameter becomes the ad's code only when it is all
                        // digits, so privilege=2 gives 2 and a missing value or privilege=x leaves
                        // 0. A digit string beyond int range makes Integer.valueOf throw
                        // NumberFormatException.
                        String strCode = uri.getQueryParameter(PARAM_PRIVILEGE);
                        int code = 0;
                        if (!TextUtils.isEmpty(strCode) && TextUtils.isDigitsOnly(strCode)) {
                            code = Integer.valueOf(strCode);
                        }
                        final MyGameAd mAd =
                        new MyGameAd(name, adImageUrl, iconUrl, msgJumpUrl, code,
                                avrgScore, id, 0, expDate);//id gameid;
                         mlistAds.add(mAd);
                        
                    }
                }
            }
            // Notifications and expired ads are removed only when the insert succeeds. On failure
            // the saved flag keeps its previous value, and the cache is still cleared below.
            if (MyGameAdLocalDataHelper.addMyGameAdToDb(mlistAds)) {
                setLastRequestState(true);
                MyGameAdLocalDataHelper.deleteMyGameAdNotification();
                deleteDirtyMyGameAdIfNeed();
            }
            // Clearing both sends any repeated callback for this request to the else branch, which
            // marks the fetch as failed.
            mPair = null;
            mCacheData = null;
        } else {
            setLastRequestState(false);
        }
    }

    /**
     * Marks the fetch as failed so checkTriggerHandleAdsIfNeed will retry. mCacheData and mPair
     * are left as they are until the next trigger replaces them.
     */
    @Override
    public void onRequestError(DataKey dataKey) {
        setLastRequestState(false);
    }
    
    /**
     * commit writes the flag synchronously before returning, so a later getLastRequestState sees
     * it.
     */
    private void setLastRequestState(boolean state) {
        BrivoViaClientApplication.getInstance().getSharedPreferences(PRE_FILE_NAME, Context.MODE_MULTI_PROCESS)
                .edit().putBoolean(KEY_GET_AD_STATE, state).commit();
    }
    
    private boolean getLastRequestState() {
        final SharedPreferences sp = BrivoViaClientApplication.getInstance().getSharedPreferences(PRE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean(KEY_GET_AD_STATE, true);
    }
    
    /**
     * Removes ads whose expiration_date is earlier than now, the opposite test to the one in
     * getMyGameAds; an ad expiring exactly now matches neither.
     */
    private boolean deleteDirtyMyGameAdIfNeed() {
        final String[] args = new String[] {String.valueOf(System.currentTimeMillis())};
        final Pair<String, String[]> where = new Pair<String, String[]>("expiration_date < ?", args);
        final boolean result = MyGameAdLocalDataHelper.deleteMyGameAd(where);
        Logger.v("MyGameAdManager", "deleteDirtyMyGameAdIfNeed result :" + result);
        return result;
    }
}
