/*
 * Dialog fragment that posts SCREEN_ORIENTATION_LOCKED with its activity's simple class name when
 * created and SCREEN_ORIENTATION_BEHIND with the same name when destroyed, letting listeners pair
 * the two.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Activity;
import android.os.Bundle;

import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;

public class OrientationAwareFragment extends BaseDialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			MessagePump.getInstance().post(Message.Type.SCREEN_ORIENTATION_LOCKED, activity.getClass().getSimpleName());
		}
	}

	@Override
	public void onDestroy() {
		Activity activity = getActivity();
		// Posted before super.onDestroy; as in onCreate, the post is skipped when no activity is
		// attached.
		if (activity != null) {
			MessagePump.getInstance().post(Message.Type.SCREEN_ORIENTATION_BEHIND, activity.getClass().getSimpleName());
		}
		super.onDestroy();
	}
}
