/*
 * Base for list adapters of game items that keeps the view settings shared by every row and copies
 * them onto each GamePromptItemView in bindItemView. The DownloadStateManager follows observer
 * registration: a new one is made when an observer registers and released when one unregisters. As
 * a result, bindItemView hands each row whatever manager is current at that moment.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;

import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

public abstract class GameItemBaseAdapter extends BaseAdapter {
    protected ImageAsyncLoader imageLoader;
    protected DownloadStateManager gameViewStateManager;
    protected DownloadClickListener downloadClickListener;
    /**
     * Bit flags handed to each row. The low five bits of 227 are 3, which by the bit order
     * setStatsPos lists selects category and size.
     */
    protected int displayOptions = 227;
    protected Drawable backgroundDrawable;
    protected DataKey dataKey;
    protected String listTag;

    public GameItemBaseAdapter() {
    }

    public GameItemBaseAdapter(DataKey dataKey, String listTag) {
        this.dataKey = dataKey;
        this.listTag = listTag;
    }

    public void setImageLoader(ImageAsyncLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setImageLoader2(ImageAsyncLoader imageLoader) {
        setImageLoader(imageLoader);
    }

    public void setDownloadClickListener(DownloadClickListener downloadClickListener) {
        this.downloadClickListener = downloadClickListener;
    }

    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    /**
     * Chooses the parts of the summary line only (the low five bits of displayOptions: category,
     * size, downloads, date, version); e.g. 18 shows size and version.
     */
    public void setStatsPos(int statsOptions) {
        // Keeps the bits above the low five and replaces only those five; e.g. 227 with 18 gives
        // 224 | 18 = 242. Any bits of statsOptions above 0x1F are dropped.
        this.displayOptions = (displayOptions & ~0x1F) | (statsOptions & 0x1F);
    }

    public void setBackgroundDrawable(Drawable backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
    }

    public void setSelectorDrawable(Drawable selectorDrawable) {
        setBackgroundDrawable(selectorDrawable);
    }

    protected void bindItemView(GamePromptItemView view) {
        view.setGameViewStateManager(gameViewStateManager);
        view.setDisplayOptions(displayOptions);
        if (backgroundDrawable != null) {
            // Each row gets its own copy from the constant state, since one Drawable instance
            // shared by several views would share its bounds and state among them.
            view.setBackgroundDrawable(backgroundDrawable.getConstantState().newDrawable());
        }
        view.setOnDownloadClickListener(downloadClickListener);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        gameViewStateManager = new DownloadStateManager();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (gameViewStateManager != null) {
            gameViewStateManager.release();
        }
    }
}
