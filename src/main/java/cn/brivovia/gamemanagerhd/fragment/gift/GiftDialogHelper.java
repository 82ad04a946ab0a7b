package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftRequestTask;
import cn.brivovia.gamemanagerhd.business.json.newApi.ResponseStatus;
import cn.brivovia.gamemanagerhd.fragment.util.TextFormatter;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼包相关的对话框: booking done, the gift codes got, a failed request, the form a transfer gift
 * asks for and its confirmation, and cancelling a booking. A context that is not an Activity shows
 * the dialog in the running MainActivity or WebBrowserActivity (see MessageBoxDialog).
 */
public class GiftDialogHelper {

	/**
	 * The values a transfer gift asks for, one per property name.
	 */
	public interface InputDialogCallback {
		void onConfirm(String[] keys, List<String> values);

		void onCancel();
	}

	/**
	 * A dismissing callback for dialogs with nothing to do on either button.
	 */
	private static final MessageBoxDialog.MessageBoxCallback DISMISS = new MessageBoxDialog.MessageBoxCallback() {
		@Override
		public void onCancel(MessageBoxDialog messageBox) {
			messageBox.dismissIfShowing();
		}

		@Override
		public void onConfirm(MessageBoxDialog messageBox) {
			messageBox.dismissIfShowing();
		}
	};

	public static void showBookSuccess(Context context) {
		MessageBoxDialog dialog = new MessageBoxDialog(context);
		dialog.setTitleText("预约成功").setContentText("礼包开放领取时将通知您，届时可在“我的游戏-礼包”中领取。")
				.setCancelText("知道了").setCallback(DISMISS);
		dialog.showDialog(false);
	}

	/**
	 * Shows the gift's codes, "property: code" one a line; the confirm button copies them.
	 *
	 * @param justGot true right after the gift was got, false when looking them up again
	 */
	public static void showGiftCodes(MyGiftInfo info, boolean justGot) {
		List<MyGiftInfo.GiftCodePair> pairs = info.codePairs;
		// Codes without parsed pairs are split from property and code here. The isEmpty() check
		// below assumes this returns a list, not null.
		if (pairs == null || pairs.isEmpty()) {
			pairs = MyGiftInfo.parseGiftCode(info.property, info.code);
		}
		StringBuilder text = new StringBuilder();
		final StringBuilder codes = new StringBuilder();
		// Without pairs, the raw code is shown and copied as it is. A null code gives empty text
		// and nothing to copy.
		if (pairs.isEmpty()) {
			text.append(info.code != null ? info.code : "");
			codes.append(text);
		} else {
			for (MyGiftInfo.GiftCodePair pair : pairs) {
				// Pairs (账号, X1) and (密码, X2) show "账号：X1\n密码：X2" once trimmed, and copy "X1\nX2".
				text.append(pair.property).append("：").append(pair.code).append('\n');
				codes.append(pair.code).append('\n');
			}
		}
		// No context is passed in, so the application context is used. MessageBoxDialog then shows
		// the dialog in whichever activity is running.
		MessageBoxDialog dialog = new MessageBoxDialog(BrivoViaClientApplication.getInstance());
		dialog.setTitleText(justGot ? "领取成功" : "礼包码").setContentText(text.toString().trim())
				.setCancelText("关闭").setConfirmText("复制")
				.setCallback(new MessageBoxDialog.MessageBoxCallback() {
					@Override
					public void onCancel(MessageBoxDialog messageBox) {
						messageBox.dismissIfShowing();
					}

					@Override
					public void onConfirm(MessageBoxDialog messageBox) {
						copyToClipboard(codes.toString().trim());
						messageBox.dismissIfShowing();
					}
				});
		dialog.showDialog(!TextUtils.isEmpty(codes));
	}

	/**
	 * Tells why a gift request failed: the text TextFormatter gives for the error code and the
	 * gift's status, else the server's message, or a plain one when there is neither.
	 *
	 * @param game the gift or game concerned, may be null
	 */
	public static void showStatusTips(Context context, Object game, int code, String msg) {
		String text;
		// The no-network client code gets its own text, and TextFormatter is not asked.
		if (code == ResponseStatus.CLIENT_ERROR_CODE_4000000) {
			text = "网络不可用，请检查网络设置后重试。";
		} else {
			// status is -1 whenever game is not a GameItem, including when it is null.
			int status = game instanceof GameItem ? ((GameItem) game).getIntValue("status") : -1;
			text = TextFormatter.getGiftErrorText(context, status, code, msg);
			if (TextUtils.isEmpty(text)) {
				text = "操作失败，请稍后重试。";
			}
		}
		String title = "提示";
		// The title falls back to "提示" when there is no GameItem or it has no name.
		if (game instanceof GameItem) {
			String name = ((GameItem) game).getStringValue("name");
			if (!TextUtils.isEmpty(name)) {
				title = name;
			}
		}
		MessageBoxDialog dialog = new MessageBoxDialog(context);
		dialog.setTitleText(title).setContentText(text).setCancelText("知道了").setCallback(DISMISS);
		dialog.showDialog(false);
	}

	public static void copyToClipboard(String text) {
		// The application context lets this work from any caller, including a dialog whose
		// activity is gone.
		Context context = BrivoViaClientApplication.getInstance();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("gift_code", text));
		Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks for one value per property (e.g. the game account and server); only the buttons close
	 * it, so the callback always hears the outcome. A field left empty hands on an empty list,
	 * which GiftRequestTask refuses as incomplete.
	 */
	public static void createInputDialog(Context context, String title, final String[] keys,
			final InputDialogCallback callback) {
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		// Empty keys give a form with no fields, and confirming then hands on an empty list.
		final List<EditText> inputs = new ArrayList<EditText>(keys.length);
		for (String key : keys) {
			EditText input = new EditText(context);
			input.setHint(key);
			input.setSingleLine(true);
			form.addView(input);
			inputs.add(input);
		}
		MessageBoxDialog dialog = new MessageBoxDialog(context, form);
		dialog.setTitleText(title).setCancelText("取消").setConfirmText("确定").setCancelOnTouchOutside(false)
				.setCallback(new MessageBoxDialog.MessageBoxCallback() {
					@Override
					public void onCancel(MessageBoxDialog messageBox) {
						messageBox.dismissIfShowing();
						callback.onCancel();
					}

					@Override
					public void onConfirm(MessageBoxDialog messageBox) {
						List<String> values = new ArrayList<String>(inputs.size());
						for (EditText input : inputs) {
							String value = input.getText().toString().trim();
							// One empty field empties the whole list, so a partial list is never
							// handed on. The caller cannot tell which field was empty.
							if (value.length() == 0) {
								values.clear();
								break;
							}
							values.add(value);
						}
						messageBox.dismissIfShowing();
						callback.onConfirm(keys, values);
					}
				});
		// Together with setCancelOnTouchOutside(false), this makes the back key unable to close
		// the form either.
		dialog.setCancelable(false);
		dialog.showDialog(true);
	}

	/**
	 * Shows the entered values, "property: value" one a line, for the user to confirm.
	 */
	public static void showRegisterConfirm(Context context, String[] keys, List<String> values,
			MessageBoxDialog.MessageBoxCallback callback) {
		StringBuilder text = new StringBuilder("请确认以下信息是否正确：\n");
		// Stops at the shorter of keys and values. An empty values list shows only the heading
		// line.
		for (int i = 0; i < keys.length && i < values.size(); i++) {
			text.append(keys[i]).append("：").append(values.get(i)).append('\n');
		}
		MessageBoxDialog dialog = new MessageBoxDialog(context);
		// The "修改" button reaches callback.onCancel, so the caller decides whether to reopen the
		// form.
		dialog.setTitleText("确认信息").setContentText(text.toString().trim()).setCancelText("修改")
				.setConfirmText("确定").setCancelOnTouchOutside(false).setCallback(callback);
		dialog.showDialog(true);
	}

	/**
	 * Asks before cancelling the booking of a gift, then sends the cancel request.
	 *
	 * @param statisCode the statistics source of the page asking
	 */
	public static void showCancelBooking(final MyGiftInfo info, final Context context, final String statisCode) {
		MessageBoxDialog dialog = new MessageBoxDialog(context);
		dialog.setTitleText("取消预约").setContentText("确定取消预约该礼包吗？").setCancelText("取消")
				.setConfirmText("确定").setCallback(new MessageBoxDialog.MessageBoxCallback() {
					@Override
					public void onCancel(MessageBoxDialog messageBox) {
						messageBox.dismissIfShowing();
					}

					@Override
					public void onConfirm(MessageBoxDialog messageBox) {
						messageBox.dismissIfShowing();
						// Recorded on confirm, before the cancel request has an outcome.
						Statistics.recordWithArgs("btn_cancel", statisCode, info.gameId);
						new GiftRequestTask(info, statisCode) {
							@Override
							public void onError(GameItem item, int state, String msg) {
								showStatusTips(context, item, state, msg);
							}

							@Override
							public void onTransitRequest(GameItem item, MyGiftInfo giftInfo) {
							}

							@Override
							public void onSuccess(GameItem item, MyGiftInfo giftInfo) {
								// Uses the application's toast, so it does not depend on the
								// context passed in still being alive.
								BrivoViaClientApplication.getInstance().showToast("已取消预约");
							}
						}.startCancelSubscribeRequest();
					}
				});
		dialog.showDialog(true);
	}
}
