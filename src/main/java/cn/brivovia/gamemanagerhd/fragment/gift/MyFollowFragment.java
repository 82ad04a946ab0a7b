/*
 * Shows the followed games in a grid backed by FollowGameAdapter. It loads the list in a
 * background task, then queries news for those games and hands the result to the adapter. Every
 * FOLLOW_OR_UNFOLLOW_GAME message triggers the same reload. The manage button, which lives in the
 * host activity, is shown only while at least one game is followed.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.LoadInterestedGamesTask;
import cn.brivovia.gamemanagerhd.fragment.util.QueryFollowedGiftsTask;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.ui.RotatableGridView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 我的关注Tab页 Fragment
 * 
 */
public class MyFollowFragment extends NoResultFragment implements MessageReceiver {

    private RotatableGridView gridView;

    private FollowGameAdapter followAdapter;

    private GiftManageButton manageButton;

    private MessagePump messageCenter = MessagePump.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is kept in the inherited container field, which the empty-view helpers later
        // use.
        this.container = (ViewGroup) inflater.inflate(R.layout.myfollow_fragment, null);
        gridView = (RotatableGridView) this.container.findViewById(R.id.follow_grid_view);
        // Looked up in the activity's view, so it may be null; updateManageButton checks for that.
        manageButton = (GiftManageButton) getActivity().findViewById(R.id.btn_gift_manager);
        followAdapter = new FollowGameAdapter(getActivity());

        gridView.setAdapter(followAdapter);

        // Registered here and removed in onDestroy.
        messageCenter.addListener(Message.Type.FOLLOW_OR_UNFOLLOW_GAME, this);
        return this.container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment manager and image loader must be on the adapter before the first load binds
        // cells, since bindItem uses both.
        initImageLoader();
        loadFollowedGames();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void updateManageButton() {
        if (manageButton != null) {
            if (followAdapter.getCount() > 0) {
                manageButton.setVisibility(View.VISIBLE);
            } else {
                manageButton.setVisibility(View.GONE);
            }
            // Records the resulting visibility on the button's followedVisibility field, whether
            // the button was shown or hidden.
            manageButton.followedVisibility = manageButton.getVisibility();
        }
    }

    private void initImageLoader() {
        // The adapter uses this manager to show GameDetailFragment when a cell's header is tapped.
        followAdapter.setFragmentManager(getFragmentManager());
        followAdapter.setImageLoader(new ImageAsyncLoader(getActivity().getApplicationContext()));
    }

    @Override
    public void onDestroy() {
        messageCenter.removeListener(Message.Type.FOLLOW_OR_UNFOLLOW_GAME, this);
        super.onDestroy();
    }

    private void loadFollowedGames() {
        new LoadInterestedGamesTask() {

            @Override
            public void onGamesLoaded(List gameList) {
                // The result may arrive after the fragment is detached; the check stops calls such
                // as getString from running on a detached fragment.
                if (isAdded()) {
                    if (gameList.size() > 0) {
                        // 关注列表大于0不需要显示emptyView
                        removeEmptyView(container);
                        followAdapter.setGiftItems(gameList, true);
                        loadGameNews(gameList);
                    } else {
                        // 关注列表为空，显示emptyView
                        emptyView = showEmptyView(container, R.drawable.no_follow,
                                getString(R.string.my_follow_no_data_title), getString(R.string.my_follow_no_data_summary));
                        // With no rows, the adapter clears both the list and the news map but
                        // refreshes only on the second call.
                        followAdapter.setGiftItems(null, false);
                        followAdapter.setGameNewsMap(null, true);
                    }
                    // Runs after the adapter's list is replaced, because it reads the new count.
                    updateManageButton();
                }
            }
        }.execute();
    }

    /**
     * The raw list from the load task is passed on unchanged as the query's input.
     */
    @SuppressWarnings("unchecked")
    private void loadGameNews(List giftItems) {
        new QueryFollowedGiftsTask() {

            @Override
            public void onCacheReady(HashMap<String, List<GameItem>> cache) {
                // The map is keyed by game-id strings, matching how the adapter looks up news
                // through getGameId.
                followAdapter.setGameNewsMap(cache, true);
            }
        }.execute(giftItems);
    }

    /**
     * Only FOLLOW_OR_UNFOLLOW_GAME is registered, so every message means the followed set changed
     * and the list is reloaded.
     */
    @Override
    public void onReceiveMessage(Message message) {
        loadFollowedGames();
    }

}
