/*
 * Shows one game's summary (logo, rating, download count, category, version, size, update date and
 * language) and a download button whose label and style follow the download state. Callers must
 * call setup first. bindGameItem then fills the views, stores gameId and registers this view with
 * its own DownloadStateManager, which can report back through onStateChanged and onProgress. Both
 * callbacks go through setState, which drives the logo mask, the progress bar and the button, and
 * keeps state and tag for the button's click handler. release drops the manager, loader and item
 * and clears bound, so later bindGameItem calls do nothing until setup runs again.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadClickListener;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadStateManager;
import cn.brivovia.gamemanagerhd.fragment.util.TextFormatter;
import cn.brivovia.gamemanagerhd.ui.CircularProgressBar;
import cn.brivovia.gamemanagerhd.ui.RoundRectImageView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

/**
 * 游戏基本信息展示组件：
 * 显示内容包括：logo，下载按钮、评分、下载量，附加信息（如：版本号、分类及大小）等
 */
public class GameSummaryView extends LinearLayout implements DownloadStateManager.DownloadStateListener {
	/* 缓存可能用到的控件，加速后续访问 */
	private RoundRectImageView logoView;

	private CircularProgressBar progressBar;

	private Button downloadButton;
	private RatingBar ratingBar;
	private TextView downloadInfoView;

    private LinearLayout apadFlagLayout;

	private TextView categoryView;
	private TextView versionView;
	private TextView sizeView;
	private TextView dateView;
    private TextView languageView;

    private Button activationButton;
    private TextView joinActivityView;

	/**
	 * Created fresh by each setup call and released by release; bindGameItem registers this view
	 * with it only while it is non-null.
	 */
	private DownloadStateManager detailLoader;
	private DownloadClickListener downloadHandler;

	private ImageAsyncLoader imageLoader;

    private Fragment fragment;
    private int gameId;

	/**
	 * Last download state applied; it starts at 0, so a first notification carrying 0 changes
	 * nothing and the button keeps the look it was inflated or bound with.
	 */
	private int state = 0;
	/**
	 * Latest tag from onStateChanged, handed back to the click handler together with state.
	 */
	private Object tag;
	/**
	 * True when the game has no downloadable package; updateDownloadButton then leaves the button
	 * alone, so the label set by bindGameItem survives download callbacks.
	 */
	private boolean pendingOpen = false;
	private GameItem gameItem;
	/**
	 * Set by setup and cleared by release; bindGameItem is a no-op while it is false.
	 */
	private boolean bound = false;

	public GameSummaryView(Context context) {
		super(context);
		initViews();
	}

	public GameSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GameSummaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		Context context = getContext();
		// The portrait layout is used only when the screen is both portrait and wide; every id
		// looked up below must exist in both layouts, because the results are cast and some get
		// listeners at once.
		if (ViewUtil.isPortraitScreen2(context) && ViewUtil.isWideScreen2(context)) {
			inflate(context, R.layout.game_summary_view_port, this);
		} else {
			inflate(context, R.layout.game_summary_view, this);
		}
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		/* 根据资源id找到对应View并存入变量便于后续访问 */
		logoView = (RoundRectImageView) findViewById(R.id.logoImage);

		progressBar = (CircularProgressBar) findViewById(R.id.pbDownloadProgress);
		downloadButton = (Button) findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downloadHandler != null) {
					// Passes the last state and tag seen from the download callbacks; clicks
					// before setup do nothing because downloadHandler is still null.
					downloadHandler.onItemClick(v, v, gameItem, state, tag);
				}
			}
		});

		ratingBar = (RatingBar) findViewById(R.id.rate);
		downloadInfoView = (TextView) findViewById(R.id.download_info);
        apadFlagLayout = (LinearLayout) findViewById(R.id.layout_apad_flag);

		categoryView = (TextView) findViewById(R.id.category);
		versionView = (TextView) findViewById(R.id.version);
		sizeView = (TextView) findViewById(R.id.size);
		dateView = (TextView) findViewById(R.id.date);
        languageView= (TextView) findViewById(R.id.language);

        activationButton = (Button) findViewById(R.id.btn_activi_code);
        activationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // gameId is the value stored by the last bindGameItem, and fragment comes from
                // setup, so this handler needs setup to have run.
                String action = String.format("module=news&src=gid&type=netgame&gid=%d&categoryId=2", gameId);
                ActionDispatcher.getInstance().showPage(fragment.getFragmentManager(), action);
                Statistics.recordWithArgs("btn_activation```");
            }
        });

        joinActivityView = (TextView) findViewById(R.id.join_activinfo_tv);
        joinActivityView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = String.format("module=news&src=gid&type=activitycode&gid=%d", gameId);
                ActionDispatcher.getInstance().showPage(fragment.getFragmentManager(), action);
                Statistics.recordWithArgs("btn_join```");
            }
        });
	}

    /**
     * At most one of the two action views is shown: only for the rank tag "wy_xyqd", the
     * activation button when hasCode is true, otherwise the join text; any other tag hides both.
     */
    public void updateActions(boolean hasCode, String rankTag) {
        if ("wy_xyqd".equals(rankTag)) {
            if (hasCode) {
                activationButton.setVisibility(View.VISIBLE);
                joinActivityView.setVisibility(View.GONE);
            } else {
                activationButton.setVisibility(View.GONE);
                joinActivityView.setVisibility(View.VISIBLE);
            }
        } else {
            activationButton.setVisibility(View.GONE);
            joinActivityView.setVisibility(View.GONE);
        }
    }

	/**
	 * Must run before bindGameItem and before either action view is clicked, because it supplies
	 * the manager, click handler, image loader and fragment those paths use.
	 */
	public void setup(Fragment fragment, ImageAsyncLoader imageLoader, DataKey sourceId, String statActionKey,
                      String statCategory, String statLabel){
		detailLoader = new DownloadStateManager();

		downloadHandler = new DownloadClickListener(fragment, sourceId, statActionKey, statCategory, statLabel);
		this.imageLoader = imageLoader;
		this.bound = true;
        this.fragment = fragment;
	}

	/**
	 * 根据游戏信息对视图模型做更新
	 * 
	 * @param data
	 *            游戏数据对象GameItem
	 */
	public void bindGameItem(GameItem data) {
		if (!bound || data == null) {
			return;
		}
		// Both sizes are read as ints and summed as longs; a positive total means there is
		// something to download, e.g. 300 + 200 = 500 keeps the normal enabled button.
		final long zipSize = data.getIntValue("gpkg:fileSize");
		final long dataPkgSize = data.getIntValue("gpkg:dataPkgsField:fileSize");
		if (zipSize + dataPkgSize > 0) {
			downloadButton.setEnabled(true);
			downloadButton.setTextColor(getResources().getColor(R.color.btn_text_color));
			pendingOpen = false;
		} else {
			// With nothing to download, a server URL turns the button into an enabled enter-game
			// button and its absence disables it; both cases set pendingOpen so later state
			// changes cannot overwrite the label.
			if (hasServerUrl(data)) {
				downloadButton.setEnabled(true);
				downloadButton.setText("进入游戏");
				downloadButton.setBackgroundResource(R.drawable.btn_bg_warning_selector);
				downloadButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				pendingOpen = true;
			} else {
				downloadButton.setEnabled(false);
				downloadButton.setTextColor(getResources().getColor(R.color.btn_text_color_inverse_disabled));
				downloadButton.setText("待开放");
				pendingOpen = true;
			}
		}

		// Kept in the field because the two action click handlers build their page actions from
		// it.
		gameId = data.getIntValue("game:id");
		final String pkgName = data.getStringValue("gpkg:packageName");
		if (detailLoader != null) {
			// Registration is keyed on both the game id and the package name; the manager is null
			// after release.
			detailLoader.registerListener(gameId, pkgName, this);
		}
		// 更新日期
		final String date = data.getStringValue("game:modifyTime");
		if (!TextUtils.isEmpty(date)) {
			final String newDate = TextFormatter.formatShortDate(date);
			dateView.setText("更新：" + newDate);
			dateView.setVisibility(View.VISIBLE);
		}
		// 评分
		double grade = data.getDoubleValue("game:avrgScore");
		ratingBar.setRating((float) grade);
		// 下载量
		final int downloadCount = data.getIntValue("game:downstatTotal");
		// A zero or negative count leaves the view as it was inflated.
		if (downloadCount > 0) {
			final String countText = TextFormatter.formatDownloadCount(downloadCount);
			downloadInfoView.setText(countText);
			downloadInfoView.setVisibility(View.VISIBLE);
		}

        // 显示apad
        boolean isApad = data.getObjectValue("game:apad") != null;
        // A missing "game:apad" key is treated as 1, so the flag layout is shown only when the key
        // is present with value 0.
        int apadValue = isApad ? data.getIntValue("game:apad") : 1;
        if (apadValue == 0) {
            apadFlagLayout.setVisibility(View.VISIBLE);

        }

		// 异步加载logo
		final String logoUrl = data.getStringValue("game:logourl");
		if (logoUrl != null && imageLoader != null) {
			imageLoader.loadImage(logoUrl, logoView);
		}
        // 分类
        final String category = data.getStringValue("game:category");
        if(!TextUtils.isEmpty(category)) {
            categoryView.setText("分类："+category);
            categoryView.setVisibility(View.VISIBLE);
        }
        //版本
        final String version = data.getStringValue("game:version");
        if(!TextUtils.isEmpty(version)) {
            versionView.setText("版本："+version);
            versionView.setVisibility(View.VISIBLE);
        }
        //容量
        if(zipSize > 0) {
            final String size = TextFormatter.formatFileSize(zipSize+dataPkgSize);
            sizeView.setText("大小："+size);
            sizeView.setVisibility(View.VISIBLE);
        }
        //语言信息
        final String lang = data.getStringValue("game:langDesc");
        if(!TextUtils.isEmpty(lang)) {
            languageView.setText("语言："+lang);
            languageView.setVisibility(View.VISIBLE);
        }
		// Stored last, so getGameItem and the download click handler see the new item only after
		// every view has been filled.
		gameItem = data;
	}

	/**
	 * True only when the "game:hasSvr" flag is set and "game:svrUrl" is non-null and non-empty; a
	 * flag without a URL counts as no server.
	 */
	private boolean hasServerUrl(GameItem gameItem) {
		boolean hasUrl = gameItem.getBooleanValue("game:hasSvr");
		if (hasUrl) {
			String url = gameItem.getStringValue("game:svrUrl");
			if (url != null && url.length() > 0) {
				hasUrl = true;
			} else {
				hasUrl = false;
			}
		}
		return hasUrl;
	}

	public Drawable getIconDrawable() {
		return logoView.getDrawable();
	}

	public GameItem getGameItem() {
		return gameItem;
	}

	/**
	 * The tag is kept on every call, but the views are redrawn only when the state number actually
	 * changes.
	 */
	@Override
	public void onStateChanged(int actionType, String key, final int newState, Object tag) {
		// 更新视图
		this.tag = tag;
		if (state != newState) {
			setState(newState);
		}
	}

	/**
	 * Views are updated before the field is stored; both helpers read their argument, not the
	 * field.
	 */
	private void setState(int state) {
		updateMask(state);
		updateDownloadButton(state);
		this.state = state;
	}

	/**
	 * States 2 and 3 show the logo mask and the progress bar, and 3 also calls
	 * setDownloadState(false) on the bar; any other state hides both, using INVISIBLE so the
	 * layout keeps its space.
	 */
	private void updateMask(int state) {
		if (state == 2 || state == 3) {
			// 显示蒙板和进度条

			logoView.setNeedShowMask(true);
			progressBar.setVisibility(VISIBLE);
			if (state == 3) {
				progressBar.setDownloadState(false);
			}
		} else {
			// 隐藏蒙板、进度条
			logoView.setNeedShowMask(false);
			progressBar.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Maps states 2 to 5 to their own labels and backgrounds and any other value to the download
	 * label, then enables the button in every case that is not pending.
	 */
	private void updateDownloadButton(int newState) {
		// pending游戏下载按钮不受下载状态变更影响
		if (!pendingOpen) {
			switch (newState) {
			case 2:
				downloadButton.setText("暂停");
				downloadButton.setBackgroundResource(R.drawable.btn_bg_default_selector);
				downloadButton.setTextColor(getResources().getColor(R.color.btn_text_color_inverse));
				break;
			case 3:
				downloadButton.setText("继续");
				downloadButton.setBackgroundResource(R.drawable.btn_bg_primary_selector);
				downloadButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				break;
			case 4:
				downloadButton.setText("安装");
				downloadButton.setBackgroundResource(R.drawable.btn_bg_warning_selector);
				downloadButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				break;
			case 5:
				downloadButton.setText("打开");
				downloadButton.setBackgroundResource(R.drawable.btn_bg_warning_selector);
				downloadButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				break;
			default:
				downloadButton.setText("下载");
				downloadButton.setBackgroundResource(R.drawable.btn_bg_primary_selector);
				downloadButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				break;
			}
			downloadButton.setEnabled(true);
		}
	}

	/**
	 * The percentage uses long arithmetic before narrowing, e.g. 512 of 2048 gives 51200 / 2048 =
	 * 25; a non-positive total skips both the progress update and the state change, which avoids
	 * division by zero.
	 */
	@Override
	public void onProgress(int actionType, String key, final int newState, long finishedSize, long totalSize) {
		if (totalSize > 0) {
			int progress = (int) (finishedSize * 100 / totalSize);
			progressBar.setProgress(progress, true);
			if (state != newState) {
				setState(newState);
			}
		}
	}

	/**
	 * Requires setup to have run, since detailLoader is dereferenced; afterwards bound is false
	 * and the view needs setup again before it can bind.
	 */
	public void release() {
		logoView.setImageDrawable(null);
		logoView.setVisibility(View.INVISIBLE);
		logoView.destroyDrawingCache();

		detailLoader.release();
		detailLoader = null;
		imageLoader = null;
		gameItem = null;
		bound = false;
	}
}
