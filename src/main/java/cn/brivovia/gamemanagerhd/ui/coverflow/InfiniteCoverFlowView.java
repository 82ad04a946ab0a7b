package cn.brivovia.gamemanagerhd.ui.coverflow;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CoverFlowView whose covers repeat without end in both directions. Its selected position is
 * virtual (any int, moving on by one per cover scrolled); getRealSelectedItemPosition gives the
 * adapter position, which is also what item listeners are given.
 */
public class InfiniteCoverFlowView extends CoverFlowView {

	public InfiniteCoverFlowView(Context context) {
		this(context, null);
	}

	public InfiniteCoverFlowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InfiniteCoverFlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set in the constructor, before any layout reads it for placing and clamping.
		infinite = true;
	}

	/**
	 * Example: virtual -7 with 5 items gives 3. With no items it gives -1.
	 */
	public int getRealSelectedItemPosition() {
		return toAdapterPosition(getSelectedItemPosition());
	}
}
