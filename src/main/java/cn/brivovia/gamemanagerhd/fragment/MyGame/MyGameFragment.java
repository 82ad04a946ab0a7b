/*
 * Hosts the my-games page: a grid supplied by MyGamesController fills the content area, and a
 * storage usage bar from the shared SdCardInfoManager sits at the bottom. The page is inflated
 * once and reused. When the activity is created while the app is running, the fragment subscribes
 * to message-center events, refreshes the list and starts storage polling; onDestroyView releases
 * both its own subscriptions and the controller's. Incoming messages open the game detail dialog,
 * ask to confirm deleting a download record, or trigger a prompt storage refresh. Closing the side
 * panel restores the content width and grid column count.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.BackPressHandler;
import cn.brivovia.gamemanagerhd.fragment.BundleCallback;
import cn.brivovia.gamemanagerhd.fragment.GameDetailFragment;
import cn.brivovia.gamemanagerhd.fragment.gift.NoResultFragment;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.Panel;
import cn.brivovia.gamemanagerhd.ui.RotatableGridView;
import cn.brivovia.gamemanagerhd.util.DownloadDialogs;

public class MyGameFragment extends NoResultFragment implements View.OnClickListener, BackPressHandler, BundleCallback, MessageReceiver, Panel.PanelListener {

    private SdCardInfoManager sdCardInfoManager;
    private View rootView;

    private RotatableGridView gridView;
    private MyGamesController gameListController;
    private ViewGroup contentLayout;
    /**
     * Width restored on the content layout when the panel closes; the default -1 equals
     * ViewGroup.LayoutParams.MATCH_PARENT.
     */
    public int contentWidth = -1;

    /**
     * Set when listeners are registered or removed, and null until then.
     */
    private MessagePump messageCenter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup should_unused, Bundle savedInstanceState) {
        // The inflated page is kept and returned on later calls, so the grid and storage bar are
        // added only once. The layout is inflated without a parent, so the container argument is
        // not used.
        if (rootView != null) return rootView;
        rootView = (ViewGroup) inflater.inflate(R.layout.main_my_games_page, null);

        contentLayout = (ViewGroup) rootView.findViewById(R.id.layout_content);
        gameListController = new MyGamesController(this);
        gridView = (RotatableGridView) gameListController.getGridView();
        contentLayout.addView(gridView);

        ViewGroup sdCardInfoLayout = (ViewGroup) rootView.findViewById(R.id.layout_bottom);
        sdCardInfoManager = SdCardInfoManager.getInstance();
        // attach inflates and adds a new storage bar on every call; the cached root view keeps
        // that to a single bar.
        sdCardInfoManager.attach(getActivity(), sdCardInfoLayout);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners, the first list refresh and storage polling start only while MainActivity
        // reports the app running.
        if (MainActivity.appRunning) {
            registerMessageListeners();
            gameListController.refresh();
            sdCardInfoManager.start();
        }
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void handleBundle(Bundle bundle) {
        if (bundle == null) return;
        String target = bundle.getString("target");

        if ("update".equals(target)) {
            // The update target needs no extra handling on this page
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Statistics.recordWithArgs("tab_mygame```");

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void registerMessageListeners() {
        messageCenter = ((BrivoViaClientApplication) getActivity().getApplication()).getMessageCenter();
        messageCenter.addListener(Message.Type.OPEN_GAME_DETAIL_DIALOG, this);
        messageCenter.addListener(Message.Type.PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD, this);
        messageCenter.addListener(Message.Type.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
        messageCenter.addListener(Message.Type.PACKAGE_UNINSTALLED, this);
        messageCenter.addListener(Message.Type.PACKAGE_INSTALLED, this);
        messageCenter.addListener(Message.Type.UPDATE_UPGRADE_APP_COUNT, this);
    }

    private void unregisterMessageListeners() {
        // The message center is fetched again because registration may never have run, which would
        // leave the field null.
        messageCenter = ((BrivoViaClientApplication) getActivity().getApplication()).getMessageCenter();
        messageCenter.removeListener(Message.Type.OPEN_GAME_DETAIL_DIALOG, this);
        messageCenter.removeListener(Message.Type.PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD, this);
        messageCenter.removeListener(Message.Type.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
        messageCenter.removeListener(Message.Type.PACKAGE_UNINSTALLED, this);
        messageCenter.removeListener(Message.Type.PACKAGE_INSTALLED, this);
        messageCenter.removeListener(Message.Type.UPDATE_UPGRADE_APP_COUNT, this);
    }

    @Override
    public void onReceiveMessage(Message message) {
        switch (message.type) {
            case OPEN_GAME_DETAIL_DIALOG:
                // The data is the Integer game id posted by the presenter's detail click.
                GameDetailFragment.newInstance((Integer) message.data).show2(getFragmentManager());
                break;
            case PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD:
                // The data is the DownloadRecord posted by the delete item; confirmation and
                // deletion happen in DownloadDialogs.
                DownloadDialogs.confirmDeleteRecord(getActivity(), (DownloadRecord) message.data);
                break;
            case PACKAGE_INSTALLED:
            case PACKAGE_UNINSTALLED:
            case DELETE_DOWNLOAD_RECORD_COMPLETE:
                // Installs, uninstalls and record deletions change free space, so the storage bar
                // is re-read about one second later instead of at the next 30-second poll.
                sdCardInfoManager.start();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (gameListController != null) {
            // The controller's message registrations are released together with this fragment's
            // own.
            gameListController.unregisterMessages();
        }
        unregisterMessageListeners();
    }

    @Override
    public void onPanelOpened(Panel panel) {
        if (!isAdded()) return;
    }

    @Override
    public void onPanelClosed(Panel panel) {
        if (!isAdded()) return;

        // Closing the panel restores the saved content width and the resource-defined column count
        // for the grid.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        params.width = contentWidth;
        contentLayout.setLayoutParams(params);

        int numColumns = getResources().getInteger(R.integer.download_grid_column);

        gridView.setNumColumns(numColumns);
    }

    @Override
    public void onPanelDragged(Panel panel) {
        if(!isAdded())return;
    }

    @Override
    public void onPanelTapped(Panel panel) {
        if(!isAdded())return;
    }
}
