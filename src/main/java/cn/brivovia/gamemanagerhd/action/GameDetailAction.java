/*
 * Opens detail screens for "detail" action URIs. gid must parse as an int; then src chooses either
 * a game detail dialog, which also takes an optional tab name, or a gift detail fragment keyed by
 * the sceneid parameter parsed as a long. Both screens receive the dispatcher's stat code.
 */
package cn.brivovia.gamemanagerhd.action;

import android.app.FragmentManager;
import android.net.Uri;

import cn.brivovia.gamemanagerhd.fragment.GameDetailFragment;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftDetailFragment;

/**
 * 游戏详情页
 */
@ActionAlias(alias = "detail")
public class GameDetailAction extends AbstractAction {

	private static final String DATA_SOURCE_GIFT = "gift";
	private static final String DATA_SOURCE_GAME = "game";
	
	private static final String PARAM_GAME_ID = "gid";
	private static final String PARAM_SCENE_ID = "sceneid";
	private static final String PARAM_TAB = "tab";
	
	@Override
	public void startFragment(FragmentManager fm, Uri uri) {
		String gid = uri.getQueryParameter(PARAM_GAME_ID);
		int gameId;
		// A missing gid yields null, which parseInt rejects with NumberFormatException, so a null,
		// empty or non-numeric gid ends the action silently.
		try {
			gameId = Integer.parseInt(gid);
		} catch (NumberFormatException e) {
			return;
		}
		String dataSrc = uri.getQueryParameter(PARAM_DATA_SRC);
		if (DATA_SOURCE_GAME.equals(dataSrc)) {
			startGameDetail(fm, uri, gameId); 
		} else if (DATA_SOURCE_GIFT.equals(dataSrc)) {
			startGiftDetail(fm, uri, gameId);
		}
	}
	
	/**
	 * 打开游戏详情页
	 * @param fm
	 * @param uri
	 * @param gameId
	 */
	private void startGameDetail(FragmentManager fm, Uri uri, int gameId) {
		String tabName = uri.getQueryParameter(PARAM_TAB);
		String statCode = ActionDispatcher.getInstance().getStatCode(uri);
		GameDetailFragment.newInstance(gameId, tabName, statCode).show2(fm);
	}
	
	/**
	 * 转到礼包详细页
	 * @param fm
	 * @param uri
	 * @param gameId
	 */
	private void startGiftDetail(FragmentManager fm, Uri uri, int gameId) {
		String sceneId = uri.getQueryParameter(PARAM_SCENE_ID);
		long giftId;
		// The same rule applies to the gift id: a missing or non-numeric sceneid opens nothing.
		try {
			giftId = Long.parseLong(sceneId);
		} catch (NumberFormatException e) {
			return;
		}
		String statCode = ActionDispatcher.getInstance().getStatCode(uri);
		GiftDetailFragment.newBuilder()
			.setGameId(gameId)
			.setGiftId(giftId)
			.setInvokerStatCode(statCode)
			.buildAndShow(fm);
	}

}
