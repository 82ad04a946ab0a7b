/*
 * Pairs an installed app with a download record for one row of the "my games" grid, plus display
 * state that the adapter and the gift loader write into directly.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;

/**
 * 【“我的游戏”项封装】封装“我的游戏”项数据
 */
public class DownloadItem {
	public DownloadItem(InstalledApp appInfo, DownloadRecord downloadRecord) {
		this.appInfo = appInfo;
		this.downloadRecord = downloadRecord;
	}

	/**
	 * Set by MyGameAdapter.bindInstalledApp from appInfo.path when rank is not -1; otherwise it
	 * stays null and the label is looked up on every bind.
	 */
	public CharSequence title;

	/**
	 * 已安装应用程序封装 (只有已安装列表的项包含该值，否则为空)
	 */
	public InstalledApp appInfo;

	/**
	 * 下载项（包含就绪列表项、下载中列表项、已完成列表项）
	 */
	public DownloadRecord downloadRecord;

	/**
	 * 是否已经领取礼包
	 */
	public boolean installedGift;

	/**
	 * 进度百分比
	 */
	public int progressPercent;

	/**
	 * 其它状态，比如：解压中，解压状态由0-100,由该值表示
	 */
	public int progressState;
}
