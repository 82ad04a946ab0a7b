/*
 * Runs data requests for the app and keeps their parsed results. A GET or POST request either
 * starts at once on TaskExecutor or goes to a queue thread, which starts it once fewer than five
 * tasks are running. Each task reads or fetches JSON and stores fresh JSON in the expiring cache.
 * It parses the JSON with the DataStore registered under the request's key, then posts the outcome
 * to a main-thread handler that calls the listener registered for the request URL. The getters
 * read parsed items from the same stores, and the running-task count is shared by caller threads,
 * the queue thread and the main thread.
 */
package cn.brivovia.gamemanagerhd.business;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.json.AdDataStore;
import cn.brivovia.gamemanagerhd.business.json.CatalogDetailDataStore;
import cn.brivovia.gamemanagerhd.business.json.CatalogPageDataStore;
import cn.brivovia.gamemanagerhd.business.json.CommonGameListDataStore;
import cn.brivovia.gamemanagerhd.business.json.DataStore;
import cn.brivovia.gamemanagerhd.business.json.DataStorePager;
import cn.brivovia.gamemanagerhd.business.json.DataStorePager.Pager;
import cn.brivovia.gamemanagerhd.business.json.GameCaptureDataStore;
import cn.brivovia.gamemanagerhd.business.json.GameDetailDataStore;
import cn.brivovia.gamemanagerhd.business.json.MainPageDataStore;
import cn.brivovia.gamemanagerhd.business.json.RankPageDataStore;
import cn.brivovia.gamemanagerhd.business.json.SearchResultDataStore;
import cn.brivovia.gamemanagerhd.business.json.SubjectGameListDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.BaseDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.CancleKaDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.CombinRequestDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.GameDetailByTypeDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.GameExpectTypeDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.GetKaDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.GiftDetailDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.InstalledGameGiftDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.KaDetailDataStore;
import cn.brivovia.gamemanagerhd.business.json.newApi.SimpleMapDataStore;
import cn.brivovia.gamemanagerhd.cache.ExpiringCache;
import cn.brivovia.gamemanagerhd.util.Logger;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameItemManager {
	private static final String TAG = GameItemManager.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Passed as the expiry argument of ExpiringCache.put for every response JSON this class
	 * stores.
	 */
	private static final int CACHE_EXPIRE_TIME = 1728000;

	/**
	 * Created lazily by getInstance.
	 */
	private static GameItemManager s_instance;
	
	/**
	 * Bound to the main looper in the constructor; carries results to listeners and runs delayed
	 * requests.
	 */
	private Handler uiHandler = null;
	/**
	 * Bound to the queue thread's looper; only that thread reads or changes the task queue.
	 */
	private Handler msgQueueHandler = null;
	
	/**
	 * Keyed by the request URL from DataKey.getUrl(), with one listener per URL. Entries are weak,
	 * so a listener that no other object holds can be reclaimed, and its callback is then skipped.
	 */
	private HashMap<String, WeakReference<GameItemListener>> mListenerMap =
			new HashMap<String, WeakReference<GameItemListener>>();
	/** Listeners held strongly until the answer or error of their request is delivered. */
	private final Set<GameItemListener> mHeldListeners =
			Collections.synchronizedSet(new HashSet<GameItemListener>());
	
	/**
	 * Four keys map to two client instances: each H5 key shares the client of its plain key, and
	 * processResultJson tells them apart by the key string.
	 */
	private static HashMap<String, HttpRestClient> s_RestClient = new HashMap<String, HttpRestClient>();
	/**
	 * Maps a DataKey's getKey() value to the DataStore that parses and keeps its responses.
	 * Several keys share one instance, and each call passes the request URL, so one store can hold
	 * entries for many URLs.
	 */
	private static HashMap<String, DataStore> s_Cache = new HashMap<String, DataStore>();

	/**
	 * Called on the main thread by CallbackHandler. Complete or error follows a normal request;
	 * onDataUpdate follows only an update request that got new data.
	 */
	public interface GameItemListener {
		public void onRequestComplete(DataKey gameItem);
		public void onRequestError(DataKey gameItem);
		public void onDataUpdate(DataKey gameItem); //直接更新数据
	}

	static {
		// Runs once at class load, so every client and store is registered before the first
		// request.
		HttpGetClientImpl getClientImpl = new HttpGetClientImpl();
		HttpPostClientImpl postClientImpl = new HttpPostClientImpl();
		s_RestClient.put("http_get", getClientImpl);
		s_RestClient.put("http_post", postClientImpl);
		s_RestClient.put("http_get_h5", getClientImpl);
		s_RestClient.put("http_post_h5", postClientImpl);

		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.MAIN_PAGE.getKey(),
				new MainPageDataStore());
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.RANK_PAGE.getKey(),
				new RankPageDataStore());
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.CATALOG_PAGE.getKey(),
				new CatalogPageDataStore());
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.CATALOG_DETAIL.getKey(),
				new CatalogDetailDataStore());
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.OPENBETA_PAGE.getKey(),
				new RankPageDataStore());
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.CATALOG_EXCELLENT.getKey(),
				new CatalogDetailDataStore());

		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT.getKey(),
				new SearchResultDataStore());
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.GAME_CAPTURE.getKey(),
				new GameCaptureDataStore());
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.GAME_DETAIL_INFO.getKey(),
				new GameDetailDataStore());
		// Both list keys use CommonGameListDataStore, each with its own instance and its own
		// constructor argument.
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.FREE_GAME_LIST.getKey(),
				new CommonGameListDataStore("601"));
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.COL_GAME_LIST.getKey(),
				new CommonGameListDataStore("101"));
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.SUBJECT_GAME_LIST.getKey(),
				new SubjectGameListDataStore());
		GameItemManager.addDataStore(BusinessConst.DataStoreKeys.AD_LIST.getKey(),
				new AdDataStore());

		// From here the keys are URL constants, so a DataKey for these endpoints must return that
		// constant from getKey() for parserByDataStore and the getters to find the store.
		DataStore giftParserLastKaList = new GiftDetailDataStore();
		GameItemManager.addDataStore(BusinessConst.URL_GET_LAST_KA_LIST,giftParserLastKaList);

        GameItemManager.addDataStore(BusinessConst.URL_GET_KA_LIST_BY_GID, new GameDetailByTypeDataStore());
		GameItemManager.addDataStore(BusinessConst.URL_GET_KA_DETAIL, new KaDetailDataStore());


		// One store instance serves both endpoints.
		DataStore simpleStore = new SimpleMapDataStore();
		addDataStore(BusinessConst.URL_SYNC_KA_LIST_BY_IDS, simpleStore);
		addDataStore(BusinessConst.URL_CHECK_BOOKED_GIFT_MSG, simpleStore);

		// These four endpoints share one GetKaDataStore, so their parsed results sit in the same
		// store, told apart by URL.
		DataStore getKaStore = new GetKaDataStore();
		addDataStore(BusinessConst.URL_DIRECT_GET_KA, getKaStore);
		addDataStore(BusinessConst.URL_DREDGE_THE_KA, getKaStore);
		addDataStore(BusinessConst.URL_SUBSCRIBE_THE_KA, getKaStore);
		addDataStore(BusinessConst.URL_REGISTER_GET_KA, getKaStore);
		addDataStore(BusinessConst.URL_CANCLE_THE_KA, new CancleKaDataStore());
        DataStore gameDetailByTypeDataStore = new GameDetailByTypeDataStore();
        addDataStore(BusinessConst.URL_GET_GAME_LAST_BY_TYPE, gameDetailByTypeDataStore);

        DataStore detailBytypeDatastore =  new InstalledGameGiftDataStore();
        addDataStore(BusinessConst.URL_GET_GAME_GIFT_BY_GIDS, detailBytypeDatastore);
        //游戏期待列表
        DataStore expectTypeDatastore = new GameExpectTypeDataStore();
        addDataStore(BusinessConst.URL_EXPECT_LIST, expectTypeDatastore);
        //联合请求
        DataStore combinRequestDataStore = new CombinRequestDataStore();
        addDataStore(BusinessConst.URL_COMBINE, combinRequestDataStore);
	}
	/**
	 * A later put under the same key replaces the earlier store.
	 */
	private static void addDataStore(String storeKey, DataStore dataStore) {
		s_Cache.put(storeKey, dataStore);
	}
	
	/**
	 * Construction starts the queue thread, so the first call pays for that.
	 */
	public static GameItemManager getInstance() {
		if (s_instance == null) {
			synchronized (GameItemManager.class) {
				s_instance = new GameItemManager();
			}
		}
		
		return s_instance;
	}
	
	/**
	 * Whatever thread calls getInstance, results are delivered on the main thread; the queue
	 * handler exists before any request can be pushed.
	 */
	private GameItemManager() {
		uiHandler = new CallbackHandler(Looper.getMainLooper());
		msgQueueHandler = initMsgQueue();
	}

	/**
	 * getLooper waits until the started thread has prepared its looper, which is why start comes
	 * first. MIN_PRIORITY affects only the queue bookkeeping, as the requests themselves run on
	 * TaskExecutor.
	 */
	private RequestQueueHandler initMsgQueue() {
		HandlerThread requestMsgQueue = new HandlerThread(
				"GetItemManager_Msg_Queue", Thread.MIN_PRIORITY);
		requestMsgQueue.start();
		Looper looper = requestMsgQueue.getLooper();
		return new RequestQueueHandler(looper);
	}
	
	/**
	 * May return null; every caller here then skips cache reads and writes.
	 */
	private ExpiringCache getCacheManager() {
		BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
		return application.getCacheManager();
	}

	/**
	 * Number of tasks counted as running at which queued tasks must wait.
	 */
	private static final int MAX_TASK_COUNT = 5;
	/**
	 * Delay before the queue is checked again while all slots are busy.
	 */
	private static final long MAX_TASKS_EXEC_TIME = 5 * 1000L;
	/**
	 * Queue size at which a cancelable task is dropped before a new one is added.
	 */
	private static final int MAX_TASK_QUEUE_COUNT = 20;
	/**
	 * Delay before the next queued task starts while more remain.
	 */
	private static final long QUEUE_CHECK__TIME = 10 * 1000L;
	/**
	 * Raised in executeHttpTask on the caller's thread and lowered by reduceTaskCount on the main
	 * thread once per finished task. The queue thread reads it to decide whether a task may start.
	 */
	private int mCurrentTaskCount = 0;

	/**
	 * Holds one request with its flags. The public constructor leaves mNeedCallback and mUpdateReq
	 * false, and pushRequest(listener, task, args) asks for the callback itself.
	 */
	public static class GameItemTask {

		DataKey mKey;
		boolean mCancelable;
		boolean mReadCache;
		boolean mNeedCallback;
		boolean mUpdateReq;

		public GameItemTask(DataKey params, boolean mCancelable,
				boolean mReadCache) {
			this.mKey = params;
			this.mReadCache = mReadCache;
			this.mCancelable = mCancelable;
		}

		/**
		 * Used by putTaskInQueue to carry every flag to the queue thread.
		 */
		GameItemTask(DataKey params,  boolean mNeedCallback, boolean mCancelable,
				boolean mReadCache, boolean mUpdateReq) {
			this.mKey = params;
			this.mNeedCallback = mNeedCallback;
			this.mReadCache = mReadCache;
			this.mCancelable = mCancelable;
			this.mUpdateReq = mUpdateReq;
		}
		
		
	}
	
	/**
	 * Only wraps and posts the task; onTaskInput on the queue thread decides whether it runs now
	 * or waits.
	 */
	private void putTaskInQueue(DataKey data, boolean needCallback,
			boolean cancelable, boolean readCache, boolean updateReq){
		
		GameItemTask task = new GameItemTask(data, needCallback, 
				cancelable, readCache, updateReq);
		
		Message msg = msgQueueHandler.obtainMessage(
				RequestQueueHandler.REQUEST_MSG_QUEUE_INPUT, task);
		
		msgQueueHandler.sendMessage(msg);
	}
	
	/**
	 * Never goes below zero.
	 */
	private void reduceTaskCount() {
		if (mCurrentTaskCount > 0) {
			mCurrentTaskCount--;
		}
	}
	
	/**
	 * Runs at once and calls back.
	 */
	public void pushUpdateRequest(DataKey data){
		pushUpdateRequest(data, true, true);
	}
	
	/**
	 * Update requests never read the cache. When queued they are not cancelable, so
	 * removeCancelableTask cannot drop them.
	 */
	public void pushUpdateRequest(DataKey data, boolean needCallback, boolean immediate){
		if ( immediate) {
			executeHttpGetTask(data, needCallback, false, true);
		}else{
			putTaskInQueue(data, needCallback, false, false, true);
		}
	}

	/**
	 * Queued, not cancelable, with no callback.
	 */
	public void pushRequest(DataKey data, boolean readCache) {
		pushRequest(data, false, readCache);
	}

	public void pushRequest(DataKey data, boolean needCallback,
			boolean readCache) {
		pushRequest(data, needCallback, false, readCache);
	}
	
	/**
	 * Fills the key template with the args: getKey() "list?page=%d" with 2 gives URL
	 * "list?page=2", which also becomes the listener's key. A cancelable task is queued and may be
	 * dropped when the queue is full; a non-cancelable one runs at once. The returned URL is what
	 * removeGameItemListener needs later.
	 */
	public String pushRequest(GameItemListener listener, GameItemTask task, Object... args) {
		String key = String.format(task.mKey.getKey(), args);
		task.mKey.setUrl(key);
		
		setGameItemListener(task.mKey, listener);
		pushRequest(task.mKey, true, !task.mCancelable, task.mCancelable, task.mReadCache);
		
		return key;
	}

	public void pushRequest(DataKey params, boolean needCallback,
			boolean immediate, boolean readCache) {
		pushRequest(params, needCallback, immediate, false, readCache);
	}
	
	/**
	 * With immediate set, the task bypasses the queue and its limits, and cancelable is ignored.
	 */
	public void pushRequest(DataKey params, boolean needCallback,
			boolean immediate, boolean cancelable, boolean readCache) {
		if (params == null) {
			throw new IllegalArgumentException("args in call pushRequest is null");
		}
		
		if (immediate) {
			executeHttpGetTask(params, needCallback, readCache, false);
		} else {
			putTaskInQueue(params, needCallback, cancelable, readCache, false);
		}
	}
	
	/**
	 * The delay is counted on the main thread; when it ends, the request starts at once and
	 * bypasses the queue.
	 */
	public void pushRequest(final DataKey params, final boolean needCallback, 
			final boolean readCache, long delay) {
		// A posted Runnable skips handleMessage, so this post does not lower the task count;
		// executeHttpTask raises it when the Runnable runs.
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				executeHttpGetTask(params, needCallback, readCache, false);
			}
			
		}, delay);
	}
	
	/**
	 * Every GET path ends here, including tasks leaving the queue.
	 */
	public void executeHttpGetTask(DataKey params, boolean needCallback, 
			boolean readCache, boolean updateReq) {
		executeHttpTask(params, "http_get", needCallback, readCache, updateReq);
	}
	
	/**
	 * POST requests never read the cache, never count as updates and skip the queue.
	 */
	public void postRequest(DataRequest params, boolean needCallback) {
		if (params == null) {
			throw new IllegalArgumentException("args in call pushRequest is null");
		}
		executeHttpTask(params, "http_post", needCallback, false, false);
	}

    /**
     * Same path as postRequest.
     */
    public void postCombinRequest(DataRequest params, boolean needCallback) {
        if (params == null) {
            throw new IllegalArgumentException("args in call pushRequest is null");
        }
        executeHttpTask(params, "http_post", needCallback, false, false);
    }
	/**
	 * For postRequestForH5 and pushRequestForH5, the raw response JSON is stored in respJson
	 * instead of being parsed. The callback reports success even when that JSON is null.
	 */
	public void postRequestForH5(DataRequest params, boolean needCallback) {
		if (params == null) {
			throw new IllegalArgumentException("args in call pushRequest is null");
		}
		executeHttpTask(params, "http_post_h5", needCallback, false, false);
	}
	public void pushRequestForH5(DataRequest params, boolean needCallback) {
		if (params == null) {
			throw new IllegalArgumentException("args in call pushRequest is null");
		}
		executeHttpTask(params, "http_get_h5", needCallback, false, false);
	}
	
	/**
	 * The count rises before the work starts. The Runnable runs the request through TaskExecutor,
	 * posts one message to the main thread, and then tells the queue thread a slot may be free.
	 */
	private void executeHttpTask(final DataKey params, final String dataStoreKey,
			final boolean needCallback, final boolean readCache, final boolean updateReq) {
		mCurrentTaskCount++;
		TaskExecutor.execute2(new Runnable() {		
			@Override
			public void run() {
				boolean isSuccess = processRequest(params, dataStoreKey, readCache, updateReq);
				// Without needCallback only a bare message reaches CallbackHandler, so
				// reduceTaskCount still runs for this task.
				if (!needCallback) {
					uiHandler.sendEmptyMessage(CallbackHandler.MSG_TASK_DONE);
				} else {
					Message msg = null;
					if(isSuccess){
						// For an update request, success means new data arrived, so it is reported
						// through onDataUpdate.
						if (updateReq) {
							msg = uiHandler.obtainMessage(CallbackHandler.MSG_DATA_UPDATE, params);
						}else{
							msg = uiHandler.obtainMessage(CallbackHandler.MSG_REQUEST_COMPLETE, params);
						}
					} else {
						// An update whose response equals the cached copy also lands here, since
						// cacheJsonIfFresh turned it into null.
						msg = uiHandler.obtainMessage(CallbackHandler.MSG_REQUEST_ERROR, params);
					}
					uiHandler.sendMessage(msg);
				}
				// The count drops only when the main thread handles the earlier message. So
				// processQueue may still see every slot busy, and it then checks again after
				// MAX_TASKS_EXEC_TIME.
				msgQueueHandler.sendEmptyMessage(RequestQueueHandler.REQUEST_MSG_QUEUE_REMOVE);
			}
		});
	}
	
	/**
	 * The cache key is the full request URL. Only a miss goes to the network, through the client
	 * registered under dataStoreKey. An unknown key leaves the JSON null, which ends as a failure
	 * for non-H5 keys.
	 */
	private boolean processRequest(DataKey params, String dataStoreKey, boolean readCache, boolean updateReq) {
		ExpiringCache cacheMgr;
		String cacheKey = params.getUrl();
		
		String respJson = null;
		cacheMgr = getCacheManager();
		if (cacheMgr != null) {
			if (readCache) {
				respJson = cacheMgr.get(cacheKey);
			}else{
				cacheMgr.prefetch(cacheKey);
			}
		}
		
		// A cached literal "null" counts as a miss, just like a missing entry.
		if (respJson == null || "null".equals(respJson)) {
			HttpRestClient restClient = s_RestClient.get(dataStoreKey);
			if (restClient != null) {
				respJson = restClient.executeRequest(params);
			}
			
			// For update requests, this may turn a response equal to the cached one into null.
			respJson = cacheJsonIfFresh(cacheKey, respJson, updateReq);
		}

		return processResultJson(params, dataStoreKey, updateReq, respJson);
	}

	/**
	 * Stores a non-null response with CACHE_EXPIRE_TIME and returns it. For an update request, a
	 * response equal to the cached string returns null and is not stored again, so it is not
	 * parsed and no update is reported. Without a cache manager, the JSON passes through
	 * unchanged.
	 */
	private String cacheJsonIfFresh(String cacheKey, String resultJson, boolean updateReq) {
		ExpiringCache cacheMgr = getCacheManager();
		if (resultJson != null && cacheMgr != null) {
			if (updateReq) {
				String localJson = cacheMgr.get(cacheKey);
				if (localJson != null && localJson.equals(resultJson)) {
					resultJson = null;
				}
			}
			if (resultJson != null) {
				cacheMgr.put(cacheKey, resultJson, CACHE_EXPIRE_TIME);
			}
		}

		return resultJson;
	}
	
	/**
	 * An H5 key with a DataRequest copies the JSON unparsed and returns true. An H5 key with any
	 * other DataKey returns false, and so does a null JSON.
	 */
	private boolean processResultJson(DataKey params, String dataStoreKey, 
			boolean updateReq, String resultJson) {
		boolean isSuccess = false;

		if ("http_get_h5".equals(dataStoreKey) ||"http_post_h5".equals(dataStoreKey)) {
			if(params instanceof DataRequest){
				((DataRequest) params).respJson = resultJson;
				return true;
			}
		} else if (resultJson != null) {
			isSuccess = parserByDataStore(params, dataStoreKey, resultJson, updateReq);
		}
		
		return isSuccess;
	}
	
	/**
	 * The store is found by getKey(), and the URL is passed to it as the entry key. An update
	 * request first drops that URL's entry with cleanCache. An unregistered key returns false
	 * without parsing.
	 */
	private boolean parserByDataStore(DataKey params, String dataStoreKey, String resultJson, boolean updateReq) {
		boolean isSuccess = false;
		String key = params.getKey();
		String url = params.getUrl();
 
		if (s_Cache.containsKey(key)) {
			DataStore dataStore = s_Cache.get(key);
			if (updateReq) {
				dataStore.cleanCache(url);
			}
			HttpRestClient restClient = s_RestClient.get(dataStoreKey);
			if (restClient != null) {
                Logger.debug("GameItemManager","debugdebugdebugdebug="+"client!=null"+restClient.onRequestFinish(params,resultJson,dataStore));
				isSuccess = restClient.onRequestFinish(params, resultJson, dataStore);
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Reads an item already parsed into the store under getKey(); the comparator picks the entry
	 * whose game id equals specGameId.
	 */
	public GameItem getGameDetailItem(DataKey params, String url, final int specGameId, String[] fields) {
		GameItem item = null;
		String key = params.getKey();

		DataStore dataStore = s_Cache.get(key);
		if (dataStore != null) {
			Comparable comparator = new Comparable() {
				@Override
				public int compareTo(Object another) {
					return compareGameId((Serializable)another);
				}
				
				// Returns 0 for a map whose "game" map has an id equal to specGameId, 1 for any
				// other map, and -1 for null or a non-map.
				public int compareGameId(Serializable another) {
					int result = 0;
					
					if (another == null) {
						result = -1;
					}else if(another instanceof LinkedTreeMap){
						LinkedTreeMap tree = (LinkedTreeMap)another;
						LinkedTreeMap game = (LinkedTreeMap) tree.get("game");
						if (game != null) {
							int gameId = 0;
							try {
								// Gson keeps JSON numbers in such maps as Double, so "123.0"
								// parses to 123. An unparsable id leaves 0, which matches only
								// when specGameId is 0.
								gameId = (int)Double.parseDouble(game.get("id").toString());
							} catch (NumberFormatException e) {
							}
							if (gameId == specGameId) {
								result = 0;
							}else{
								result = 1;
							}
						}else{
							result = 1;
						}
					}else{
						result = -1;
					}
					
					return result;
				}
			};
			item = (GameItem) dataStore.getValueFromCache(params.getUrl(), url, fields, comparator);
		}
		return (GameItem) item;
	}
	
	/**
	 * Returns null when no store is registered for getKey(); otherwise returns the store's list
	 * for this URL.
	 */
	public List<GameItem> getGameItemList(DataKey params, String url, String[] fields) {
		List<GameItem> list = null;
		String key = params.getKey();
		String cacheKey = params.getUrl();
		
		DataStore dataStore = s_Cache.get(key);
		if (dataStore != null) {
			list = dataStore.getValueList(cacheKey, url, fields);
		}
		
		return list;
	}
	
	/**
	 * Only stores extending BaseDataStore can give a map; any other store yields null.
	 */
	public Map<String, GameItem> getGameItemMap(DataKey params, String url, String[] fields) {
		Map<String, GameItem> map = null;
		String key = params.getKey();
		String cacheKey = params.getUrl();
		
		DataStore dataStore = s_Cache.get(key);
		if (dataStore != null && dataStore instanceof BaseDataStore) {
			map = ((BaseDataStore)dataStore).getValueMap(cacheKey, url, fields);
		}
		
		return map;
	}
	
	/**
	 * Like getGameItemMap, null unless the store extends BaseDataStore.
	 */
	public GameItem getGameItem(DataKey params, String url, String[] fields) {
		GameItem item = null;
		String key = params.getKey();
		String cacheKey = params.getUrl();
		
		DataStore dataStore = s_Cache.get(key);
		if (dataStore != null && dataStore instanceof BaseDataStore) {
			item = ((BaseDataStore)dataStore).getValue(cacheKey, url, fields);
		}
		
		return item;
	}
	
	/**
	 * Returns 0 both when there is no pager and when the total is 0.
	 */
	public int getGameItemSummarySize(DataKey params, String url) {
		Pager pager = getGameItemPagerInfo(params, url);
		return pager != null ? pager.total : 0;
	}
	
	/**
	 * Returns 0 when there is no pager, the same as index 0.
	 */
	public int getGameItemDataIndex(DataKey params, String url) {
		Pager pager = getGameItemPagerInfo(params, url);
		return pager != null ? pager.index : 0;
	}

	/**
	 * Null unless the store registered under getKey() implements DataStorePager.
	 */
	private Pager getGameItemPagerInfo(DataKey params, String url) {
		DataStorePager dataStore;
		Pager pager = null;
		String key = params.getKey();
		String cacheKey = params.getUrl();
		
		DataStore store = s_Cache.get(key);
		if (store != null && store instanceof DataStorePager) {
			dataStore = (DataStorePager) store;
			pager = dataStore.getPagerInfo(cacheKey, url);
		}
		
		return pager;
	}
	
	/**
	 * A null listener is ignored and leaves any earlier one in place. Otherwise the listener
	 * replaces whatever was set for the same URL, so two requests with one URL share whichever
	 * listener came last.
	 */
	public void setGameItemListener(DataKey params, GameItemListener listener) {
		if (listener != null) {
			String key = params.getUrl();

			if (mListenerMap.containsKey(key)) {
				mListenerMap.remove(key);
			}
			mListenerMap.put(key, new WeakReference<GameItemManager.GameItemListener>(listener));
		}
	}
	
	/**
	 * Keeps a listener that nothing else holds, such as a task, until the answer or error of its
	 * next request is delivered, as the listener map holds listeners only weakly.
	 */
	public void holdGameItemListener(GameItemListener listener) {
		// Only onRequestComplete and onRequestError release it, so a listener held for an update
		// request that reports onDataUpdate stays held.
		mHeldListeners.add(listener);
	}

	/**
	 * After removal, a result still on its way for this URL finds no listener and is dropped. The
	 * listener stays in mHeldListeners if it was held.
	 */
	public void removeGameItemListener(DataKey params) {
		String key = params.getUrl();

		WeakReference<GameItemListener> weak = mListenerMap.get(key);
		if (weak != null) {
			mListenerMap.remove(key);
			weak.clear();
		}
	}

	
	/**
	 * Runs on the main thread; the listener is looked up by URL when the message arrives, not when
	 * the request was sent.
	 */
	private class CallbackHandler extends Handler {
		private static final int MSG_REQUEST_COMPLETE = 0x601;
		private static final int MSG_REQUEST_ERROR = 0x602;
		private static final int MSG_DATA_UPDATE = 0x603;
		private static final int MSG_TASK_DONE = 0x604;

		public CallbackHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			DataKey request = null;
			GameItemListener listener = null;

			// MSG_TASK_DONE carries no object, so it only lowers the count.
			if (msg.obj != null && msg.obj instanceof DataKey) {
				request = (DataKey) msg.obj;
				WeakReference<GameItemListener> weak = mListenerMap.get(request.getUrl());
				if (weak != null) {
					listener = weak.get();
				}
			}

			switch (msg.what) {
			case MSG_REQUEST_COMPLETE:
				if (listener != null) {
					// Released first, so a listener that sends its next request here holds again.
					mHeldListeners.remove(listener);
					listener.onRequestComplete(request);
				}
				break;
			case MSG_REQUEST_ERROR:
				if (listener != null) {
					mHeldListeners.remove(listener);
					listener.onRequestError(request);
				}
				break;
			case MSG_DATA_UPDATE:
				if (listener != null) {
					listener.onDataUpdate(request);
				}
				break;
			}
			// Runs for every message, whatever its type, so each finished task lowers the count
			// once.
			reduceTaskCount();
		}
	}
	
	/**
	 * 判断请求的队列大小的循环。
	 * 当请求队列达到最大值时，将舍弃一个可取消的任务，
	 * 再放入新的请求。
	 *
	 */
	private class RequestQueueHandler extends Handler {
		private static final int REQUEST_MSG_QUEUE_INPUT = 0x701;
		private static final int REQUEST_MSG_QUEUE_REMOVE = REQUEST_MSG_QUEUE_INPUT + 1;
		private static final int REQUEST_MSG_QUEUE_TIME_OUT = REQUEST_MSG_QUEUE_INPUT + 2;

		/**
		 * Oldest first; touched only on the queue thread.
		 */
		private final LinkedList<GameItemTask> taskQueue = new LinkedList<GameItemTask>();

		public RequestQueueHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_MSG_QUEUE_INPUT:
				if (msg != null) {
					onTaskInput(msg);
				}
				break;
			// With no break, a timeout first cancels other pending timeouts and then runs
			// processQueue like a remove, so several scheduled checks collapse into one.
			case REQUEST_MSG_QUEUE_TIME_OUT:
				removeMessages(REQUEST_MSG_QUEUE_TIME_OUT);
			case REQUEST_MSG_QUEUE_REMOVE:
				processQueue();
				break;
			}
		}

		/**
		 * With a free slot, the task runs now. Otherwise it waits, and a check is scheduled after
		 * one second per running task: 5 running gives 5000 ms. If the full queue holds no
		 * cancelable task, nothing is dropped and the queue still grows past MAX_TASK_QUEUE_COUNT.
		 */
		private void onTaskInput(Message msg) {
			GameItemTask task = (GameItemTask) msg.obj;
			if (mCurrentTaskCount < MAX_TASK_COUNT) {
				executeTask(task);
			}  else {
				if (taskQueue.size() == MAX_TASK_QUEUE_COUNT) {
					removeCancelableTask();  //超过最大的队列数,则从队列中去除最早的可取消的请求
				}
				taskQueue.offer(task);
				sendEmptyMessageDelayed(REQUEST_MSG_QUEUE_TIME_OUT, 
						mCurrentTaskCount * 1000);
			}
		}
		
		/**
		 * Starts at most one queued task per check; the rest start on later checks, triggered by
		 * finished tasks' remove messages or scheduled timeouts. An empty queue with a free slot
		 * schedules nothing.
		 */
		private void processQueue() {
			if (mCurrentTaskCount < MAX_TASK_COUNT) {
				if (taskQueue.size() > 0) {
					GameItemTask task = taskQueue.poll();
					executeTask(task);
					if (taskQueue.size() > 0) {
						sendEmptyMessageDelayed(REQUEST_MSG_QUEUE_TIME_OUT, 
								QUEUE_CHECK__TIME);
					}
				}
			} else {
				sendEmptyMessageDelayed(REQUEST_MSG_QUEUE_TIME_OUT, 
						MAX_TASKS_EXEC_TIME);
			}
		}

		/**
		 * Drops the oldest cancelable task. Breaking right after remove(i) means the shifted
		 * indexes are never used.
		 */
		private void removeCancelableTask() {
			int size = taskQueue.size();
			for (int i = 0; i < size; i++) {
				GameItemTask task = taskQueue.get(i);
				if (task.mCancelable) {
					taskQueue.remove(i);
					break;
				}
			}
		}

		/**
		 * Queued tasks always run as GET requests, keeping their update flag.
		 */
		private void executeTask(GameItemTask task) {
			if (task != null) {
				executeHttpGetTask(task.mKey, task.mNeedCallback, task.mReadCache, task.mUpdateReq);
			}
		}
	}
}
