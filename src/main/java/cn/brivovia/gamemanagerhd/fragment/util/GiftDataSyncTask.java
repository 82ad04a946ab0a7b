/*
 * Refreshes the user's stored gifts from the server in the background. syncGiftList reads the
 * local gift list, or the backup file when that list is empty, and records each gift id and
 * whether it is a booking type. It then starts syncKaList with this task as the listener.
 * onRequestComplete splits the returned items into booking and other gifts, writes both back by
 * type, starts a backup and marks the sync as succeeded, while onRequestError marks it failed. The
 * task's own result is always null, so the work is done in the callbacks rather than in
 * onPostExecute.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.os.AsyncTask;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftDataBackupHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.SyncRecordPrefs;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GiftDataSyncTask extends AsyncTask<Boolean, Object, List> implements GameItemManager.GameItemListener {
	private boolean forceRefresh;
	private String[] giftIds;
	private HashMap<String, Boolean> bookTypeMap = new HashMap<String, Boolean>();

	@Override
	protected List doInBackground(Boolean... params) {
		return syncGiftList(params);
	}

	@Override
	protected void onPostExecute(List giftERInfo) {
		onGiftsLoaded(giftERInfo);
	}

	protected List syncGiftList(Boolean... params) {
		if (params != null && params.length > 0) {
			// The first parameter, when given, becomes forceRefresh and is later passed to the
			// backup; with no parameters it stays false.
			forceRefresh = params[0];
		}
		List<MyGiftInfo> list = GiftLocalDataHelper.getInstance().getAllMyGiftInfoList();
		// A null list means the query failed, so nothing is synced this time; the backup is
		// consulted only for an empty list.
		if (list == null) {
			return null;
		}
		if (list.size() == 0) {
			list = GiftDataBackupHelper.getInstance().loadBackup("backup_gift_data.bak");
			if (list == null || list.size() == 0) {
				return null;
			}

		}
		int itemCount = list.size();
		giftIds = new String[itemCount];
		for (int i = 0; i < itemCount; i++) {
			MyGiftInfo it = list.get(i);
			giftIds[i] = String.valueOf(it.giftId);
			// A bookType of 1 is stored as true, keyed by the same string id the response map
			// uses, so onRequestComplete can look it up.
			bookTypeMap.put(giftIds[i], it.bookType == 1);
		}

		// Must come after giftIds and bookTypeMap are filled, because the callbacks read
		// bookTypeMap for every returned id.
		GameItemManager.getInstance().holdGameItemListener(this);
		GiftHttpDataHelper.syncKaList(giftIds, 1, giftIds.length, this);

		return null;
	}

	protected void onGiftsLoaded(List giftERInfo) {
		super.onPostExecute(giftERInfo);
	}

	private boolean isBookType(String giftId) {
		// Expects giftId to be one of the ids sent in syncGiftList, since the map holds an entry
		// for each of them.
		return bookTypeMap.get(giftId);
	}

	@Override
	public void onDataUpdate(DataKey key) {
	}

	@Override
	public void onRequestComplete(DataKey key) {

		Logger.verbose("AsyncRequestSyncGiftDataTask", "onRequestComplete gameId:" + key);
		Map<String, GameItem> result = GameItemManager.getInstance().getGameItemMap(key, null,
				BusinessConst.keysOf("basic.listByKaIds"));
		if (result != null) {
			List<MyGiftInfo> dredgeGet = new ArrayList<MyGiftInfo>();
			List<MyGiftInfo> book = new ArrayList<MyGiftInfo>();
			Set<Map.Entry<String, GameItem>> set = result.entrySet();
			for (Map.Entry<String, GameItem> entry : set) {
				GameItem infoer = entry.getValue();
				MyGiftInfo myGiftInfo = new MyGiftInfo();
				String giftId = entry.getKey();
				myGiftInfo.giftId = Long.valueOf(giftId);
				boolean bookType = isBookType(giftId);
				myGiftInfo.bookType = bookType ? 1 : 0;
				// Both kinds take expired from exchangeValid, with true giving 1. Only non-booking
				// gifts also copy the exchange start and end times.
				if (bookType) {//预约
					myGiftInfo.expired = infoer.getBooleanValue("exchangeValid") ? 1 : 0;
					book.add(myGiftInfo);
				} else { //领取或开通
					myGiftInfo.expired = infoer.getBooleanValue("exchangeValid") ? 1 : 0;
					myGiftInfo.validTimeBegin = infoer.getLongValue("exchangeStarttime");
					myGiftInfo.validTimeEnd = infoer.getLongValue("exchangeEndtime");
					dredgeGet.add(myGiftInfo);
				}
			}
			// The writes, the backup and the success record run only when a result map came back;
			// a null map leaves the stored sync state untouched.
			GiftLocalDataHelper.getInstance().batchUpdateMyGiftInfoByType(book, true);
			GiftLocalDataHelper.getInstance().batchUpdateMyGiftInfoByType(dredgeGet, false);
			GiftDataBackupHelper.getInstance().backupDataAsync(null, forceRefresh);
			SyncRecordPrefs.setSyncSucceed(true);
			SyncRecordPrefs.setSyncTimestamp(System.currentTimeMillis());
		}
	}

	@Override
	public void onRequestError(DataKey key) {
		Logger.verbose("AsyncRequestSyncGiftDataTask", "syncKaList onRequestError");
		// A failure still stamps the current time, so the timestamp marks the last attempt.
		SyncRecordPrefs.setSyncSucceed(false);
		SyncRecordPrefs.setSyncTimestamp(System.currentTimeMillis());
	}
}
