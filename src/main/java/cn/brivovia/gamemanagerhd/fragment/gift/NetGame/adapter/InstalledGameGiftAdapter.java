/*
 * Adapter listing gift counts for the games installed on the device. loadIfEmpty sends the ids of
 * installed games to the gift service. On completion a DecodeGameItemsTask decodes the response,
 * setItems replaces the list when the result is not null, and updateView refreshes the list and
 * posts NET_GAME_INSTALLED_DATA_EMPTY when nothing is shown. Tapping a row opens that game's gift
 * page through ActionDispatcher and records a statistic.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter;

import android.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.statistics.Statistics;

import java.util.List;

public class InstalledGameGiftAdapter extends BaseGiftAdapter implements AdapterView.OnItemClickListener, GameItemManager.GameItemListener {

    private FragmentManager fragmentManager2;
    private BrivoViaClientApplication application;
    public InstalledGameGiftAdapter(BrivoViaClientApplication application, FragmentManager fragmentManager2) {
        super(application.getApplicationContext());
        this.application = application;
        this.fragmentManager2 = fragmentManager2;
    }

    public void loadIfEmpty(){
        // Fetches only while the list is null or empty, so repeated calls after a successful load
        // send no request.
        if(items == null || items.size() == 0) {
            fetchGiftList();
        }
    }

    private void fetchGiftList(){
        String gameIds = getInstalledGameIds();
        GiftHttpDataHelper.fetchInstalledGameGiftList(gameIds, this);
    }

    private String getInstalledGameIds(){
        List<InstalledApp> appList = application.getGameList();
        final StringBuilder gameIds = new StringBuilder();
        // Only apps whose rank is not negative are sent, each followed by a comma: ranks 12, -1
        // and 7 give "12,7,". With no such apps the string is empty and the request is still sent.
        for(InstalledApp installedApp : appList){
            if(installedApp.rank > -1){
                gameIds.append(installedApp.rank).append(",");
            }
        }
        return gameIds.toString();
    }

    @Override
    public void onDataUpdate(DataKey dataKey) {

    }

    @Override
    public void onRequestComplete(DataKey dataKey) {
        DecodeGameItemsTask requestCompleteTask = new DecodeGameItemsTask(dataKey){
            @Override
            protected void onItemsLoaded(String key, List<GameItem> items) {
                setItems(key, items);
            }

            @Override
            protected void onItemsReady() {
                updateView();
            }
        };
        requestCompleteTask.execute(new String[]{"installed_game_ka_info"});
    }

    private void setItems(String key, List<GameItem> items){
        // A null result keeps the previous list instead of clearing it.
        if(items != null){
            this.items = items;
        }
    }

    private void updateView(){
        notifyDataSetChanged();
        // Checked after the refresh, so the empty message also goes out when the decoded list was
        // null and items is still null.
        if(isEmpty()){
            MessagePump.getInstance().post(Message.Type.NET_GAME_INSTALLED_DATA_EMPTY, (Object) null);
        }
    }

    /**
     * Errors leave items as they were; since an unloaded list stays null, a later loadIfEmpty
     * requests again.
     */
    @Override
    public void onRequestError(DataKey dataKey) {

    }

    @Override
    void bindView(ViewHolder viewHolder, GameItem gameItem){
        String img = gameItem.getStringValue("icon");
        loadImage(img, viewHolder.logoImage);
        String title = gameItem.getStringValue("gameName");
        viewHolder.titleText.setText(title);
        int count = gameItem.getIntValue("count");
        // The gift count fills the game_gift_desc string resource.
        String desc = application.getString(R.string.game_gift_desc, count);
        viewHolder.descText.setText(desc);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final GameItem gift = getGameItem(position);
        final String gameId = gift.getStringValue("gameId");
        String format = "module=news&src=gid&type=netgame&gid=%s&category=gift";
        // For gameId "123" this gives module=news&src=gid&type=netgame&gid=123&category=gift,
        // which showPage opens with the stored fragment manager.
        String act = String.format(format, gameId);
        ActionDispatcher.getInstance().showPage(fragmentManager2, act);
        Statistics.recordWithArgs("btn_moregift", gameId);
    }
}
