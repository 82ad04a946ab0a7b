package cn.brivovia.gamemanagerhd.fragment.gift;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.FollowStateNotifier;
import cn.brivovia.gamemanagerhd.fragment.widget.GameItemListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 即将上线游戏的Adapter: one ExpectPromptItemView per game, ranked by position, whose follow button
 * keeps in step with the followed list.
 */
public class ExpectPromptAdapter extends GiftBaseAdapter {

	private List<GameItem> items;

	private GameItemListener actionClickListener;

	private FollowStateNotifier followNotifier;

	public ExpectPromptAdapter(Context context) {
		super(context);
	}

	public void setActionClickListener(GameItemListener listener) {
		this.actionClickListener = listener;
	}

	/**
	 * The cells' button is the follow button; same as setActionClickListener.
	 */
	@Override
	public void setDownloadClickListener(GameItemListener listener) {
		setActionClickListener(listener);
	}

	public void setItems(List<GameItem> items) {
		this.items = items;
	}

	/**
	 * Appends to the list, creating it on the first call.
	 */
	public void addItems(List<GameItem> items) {
		if (this.items == null) {
			this.items = new ArrayList<GameItem>();
		}
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpectPromptItemView itemView = (ExpectPromptItemView) convertView;
		if (itemView == null) {
			itemView = new ExpectPromptItemView(getContext());
			itemView.setOnActionClickListener(actionClickListener);
			applyBackground(itemView);
		}
		// A reused cell may hold the notifier of an earlier attach, disposed since.
		itemView.setGiftViewStateManager(followNotifier);
		GameItem item = (GameItem) getItem(position);
		if (item != null) {
			itemView.bindItem(item, position);
			loadImage(item.getStringValue("game:logourl"), itemView.getLogoImageView());
		}
		return itemView;
	}

	/**
	 * The follow notifier lives while a list shows this adapter.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (followNotifier == null) {
			followNotifier = new FollowStateNotifier();
		}
		super.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		if (followNotifier != null) {
			followNotifier.dispose();
			followNotifier = null;
		}
	}
}
