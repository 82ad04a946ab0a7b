/*
 * Keeps the user's gifts and booked gifts in the local database and mirrors them in memory. Most
 * write methods call MyGiftDao through the application's DbManager. Only when the DAO reports
 * affected rows do they run performMyGiftDataChange or performBookGiftDataChange. Both of these
 * first sync two in-memory caches, a LongSparseArray keyed by giftId and a plain list. They then
 * notify the observers registered under "gift_handle" or "book_gift" with the affected gift ids.
 * The caches are filled lazily from queryAll on first use, and a BookGiftNotify observer is
 * registered when the singleton is built.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import android.util.LongSparseArray;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.database.MyGiftDao;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftDataBackupHelper;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 帮助管理礼包的本地数据
 * <ul>
 * <li>维护一份本地缓存</li>
 * <li>本地数据库更改（增加/删除/修改）</li>
 * <li>通知观察者礼包数据的变化</li>
 * <li>查询本地数据库</li>
 * </ul>
 */
public class GiftLocalDataHelper {

	private static final String TAG = "GiftLocalDataHelper";
	private static GiftLocalDataHelper sInstance = null;
	/**
	 * Gift records keyed by giftId; null until loadCache or a cache update first fills it.
	 */
	private LongSparseArray<MyGiftInfo> mCache;
	/**
	 * List form of the same records; getAllMyGiftInfoList replaces it with a fresh query each time
	 * it runs.
	 */
	private List<MyGiftInfo> mLocalGifts;

	/**
	 * Double-checked creation under the class lock builds the single instance on the first call.
	 */
	public static GiftLocalDataHelper getInstance() {
		if (sInstance == null) {
			synchronized (GiftLocalDataHelper.class) {
				if (sInstance == null) {
					sInstance = new GiftLocalDataHelper();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Set as a field initializer, so it exists before the constructor body registers
	 * BookGiftNotify; maps a group name to its observers in registration order.
	 */
	private Map<String, List<GiftDataObserver>> mObserverMap = new HashMap<String, List<GiftDataObserver>>();

	private GiftLocalDataHelper() {
		GiftDataObserver gamedataChange = new BookGiftNotify();
		setBookGiftDataObserver(gamedataChange);
	}

	/**
	 * Returns the same list object that addCacheList and removeCacheList modify, so callers see
	 * later event-driven changes.
	 */
	public synchronized List<MyGiftInfo> loadCacheList() {
		if (mLocalGifts == null) {
			mLocalGifts = getAllMyGiftInfoList();
		}
		return mLocalGifts;
	}

	private void addCacheList(List<MyGiftInfo> allMyGiftInfos) {
		if (mLocalGifts == null) {
			loadCacheList();
		}
		for (MyGiftInfo value : allMyGiftInfos) {
			// Presence is judged by MyGiftInfo.equals, so repeated add events do not duplicate
			// list entries.
			if (!mLocalGifts.contains(value)) {
				mLocalGifts.add(value);
			}
		}
	}

	private void removeCacheList(List<MyGiftInfo> allMyGiftInfos) {
		if (allMyGiftInfos == null) {
			loadCacheList();
		}
		// removeAll also relies on MyGiftInfo.equals to find the entries to drop.
		mLocalGifts.removeAll(allMyGiftInfos);
	}

	/**
	 * 获取本地缓存，从数据库加载数据
	 */
	public synchronized LongSparseArray<MyGiftInfo> loadCache() {
		// Built once from the database; afterwards only this helper's add and remove events change
		// it.
		if (mCache == null) {
			/* 初始化缓存 */
			List<MyGiftInfo> allMyGiftInfos = getAllMyGiftInfoList();
			mCache = new LongSparseArray<MyGiftInfo>(allMyGiftInfos.size());
			for (MyGiftInfo value : allMyGiftInfos) {
				// append accepts any key order: a giftId not above the last key falls back to a
				// sorted insert, and a repeated giftId keeps the later record.
				mCache.append(value.giftId, value);
			}
		}
		return mCache;
	}

	private synchronized void addCache(List<MyGiftInfo> allMyGiftInfos) {
		if (mCache == null) {
			/* 初始化缓存 */
			loadCache();
		}
		for (MyGiftInfo value : allMyGiftInfos) {
			// An existing giftId is overwritten with the new record.
			mCache.append(value.giftId, value);
		}
	}

	private synchronized void removeCache(List<MyGiftInfo> allMyGiftInfos) {
		if (mCache == null) {
			/* 初始化缓存 */
			loadCache();
		}
		for (MyGiftInfo value : allMyGiftInfos) {
			// Deleting a giftId that is not present does nothing.
			mCache.delete(value.giftId);
		}
	}

	private synchronized void addCache(MyGiftInfo myGiftInfo) {
		if (mCache == null) {
			/* 初始化缓存 */
			loadCache();
		}
		mCache.append(myGiftInfo.giftId, myGiftInfo);
	}

	/**
	 * 将本地数据的变更同步到内存缓存
	 *
	 * @param dataChange
	 * @param values
	 */
	private void syncCache(int dataChange, MyGiftInfo[] values) {
		switch (dataChange) {
			// Added gifts go into both caches and removed ones leave both. A change is ignored, so
			// updated records in memory are not refreshed here.
			case GiftDataObserver.EVENT_ADDED: {
				// Arrays.asList wraps values without copying, so both caches receive the same
				// record objects.
				List<MyGiftInfo> addList = Arrays.asList(values);
				addCache(addList);
				addCacheList(addList);
			}
			break;
			case GiftDataObserver.EVENT_REMOVED: {
				List<MyGiftInfo> removeList = Arrays.asList(values);
				removeCache(removeList);
				removeCacheList(removeList);
			}
			break;
			default:
				break;
		}
	}


	/**
	 * 根据礼包类型，批量更新礼包有效标识
	 *
	 * @param myAllGiftInfoList
	 * @param type
	 */
	public boolean batchUpdateMyGiftInfoByType(List<MyGiftInfo> myAllGiftInfoList, boolean type) {
		// true updates booked gifts through updateExpired and notifies book observers; false
		// updates validity and notifies my-gift observers.
		return type ? batchUpdateBookGiftInfo(myAllGiftInfoList) : batchUpdateMyGiftInfo(myAllGiftInfoList);
	}

	/***
	 * 批量添加礼包
	 *
	 * @param myAllGiftInfoList
	 */
	public boolean batchAddMyGiftInfo(List<MyGiftInfo> myAllGiftInfoList) {
		// Any positive insertAll result counts as success, and then the whole input list is
		// announced as added.
		boolean flag = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao().insertAll(myAllGiftInfoList) > 0L;
		if (flag) {
			performMyGiftDataChange(GiftDataObserver.EVENT_ADDED, myAllGiftInfoList.toArray(new MyGiftInfo[myAllGiftInfoList.size()]));
		}
		return flag;
	}

	/**
	 * 批量更新已预订礼包信息
	 *
	 * @param myAllGiftInfoList
	 */
	public boolean batchUpdateBookGiftInfo(List<MyGiftInfo> myAllGiftInfoList) {
		boolean flag = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao().updateExpired(myAllGiftInfoList) > 0;
		if (flag) {
			performBookGiftDataChange(GiftDataObserver.EVENT_CHANGED, myAllGiftInfoList.toArray(new MyGiftInfo[myAllGiftInfoList.size()]));
		}
		return flag;
	}

	/***
	 * 添加新的礼包信息
	 *
	 * @param info
	 */
	public boolean addNewGiftInfo(MyGiftInfo info) {
		boolean flag = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao()
				.insert(info) > 0L;
		if (flag) {
			// bookType 1 routes the event to the book observers and any other value to the my-gift
			// observers; both paths update the same caches.
			if (info.bookType == 1) {
				performBookGiftDataChange(GiftDataObserver.EVENT_ADDED, info);
			} else {
				performMyGiftDataChange(GiftDataObserver.EVENT_ADDED, info);
			}
		}
		return flag;
	}

	/***
	 * 删除已有的礼包信息
	 *
	 * @param info
	 */
	public boolean deleteMyGiftInfoById(MyGiftInfo info) {
		boolean flag = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao()
				.deleteById(info._id) > 0;
		if (flag) {
			/*如果删除的是已预订礼包信息*/
			if (info.bookType == 1) {
				performBookGiftDataChange(GiftDataObserver.EVENT_REMOVED, info);
			} else {
				/*如果删除的是我的礼包*/
				performMyGiftDataChange(GiftDataObserver.EVENT_REMOVED, info);
			}
		}
		return flag;
	}

	public boolean deleteAllMyGift() {
		// No observer is notified and syncCache is not run here; on success only the backup is
		// cleared, asynchronously.
		boolean flag = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao().deleteAll() > 0;
		if (flag) {
			GiftDataBackupHelper.getInstance().clearBackupAsync();
		}
		return flag;
	}

	/**
	 * 更新礼包信息
	 *
	 * @param info
	 */
	public boolean updateMyGiftInfo(MyGiftInfo info) {
		boolean flag = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao()
				.update(info) > 0;
		if (flag) {
			performMyGiftDataChange(GiftDataObserver.EVENT_CHANGED, info);
		}
		return flag;
	}

	/***
	 * 批量更新礼包信息
	 *
	 * @param myAllGiftInfoList
	 */
	public boolean batchUpdateMyGiftInfo(List<MyGiftInfo> myAllGiftInfoList) {
		boolean flag = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao().updateValidity(myAllGiftInfoList) > 0;
		final int length = myAllGiftInfoList.size();
		if (flag) {
			long[] gids = new long[length];
			for (int i = 0; i < length; i++) {
				MyGiftInfo myGiftInfo = myAllGiftInfoList.get(i);
				gids[i] = myGiftInfo._id;
			}
			performMyGiftDataChange(GiftDataObserver.EVENT_CHANGED, myAllGiftInfoList.toArray(new MyGiftInfo[length]));
		}
		return flag;
	}

	/***
	 * 更新已预订信息到我的礼包中
	 *
	 * @param info 待更新数据
	 * @return 是否更新成功
	 */
	public boolean updateBookedGift2MyGift(MyGiftInfo info) {
		boolean flag = false;
		MyGiftDao dao = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao();
		// The booked row is looked up by giftId, and its delete count gates the insert, so nothing
		// is inserted when no booked row existed.
		int gid = dao.deleteBookById(info.giftId);
		if (gid > 0) {
			/*清除已预订相关信息*/
			info.bookType = 0;
			info.pickupType = 0;
			info.getGiftTime = 0L;
			info.expired = 1;
			flag = dao.insert(info) > 0L;
		}
		if(flag) {
			// Order matters for the caches: the remove event drops the record by giftId, then the
			// add event puts it back, so the caches end up holding the reset record once.
			performBookGiftDataChange(GiftDataObserver.EVENT_REMOVED, info);
			performMyGiftDataChange(GiftDataObserver.EVENT_ADDED, info);
		}
		return flag;
	}

	/***
	 * 查询所有的我的礼包
	 */
	public synchronized List<MyGiftInfo> getAllMyGiftInfoList() {
		// Each call re-queries and replaces mLocalGifts, so loadCacheList afterwards returns this
		// new list; mCache is not rebuilt.
		mLocalGifts = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao()
				.queryAll();
		return mLocalGifts;
	}

	/***
	 * 添加预订礼包信息
	 */
	public boolean addNewBookedGiftInfo(MyGiftInfo info) {
		boolean flag = (int) BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao()
				.insertBook(info) > 0;
		if (flag) {
			performBookGiftDataChange(GiftDataObserver.EVENT_ADDED, info);
		}
		return flag;
	}

	/**
	 * 删除已预订的礼包信息
	 * @param info
	 */
	public boolean deleteBookedGift(MyGiftInfo info) {
		boolean flag = BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao()
				.deleteBookById(info.giftId) > 0;
		if(flag) {
			performBookGiftDataChange(GiftDataObserver.EVENT_REMOVED, info);
		}
		return flag;
	}

	/***
	 * 根据ID查询礼包信息
	 *
	 * @param id
	 */
	public MyGiftInfo queryMyGiftInfo(int id) {
		// The int overload looks up by _id through findById, and the long overload below looks up
		// by giftId, so the argument type picks the query.
		return BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao().findById(id);
	}

	/***
	 * 根据礼包ID查询礼包信息：唯一id
	 *
	 * @param gid
	 */
	public MyGiftInfo queryMyGiftInfo(long gid) {
		return BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao().findByGiftId(gid);
	}

	/***
	 * 获取所有预订的礼包信息
	 */
	public List<MyGiftInfo> getBookedMyGiftInfos() {
		return BrivoViaClientApplication.getInstance().getDbManager().getMyGiftDao().queryBookGifts();
	}

	public void setGiftDataObserver(GiftDataObserver notify) {
		setDataObserver("gift_handle", notify);
	}

	public void setBookGiftDataObserver(GiftDataObserver notify) {
		setDataObserver("book_gift", notify);
	}

	private void setDataObserver(String key, GiftDataObserver data) {
		// A null observer is ignored; the same observer added twice is kept twice and notified
		// twice.
		if (data != null) {
			List<GiftDataObserver> list = mObserverMap.get(key);
			if (list == null) {
				list = new ArrayList<GiftDataObserver>();
			}
			list.add(data);
			mObserverMap.put(key, list);
		}
	}

	/**
	 * 执行我的礼包本地数据观察者通知事件
	 *
	 * @param dataChange
	 * @param values
	 */
	private void performMyGiftDataChange(int dataChange, MyGiftInfo... values) {
		// The caches are synced before observers run, so an observer reading loadCache or
		// loadCacheList already sees the added or removed records.
		syncCache(dataChange, values);
		List<GiftDataObserver> observerList = mObserverMap.get("gift_handle");
		if (observerList != null && observerList.size() > 0) {
			// Observers receive giftId values, one per record, in the order given.
			long[] gids = new long[values.length];
			for (int i = 0; i < values.length; i++) {
				gids[i] = values[i].giftId;
			}
			performGiftDataChange(observerList, dataChange, gids);
		}
	}

	/**
	 * 执行已预订礼包本地数据观察者事件通知
	 * @param dataChange
	 * @param values
	 */
	private void performBookGiftDataChange(int dataChange, MyGiftInfo... values) {
		// Same steps as the my-gift path but for the "book_gift" group; booked records enter and
		// leave the same caches.
		syncCache(dataChange, values);
		List<GiftDataObserver> observerList = mObserverMap.get("book_gift");
		if (observerList != null && observerList.size() > 0) {
			long[] gids = new long[values.length];
			for (int i = 0; i < values.length; i++) {
				gids[i] = values[i].giftId;
			}
			performGiftDataChange(observerList, dataChange, gids);
		}
	}

	/**
	 * 由本地数据操作者对礼包本地数据进行事件通知
	 */
	private void performGiftDataChange(List<GiftDataObserver> observers,int event,long ... ids) {
		// Every observer in the group receives the same ids array instance.
		for (GiftDataObserver ob : observers) {
			// Any code other than added, removed and changed notifies no one.
			switch (event) {
				case GiftDataObserver.EVENT_ADDED:
					ob.onDataAdd(ids);
					break;
				case GiftDataObserver.EVENT_REMOVED:
					ob.onDataRemove(ids);
					break;
				case GiftDataObserver.EVENT_CHANGED:
					ob.onDataChange(ids);
					break;
				default:
					break;
			}
		}
	}
}
