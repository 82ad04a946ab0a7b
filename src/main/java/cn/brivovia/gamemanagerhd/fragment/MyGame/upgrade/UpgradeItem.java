/*
 * A DownloadItem for an installed app that has an available upgrade, plus an ItemState holding a
 * flag and a status byte.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame.upgrade;

import cn.brivovia.gamemanagerhd.fragment.MyGame.DownloadItem;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;

public class UpgradeItem extends DownloadItem {

    public UpgradeItem(InstalledApp appInfo, DownloadRecord downloadRecord) {
        super(appInfo, downloadRecord);
    }

    public ItemState state;

    public static class ItemState {
        /**
         * MyGamesUpgradeView creates each item's state with status 0, and flagged starts false.
         */
        ItemState(byte status) {
            this.status = status;
        }
        boolean flagged = false;
        byte status;
    }

}
