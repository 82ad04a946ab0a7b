package cn.brivovia.gamemanagerhd.service.gamelaunch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * One installed game of the "My Games" launcher: its package, game id and name (as the client
 * knows them) and when it was last launched (seconds; 0 = never since install, -1 = unknown).
 */
public class GameLauncherInfo {

	final String packageName;

	final ApplicationInfo appInfo;

	final int gameId;

	final String gameName;

	/**
	 * Not final: GameLauncherManager.setLastLaunchTime updates it in place on the cached list.
	 */
	int lastLaunchTime;

	final long installTime;

	private Drawable icon;

	private long iconLoadTime;

	GameLauncherInfo(String packageName, ApplicationInfo appInfo, int gameId, String gameName, int lastLaunchTime,
			long installTime) {
		this.packageName = packageName;
		this.appInfo = appInfo;
		this.gameId = gameId;
		this.gameName = gameName;
		this.lastLaunchTime = lastLaunchTime;
		this.installTime = installTime;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getGameId() {
		return gameId;
	}

	public boolean isNeverLaunched() {
		// -1 (unknown) does not count as never launched.
		return lastLaunchTime == 0;
	}

	/**
	 * Starts the game and records the launch.
	 */
	public void launch() {
		GameLauncherManager manager = GameLauncherManager.getInstance();
		Context context = manager.getContext();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// With no launch intent, nothing starts and the launch time stays as it was.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			// Recorded only after startActivity returns, so a start that throws records nothing.
			manager.setLastLaunchTime(packageName, (int) (System.currentTimeMillis() / 1000));
		}
	}

	/**
	 * The app icon, loaded again once GameLauncherManager.setIconRefreshTime passes the last load.
	 */
	public synchronized Drawable getIcon(PackageManager pm) {
		// Both times are in ms. Synchronized, so concurrent callers load a stale icon only once.
		if (icon == null || iconLoadTime < GameLauncherManager.getInstance().getIconRefreshTime()) {
			icon = pm.getApplicationIcon(appInfo);
			iconLoadTime = System.currentTimeMillis();
		}
		return icon;
	}

	public CharSequence getLabel(PackageManager pm) {
		// A null or empty game name falls back to the system label.
		if (gameName != null && gameName.length() > 0) {
			return gameName;
		}
		return pm.getApplicationLabel(appInfo);
	}
}
