/*
 * Contract for backing up, restoring and clearing local data, with backups kept under a fixed
 * directory on external storage.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import android.os.Environment;

import java.io.File;

public interface ILocalDataBackup {
	String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	String BASE_BACKUP_DIR = sdcardDir + File.separator + "ninegamehdbackup";

	Object restoreData(String limit);

	boolean backupData(String fileName);

	boolean clearBackup(String limit);
}
