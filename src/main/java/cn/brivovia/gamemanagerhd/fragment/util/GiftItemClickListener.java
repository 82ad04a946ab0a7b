/*
 * Handles taps on gift list items. Any action-button tap follows the game through
 * InterestedGameManager, shows a success or an overload dialog depending on the result, and
 * records a btn_follow statistic with the game id. A row action opens the game detail fragment
 * when the fragment is still attached and its activity is not finishing.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.GameDetailFragment;
import cn.brivovia.gamemanagerhd.fragment.gift.FollowDialogHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.InterestedGameManager;
import cn.brivovia.gamemanagerhd.fragment.widget.GameItemListener;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.Logger;

/**
 * 礼物游戏项的点击监听器。
 *
 */
public class GiftItemClickListener implements GameItemListener {

    // 父Fragment
    private Fragment fragment;
    // 数据源
    private DataKey dataKey;
    private String pageTag;
    private String statName;

    /**
     * The source argument is stored as statName. The detail fragment later receives dataKey,
     * statName and pageTag in that order.
     */
    public GiftItemClickListener(Fragment fragment, DataKey dataKey, String source, String pageTag) {
        this.fragment = fragment;
        this.pageTag = pageTag;
        this.dataKey = dataKey;
        this.statName = source;
    }

    @Override
    public void onItemClick(View itemView, View actionBtn, GameItem game, int actionType, Object data) {
        // actionType and data are ignored, so every action-button tap means follow.
        if (game != null) {
            long gameId = game.getLongValue("game:id");

            // A false result from followGame shows the overload dialog instead of the success
            // dialog.
            boolean isFollow = InterestedGameManager.getInstance().followGame(game);
            Logger.debug("SimpleGiftClickListener", "success-->" + isFollow);

            Activity activity = fragment.getActivity();
            if (isFollow) {
                FollowDialogHelper.showSuccessDialog(activity);
            } else {
                FollowDialogHelper.showOverloadDialog(activity);
            }
            
            // Recorded whether or not the follow succeeded.
            Statistics.recordWithArgs("btn_follow", "qdb", String.valueOf(gameId));
        }
    }

    @Override
    public void onItemAction(View view, GameItem game) {
        showFollowDialog(game);
    }

    /**
     * The same guards as the download listener, so no dialog opens on a detached fragment or a
     * finishing activity.
     */
    private void showFollowDialog(GameItem game) {
        if (fragment == null || game == null || fragment.isDetached()) {
            return;
        }

        Activity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        GameDetailFragment.newInstance(game, dataKey, statName, pageTag).show2(
                fragment.getFragmentManager());
    }
}
