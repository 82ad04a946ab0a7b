package cn.brivovia.gamemanagerhd.fragment.gift;

import android.app.Fragment;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the my-games, followed, gifts, upgrade and net-game pages: shows an "empty" notice (an
 * icon, a title and a summary) in a container when a list has nothing to show.
 */
public class NoResultFragment extends Fragment {

	/**
	 * The page's own root, where subclasses usually show the notice.
	 */
	public ViewGroup container;

	/**
	 * The notice now shown, or null.
	 */
	protected View emptyView;

	public View showEmptyView(ViewGroup parent, int iconRes, String title, Object summary) {
		return showEmptyView(parent, iconRes, title, summary, false);
	}

	/**
	 * Shows the notice in parent, in place of one shown before, and returns it.
	 *
	 * @param iconRes 0 for no icon
	 * @param summary text under the title, or null
	 * @param wrapContent true to size the notice to its text (e.g. as a list's own empty view)
	 *        instead of filling the parent
	 */
	public View showEmptyView(ViewGroup parent, int iconRes, String title, Object summary, boolean wrapContent) {
		// A null parent shows nothing, returns null and leaves any earlier notice in place.
		if (parent == null) {
			return null;
		}
		// Only a notice still inside this same parent is removed. One shown in another parent
		// stays there, and emptyView then points at the new one.
		removeEmptyView(parent);
		Context context = parent.getContext();
		LinearLayout notice = new LinearLayout(context);
		notice.setOrientation(LinearLayout.VERTICAL);
		notice.setGravity(Gravity.CENTER);
		if (iconRes != 0) {
			ImageView icon = new ImageView(context);
			icon.setImageResource(iconRes);
			notice.addView(icon);
		}
		TextView titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(title);
		notice.addView(titleView);
		if (summary != null) {
			TextView summaryView = new TextView(context);
			summaryView.setGravity(Gravity.CENTER);
			// toString() drops any styling a Spanned summary carried.
			summaryView.setText(summary.toString());
			notice.addView(summaryView);
		}
		int size = wrapContent ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
		// The width always fills the parent; wrapContent only changes the height.
		parent.addView(notice, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
		emptyView = notice;
		return notice;
	}

	/**
	 * Removes the notice from parent, if it is there.
	 */
	public void removeEmptyView(ViewGroup parent) {
		// emptyView is kept when the notice sits in a different parent, so a later call with the
		// right parent can still remove it.
		if (emptyView != null && parent != null && emptyView.getParent() == parent) {
			parent.removeView(emptyView);
			emptyView = null;
		}
	}
}
