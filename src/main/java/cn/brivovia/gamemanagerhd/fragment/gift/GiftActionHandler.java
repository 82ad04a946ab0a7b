/*
 * Turns taps on a game item into gift requests, and item actions into opening the gift detail
 * page. A tap starts a GiftRequestTask for the game. When the task asks for a transit request,
 * chooseProperty shows an input dialog built from the game's comma-separated "property" value.
 * confirmProperties then shows a confirmation box: confirming hands the entered values back to the
 * task and restarts it, and cancelling either dialog cancels the transit request. Results come
 * back to onSuccess and onError, which show a dialog or toast only while the fragment still has an
 * activity.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftRequestTask;
import cn.brivovia.gamemanagerhd.fragment.widget.GameItemListener;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;

import java.util.List;

public class GiftActionHandler implements GameItemListener {
	/**
	 * Gives the dialogs their activity and gives the detail page its fragment manager.
	 */
	private Fragment fragment;
	/**
	 * Passed unchanged to every GiftRequestTask this handler starts.
	 */
	private String source;

	/**
	 * @param source 请求礼包ID的来源
	 */
	public GiftActionHandler(Fragment fragment, String source) {
		this.fragment = fragment;
		this.source = source;
	}

	@Override
	public void onItemClick(View view, View appIcon, GameItem game, int index, Object extra) {
		if (game != null) {
			// A new task is built for each tap, and its callbacks read this handler's fragment
			// when they run, not when the tap happens.
			new GiftRequestTask(game, source) {
				@Override
				public void onTransitRequest(GameItem item, MyGiftInfo giftInfo) {
					//拦截性请求，有可能需要弹出请求的对话框
					chooseProperty(item, this);
				}

				@Override
				public void onSuccess(GameItem game, MyGiftInfo giftInfo) {
					// getActivity() is null once the fragment is detached, so a result that
					// arrives after leaving the screen is dropped without any UI.
					Activity act = fragment.getActivity();
					if (act != null) {
						// Status 10 shows the booking-success dialog, while 30 and 40 both show
						// the received codes; any other status shows nothing.
						switch (giftInfo.status) {
						case 10:
							// 预约成功
							GiftDialogHelper.showBookSuccess(act);
							break;
						case 30:
						case 40:
							// 获取礼包成功
							GiftDialogHelper.showGiftCodes(giftInfo, true);
							break;
						default:
							break;
						}
					}
				}

				@Override
				public void onError(GameItem game, int errorCode, String msg) {
					Activity act = fragment.getActivity();
					if (act != null) {
						// Both codes get the same short limit toast instead of the generic status
						// dialog used for every other error.
						if (errorCode == 5000111
								|| errorCode == 5000112) {
							//游戏的同一个礼包,最多可领N个
							Toast.makeText(act, R.string.gift_error_restrit_over_max, Toast.LENGTH_SHORT).show();
						} else {
							GiftDialogHelper.showStatusTips(act, game, errorCode, msg);
						}
					}
				}
			}.startRequest();
		}
	}

	/**
	 * 选择用户名
	 * @param game
	 * @param task
	 */
	private void chooseProperty(GameItem game, final GiftRequestTask task) {
		// For example, "a,b" gives two input fields named a and b.
		final String[] values = game.getStringValue("property").split(",");
		final String title = "游戏资料";
		GiftDialogHelper.InputDialogCallback callback = new GiftDialogHelper.InputDialogCallback() {
			@Override
			public void onConfirm(String[] properties, List<String> values) {
				confirmProperties(properties, values, task);
			}

			@Override
			public void onCancel() {
				task.cancelTransitRequest();
			}
		};

		// Confirming this dialog does not send the request yet; it leads to the second
		// confirmation in confirmProperties.
		GiftDialogHelper.createInputDialog(fragment.getActivity(), title, values, callback);
	}

	/**
	 * 确认用户名
	 * @param properties
	 * @param list
	 * @param task
	 */
	private void confirmProperties(String[] properties, final List<String> list, final GiftRequestTask task) {
		MessageBoxDialog.MessageBoxCallback callback = new MessageBoxDialog.MessageBoxCallback() {
			@Override
			public void onConfirm(MessageBoxDialog dialog) {
				// The box is dismissed on both paths before the task is resumed or cancelled.
				dialog.dismissIfShowing();
				// The values must be set before startTransitRequest so that the resumed request
				// carries what the user entered.
				task.setRequestParamList(list);
				task.startTransitRequest();
			}
			@Override
			public void onCancel(MessageBoxDialog dialog) {
				dialog.dismissIfShowing();
				task.cancelTransitRequest();
			}
		};

		GiftDialogHelper.showRegisterConfirm(fragment.getActivity(), properties, list, callback);
	}

	@Override
	public void onItemAction(View view, GameItem game) {
		openGiftDetail(game);
	}
	
	private void openGiftDetail(GameItem game) {
		// Skips silently for a null fragment, a null game or a detached fragment, and below for a
		// missing or finishing activity.
		if (fragment != null && game != null && !fragment.isDetached()) {
			Activity act = fragment.getActivity();
			if (act != null && !act.isFinishing()) {
				GiftDetailFragment.newBuilder().setGiftItem(game).buildAndShow(fragment.getFragmentManager());
			}
		}
	}
}
