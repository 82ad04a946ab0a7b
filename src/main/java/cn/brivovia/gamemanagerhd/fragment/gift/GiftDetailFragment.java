/*
 * Shows one gift as a frameless dialog: a game summary, a follow toggle, a web page for the gift,
 * and a claim/book button whose icon, text and enabled state follow the gift's status. onCreate
 * turns the builder's arguments into a game id, a gift id, an optional gift item and optional
 * stored gift info. onCreateView builds the views and the status watcher. onActivityCreated then
 * loads the game (from the arguments, the parent's cache or the network), requests the gift detail
 * when no gift item was passed, loads the web page, and registers for status changes. Network
 * replies come in through onRequestComplete and status changes through onStatusChanged, and both
 * end in updateGetButton. Claims go through GiftDetailRequestTask, which can ask the user for
 * extra fields before the request continues.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.business.gift.GiftRequestTask;
import cn.brivovia.gamemanagerhd.fragment.GameDetailFragment;
import cn.brivovia.gamemanagerhd.fragment.OrientationAwareFragment;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.TextFormatter;
import cn.brivovia.gamemanagerhd.fragment.widget.GameSummaryView;
import cn.brivovia.gamemanagerhd.fragment.widget.WebBrowserView;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.LabeledImageButton;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;
import cn.brivovia.gamemanagerhd.ui.ToggleLabeledImageButton;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

import java.util.List;

public class GiftDetailFragment extends OrientationAwareFragment implements
		GameItemManager.GameItemListener, GiftStatusManager.StatusListener {

	public static GiftDetailFragmentBuilder newBuilder() {
		return new GiftDetailFragmentBuilder();
	}

	/**
	 * The builder writes only invoker_stat_code, game_id, gift_id, gift_item and gift_info.
	 * onCreate also reads base_game_item, parent_data_key and parent_module_name, which are null
	 * here unless a caller adds them to the arguments by other means.
	 */
	public static class GiftDetailFragmentBuilder {
		Bundle arguments;

		private GiftDetailFragmentBuilder() {
			arguments = new Bundle();
		}

		public GiftDetailFragmentBuilder setInvokerStatCode(String invokerStatCode) {
			arguments.putString("invoker_stat_code", invokerStatCode);
			return this;
		}

		public GiftDetailFragmentBuilder setGameId(int gameId) {
			arguments.putInt("game_id", gameId);
			return this;
		}

		public GiftDetailFragmentBuilder setGiftId(long giftId) {
			arguments.putLong("gift_id", giftId);
			return this;
		}

		public GiftDetailFragmentBuilder setGiftItem(GameItem giftItem) {
			arguments.putSerializable("gift_item", giftItem);
			return this;
		}

		public GiftDetailFragmentBuilder setGiftInfo(MyGiftInfo giftInfo) {
			arguments.putParcelable("gift_info", giftInfo);
			return this;
		}

		public GiftDetailFragment build() {
			GiftDetailFragment fragment = new GiftDetailFragment();
			fragment.setArguments(arguments);
			return fragment;
		}

		/**
		 * Builds the fragment and shows it through showDialog, which first replaces any dialog
		 * already shown under the same tag.
		 */
		public GiftDetailFragment buildAndShow(FragmentManager fm) {
			GiftDetailFragment fragment = build();
			fragment.showDialog(fm);
			return fragment;
		}
	}

    /**
     * Created in onCreateView and registered for giftId in onActivityCreated; onDestroyView
     * releases it and sets it to null.
     */
    private GiftStatusManager statusWatcher;

	private DataKey parentDataKey;
	private String parentModuleName;
	private String invokerStatCode;
	private int gameId;
	private MyGiftInfo giftInfo;
	private GameItem giftItem;
	/**
	 * Comes from gift_id unless gift_item or gift_info overrides it in onCreate. onStatusChanged
	 * ignores events for any other id.
	 */
	private long giftId;
	/**
	 * Set only when the game detail is requested from the network, so onDestroyView removes a
	 * listener only in that case.
	 */
	private DataKey detailKey;
	private ImageAsyncLoader imageLoader;

	/**
	 * Filled from the arguments, the parent cache or the decoded network reply. Follow and
	 * unfollow do nothing while it is null.
	 */
	private GameItem gameItem;

	private GameSummaryView summaryView;
	private ToggleLabeledImageButton followButton;
	private LabeledImageButton getButton;
	private TextView titleView;
	private WebBrowserView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			gameItem = (GameItem) bundle.getSerializable("base_game_item");
			// gameId comes first from base_game_item's "game:id", otherwise from game_id with -1
			// as the default. The branches below fill it from the gift only while it is still
			// negative.
			if (gameItem == null) {
				gameId = bundle.getInt("game_id", -1);
			} else {
				gameId = gameItem.getIntValue("game:id");
			}
			parentDataKey = (DataKey) bundle
					.getSerializable("parent_data_key");
			parentModuleName = bundle.getString("parent_module_name");

			invokerStatCode = bundle.getString("invoker_stat_code");

			giftInfo = bundle.getParcelable("gift_info");
			giftItem = (GameItem) bundle.getSerializable("gift_item");
			giftId = bundle.getLong("gift_id");
			// A gift item takes priority over stored gift info for the gift id. Example: gift_id 5
			// with a gift item whose "sceneId" is 9 gives giftId 9.
			if (giftItem == null) {
				if (giftInfo != null) {
					giftId = giftInfo.giftId;
					if (gameId < 0) {
						gameId = giftInfo.gameId;
					}
				}
			} else {
				giftId = giftItem.getLongValue("sceneId");
				if (gameId < 0) {
					gameId = giftItem.getIntValue("gameId");
				}
			}
		}

		setStyle(DialogFragment.STYLE_NO_FRAME,
				R.style.CustomDialog_NoFrame_NoInput);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        imageLoader = new ImageAsyncLoader(getActivity(),getFragmentManager(),"GiftDetailFragmentCache");
        statusWatcher=new GiftStatusManager();
		View fragmentView = null;
        Activity activity = getActivity();
        // Portrait on a wide screen uses the portrait layout. The same test below must pick the
        // matching layout rule, because each rule refers to a view id from its own layout.
        if (ViewUtil.isPortraitScreen2(activity) && ViewUtil.isWideScreen2(activity)) {
            fragmentView = inflater.inflate(R.layout.gift_detail_fragment_port, container,false);
        } else {
            fragmentView = inflater.inflate(R.layout.gift_detail_fragment,container, false);
        }
		summaryView = (GameSummaryView) fragmentView
				.findViewById(R.id.game_summay);
		summaryView.setup(this, imageLoader, null, null, "lbxq", null);

		titleView = (TextView) fragmentView.findViewById(R.id.name);

		webView = new WebBrowserView(getActivity());
		RelativeLayout container2 = (RelativeLayout) fragmentView
				.findViewById(R.id.container);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
        if (ViewUtil.isPortraitScreen2(activity) && ViewUtil.isWideScreen2(activity)) {
            params.addRule(RelativeLayout.ABOVE,R.id.layout_bottom);
        } else {
            params.addRule(RelativeLayout.BELOW,R.id.btn_follow_wrapper);
        }
		container2.addView(webView, params);

		followButton = (ToggleLabeledImageButton) fragmentView
				.findViewById(R.id.btn_follow);
		// Checking plays the animation, follows the game and records a statistic. Unchecking opens
		// a confirmation dialog, and the toggle is turned back on if the user declines or the
		// unfollow fails.
		followButton.setOnCheckedChangeListener(new ToggleLabeledImageButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(ToggleLabeledImageButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					playCancelFollowAnim();
					followGame();
					Statistics.recordWithArgs("btn_follow", "lbxq",
							String.valueOf(gameId));
				} else {
					unfollowGame();
					Statistics.recordWithArgs("btn_unfollow", "lbxq",
							String.valueOf(gameId));
				}
			}
		});

		LabeledImageButton detailView = (LabeledImageButton) fragmentView
				.findViewById(R.id.btn_show_detail);
		detailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// With giftItem present the cached gameItem is passed once the game detail has
				// loaded; until then the game id is used.
				if (giftItem != null && gameItem != null) {
					GameDetailFragment.newInstance(gameItem, invokerStatCode)
							.show2(getFragmentManager());
				} else {
					GameDetailFragment.newInstance(gameId, invokerStatCode)
							.show2(getFragmentManager());
				}
			}
		});

		getButton = (LabeledImageButton) fragmentView.findViewById(R.id.btn_get);
		getButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled first to block repeat taps. It is enabled again only when
				// updateGetButton picks a state that enables it.
				getButton.setEnabled(false);
				onGetClicked();
			}
		});

		return fragmentView;
	}

	private void playCancelFollowAnim() {
		View rootView = getView();
		if (rootView != null) {
			// Shows the animation view for the length of the animation and hides it again when the
			// animation ends. Nothing runs if the animation fails to load.
			final View animView = rootView.findViewById(R.id.anim_view);
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.cancle_follow_anim);
			if (animation != null) {
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animView.setVisibility(View.GONE);
					}
				});
				animView.setVisibility(View.VISIBLE);
				animView.startAnimation(animation);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The game is taken from the arguments first, then from the parent's cache when a parent
		// key and module name were given, and otherwise from the network. A gameId of 0 or less
		// loads nothing.
		if (gameItem != null) {
			bindGameItem(gameItem);
		} else {
			if (gameId > 0) {
				if (parentDataKey != null && parentModuleName != null) {
					loadGameDetailFromCache();
				} else {
					requestGameDetail();
				}
			}
		}
		// Without a gift item, the gift detail is fetched, and handleKaDetail later fills giftItem
		// and refreshes the button.
		if (giftItem == null && giftId > 0) {
			requestKaDetail(giftId);
		}

		loadWebUrl();

        // Registration comes last, so a status event can only arrive once the views above are in
        // place.
        if (statusWatcher != null) {
            statusWatcher.registerListener(giftId, this);
        }
	}

	private void loadWebUrl() {
		// Loads only once, so later calls do not reload the page. Example: giftId 42 and gameId 7
		// give "/gift/detail.html?sceneId=42&gameId=7", plus "&storeId=" and the stored _id when
		// gift info exists.
		if (webView.getUrl() == null) {
			String urlPart = String.format(
					"/gift/detail.html?sceneId=%1$d&gameId=%2$d", giftId,
					gameId);
			if (giftInfo != null) {
				urlPart += "&storeId=" + giftInfo._id;
			}
            webView.loadUrl(HtmlDirUtil.getHtmlDirUrl(getActivity()) + urlPart);
		}
	}

	private void requestGameDetail() {
		DataKey dataKey = new DataKey(BusinessConst.URL_GAME_DETAIL);
		GameItemManager.GameItemTask task = new GameItemManager.GameItemTask(dataKey, false, true);

		// The reply comes back through onRequestComplete with the URL_GAME_DETAIL key. detailKey
		// is kept so the listener can be removed in onDestroyView.
		GameItemManager.getInstance().pushRequest(this, task, gameId);
		detailKey = dataKey;
	}

	private void loadGameDetailFromCache() {

		// If the cache has no matching item, the existing gameItem (possibly null) is bound;
		// bindGameItem skips null.
		if (parentDataKey != null && parentModuleName != null) {
			GameItem item = GameItemManager.getInstance().getGameDetailItem(
					parentDataKey, parentModuleName, gameId, BusinessConst.KEYS_ARRAY_GMAE);
			if (item != null) {
				gameItem = item;
			}
		}
		bindGameItem(gameItem);
	}

	private void updateFollowState(GameItem item) {
		boolean isFollowing = InterestedGameManager.getInstance()
				.isFollowingGame(item);
		followButton.setChecked(isFollowing, false);
	}

	private void requestKaDetail(long sceneId) {
		GiftHttpDataHelper.queryKaDetail(String.valueOf(sceneId), GiftDetailFragment.this);
	}

	private void requestGiftStatus(GameItem gameItem) {
		// Only a stored status above 50 is passed on. Anything else becomes -1, so updateGetButton
		// falls back to the gift item's "status". Example: 256 stays 256, while 30 becomes -1.
		int status = -1;
		if (giftInfo != null) {
			status = giftInfo.status;
		}
        if (status <= 50) {
			status = -1;
		}
        onStatusChanged(giftId, status);
	}

	private void updateGetButton(int status) {
		String statusText;
		// A positive status that isValidStatus accepts is shown as is, with the button always
		// disabled. Any other status uses the gift item's own "status" value.
		if (status > 0 && isValidStatus(status)) {
			statusText = TextFormatter.getGiftStatusText(getActivity(), status);
			switch (status) {
			case 1024:
				getButton.setImageResource(R.drawable.btn_icon_book_unavaliable);
				getButton.setEnabled(false);
				break;
			default:
				getButton.setImageResource(R.drawable.btn_icon_gift_unavaliable);
				getButton.setEnabled(false);
				break;
			}
		} else {
			// Example: status -1 with a gift item whose "status" is 30 shows the gift icon with
			// the button enabled. Status 25 swaps in the cancel-booking text but keeps the button
			// enabled.
			status = currentGiftStatus();
			statusText = TextFormatter.getGiftStatusText(getActivity(), status);
			switch (status) {
			case 10:
			case 21:
				getButton.setImageResource(R.drawable.btn_icon_book);
				getButton.setEnabled(true);
				break;
			case 1:
			case 11:
				getButton.setImageResource(R.drawable.btn_icon_book_unavaliable);
				getButton.setEnabled(false);
				break;
			case 25:
				statusText = getString(R.string.gift_msg_cancel_book);
				getButton
						.setImageResource(R.drawable.btn_icon_book_success);
				getButton.setEnabled(true);
				break;
			case 30:
			case 40:
				getButton.setImageResource(R.drawable.btn_icon_gift);
				getButton.setEnabled(true);
				break;
			default:
				getButton.setImageResource(R.drawable.btn_icon_gift_unavaliable);
				getButton.setEnabled(false);
				break;
			}
		}
		getButton.setText(statusText);
	}

	/**
	 * 256, 1792 and 768 always go to the gift item's status. 512 does so when the gift item has
	 * "sole" equal to 0, or when there is no gift item and the stored info has isMulti 1.
	 */
	private boolean isValidStatus(int status) {
		if (status == 256) {
			return false;
		} else if (status == 1792) {
			return false;
		} else if (status == 768) {
			return false;
		} else if (status == 512) {
            if (giftItem != null) {
				if(giftItem.has("sole")
						&& giftItem.getIntValue("sole") == 0){
					return false;
				}
			} else if (giftInfo != null && giftInfo.isMulti == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Precondition: giftInfo must be non-null. Expired 0 gives 50; otherwise the time check runs.
	 * Example: with expired 1, now 1000, getGiftTime 1500 and remind value 600, the first test
	 * fails (1000 < 1500) but 1000 + 600 >= 1500, giving 29. With getGiftTime 2000 the result
	 * would be 25.
	 */
	private int computeGiftStatus() {

		long now = System.currentTimeMillis();
		int max_remind_second = getResources().getInteger(
				R.integer.gift_book_interver_remind);
		int status;
		if (giftInfo.expired == 0) {
			status = 50;
		} else if (now >= giftInfo.getGiftTime && giftInfo.expired == 1) {
			status = 30;
		} else if (now + max_remind_second >= giftInfo.getGiftTime
				&& giftInfo.expired == 1) {
			status = 29;
		} else {

			status = 25;
		}

		return status;
	}

	private int currentGiftStatus() {
		if (giftItem != null) {
			// -1 without a gift item, so updateGetButton then takes the default disabled branch.
			return giftItem.getIntValue("status");
		}
		return -1;
	}

	private void followGame() {
		if (gameItem != null) {
			boolean followed = InterestedGameManager.getInstance().followGame(
					gameItem);
			if (followed) {
				FollowDialogHelper.showSuccessDialog(getActivity());
			} else {
				// The follow was refused, so the toggle is turned back off and the overload dialog
				// is shown instead of the success dialog.
				followButton.setChecked(false, false);
				FollowDialogHelper.showOverloadDialog(getActivity());
			}
		}
	}

	private void unfollowGame() {
		if (gameItem != null) {
			FollowDialogHelper
					.showCancelDialog(getActivity(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (!InterestedGameManager.getInstance()
											.unfollowGame(gameItem)) {
										followButton.setChecked(true, false);
									}
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									followButton.setChecked(true, false);
								}
							});
		}
	}

	private void onGetClicked() {
		// With stored info that has a positive status: status 25 on the gift item offers to cancel
		// the booking; stored status 256 with a positive item status sends both the item and the
		// info; anything else sends the info alone. Otherwise a gift item alone is sent, and with
		// neither nothing happens and the button stays disabled.
		if (giftInfo != null && giftInfo.status > 0) {
			int status = currentGiftStatus();
			if (status == 25) {
				GiftDialogHelper.showCancelBooking(giftInfo, getActivity(), "lbxq");
			} else if (giftInfo.status == 256 && status > 0) {
				new GiftDetailRequestTask(giftItem, giftInfo).startRequest();
			} else {
				new GiftDetailRequestTask(giftInfo).startRequest();
			}
        } else if (giftItem != null) {
			new GiftDetailRequestTask(giftItem).startRequest();
		}
	}

	private void bindGameItem(GameItem gameItem) {
		// Network and cache callbacks can arrive after the fragment is detached, and binding then
		// would touch released views.
		if (!isAdded()) {
			return;
		}
		if (gameItem != null) {
			summaryView.bindGameItem(gameItem);
			String title = gameItem.getStringValue("game:name");
			if (title != null) {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
			updateFollowState(gameItem);
		}
	}

	public void showDialog(FragmentManager fm) {
		if (null == fm) {
			return;
		}
		// Removing any earlier dialog with the same tag in the same transaction keeps only one
		// gift detail on screen. The back-stack entry lets Back remove it.
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment preDialog = fm.findFragmentByTag("GiftDetailFragment");
		if (preDialog != null) {
			transaction.remove(preDialog);
		}
		transaction.addToBackStack("dialog");
		this.show(transaction, "GiftDetailFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (summaryView != null) {
			summaryView.release();
		}
		if (detailKey != null) {
			GameItemManager.getInstance().removeGameItemListener(detailKey);
		}
		if(webView!=null){
            webView.release();
		}
        // The image cache is flushed before it is closed, and the loader is then set to null.
        imageLoader.flushCache();
        imageLoader.closeCache();
        imageLoader=null;
        statusWatcher.release();
        statusWatcher=null;
	}

	@Override
	public void onDataUpdate(DataKey dataKey) {
	}

	@Override
	public void onRequestComplete(DataKey dataKey) {

		// Only the game-detail and gift-detail keys are handled; any other key is ignored.
		if (BusinessConst.URL_GAME_DETAIL.equals(dataKey.getKey())) {
			loadGameDetail(dataKey);
		} else if (BusinessConst.URL_GET_KA_DETAIL.equals(dataKey.getKey())) {
			handleKaDetail(dataKey);
		}
	}

	@Override
	public void onRequestError(DataKey dataKey) {

	}

	private void loadGameDetail(DataKey dataKey) {
		// The decoded items are delivered to onItemsLoaded, and only the first item is used. An
		// empty or null result leaves gameItem unchanged.
		DecodeGameItemsTask task = new DecodeGameItemsTask(dataKey) {
			@Override
			protected void onItemsLoaded(String errorString, List<GameItem> items) {
				if (items != null && !items.isEmpty()) {
					GiftDetailFragment.this.gameItem = items.get(0);
					bindGameItem(gameItem);
				}
			}
		};
		task.execute("1");
	}

	private void handleKaDetail(DataKey dataKey) {
		if (isAdded()) {
			GameItem item = GameItemManager.getInstance().getGameItem(dataKey,
					"ka_detail_info", BusinessConst.keysOf("ka_detail_info"));
			// The gift item from the reply replaces any earlier one, so later status computations
			// and claims use it.
			giftItem = item;
			requestGiftStatus(giftItem);
		}
	}

	@Override
	public void onStatusChanged(long giftId, int status) {
		// Events for other gifts, or events arriving after detach, are dropped.
		if (isAdded() && giftId == this.giftId) {
			if (status > 0 && giftInfo == null) {
				giftInfo = GiftLocalDataHelper.getInstance().queryMyGiftInfo(
						giftId);
			}
			if (giftInfo != null) {
				// 256 stores the status and rewrites the gift item's status from
				// computeGiftStatus. Since isValidStatus rejects 256, updateGetButton then shows
				// that computed status.
				if (status == 256) {
					giftInfo.status = status;
                    if (giftItem != null && giftItem.getValueMap() != null) {
						int newGiftStatus = computeGiftStatus();
						giftItem.getValueMap().put("status",
								newGiftStatus);
					}
				} else if (status == 1792) {
					giftInfo.status = -1;
					if (giftItem != null && giftItem.getValueMap() != null) {
						int newGiftStatus = computeGiftStatus();
						// After 1792 the stored status becomes -1, and a computed 25 is shown as
						// 10 instead. Example: a gift whose pick-up time is still far off computes
						// 25, so the item's status is set to 10 and the book icon is enabled.
						if(newGiftStatus == 25){
							newGiftStatus = 10;
						}
						giftItem.getValueMap().put("status",
								newGiftStatus);
					}
				} else if(status == 0) {
					// Status 0 maps the stored status 1024 to 10, 1280 to 30 and 1536 to 40; any
					// other stored value stays as it is.
					switch (giftInfo.status) {
					case 1024:
						giftInfo.status = 10;
						break;
					case 1280:
						giftInfo.status = 30;
						break;
					case 1536:
						giftInfo.status = 40;
						break;
					}
				} else {
					giftInfo.status = status;
				}
			}
			// Receives the incoming status, not the rewritten stored status.
			updateGetButton(status);
		}
	}

	/**
	 * 显示收集礼包的填写框
	 */
	private void showPropertyChooser(GameItem giftKa,
			final GiftRequestTask task) {
		String pp = giftKa.getStringValue("property");
		// The comma-separated "property" value becomes one input field per entry. Example:
		// "role,server" gives two fields.
		final String[] propertys = pp.split(",");
		GiftDialogHelper.InputDialogCallback callback = new GiftDialogHelper.InputDialogCallback() {

			@Override
			public void onConfirm(String[] keys, List<String> values) {
				confirmPropertySelection(keys, values, task);
			}

			@Override
			public void onCancel() {
				task.cancelTransitRequest();
			}
		};

		GiftDialogHelper.createInputDialog(getActivity(), "游戏资料", propertys,
				callback);
	}

	//弹出请确认信息是否正确的消息框，并根据结果继续或取消请求
	private void confirmPropertySelection(String[] propertys,
			final List<String> values, final GiftRequestTask task) {
		MessageBoxDialog.MessageBoxCallback callback = new MessageBoxDialog.MessageBoxCallback() {

			@Override
			public void onConfirm(MessageBoxDialog dialog) {
				// Confirming attaches the entered values to the request and resumes it. Cancelling
				// in either dialog cancels the pending request.
				dialog.dismissIfShowing();
				task.setRequestParamList(values);
				task.startTransitRequest();
			}

			@Override
			public void onCancel(MessageBoxDialog dialog) {
				dialog.dismissIfShowing();
				task.cancelTransitRequest();
			}
		};
		GiftDialogHelper.showRegisterConfirm(getActivity(), propertys, values,
				callback);
	}

	private class GiftDetailRequestTask extends GiftRequestTask {

		public GiftDetailRequestTask(GameItem giftItem) {
			super(giftItem, "lbxq");
		}

		private GiftDetailRequestTask(MyGiftInfo giftInfo) {
			super(giftInfo, "lbxq");
		}

		private GiftDetailRequestTask(GameItem giftItem, MyGiftInfo giftInfo) {
			super(giftItem, giftInfo, "lbxq");
		}

		@Override
		public void onSuccess(GameItem giftKa, MyGiftInfo info) {
			Activity activity = getActivity();
			if (activity != null) {
				// A resulting status of 10 shows the booking success dialog; every other status
				// shows the gift codes.
				switch (info.status) {
					case 10:
						GiftDialogHelper.showBookSuccess(activity);
						break;
					default:
						GiftDialogHelper.showGiftCodes(info, true);
						break;
				}
			}
		}

		@Override
		public void onTransitRequest(GameItem giftKa, MyGiftInfo info) {
			// The request has paused for extra fields, and showPropertyChooser collects them
			// before the request resumes.
			showPropertyChooser(giftKa, this);
		}

		@Override
		public void onError(GameItem giftKa, int status, String errorString) {
            Activity activity = GiftDetailFragment.this.getActivity();
			// Errors that arrive after the fragment is detached are dropped without showing a tip.
			if (activity != null) {
				GiftDialogHelper
						.showStatusTips(activity, giftKa, status, errorString);
			}
		}

	}

}
