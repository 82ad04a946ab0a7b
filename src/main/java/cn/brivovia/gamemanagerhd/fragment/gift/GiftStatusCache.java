/*
 * Keeps an in-memory map from gift id to a small status number for the gifts stored locally. The
 * singleton is created lazily with double-checked locking. Its constructor loads the map from
 * GiftLocalDataHelper and registers observers, so add and remove events rebuild the whole map.
 * getStatus only reads the map.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import cn.brivovia.gamemanagerhd.business.gift.GiftDataObserver;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;

/**
 * 礼包状态的缓存
 */
public class GiftStatusCache implements GiftDataObserver {
	// 单例
	private static GiftStatusCache instance;
	/**
	 * Booking gifts are stored as 2; other gifts store their pickupType.
	 */
	private android.util.LongSparseArray<Integer> statusCache;

	public static GiftStatusCache getInstance() {
		if (instance == null) {
			synchronized (GiftStatusCache.class) {
				if (instance == null) {
					instance = new GiftStatusCache();
				}
			}
		}
		return instance;
	}

	private GiftStatusCache() {
		// Loads the map before the observers are registered, so statusCache is non-null once the
		// constructor finishes.
		reloadCache();

		GiftLocalDataHelper helper = GiftLocalDataHelper.getInstance();
		GiftDataBackupObserver dataBackupObserver = new GiftDataBackupObserver();
		helper.setGiftDataObserver(dataBackupObserver);
		helper.setBookGiftDataObserver(dataBackupObserver);
		helper.setBookGiftDataObserver(this);
		helper.setGiftDataObserver(this);
	}
	
	private synchronized void refreshCache(android.util.LongSparseArray<MyGiftInfo> cache) {
		if (statusCache != null) {
			statusCache.clear();
		} else {
			statusCache = new android.util.LongSparseArray<Integer>();
		}
		for (int i = 0; i < cache.size(); i++) {
			MyGiftInfo item = cache.valueAt(i);
			if (item != null) {
				if (item.bookType == 1) {
					// For example, a gift with bookType 1 is stored as 2 whatever its pickupType,
					// while bookType 0 with pickupType 1 is stored as 1.
					statusCache.append(item.giftId, 2);
				} else {
					statusCache.append(item.giftId, item.pickupType);
				}
			}
		}
	}

	private synchronized void reloadCache() {
		android.util.LongSparseArray<MyGiftInfo> loadCache = GiftLocalDataHelper.getInstance().loadCache();
		refreshCache(loadCache);
	}

	/**
	 * 获取一个礼包的状态
	 * 
	 * @param giftId
	 * @return 礼包状态
	 */
	public int getStatus(long giftId) {
		if (statusCache == null) {
			throw new IllegalStateException("mMyGiftCache is null");
		}
		// 获取礼包的状态
		Integer status = statusCache.get(giftId);
		// Missing ids and stored values outside 0 to 2 both read as -1; for example, a stored
		// pickupType of 5 returns -1.
		return status == null ? -1 : status == 0 ? 0 : status == 1 ? 1 : status == 2 ? 2 : -1;
	}

	@Override
	public void onDataChange(long... currGiftIds) {

	}

	@Override
	public void onDataAdd(long... currGiftIds) {
		reloadCache();
	}

	@Override
	public void onDataRemove(long... currGiftIds) {
		reloadCache();
	}
}
