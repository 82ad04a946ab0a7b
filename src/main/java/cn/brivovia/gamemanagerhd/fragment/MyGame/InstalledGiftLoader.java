/*
 * Asks the server which installed games have gifts and marks the matching DownloadItems.
 * requestGiftStatus indexes eligible items by id in gameIdMap and sends their ids in one request,
 * with this object as the listener. When the request completes, a DecodeGameItemsTask decodes the
 * "installed_game_ka_info" list, sets installedGift on each item whose id is in the map, and then
 * calls Callback.onReady. The map is shared between request and response, so a new request
 * replaces the ids the next response is matched against.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import android.util.SparseArray;

import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;

import java.util.List;

/**
 * 请求服务器，获取礼包领取状态
 */
public class InstalledGiftLoader implements GameItemManager.GameItemListener {
	/**
	 * Told once the decoded gift list has been applied to the items, so the owner can refresh its
	 * view.
	 */
	public interface Callback {
		public void onReady();
	}

	private SparseArray<DownloadItem> gameIdMap;
	private Callback callback;

	InstalledGiftLoader(Callback callback) {
		this.callback = callback;
	}

	public void requestGiftStatus(List<DownloadItem> list) {
		if (list == null) {
			return;
		}

		int size = list.size();
		if (size == 0) {
			return;
		}

		// The map is reused and cleared, so items from an earlier request are not flagged by a
		// later response.
		if (gameIdMap != null) {
			gameIdMap.clear();
		} else {
			gameIdMap = new SparseArray<DownloadItem>();
		}

		StringBuilder builder = new StringBuilder();
		// Items without appInfo or with rank -1 are skipped; ranks 12 and 34 give the id string
		// "12,34," with a trailing comma.
		for (DownloadItem item : list) {
			if (item.appInfo != null && item.appInfo.rank != -1) {
				int gameId = item.appInfo.rank;
				builder.append(gameId).append(",");
				this.gameIdMap.put(gameId, item);
			}
		}

		// With no eligible item no request is sent, so onReady is not called either.
		if (builder.length() != 0) {
			GiftHttpDataHelper.fetchInstalledGameGiftList(builder.toString(),
					this);
		}
	}

	// ---------
	// 回调
	// ---------
	@Override
	public void onDataUpdate(DataKey dataKey) {
	}

	@Override
	public void onRequestComplete(final DataKey dataKey) {
		new DecodeGameItemsTask(dataKey) {

			@Override
			protected void onItemsLoaded(String listName, List<GameItem> items) {

				for (GameItem item : items) {
					int gameId = item.getIntValue("gameId");
					DownloadItem downloadItem = (DownloadItem) gameIdMap
							.get(gameId);
					// Returned ids that match no requested item are ignored.
					if (downloadItem != null) {
						downloadItem.installedGift = true;
					}
				}

			}

			@Override
			protected void onItemsReady() {
				// Runs after all lists are decoded; a null callback is tolerated.
				if (callback != null) {
					callback.onReady();
				}
			}

		}.execute(new String[] { "installed_game_ka_info" });
	}

	@Override
	public void onRequestError(DataKey dataKey) {
	}

}
