/*
 * Keeps followed games as a map from game id to a map of string fields, keyed by the
 * INTEREST_GAME_ constants, in the file named FILE_NAME. Each method locks on this class and calls
 * loadCache, so the file is read at most once per instance. It then changes the in-memory map and
 * writes the whole map back through flush. Insertion order is kept, so fetchAll can return the
 * most recently added game first.
 */
package cn.brivovia.gamemanagerhd.business.persistence;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class InterestedGamePersistHelper extends PersistentHelper<Integer, LinkedHashMap<String, String>>{
	
	private static final String TAG = "InterestedGamePersistHelper";
	
	public final static String FILE_NAME = "interested_games_list";
	
	
	public static final String INTEREST_GAME_ID = "interested_game_id";
	public static final String INTEREST_GAME_ICON_URL = "interested_game_icon_url";
	public static final String INTEREST_GAME_NAME = "interested_game_name";
	public static final String INTEREST_GAME_HAS_PKG = "interested_game_has_pkg";
	public static final String INTEREST_GAME_PACKAGE_NAME = "interested_game_package_name";
	
	/**
	 * add refuses an entry once the cache holds this many games; update has no such check.
	 */
	public final static int INTEREST_GAME_UPPER_LIMIT = 10;
	
	/**
	 * Null until first use; after the first load it is never reread from the file, so it must
	 * match what flush last wrote.
	 */
	private LinkedHashMap<Integer, LinkedHashMap<String, String>> mCache;
	 
	
	public InterestedGamePersistHelper(Context context) {
		super(context, FILE_NAME);
	}
	
	private void loadCache() {
		if (mCache == null) {
			mCache = (LinkedHashMap<Integer, LinkedHashMap<String, String>>) load();
		}
		// Covers both a missing file and a failed read, since load returns null for either.
		if (mCache == null) {
			mCache = new LinkedHashMap<Integer, LinkedHashMap<String, String>>();
		}
	}

	@Override
	public boolean add(Integer k, LinkedHashMap<String, String> v) {
		synchronized(InterestedGamePersistHelper.class) {
			loadCache();
			// With 10 games stored, even an add for an id already present is refused and returns
			// false.
			if (mCache.size() == INTEREST_GAME_UPPER_LIMIT) {
				Log.d(TAG, "Followed games has reached maxvalue");
				return false;
			}
			// Putting an id that is already present keeps its old place, since the map keeps
			// insertion order, not access order.
			mCache.put(k, v);
			return flush(mCache);
		}
	}
	
	@Override
	public boolean remove(Integer gameId) {
		synchronized(InterestedGamePersistHelper.class) {
			loadCache();
			// The file is rewritten even when the id was not present.
			mCache.remove(gameId);
			return flush(mCache);
		}
	}

	@Override
	public boolean update(Integer k, LinkedHashMap<String, String> v) {
		synchronized (InterestedGamePersistHelper.class) {
			loadCache();
			mCache.put(k, v);
			return flush(mCache);
		}
	}

	@Override
	public LinkedHashMap<String, String> find(Integer k) {
		synchronized (InterestedGamePersistHelper.class) {
			loadCache();
			LinkedHashMap<String, String> ret = null;
			if (mCache.get(k) != null) {
				ret = mCache.get(k);
			}

			return ret;
		}
	}

	@Override
	public List<LinkedHashMap<String, String>> fetchAll() {
		synchronized (InterestedGamePersistHelper.class) {
			loadCache();
			Iterator<Integer> it = mCache.keySet().iterator();
			List<LinkedHashMap<String, String>> list = new ArrayList<LinkedHashMap<String,String>>();
			while(it.hasNext()) {
				Integer key = it.next();
				list.add(mCache.get(key));
			}
			// newest first
			Collections.reverse(list);
			return list;
		}
	}

	@Override
	public boolean addAll(List<LinkedHashMap<String, String>> list) {
		// Not supported: always returns false and stores nothing.
		return false;
	}

	@Override
	public boolean clear() {
		synchronized (InterestedGamePersistHelper.class) {
			loadCache();
			// Returns false without touching the file when there was nothing to clear.
			if (mCache.size() > 0) {
				mCache.clear();
				return flush(mCache);
			}
			return false;
		}
	}
	
	public boolean remove(SparseArray<Integer> gameIds) {
		synchronized (InterestedGamePersistHelper.class) {
			loadCache();
			for (int i = 0; i < gameIds.size(); i++) {
				// The game ids are the SparseArray's values; its keys are ignored.
				mCache.remove(gameIds.valueAt(i));
			}
			return flush(mCache);
		}
	}
	
	public int size() {
		synchronized (InterestedGamePersistHelper.class) {
			loadCache();
			return mCache.size();
		}
		
	}

}
