/*
 * Adapter that narrows a list of open beta events to the games installed on the device.
 * setDataSource keeps only items whose game:id matches an installed app's rank. It posts
 * NET_GAME_INSTALLED_DATA_EMPTY when no app is installed or when nothing matches. bindView shows
 * the game's logo and name, plus a two-line subtitle made of the shortened start time and the
 * event title in orange. Tapping a row opens a GameDetailFragment for that game.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter;

import android.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.GameDetailFragment;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstalledOpenBetaAdapter extends BaseGiftAdapter implements AdapterView.OnItemClickListener {

    private FragmentManager fragmentManager3;
    private BrivoViaClientApplication application;
    /**
     * A value greater than 0 selects the wy_kf source id on click; otherwise wy_kc is used.
     */
    private final int sourceType;
    private DateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int orangeColor;
    public InstalledOpenBetaAdapter(BrivoViaClientApplication application, FragmentManager fragmentManager2, int sourceType) {
        super(application.getApplicationContext());
        this.application = application;
        this.fragmentManager3 = fragmentManager2;
        this.sourceType = sourceType;
        orangeColor = application.getResources().getColor(R.color.orange);
    }

    public void setDataSource(List<GameItem> items) {
        // A null list throws IllegalArgumentException instead of clearing the rows.
        if(items != null){
            List<Integer> installedGameIds = getInstalledGameIds();
            // With no installed apps, the current items and the view are left as they were.
            if(installedGameIds.size() == 0){
                MessagePump.getInstance().post(Message.Type.NET_GAME_INSTALLED_DATA_EMPTY, (Object) null);
            } else {
                List<GameItem> datas = new ArrayList<>(installedGameIds.size());
                int dataCount = items.size();
                // Source order is kept: installed ranks 5 and 9 with items of ids 3, 5 and 9 leave
                // the items for 5 and 9.
                for(int i = 0; i < dataCount; i++){
                    GameItem gameItem = items.get(i);
                    int gameId = gameItem.getIntValue("game:id");
                    if(installedGameIds.contains(gameId)) {
                        datas.add(gameItem);
                    }
                }
                this.items = datas;
                // The view is refreshed only when something matched; an empty result replaces
                // items but only posts the empty message.
                if(this.items.size() > 0){
                    notifyDataSetChanged();
                } else {
                    MessagePump.getInstance().post(Message.Type.NET_GAME_INSTALLED_DATA_EMPTY, (Object) null);
                }
            }
        } else {
            throw new IllegalArgumentException("InstalledOpenBetaListAdapter-->setDataSource-->Item List is null");

        }
    }

    private List<Integer> getInstalledGameIds() {
        List<InstalledApp> appList = application.getGameList();
        List<Integer> gameIds = new ArrayList<>(appList.size());
        for(InstalledApp installedApp : appList){
            // The rank of every installed app is collected, including negative ones.
            gameIds.add(installedApp.rank);
        }
        return gameIds;
    }

    @Override
    void bindView(ViewHolder viewHolder, GameItem gameItem) {
        String img = gameItem.getStringValue("game:logourl");
        loadImage(img, viewHolder.logoImage);

        String title = gameItem.getStringValue("game:name");
        viewHolder.titleText.setText(title);

        String beginTime = gameItem.getStringValue("eventinfo:beginTime");
        String eventTitle = gameItem.getStringValue("eventinfo:title");
        CharSequence subtitles = buildSubtitle(beginTime, eventTitle);
        // A missing or unparsable start time, or a missing title, gives null and an empty
        // description.
        if(subtitles != null) {
            viewHolder.descText.setText(subtitles);
        } else {
            viewHolder.descText.setText("");
        }
    }

    private CharSequence buildSubtitle(String beginTime, String eventTitle){
        if(beginTime != null){
            try {
                // The full yyyy-MM-dd HH:mm:ss form is reduced to MM-dd HH:mm; a parse failure
                // drops the time rather than showing the raw text.
                Date bt = fullDateFormat.parse(beginTime);
                beginTime = shortDateFormat.format(bt);
            } catch (ParseException pe){
                beginTime = null;
                pe.printStackTrace();
            }
        }
        return parseContent(beginTime, eventTitle);
    }

    private CharSequence parseContent(String desc, String eventTitle){
        if(eventTitle != null && desc != null) {
            desc = desc + "\n" + eventTitle;
            ForegroundColorSpan orangeLabel = new ForegroundColorSpan(orangeColor);
            // The orange span runs from where the title first appears to the end: an 11-character
            // time, a newline and a 4-character title give a span from 12 to 16.
            final int index = desc.indexOf(eventTitle);
            int length = desc.length();
            final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(desc);
            // SPAN_EXCLUSIVE_INCLUSIVE lets text appended at the end take the orange colour too.
            stringBuilder.setSpan(orangeLabel, index, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return stringBuilder;
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final GameItem gift = getGameItem(position);
        final int gameId = gift.getIntValue("game:id");
        String recomId = sourceType > 0 ? "wy_kf" : "wy_kc";
        final GameDetailFragment fragment = GameDetailFragment.newInstance(gameId, recomId);
        fragment.show2(fragmentManager3);
    }
}
