package cn.brivovia.gamemanagerhd.fragment.gift;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.fragment.widget.GameItemListener;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

/**
 * Base of the gift and followed-game grid adapters: holds the context, the image loader, the
 * fragment manager for the dialogs a cell opens, the cells' background and the listener of the
 * cells' action button.
 */
public abstract class GiftBaseAdapter extends BaseAdapter {

	protected Context context;
	protected ImageAsyncLoader imageLoader;
	protected FragmentManager fragmentManager;
	/**
	 * The grid's column count, read by the subclasses in getView to draw the row dividers.
	 */
	protected int columnCount;
	protected int numColumns;
	protected GameItemListener downloadClickListener;
	private Drawable background;

	/**
	 * applyBackground reads resources from this context, so it must not be null once cells are
	 * built.
	 */
	public GiftBaseAdapter(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setImageLoader(ImageAsyncLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void setDownloadClickListener(GameItemListener listener) {
		this.downloadClickListener = listener;
	}

	/**
	 * The background each new cell gets through applyBackground.
	 */
	public void setBackground(Drawable background) {
		this.background = background;
	}

	/**
	 * Gives the cell its own copy of the background, since one drawable cannot hold the pressed
	 * state of several views.
	 */
	protected void applyBackground(View cell) {
		if (background != null) {
			// Drawables without a constant state cannot be copied. The shared drawable is set
			// instead, so those cells share one pressed state.
			Drawable.ConstantState state = background.getConstantState();
			cell.setBackgroundDrawable(state != null ? state.newDrawable(context.getResources()) : background);
		}
	}

	protected void loadImage(String url, ImageView imageView) {
		// With no loader set, the image view is left as it is and no error is raised.
		if (imageLoader != null) {
			imageLoader.loadImage(url, imageView);
		}
	}
}
