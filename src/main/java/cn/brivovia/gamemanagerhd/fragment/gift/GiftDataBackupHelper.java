/*
 * Backs up the user's gift list by serializing it to a file in the backup directory, restores it
 * by reading that file and appending the entries to the local gift cache, and deletes the file.
 * Data comes from GiftLocalDataHelper, either the full list or the cached list depending on
 * includeAll. The async helpers run backup and delete on an AsyncTask with the fixed name
 * backup_gift_data.bak. The class is a process-wide singleton, and backupData and loadBackup
 * synchronize on it so that a read and a write of the file never overlap.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.os.AsyncTask;

import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.business.gift.ILocalDataBackup;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 礼包备份的辅助类，负责礼包数据的备份、加载和删除。
 */
public class GiftDataBackupHelper implements ILocalDataBackup {

	/**
	 * Created lazily under the class lock, so every caller shares one instance and its includeAll
	 * flag.
	 */
	private static GiftDataBackupHelper instance;
	/**
	 * backupDataAsync writes this on the caller's thread and backupData reads it on the worker
	 * thread, so a backup uses whatever value is set when it actually runs.
	 */
	private boolean includeAll;//在备份的时候是否包含所有的礼包数据

	@Override
	public Object restoreData(String filename) {
		// Besides returning the list, this appends the restored entries to the local gift cache.
		return loadBackup(filename);
	}
	
	public static GiftDataBackupHelper getInstance() {
		synchronized (GiftDataBackupHelper.class) {
			if(instance == null){
				instance = new GiftDataBackupHelper();
			}
		}
		return instance;
	}

	private GiftDataBackupHelper() {
	}

	/**
	 * 备份数据
	 */
	@Override
	public synchronized boolean backupData(String filenamePrefix) {
		// 加载需要备份的数据
		List<MyGiftInfo> backupContent;
		// includeAll picks the source: the full gift list when true, the cached list when false.
		if(includeAll){
			backupContent = GiftLocalDataHelper.getInstance().getAllMyGiftInfoList();
		}else{
			backupContent = GiftLocalDataHelper.getInstance().loadCacheList();
		}
		// An empty list deletes the backup file and returns the delete result, so no stale backup
		// is left behind. A null list returns false and leaves any existing file unchanged.
		if (backupContent != null && backupContent.size() == 0) {
			// 没有数据，直接删除备份文件
			Logger.verbose("GiftDataBackupHelper", "local gift data is null!");
			return clearBackup("backup_gift_data.bak");
		} else if (backupContent == null) {
			Logger.verbose("GiftDataBackupHelper",
					"backup gift data has failed maybe local gift data is null!");
			return false;
		}
		
		boolean isSuccess = true;
		ObjectOutputStream dataWriter = null;
		OutputStream outStream = null;
		try {
			// mkdir creates only the last directory level, so the parent path must already exist.
			File baseFile = new File(BASE_BACKUP_DIR);
			if (!baseFile.exists()) {
				baseFile.mkdir();
			}

            File f = new File(BASE_BACKUP_DIR, filenamePrefix);
			if (!f.exists()) {
				f.createNewFile();
			}
            // FileOutputStream truncates an existing file, so each backup replaces the previous
            // contents completely.
            outStream = new FileOutputStream(f);
			dataWriter = new ObjectOutputStream(outStream);

			// The whole list is written as one object, so MyGiftInfo must be Serializable.
			// Otherwise writeObject throws an IOException and the method returns false.
			dataWriter.writeObject(backupContent);
		} catch (IOException e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			// The object stream is closed before the file stream. A failure while closing is only
			// printed and does not change isSuccess.
			try {
                if (dataWriter != null) {
                    dataWriter.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		return isSuccess;
	}

	/**
	 * 加载备份数据，读到本地缓存中
	 */
	public synchronized List<MyGiftInfo> loadBackup(String filenamePrefix) {
		ObjectInputStream dataReader = null;
		InputStream fi = null;
		// When the file does not exist, an empty list is returned and the cache is not touched.
		File f = new File(BASE_BACKUP_DIR, filenamePrefix);
		List<MyGiftInfo> list = new ArrayList<MyGiftInfo>();
		if (f.exists()) {
			try {
				fi = new FileInputStream(f);
				dataReader = new ObjectInputStream(fi);
				// If reading fails (for example a corrupt stream or an unknown class), the
				// exception is caught and the empty list from above is returned. If the file holds
				// null, null is returned.
				list = (List<MyGiftInfo>) dataReader.readObject();

				if (list != null && list.size() > 0) {
					// 将数据追加到本地缓存中去
				    GiftLocalDataHelper.getInstance().batchAddMyGiftInfo(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
                    if (dataReader != null) {
                        dataReader.close();
                    }
                    if (fi != null) {
                        fi.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
			}
		}
		return list;
	}

	/**
	 * @param extra
	 *            要删除的备份文件名
	 * @return true or false 是否删除成功，文件不存在时也为true
	 */
	@Override
	public boolean clearBackup(String extra) {
	    // A file that does not exist counts as a successful delete.
	    boolean result = true;
		File f = new File(BASE_BACKUP_DIR, extra);
		if (f.exists()) {
			result = f.delete();
		}
		return result;
	}

	/**
	 * 异步删除备份文件
	 */
	public void clearBackupAsync() {
		// Fire-and-forget: the delete result is dropped and no callback runs.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return clearBackup("backup_gift_data.bak");
			}
		}.execute();
	}
	
	/**
	 * 异步备份数据
	 * @param callback 如果回调不为null，则调用onResult((Boolean)param0)方法返回是否备份成功的信息
	 */
	public void backupDataAsync(final BackupCallback callback,boolean includeAll) {
		// Set before execute so the background backupData sees the requested mode.
		this.includeAll=includeAll;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return backupData("backup_gift_data.bak");
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// AsyncTask runs onPostExecute on the main thread, so the callback runs there and
				// receives the Boolean backup result.
				onBackupDone(result);
			}
			
			protected void onBackupDone(Boolean isBackupSuccess) {
				super.onPostExecute(isBackupSuccess);
				if(callback != null){
					callback.onResult(isBackupSuccess);
				}
			};
		}.execute();
	}

	/**
	 * The result is passed as Object. From backupDataAsync it is always a Boolean.
	 */
	public interface BackupCallback {
		void onResult(Object result);
	}
}
