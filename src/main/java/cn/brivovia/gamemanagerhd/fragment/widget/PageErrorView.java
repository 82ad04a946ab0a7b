/*
 * Error panel that takes over a parent ViewGroup: showIn hides every existing child and adds a new
 * match-parent error view. removeFromParent removes it and, on a later message-loop turn, makes
 * every remaining child visible. The caller wires the refresh button through
 * setOnRefreshClickListener, and the other static and instance methods simply call these two.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.brivovia.gamemanagerhd.R;

/**
 * 页面错误提示信息 <br />
 * <br/>
 * @see #showIn(ViewGroup) 将{@link PageErrorView}添加至parent中
 * @see #removeFromParent() 将{@link PageErrorView}从父节点中移除<br/>
 */
public class PageErrorView extends FrameLayout {

	private Button refreshButton;

	public PageErrorView(Context context) {
		super(context);
		initView();
	}
	
	public PageErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PageErrorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		inflate(getContext(), R.layout.page_error_view, this);
		refreshButton = (Button) findViewById(R.id.btn_refresh);
	}

	public void setOnRefreshClickListener(OnClickListener l) {
		refreshButton.setOnClickListener(l);
	}

	/**
	 * 移除自身，并显示父节点中其他子节点
	 */
	public void removeFromParent() {
		// Does nothing when the view is not attached; if the parent has no handler, the view is
		// removed but the other children stay hidden.
		if (getParent() != null) {
			final ViewGroup parent = (ViewGroup) getParent();
			parent.removeView(this);
			final Handler handler = parent.getHandler();
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Every remaining child becomes VISIBLE, whatever visibility it had before
						// showIn hid it.
						for (int i = 0, count = parent.getChildCount(); i < count; i++) {
							View child = parent.getChildAt(i);
							if (child != null && child != PageErrorView.this) {
								child.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * <b>隐藏父节点的所有子节点</b>， 并且将{@link PageErrorView}显示在父节点中。
	 * 
	 * @param parent
	 */
	public static PageErrorView showIn(ViewGroup parent) {
		// A null parent returns null and creates no view.
		if (parent == null) {
			return null;
		} else {
			for (int i = 0, count = parent.getChildCount(); i < count; i++) {
				parent.getChildAt(i).setVisibility(View.GONE);
			}
			ViewGroup.LayoutParams lp;
			// LayoutParams of the parent's own type are built so the parent accepts them; other
			// parents get plain ViewGroup params.
			if (parent instanceof LinearLayout) {
				lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else if (parent instanceof RelativeLayout) {
				lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			// A new instance is added on every call, so two calls stack two error views.
			PageErrorView errorView = new PageErrorView(parent.getContext());
			parent.addView(errorView, lp);

			return errorView;
		}
	}

	/** Same as {@link #showIn(ViewGroup)}. */
	public static PageErrorView create(ViewGroup parent) {
		return showIn(parent);
	}

	/** Same as {@link #showIn(ViewGroup)}. */
	public static PageErrorView show(ViewGroup parent) {
		return showIn(parent);
	}

	/** Same as {@link #showIn(ViewGroup)}. */
	public static PageErrorView attach(ViewGroup parent) {
		return showIn(parent);
	}

	/** Same as {@link #removeFromParent()}. */
	public void hide() {
		removeFromParent();
	}

	/** Same as {@link #removeFromParent()}. */
	public void dismiss() {
		removeFromParent();
	}

	/** Same as {@link #removeFromParent()}. */
	public void detach() {
		removeFromParent();
	}
}
