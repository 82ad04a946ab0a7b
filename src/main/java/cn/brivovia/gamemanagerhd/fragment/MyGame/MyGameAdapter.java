/*
 * Grid adapter for the "my games" list of DownloadItems. getView recycles rows through
 * GameViewHolder and picks one of two bindings: the installed-app view (label, system icon, gift
 * flag) or the download view (cached or decoded icon, progress ring and status icon by download
 * state). Decoded download icons are shared through the injected BitmapCache. Clicking an item
 * opens one lazily created popup, rebinds it through GameItemPresenter to that item, and reports a
 * statistics event.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.cache.BitmapCache;
import cn.brivovia.gamemanagerhd.cache2.EllipsizeListener;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.ui.CircularProgressBar;
import cn.brivovia.gamemanagerhd.ui.RecyclingBitmapDrawable;
import cn.brivovia.gamemanagerhd.ui.RoundRectImageView;
import cn.brivovia.gamemanagerhd.util.BitmapUtil;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.NativeUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;

import java.util.List;

public class MyGameAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Context context;
	private PackageManager packageManager;

	private List<DownloadItem> items;

	private BrivoViaClientApplication app;
	private BitmapCache iconCache;
	private GameItemPresenter popupAdapter;
	private PopupWindowHelper popupMenu;
	/**
	 * Pixel width of "." at the item text size, passed to EllipsizeListener for title truncation.
	 */
	private int dotWidth;
	/**
	 * Popup menu size in pixels, passed to PopupWindowHelper.show on each click.
	 */
	final int itemWidth;
	final int itemHeight;

	public MyGameAdapter(Context context, List<DownloadItem> items, BrivoViaClientApplication app, BitmapCache iconCache) {
		this.items = items;
		this.context = context;
		this.packageManager = context.getPackageManager();
		this.app = app;
		this.iconCache = iconCache;
		initDotWidth(context);
		itemWidth = context.getResources().getDimensionPixelSize(R.dimen.popup_menu_width);
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.popup_menu_height);
	}
	
	/**
	 * A throwaway Paint at the item text size measures the dot, so dotWidth matches what the title
	 * TextView draws.
	 */
	private void initDotWidth(Context context){
		Paint paint = new Paint();
		paint.setTextSize(context.getResources().getDimension(R.dimen.main_my_games_item_text_size));
		dotWidth = (int) paint.measureText(".");
	}

	/**
	 * The previous list is cleared in place before being replaced, so any other holder of it sees
	 * it emptied; observers are not notified here.
	 */
	public void setItems(List<DownloadItem> list) {
		if (this.items != null) {
			this.items.clear();
			this.items = null;
		}
		this.items = list;
	}

	/**
	 * Requires items to be non-null.
	 */
	public int getCount() {
		return items.size();
	}

	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	/**
	 * The id is the position itself.
	 */
	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GameViewHolder holder;
		// Rows are inflated only for new views; recycled ones reuse the holder stored in the tag,
		// so every bind must reset all holder views it may have changed.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.main_my_games_all_games_item, null);

			holder = new GameViewHolder();
			holder.iconView = (RoundRectImageView) convertView.findViewById(R.id.ivGameIcon);
			holder.progressBar = (CircularProgressBar) convertView.findViewById(R.id.pbDownloadProgress);
			holder.titleView = (TextView) convertView.findViewById(R.id.tvGameName);
			holder.statusView = (ImageView) convertView.findViewById(R.id.iv_status);
			holder.overlayView = (ImageView) convertView.findViewById(R.id.iv_gift_flag);
			//Listen for layout completions on the view tree.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  
				// On newer platforms EllipsizeListener trims the title after layout using
				// dotWidth; older ones fall back to single-line end ellipsizing.
				holder.titleView.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsizeListener(holder.titleView, dotWidth));
			} else{
				holder.titleView.setSingleLine();
				holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (GameViewHolder) convertView.getTag();
		}

		DownloadItem downloadItem = (DownloadItem) getItem(position);

		InstalledApp appInfo = downloadItem.appInfo;
		DownloadRecord downloadRecord = downloadItem.downloadRecord;
		
		// The installed view wins unless a download record is newer: installed versionCode 5 with
		// record 6 shows download progress, while 6 and 6 shows the installed app. When appInfo is
		// null, downloadRecord must be non-null.
		if (appInfo != null && (downloadRecord == null || downloadRecord.versionCode <= appInfo.packageInfo.versionCode)) {
			bindInstalledApp(holder, downloadItem, appInfo);
		} else {
			bindDownloadRecord(holder, downloadItem, downloadRecord);
		}
		return convertView;
	}

	/**
	 * 绑定游戏的下载数据
	 */
	private void bindDownloadRecord(GameViewHolder holder,
			DownloadItem downloadItem, DownloadRecord downloadRecord) {
		// Falls back to the default icon when the cache misses and the file is absent or cannot be
		// decoded.
		BitmapDrawable bitmapDrawable = loadIcon(downloadRecord);
		if (bitmapDrawable != null) {
			holder.iconView.setImageDrawable(bitmapDrawable);
		} else {
			holder.iconView.setImageResource(R.drawable.default_icon_9u);
		}
		holder.titleView.setText(downloadRecord.appName);
		// The gift flag belongs only to installed apps, so it is hidden here for recycled rows.
		holder.overlayView.setVisibility(View.GONE);
		updateProgress(holder, downloadRecord, downloadItem);
	}

	/**
	 * 加载图标
	 */
	private BitmapDrawable loadIcon(DownloadRecord downloadRecord) {
		// cache bitmap
		BitmapCache iconCache = this.iconCache;
		// Cache key combines gameId and pkgName, so records with the same package but different
		// game ids keep separate icons.
		String key = CommonUtil.prefixWithNumber(downloadRecord.gameId,
				downloadRecord.pkgName);
		RecyclingBitmapDrawable bitmapDrawable = iconCache.get(key);

		// Decodes only on a cache miss, sampled to the square game_icon_width_height size, and
		// stores the result; a failed decode caches nothing and is retried on the next bind.
		if (bitmapDrawable == null) {
			// load icon
			String appIconDestPath = downloadRecord.appIconDestPath;
			if (appIconDestPath != null) {
				if (NativeUtil.fileExists(appIconDestPath)) {
					Resources resources = context.getResources();
					int width = resources
							.getDimensionPixelSize(R.dimen.game_icon_width_height);
					Bitmap bitmap = BitmapUtil.decodeSampledBitmapFile(
							appIconDestPath, width, width);
					if (bitmap != null) {
						bitmapDrawable = new RecyclingBitmapDrawable(resources,
								bitmap);
						iconCache.put(key, bitmapDrawable);
					}
				}
			}
		}

		return bitmapDrawable;
	}

	/**
	 * 更新进度，包含如下状态： 就绪、已暂停、安装包、中断、解压中、已完成
	 */
	private void updateProgress(GameViewHolder holder,
			DownloadRecord downloadRecord, DownloadItem downloadItem) {
		// Percent is downloadedBytes × 100 / fileLength in long integer math: 2,500 of 10,000
		// bytes gives 25. Multiplying first keeps precision, and a fileLength of 0 shows 0 rather
		// than dividing by zero.
		if (downloadRecord.fileLength > 0) {
			long currentSize = downloadRecord.downloadedBytes * 100;
			long totalSize = downloadRecord.fileLength;
			int percentValue = (int) (currentSize / totalSize);
			holder.progressBar.setProgress(percentValue,false);

		} else {
			holder.progressBar.setProgress(0,false);
		}
		// Defaults for every state: percent shown, bar visible, icon masked; the cases below
		// override them.
		holder.progressBar.showPercent();
		holder.progressBar.setVisibility(View.VISIBLE);
		holder.iconView.setNeedShowMask(true);
		switch (downloadRecord.state) {
		// States 0 and 1 show no status icon and put the bar in its downloading mode.
		case 0:
		case 1:
            holder.statusView.setVisibility(View.GONE);
			holder.progressBar.setDownloadState(true);
			break;
		// State 2 keeps the byte progress but swaps the percent for the paused icon.
		case 2:
			holder.progressBar.hidePercent();
            holder.statusView.setBackgroundResource(R.drawable.ic_download_paused);
            holder.statusView.setVisibility(View.VISIBLE);
			break;
		// State 3 forces the bar to full and shows the install icon.
		case 3:
			holder.progressBar.setProgress(100,false);
			holder.progressBar.hidePercent();
            holder.statusView.setBackgroundResource(R.drawable.ic_download_install);
            holder.statusView.setVisibility(View.VISIBLE);
			break;
		// State 4 keeps the progress and shows the warning icon.
		case 4:
			holder.progressBar.hidePercent();
            holder.statusView.setBackgroundResource(R.drawable.ic_download_warnning);
            holder.statusView.setVisibility(View.VISIBLE);
			break;
		// State 5 resets the bar to 0 and shows the install icon.
		case 5:
            holder.iconView.setNeedShowMask(true);
            holder.progressBar.setProgress(0,false);
            holder.progressBar.hidePercent();
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.statusView.setBackgroundResource(R.drawable.ic_download_install);
            holder.statusView.setVisibility(View.VISIBLE);
			break;
		// State 6 takes progress from the item's progressState (0–100) instead of downloaded
		// bytes, with the unzip icon.
		case 6:
			holder.progressBar.hidePercent();
			int state = downloadItem.progressState;
			holder.progressBar.setProgress(state,false);
			
                    holder.statusView.setBackgroundResource(R.drawable.ic_download_unzip);
                    holder.statusView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 绑定游戏的已安装数据
	 */
	private void bindInstalledApp(GameViewHolder holder, DownloadItem downloadItem, InstalledApp appInfo) {
		// Only ranked apps (rank not -1) cache their title, taken from appInfo.path; unranked apps
		// query the package label on every bind.
		if (downloadItem.title == null) {
			if (appInfo.rank != -1) {
				downloadItem.title = appInfo.path;
				holder.titleView.setText(downloadItem.title);
			} else {
				String title = PackageUtil.getAppLabel(packageManager,
						appInfo.packageInfo.applicationInfo);
				holder.titleView.setText(title);
			}
		} else {
			holder.titleView.setText(downloadItem.title);
		}

		// If the APK at the stored sourceDir is gone, PackageInfo is reloaded by package name; if
		// the package is not found, the old info is kept.
		if (!NativeUtil.fileExists(appInfo.packageInfo.applicationInfo.sourceDir)) {
			try {
				String packageName = appInfo.packageInfo.packageName;
				appInfo.packageInfo = packageManager.getPackageInfo(
						packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		Drawable drawable = PackageUtil.getAppIcon(packageManager,
				appInfo.packageInfo.applicationInfo);

		holder.iconView.setImageDrawable(drawable);
		// Installed rows drop the mask, progress and status views that a recycled download row may
		// still show.
		holder.iconView.setNeedShowMask(false);
		if (downloadItem.installedGift) {
			holder.overlayView.setVisibility(View.VISIBLE);
		} else {
			holder.overlayView.setVisibility(View.GONE);
		}
		holder.progressBar.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.GONE);

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to BaseAdapter.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		DownloadItem downloadItem = (DownloadItem) getItem(position);
		// The popup and its presenter are built on the first click and reused; click listeners are
		// wired to the popup content once.
		if(popupMenu == null){
			popupMenu = new PopupWindowHelper(view.getContext(), R.layout.main_my_games_popup_menu);
			popupAdapter = new GameItemPresenter(app);
			popupAdapter.setClickListeners(popupMenu.getContentView());
		}

		// Rebinding on every click points the shared popup at the clicked item before it is shown.
		popupAdapter.bindView(popupMenu, downloadItem);
		//show popup menu
		popupMenu.show(view, itemWidth, itemHeight);
		// The game id sent comes from the item, as chosen by GameStats.reportWithGame.
		GameStats.reportWithGame("btn_clickgameicon", "wdyx_qbyx_pp", downloadItem);
	}
}
