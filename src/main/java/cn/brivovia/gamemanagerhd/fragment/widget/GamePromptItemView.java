/*
 * Binds one GameItem to a row of logo, title, summary, rating, badges and an action button,
 * choosing which of these appear from the displayOptions bit flags. setGameItem fills the views
 * and registers with the DownloadStateManager under the game's id and package. Download events for
 * that package then drive setState, which swaps summary and rating for a lazily inflated progress
 * bar and relabels the button. clearGame unregisters and resets that state; it runs before each
 * new item is bound and when a list moves the view to its scrap heap. Clicks on the button and on
 * the whole view go to the GameItemListener.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadStateManager;
import cn.brivovia.gamemanagerhd.fragment.util.TextFormatter;

/**
 * 根据显示配置,显示单个游戏的项
 * 
 */
public class GamePromptItemView extends RelativeLayout implements View.OnClickListener,
		DownloadStateManager.DownloadStateListener, AbsListView.RecyclerListener {

	private ImageView logoImage;
	private TextView titleView;
	private TextView summaryView;
	private Button actionButton;
	private ProgressBar progressBar;
	private TextView downloadInfo;
	private RatingBar ratingBar;
	private View badgeView;
	private ImageView titleBadge;

	private GameItem gameItem;
	private String packageName;
	private GameItemListener downloadListener;
	private DownloadStateManager stateManager;
	/**
	 * Bits: 1 category, 2 file size, 4 download count, 8 date and 0x10 version make up the
	 * summary; 0x20 shows the rating, 0x40 the button and 0x80 the badges. The default 227 is
	 * 0x80|0x40|0x20|0x2|0x1, so download count, date and version are left out.
	 */
	private int displayOptions = 227;
	/** 当前下载状态 **/
	private int state = 0;
	/**
	 * Zero means nothing downloaded yet, which setState uses to show the waiting text over an
	 * empty bar.
	 */
	private long downloadedBytes = 0;
	/**
	 * Value from the last matching onStateChanged, passed unchanged to onItemClick.
	 */
	private Object extraData;
	// 当按钮为特殊状态时，锁定为特殊状态
	private boolean buttonLocked = false;
	private int gameSummaryOption = 0;

	public GamePromptItemView(Context context) {
		super(context);
		initViews();
	}

	public GamePromptItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GamePromptItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * @return 当前显示配置.
	 */
	public int getDisplayOptions() {
		return displayOptions;
	}

	/**
	 * 设置显示配置.
	 * 
	 * @param displayOptions
	 */
	public void setDisplayOptions(int displayOptions) {
		this.displayOptions = displayOptions;
	}

	/**
	 * @return 获取游戏Logo图标视图.
	 */
	public ImageView getLogoImageView() {
		return logoImage;
	}

	public void setGameViewStateManager(DownloadStateManager manager) {
		stateManager = manager;
	}

	/**
	 * Whole-view clicks are hooked up only for a non-null listener; the button's own handler reads
	 * downloadListener at click time.
	 */
	public void setOnDownloadClickListener(GameItemListener listener) {
		downloadListener = listener;
		if (listener != null) {
			setOnClickListener(this);
		}
	}

	public int getGameSummaryOption() {
		return gameSummaryOption;
	}

	public void setGameSummaryOption(int gameSummaryOption) {
		this.gameSummaryOption = gameSummaryOption;
	}

	/**
	 * The progress bar and download text are not looked up here; they sit in a ViewStub that
	 * ensureDownloadViews inflates on first need.
	 */
	private void initViews() {
		inflate(getContext(), R.layout.game_prompt_item, this);
		Resources res = getResources();
		setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);

		int hPadding = res.getDimensionPixelOffset(R.dimen.item_padding_horizontal);
		setPadding(hPadding, 0, hPadding, 0);
		setMinimumHeight(res.getDimensionPixelSize(R.dimen.item_min_height));
		setMinimumWidth(res.getDimensionPixelSize(R.dimen.item_min_width));
		logoImage = (ImageView) findViewById(R.id.logoImage);
		titleView = (TextView) findViewById(R.id.title);
		summaryView = (TextView) findViewById(R.id.summary);
		ratingBar = (RatingBar) findViewById(R.id.rate);
		badgeView = (View) findViewById(R.id.badge);
		titleBadge = (ImageView) findViewById(R.id.title_badge);
		actionButton = (Button) findViewById(R.id.button);
		// The button reports the item with the current state and extraData, so the listener can
		// act on the download phase.
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downloadListener != null) {
					downloadListener.onItemClick(GamePromptItemView.this, v, gameItem, state, extraData);
				}
			}
		});
	}

	/**
	 * 载入游戏数据.
	 * 
	 * @param item
	 */
	public void setGameItem(GameItem item) {
		// Unregistering the old item first keeps a reused view from getting the previous package's
		// events, and it resets the download display.
		if (gameItem != null) {
			clearGame();
		}
		gameItem = item;
		if (gameItem != null) {
			packageName = gameItem.getStringValue("gpkg:packageName");
			// Without a package name nothing is displayed or registered, and the title, summary
			// and badges are cleared.
			if (packageName != null) {
				String status = item.getStringValue("game:name");
				titleView.setText(status);
				// 生成Summary
				status = buildSummary(item);
				summaryView.setText(status);
				summaryView.setVisibility(View.VISIBLE);
				// 游戏评分
				if ((displayOptions & 0x20) > 0) {
					// INVISIBLE rather than GONE keeps the rating's space in the layout.
					double rate = item.getDoubleValue("game:avrgScore");
					ratingBar.setRating((float) rate);
					ratingBar.setVisibility(View.VISIBLE);
				} else {
					ratingBar.setVisibility(View.INVISIBLE);
				}
				// 按钮
				if ((displayOptions & 0x40) > 0) {

					actionButton.setVisibility(View.VISIBLE);
					// A positive combined size lets the button follow the download state.
					// Otherwise a playable server gives a fixed enabled label, and with neither
					// the button is disabled. Both fixed cases set buttonLocked, so later state
					// changes leave the button alone.
					if (getFileSize(item) > 0) {
						actionButton.setEnabled(true);
						actionButton.setTextColor(getResources().getColor(R.color.btn_text_color));
						// 按钮随下载状态变化
						buttonLocked = false;
						// clearGame has reset state to 0 if a previous item existed, so the
						// default label shows until the state manager reports a change.
						updateButton(state);
					} else if (hasPlayableServer(item)) {
						actionButton.setEnabled(true);
						actionButton.setText("\u8fdb\u5165");
						actionButton.setBackgroundResource(R.drawable.btn_bg_warning_selector);
						actionButton.setTextColor(getResources().getColor(R.color.btn_text_color));
						
						buttonLocked = true;
					} else {
						actionButton.setEnabled(false);
						actionButton.setTextColor(getResources().getColor(R.color.btn_text_color_inverse_disabled));
						actionButton.setText("\u5f85\u5f00\u653e");
						
						buttonLocked = true;
					}
				} else {
					actionButton.setVisibility(View.INVISIBLE);
				}
				// 徽章
				if ((displayOptions & 0x80) > 0) {
					// Gift
					int gifting = item.getIntValue("game:gifting");
					// Only the exact values tested here turn a badge on; any other value hides it.
					if (gifting == 1) {
						badgeView.setBackgroundResource(R.drawable.ic_gift);
						badgeView.setVisibility(View.VISIBLE);
					} else {
						badgeView.setBackgroundDrawable(null);
						badgeView.setVisibility(View.GONE);
					}
					// Excellent
					int excellent = item.getIntValue("game:excellent");
					if (excellent == 9) {
						titleBadge.setImageResource(R.drawable.ic_excellent);
						titleBadge.setVisibility(View.VISIBLE);
					} else {
						titleBadge.setBackgroundDrawable(null);
						titleBadge.setVisibility(View.GONE);
					}
				} else {
					badgeView.setVisibility(View.GONE);
				}
				// Registration uses the same id and package that clearGame passes when
				// unregistering, and incoming events are matched by package name only.
				if (stateManager != null) {
					int id = gameItem.getIntValue("game:id");
					stateManager.registerListener(id, packageName, this);
				}
			} else {
				titleView.setText(null);
				summaryView.setText(null);
				badgeView.setVisibility(View.GONE);
				titleBadge.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * @return 该游戏是否提供在线游戏服务
	 */
	private boolean hasPlayableServer(GameItem item) {
		// True only when the server flag is set and the server URL is non-empty.
		boolean hasSvr = item.getBooleanValue("game:hasSvr");
		if (hasSvr) {
			String url = item.getStringValue("game:svrUrl");
			if (url != null && url.length() > 0) {
				return true;
			}
		}
		
		return false;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public TextView getSummaryView() {
		return summaryView;
	}

	/**
	 * 清除当前游戏.
	 */
	public void clearGame() {
		// setState(0) brings back the summary and rating, hides the progress views and resets the
		// button unless it is locked.
		if (stateManager != null && gameItem != null) {
			int id = gameItem.getIntValue("game:id");
			stateManager.unregisterListener(id, packageName, this);
		}
		gameItem = null;
		packageName = null;
		// Reset state
		setState(0);
		downloadedBytes = 0;
		extraData = null;
	}

	/**
	 * Each enabled part is followed by the separator, and the last separator is cut off. With the
	 * default options and a file size the result is the category, the separator and the formatted
	 * size; with no size, just the category. No enabled parts give an empty string.
	 */
	private String buildSummary(GameItem gameItem) {
		final String split = " | ";
		int options = displayOptions;
		StringBuilder builder = new StringBuilder();
		if ((options & 1) > 0) {
			String category = gameItem.getStringValue("game:category");
			builder.append(category).append(split);
		}
		if ((options & 2) > 0) {
			long fileSize = getFileSize(gameItem);
			if (fileSize > 0) {
				builder.append(TextFormatter.formatFileSize(fileSize)).append(split);
			}
		}
		if ((options & 4) > 0) {
			int downs = gameItem.getIntValue("game:downstatTotal");
			builder.append(TextFormatter.formatDownloadCount(downs)).append(split);
		}
		if ((options & 8) > 0) {
			String date = gameItem.getStringValue("game:modifyTime");
			builder.append(TextFormatter.formatShortDate(date)).append(split);
		}
		if ((options & 0x10) > 0) {
			String version = gameItem.getStringValue("game:version");
			builder.append(version).append(split);
		}
		// 去掉末尾的分隔符
		if (builder.length() >= split.length()) {
			builder.delete(builder.length() - split.length(), builder.length());
		}
		return builder.toString();
	}

	private long getFileSize(GameItem item) {
		// Both int values are added into a long, so their sum cannot overflow int.
		long fileSize = item.getIntValue("gpkg:fileSize");
		fileSize += item.getIntValue("gpkg:dataPkgsField:fileSize");

		return fileSize;
	}

	/**
	 * @return 当前显示的游戏数据.
	 */
	public GameItem getData() {
		return gameItem;
	}

	@Override
	public void onStateChanged(int gameId, String packageName, int state, Object extraData) {
		// The game id is not compared; only the package name decides whether this view reacts.
		if (packageName != null && packageName.equals(this.packageName)) {
			setState(state);
			this.extraData = extraData;
		}
	}

	@Override
	public void onProgress(int gameId, String packageName, int state, long downloadedBytes, long totalBytes) {
		if (packageName != null && packageName.equals(this.packageName)) {
			// Storing the bytes before setState keeps setState from showing the waiting text and
			// an empty bar when this event first moves into state 2 or 3.
			this.downloadedBytes = downloadedBytes;
			setState(state);
			if (downloadedBytes > 0) {
				// Bar values are in units of 1024 bytes to fit an int: 5,242,880 of 10,485,760
				// bytes gives 5120 of 10240.
				progressBar.setMax((int) (totalBytes / 1024));
				progressBar.setProgress((int) (downloadedBytes / 1024));
				updateProgressText(downloadedBytes, totalBytes);
			}
		}
	}

	private void updateProgressText(long downloaded, long total) {
		if (downloadInfo != null) {
			String downloadedText = TextFormatter.formatFileSize(downloaded);
			String totalText = TextFormatter.formatFileSize(total);
			downloadInfo.setText(downloadedText + "/" + totalText);
		}
	}

	/**
	 * States 2 and 3 show the progress views and all other states show the summary. Nothing
	 * happens when the state is unchanged, and state is assigned last, after the views and the
	 * button reflect newState.
	 */
	private void setState(int newState) {
		if (state != newState) {
			// Update display
			if (newState == 2 || newState == 3) {
				ensureDownloadViews();
				summaryView.setVisibility(View.GONE);
				ratingBar.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				downloadInfo.setVisibility(View.VISIBLE);
				if (downloadedBytes == 0) {
					progressBar.setProgress(0);
					downloadInfo.setText("\u7b49\u5f85\u4e0b\u8f7d");
				}
			} else {
				summaryView.setVisibility(View.VISIBLE);
				ratingBar.setVisibility(View.VISIBLE);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (downloadInfo != null) {
					downloadInfo.setVisibility(View.GONE);
				}
				// Leaving the download states forgets the byte count, so a later download starts
				// from the waiting text.
				downloadedBytes = 0;
			}
			// Update button
			if ((displayOptions & 0x40) > 0) {
				updateButton(newState);
			}
			state = newState;
		}
	}

	private void updateButton(int state) {
		// A locked button keeps the label setGameItem gave it; states 2 to 5 get their own labels
		// and any other state the default.
		if (!buttonLocked) {
			switch (state) {
			case 2:
				actionButton.setText("\u6682\u505c");
				actionButton.setBackgroundResource(R.drawable.btn_bg_default_selector);
				actionButton.setTextColor(getResources().getColor(R.color.btn_text_color_inverse));
				break;
			case 3:
				actionButton.setText("\u7ee7\u7eed");
				actionButton.setBackgroundResource(R.drawable.btn_bg_primary_selector);
				actionButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				break;
			case 4:
				actionButton.setText("\u5b89\u88c5");
				actionButton.setBackgroundResource(R.drawable.btn_bg_warning_selector);
				actionButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				break;
			case 5:
				actionButton.setText("\u6253\u5f00");
				actionButton.setBackgroundResource(R.drawable.btn_bg_warning_selector);
				actionButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				break;
			default:
				actionButton.setText("\u4e0b\u8f7d");
				actionButton.setBackgroundResource(R.drawable.btn_bg_primary_selector);
				actionButton.setTextColor(getResources().getColor(R.color.btn_text_color));
				break;
			}
			actionButton.setEnabled(true);
		}
	}

	private void ensureDownloadViews() {
		// Inflating replaces the ViewStub, so it can be found only once; the null check makes
		// later calls reuse the inflated views.
		if (progressBar == null) {
			ViewStub viewStub = (ViewStub) findViewById(R.id.viewstub_download);
			View view = viewStub.inflate();
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			downloadInfo = (TextView) view.findViewById(R.id.download_info);
		}
	}

	/**
	 * Whole-view clicks call onItemAction, apart from the button's onItemClick.
	 */
	@Override
	public void onClick(View v) {
		if (downloadListener != null) {
			downloadListener.onItemAction(v, gameItem);
		}
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// Recycling by a list detaches the view from the state manager so it stops tracking its
		// old game.
		clearGame();
	}
}
