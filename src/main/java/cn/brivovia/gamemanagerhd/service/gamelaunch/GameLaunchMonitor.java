package cn.brivovia.gamemanagerhd.service.gamelaunch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.brivovia.gamemanagerhd.service.BackgroundService;
import cn.brivovia.gamemanagerhd.util.PackageUtil;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Watches, for BackgroundService, which app is in the foreground while the screen is on, and
 * records a launch whenever a game of the "My Games" launcher comes to the front, however it was
 * started.
 */
public class GameLaunchMonitor {

	private static final int POLL_SECONDS = 3;

	private static GameLaunchMonitor instance;

	private final Context context;

	private ScheduledExecutorService poller;

	private String foregroundPackage;

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only SCREEN_ON and SCREEN_OFF are registered, so anything other than off means on.
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				stopPolling();
			} else {
				startPolling();
			}
		}
	};

	private GameLaunchMonitor(Context context) {
		// The application context is kept, so the singleton does not hold the service that created
		// it.
		this.context = context.getApplicationContext();
	}

	/**
	 * The first service passed in fixes the context; later calls ignore their argument.
	 */
	public static synchronized GameLaunchMonitor getInstance(BackgroundService service) {
		if (instance == null) {
			instance = new GameLaunchMonitor(service);
		}
		return instance;
	}

	/**
	 * The launcher entry of a package, or null when it is not one of the launcher's games.
	 */
	public static GameLauncherInfo findLauncherInfo(String packageName) {
		if (packageName == null) {
			return null;
		}
		List<GameLauncherInfo> infos = GameLauncherManager.getInstance().getLauncherInfos();
		for (GameLauncherInfo info : infos) {
			if (packageName.equals(info.packageName)) {
				return info;
			}
		}
		return null;
	}

	public void registerReceiver(BackgroundService service) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		service.registerReceiver(screenReceiver, filter);
		// the service starts while the screen is on
		startPolling();
	}

	public void unregisterReceiver(BackgroundService service) {
		service.unregisterReceiver(screenReceiver);
		stopPolling();
	}

	/**
	 * Synchronized with stopPolling. A second SCREEN_ON while polling starts no second executor.
	 */
	private synchronized void startPolling() {
		if (poller != null) {
			return;
		}
		poller = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "GameLaunchMonitor");
				// Daemon, so the poller thread never keeps the process alive on its own.
				t.setDaemon(true);
				return t;
			}
		});
		// Fixed delay: the first check runs 3 s after start, and each next one 3 s after the
		// previous ends. A slow check never overlaps the next.
		poller.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				checkForeground();
			}
		}, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
	}

	private synchronized void stopPolling() {
		if (poller != null) {
			poller.shutdownNow();
			poller = null;
		}
		// Cleared so that the app in front when the screen comes back on counts as a new launch.
		foregroundPackage = null;
	}

	private void checkForeground() {
		try {
			String current = PackageUtil.getForegroundPackage(context);
			// Only a change of foreground app counts. A null result keeps the last package, so a
			// game that stays in front is not recorded again.
			if (current != null && !current.equals(foregroundPackage)) {
				foregroundPackage = current;
				if (findLauncherInfo(current) != null) {
					GameLauncherManager.getInstance().setLastLaunchTime(current, (int) (System.currentTimeMillis() / 1000));
				}
			}
		} catch (RuntimeException e) {
			// a failed check must not end the polling
			e.printStackTrace();
		}
	}
}
