/*
 * A GamePageGridView subclass that adds no behaviour; its three constructors only forward to the
 * matching superclass constructors.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LazyGamePageGridView extends GamePageGridView {

	public LazyGamePageGridView(Context context) {
		super(context);
	}

	public LazyGamePageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyGamePageGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
