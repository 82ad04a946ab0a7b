package cn.brivovia.gamemanagerhd.fragment.gift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 关注游戏相关的提示对话框: followed, the followed list is full, and the confirmation before
 * unfollowing.
 */
public class FollowDialogHelper {

	public static void showSuccessDialog(Activity activity) {
		showMessage(activity, "关注成功", "可在“我的游戏-关注”中查看该游戏的动态和礼包。");
	}

	/**
	 * InterestedGameManager keeps at most 10 followed games.
	 */
	public static void showOverloadDialog(Activity activity) {
		showMessage(activity, "关注失败", "最多只能关注10款游戏，请先取消关注其他游戏。");
	}

	/**
	 * Asks before unfollowing; ok runs on "确定", cancel on "取消" and when the dialog is cancelled.
	 */
	public static void showCancelDialog(Activity activity, DialogInterface.OnClickListener ok,
			final DialogInterface.OnClickListener cancel) {
		// An activity that is finishing can no longer show a window, so nothing is shown and
		// neither listener is ever called.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle("取消关注")
				.setMessage("取消关注后将不再收到该游戏的动态和礼包提醒，确定取消关注吗？")
				.setPositiveButton("确定", ok)
				.setNegativeButton("取消", cancel)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back key or touch outside cancels the dialog without a button press. The
						// cancel listener is then called with BUTTON_NEGATIVE, as if "取消" was
						// pressed. cancel may be null.
						if (cancel != null) {
							cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					}
				})
				.show();
	}

	/**
	 * Same guard as showCancelDialog. The "确定" button only closes the dialog.
	 */
	private static void showMessage(Activity activity, String title, String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
