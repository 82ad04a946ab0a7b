/*
 * Shows this dialog only when a fragment manager exists and the main activity has not saved its
 * state, first removing any fragment under the same tag; false means nothing was shown.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import cn.brivovia.gamemanagerhd.MainActivity;

public abstract class BaseDialogFragment extends DialogFragment {
	public boolean showDialogSafely(FragmentManager fragmentManager, String tag) {
		if (fragmentManager != null && !MainActivity.isStateSaved()) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment prev = fragmentManager.findFragmentByTag(tag);
			if (prev != null) {
				transaction.remove(prev);
			}
			transaction.addToBackStack("dialog");

			show(transaction, tag);
			return true;
		}
		return false;
	}
}
