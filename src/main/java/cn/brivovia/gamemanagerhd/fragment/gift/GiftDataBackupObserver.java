package cn.brivovia.gamemanagerhd.fragment.gift;

import cn.brivovia.gamemanagerhd.business.gift.GiftDataObserver;

/**
 * Backs the local gifts up to the SD card whenever they are added, changed or removed, so they
 * survive a reinstall (GiftDataSyncTask restores them from the backup).
 */
public class GiftDataBackupObserver implements GiftDataObserver {

	@Override
	public void onDataChange(long... ids) {
		// The ids are ignored: any add, change or removal rewrites the whole backup.
		backup();
	}

	@Override
	public void onDataAdd(long... ids) {
		backup();
	}

	@Override
	public void onDataRemove(long... ids) {
		backup();
	}

	private void backup() {
		GiftDataBackupHelper.getInstance().backupDataAsync(null, false);
	}
}
