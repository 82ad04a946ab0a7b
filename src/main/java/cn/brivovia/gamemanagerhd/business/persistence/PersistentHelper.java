/*
 * Base for helpers that each keep one serialized map in a private app file named by mFileName.
 * getHelper hands out one shared helper per file name. load reads the whole map back and flush
 * overwrites the file with a whole map, and subclasses build their add, remove, update and query
 * methods on these two. The getters read typed values from a game's string map.
 */
package cn.brivovia.gamemanagerhd.business.persistence;

import android.content.Context;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PersistentHelper<K extends Serializable, V extends Serializable> {
    
    /**
     * Created lazily under the class lock; holds one helper per file name, and entries are never
     * removed here.
     */
    private static Map<String, PersistentHelper> instanceMap;
	
	@SuppressWarnings("unchecked")
	public static <T extends PersistentHelper> T getHelper(String helperType) {
		synchronized (PersistentHelper.class) {
			if (instanceMap == null) {
				instanceMap = new HashMap<String, PersistentHelper>();
			}
			PersistentHelper persister = instanceMap.get(helperType);
			if (persister == null) {
				Context context = BrivoViaClientApplication.getInstance().getApplicationContext();
				if (InterestedGamePersistHelper.FILE_NAME.equals(helperType)) {
					persister = new InterestedGamePersistHelper(context);
				} else if (InterestedGameNewsPersistHelper.FILE_NAME.equals(helperType)){
				    persister = new InterestedGameNewsPersistHelper(context);		
				}
				// A name matching neither FILE_NAME is stored as null and null is returned. The
				// cast to T is unchecked, so asking for the wrong helper type fails at the caller
				// with a ClassCastException.
				instanceMap.put(helperType, persister);
			}
			return (T) persister;
		}
	}
	
	public String getStringValue(HashMap<String, String> game, String key) {
		return game.get(key);
	}
	
	public int getIntValue(HashMap<String, String> game, String key) {
		// Throws NumberFormatException when the value is missing or is not a decimal integer.
		return Integer.parseInt(game.get(key));
	}
	
	public boolean getBooleanValue(HashMap<String, String> game, String key) {
		// Only the string "1" counts as true; a missing key or any other value gives false.
		return "1".equals(game.get(key));
	}

	protected Context mContext;
	protected String mFileName;

	public PersistentHelper(Context context, String fileName) {
		mContext = context;
		mFileName = fileName;
	}

	public abstract boolean add(K k, V v);

	public abstract boolean remove(K k);

	public abstract boolean update(K k, V v);

	public abstract V find(K k);

	public abstract List<V> fetchAll();

	public abstract boolean addAll(List<V> list);
	
	public abstract boolean clear();

	@SuppressWarnings("unchecked")
	public HashMap<K, V> load() {
		FileInputStream in = null;
		ObjectInputStream objIn = null;
		try {
			// Checks the same path that openFileInput uses, so a missing file returns null without
			// an exception.
			File file = new File(mContext.getFilesDir(), mFileName);
			if (file.exists()) {
				in = mContext.openFileInput(mFileName);
				objIn = new ObjectInputStream(in);
				// The cast is unchecked; a subclass that stores another map type casts the result
				// again itself.
				return (HashMap<K, V>) objIn.readObject();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (objIn != null) {
					objIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the file is absent or reading failed; the shown callers treat null as an
		// empty map.
		return null;
	}

	/**
	 * Values are not bound to V, so a helper that stores another map under its file (such as the
	 * news map of InterestedGameNewsPersistHelper) can write it too.
	 */
	public boolean flush(HashMap<K, ?> map) {
		FileOutputStream out = null;
		ObjectOutputStream objOut = null;
		try {
			// MODE_PRIVATE replaces any earlier contents, so the map passed in must be the
			// complete data set.
			out = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);

			objOut = new ObjectOutputStream(out);
			objOut.writeObject(map);
			objOut.flush();
			// A failure while closing in finally is only printed and does not change this result.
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

}
