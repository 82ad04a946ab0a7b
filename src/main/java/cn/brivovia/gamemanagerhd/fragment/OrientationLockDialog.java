/*
 * Plain dialog that posts SCREEN_ORIENTATION_LOCKED with its owner activity's simple class name
 * when created and SCREEN_ORIENTATION_BEHIND when dismissed. Each post is skipped when no owner
 * activity is set, as happens when the constructor's context is not an Activity.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;

public class OrientationLockDialog extends Dialog {
	public OrientationLockDialog(Context context) {
		super(context);
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity ownerActivity = getOwnerActivity();
		if (ownerActivity != null) {
			MessagePump.getInstance().post(Message.Type.SCREEN_ORIENTATION_LOCKED, ownerActivity.getClass().getSimpleName());
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		Activity ownerActivity = getOwnerActivity();
		if (ownerActivity != null) {
			MessagePump.getInstance().post(Message.Type.SCREEN_ORIENTATION_BEHIND, ownerActivity.getClass().getSimpleName());
		}

	}

	/**
	 * Both branches run Dialog.dismiss and post BEHIND once; only true routes through this class's
	 * dismiss override, so a subclass override of dismiss is bypassed on false.
	 */
	public void dismissDialog(boolean dismissWithAnimation) {
		if (dismissWithAnimation) {
			dismiss();
		} else {
			super.dismiss();
			Activity ownerActivity = getOwnerActivity();
			if (ownerActivity != null) {
				MessagePump.getInstance().post(Message.Type.SCREEN_ORIENTATION_BEHIND, ownerActivity.getClass().getSimpleName());
			}
		}
	}
}
