package cn.brivovia.gamemanagerhd.ui.autoscroll;

import cn.brivovia.gamemanagerhd.ui.coverflow.InfiniteCoverFlowView;

/**
 * Auto-scroll of a cover flow: each step moves its selection on by one item, with the scroll
 * animated.
 */
public class AutoScrollController extends AutoScrollHandler {

	private InfiniteCoverFlowView view;

	public AutoScrollController(InfiniteCoverFlowView view) {
		this.view = view;
	}

	@Override
	protected void scrollNext() {
		// Counts on from the current selection, so the next step starts from where a user's own
		// scroll left off.
		view.setSelection(view.getSelectedItemPosition() + 1, true);
	}
}
