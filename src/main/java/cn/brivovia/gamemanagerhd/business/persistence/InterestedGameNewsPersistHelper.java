package cn.brivovia.gamemanagerhd.business.persistence;

import android.content.Context;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Stores one news map under the same file name; only clear() and fetch() do anything, the other
 * overrides always return false or null.
 */
public class InterestedGameNewsPersistHelper extends PersistentHelper<String, HashMap<String, List<GameItem>>> {

	public final static String FILE_NAME = "followed_list_news";
	
	private HashMap<String, List<GameItem>> mCache;
	
	@SuppressWarnings("unchecked")
	private void loadCache() {
		// the stored file holds the news map itself, not a map keyed by K
		mCache = (HashMap<String, List<GameItem>>) (HashMap) load();
		// load() returns null when the file is absent or cannot be read, so an empty map stands
		// in.
		if (mCache == null) {
			mCache = new HashMap<String, List<GameItem>>();
		}
	}
	
	public InterestedGameNewsPersistHelper(Context context) {
		super(context, FILE_NAME);
	}

	@Override
	public boolean add(String k, HashMap<String, List<GameItem>> v) {
		return false;
	}

	@Override
	public boolean remove(String k) {
		return false;
	}

	@Override
	public boolean update(String k, HashMap<String, List<GameItem>> v) {
		return false;
	}

	@Override
	public HashMap<String, List<GameItem>> find(String k) {
		return null;
	}

	@Override
	public List<HashMap<String, List<GameItem>>> fetchAll() {
		return null;
	}

	@Override
	public boolean addAll(List<HashMap<String, List<GameItem>>> list) {
		return false;
	}

	@Override
	public boolean clear() {
		synchronized(InterestedGameNewsPersistHelper.class) {
			// Reloads from file on every call, so mCache always mirrors what is on disk rather
			// than earlier in-memory edits.
			loadCache();
			mCache.clear();
			// Writes the empty map rather than deleting the file, so a later load() yields an
			// empty map, not null.
			return flushMap(mCache);
		}
	}
	
	
    private boolean flushMap(HashMap<String, List<GameItem>> map) {
    	FileOutputStream out = null;
    	ObjectOutputStream objOut = null;
        try {
            // MODE_PRIVATE truncates the existing file before writing.
            out = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
            
            objOut = new ObjectOutputStream(out);
            objOut.writeObject(map);
            objOut.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (objOut != null) {
                    objOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
	
	
	/**
	 * The returned map is the live cache; it is replaced on the next fetch() or clear().
	 */
	public HashMap<String, List<GameItem>> fetch() {
		synchronized (InterestedGameNewsPersistHelper.class) {
			loadCache();
			return mCache;
		}
	}
	
}
