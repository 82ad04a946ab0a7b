package cn.brivovia.gamemanagerhd.service.gamelaunch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.brivovia.gamemanagerhd.AppListManager;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.database.PkgDao;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "My Games" launcher model: the installed games (third-party apps in the game package store
 * or with saved game info, as AppListManager counts them, that can be launched), most recently
 * launched first, with their launch times. Launch times live in multi-process preferences, so the
 * launcher and the background service share them. Listeners hear of every reload on the main
 * thread.
 */
public class GameLauncherManager {

	public interface LauncherListener {
		void onLauncherInfosChanged(GameLauncherManager manager, List<GameLauncherInfo> launcherInfos);
	}

	private static final String PREFS_NAME = "pref_game_launcher";

	private static final String KEY_ICON_REFRESH_TIME = "icon_refresh_time";

	private static final String KEY_LAUNCH_PREFIX = "launch_";

	private static GameLauncherManager instance;

	private final BrivoViaClientApplication app;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final List<LauncherListener> listeners = new ArrayList<LauncherListener>();

	/**
	 * Volatile so that a list published by refresh on a worker thread is seen by readers on other
	 * threads.
	 */
	private volatile List<GameLauncherInfo> launcherInfos;

	private boolean appListReady;

	private GameLauncherManager() {
		app = BrivoViaClientApplication.getInstance();
	}

	public static synchronized GameLauncherManager getInstance() {
		if (instance == null) {
			instance = new GameLauncherManager();
		}
		return instance;
	}

	Context getContext() {
		return app;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * The current list; the first call loads it.
	 */
	public List<GameLauncherInfo> getLauncherInfos() {
		// The first call loads on the caller's thread. Two first calls at once may both load, and
		// the last one stored wins.
		List<GameLauncherInfo> infos = launcherInfos;
		if (infos == null) {
			infos = load();
			launcherInfos = infos;
		}
		return infos;
	}

	/**
	 * Reloads the list in the background and tells the listeners.
	 */
	public void refresh() {
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				final List<GameLauncherInfo> infos = load();
				// The list is replaced whole, never resized. A list already handed out only sees
				// its lastLaunchTime values change.
				launcherInfos = infos;
				notifyListeners(infos);
			}
		});
	}

	/**
	 * A new listener (the launcher screen opening, in its own process) also gets a fresh list, as
	 * the games may have changed in another process since this one loaded it.
	 */
	public void addListener(LauncherListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		// Refreshes on every call, even for a listener that was already registered.
		refresh();
	}

	public void removeListener(LauncherListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void notifyListeners(final List<GameLauncherInfo> infos) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<LauncherListener> copy;
				synchronized (listeners) {
					// Iterates a copy, so a listener may remove itself during the callback.
					copy = new ArrayList<LauncherListener>(listeners);
				}
				for (LauncherListener listener : copy) {
					listener.onLauncherInfosChanged(GameLauncherManager.this, infos);
				}
			}
		});
	}

	/**
	 * time: seconds; 0 marks a game never launched since it was installed.
	 */
	public void setLastLaunchTime(String packageName, int time) {
		// commit() writes synchronously, so the other process, reading through MODE_MULTI_PROCESS,
		// sees the new time. The cached list is not re-sorted until the next load.
		prefs().edit().putInt(KEY_LAUNCH_PREFIX + packageName, time).commit();
		List<GameLauncherInfo> infos = launcherInfos;
		if (infos != null) {
			for (GameLauncherInfo info : infos) {
				if (info.packageName.equals(packageName)) {
					info.lastLaunchTime = time;
				}
			}
		}
	}

	public void clearLastLaunchTime(String packageName) {
		// Only the stored value is removed. The cached info keeps its time until a reload, which
		// then reads -1 (unknown), not 0.
		prefs().edit().remove(KEY_LAUNCH_PREFIX + packageName).commit();
	}

	/**
	 * Icons loaded before this time (ms) are loaded again.
	 */
	public void setIconRefreshTime(long time) {
		prefs().edit().putLong(KEY_ICON_REFRESH_TIME, time).commit();
	}

	long getIconRefreshTime() {
		return prefs().getLong(KEY_ICON_REFRESH_TIME, 0);
	}

	private List<GameLauncherInfo> load() {
		PackageManager pm = app.getPackageManager();
		AppListManager appList = AppListManager.getInstance(app);
		// appListReady is set even when init was skipped because async init ran, so this check
		// happens once per instance.
		if (!appListReady && !app.isAsyncInitDone() && !app.isAsyncInitRunning()) {
			// The launcher's own process runs no async init, which sets the app list up (the
			// filtered names its third-party test reads), so it is set up here once.
			appList.initialize();
		}
		appListReady = true;
		PkgDao pkgDao = appList.getPackageFilter(true);
		// Without a package filter, only packages with saved game info qualify.
		Set<String> gamePackages = pkgDao != null ? pkgDao.getAllPkgNames() : new HashSet<String>();
		JSONObject gameInfos;
		try {
			// Unparsable saved info is treated as none saved.
			gameInfos = new JSONObject(app.getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS)
					.getString("pref_game_id_info", "{}"));
		} catch (JSONException e) {
			gameInfos = new JSONObject();
		}
		SharedPreferences prefs = prefs();

		List<GameLauncherInfo> infos = new ArrayList<GameLauncherInfo>();
		for (PackageInfo p : pm.getInstalledPackages(0)) {
			if (p.applicationInfo == null || !appList.isThirdPartyApp(p)) {
				continue;
			}
			JSONObject gameInfo = gameInfos.optJSONObject(p.packageName);
			if (gameInfo == null && !gamePackages.contains(p.packageName)) {
				continue;
			}
			if (pm.getLaunchIntentForPackage(p.packageName) == null) {
				continue;
			}
			// -1 game id and a null name mean the package has no saved game info.
			int gameId = gameInfo != null ? gameInfo.optInt("game_id", -1) : -1;
			String gameName = gameInfo != null ? gameInfo.optString("game_name", null) : null;
			int lastLaunch = prefs.getInt(KEY_LAUNCH_PREFIX + p.packageName, -1);
			infos.add(new GameLauncherInfo(p.packageName, p.applicationInfo, gameId, gameName, lastLaunch,
					p.firstInstallTime));
		}

		// most recently used first: a launch or, for games not launched yet, the install
		Collections.sort(infos, new Comparator<GameLauncherInfo>() {
			@Override
			public int compare(GameLauncherInfo a, GameLauncherInfo b) {
				// Seconds become ms with a long multiply; seconds * 1000 overflows int. Launch
				// 1000 s against install 900000 ms gives 1000000. A time of 0 or -1 lets
				// installTime win.
				long ta = Math.max(a.lastLaunchTime * 1000L, a.installTime);
				long tb = Math.max(b.lastLaunchTime * 1000L, b.installTime);
				// Descending. Collections.sort is stable, so equal times keep the
				// installed-packages order.
				return ta > tb ? -1 : (ta < tb ? 1 : 0);
			}
		});
		return infos;
	}
}
