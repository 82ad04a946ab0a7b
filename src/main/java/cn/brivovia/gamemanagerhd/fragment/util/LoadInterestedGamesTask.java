/*
 * Fetches every saved entry from the "interested_games_list" persistence helper off the UI thread
 * and passes the raw, untyped list to onGamesLoaded on the UI thread; the task's params are
 * ignored.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.os.AsyncTask;

import cn.brivovia.gamemanagerhd.business.persistence.InterestedGamePersistHelper;

import java.util.HashMap;
import java.util.List;

public abstract class LoadInterestedGamesTask extends AsyncTask<Object, Void, List> {

    @Override
    protected List doInBackground(Object... params) {
        return loadInterestedGames(params);
    }

    protected List loadInterestedGames(Object... params) {
        InterestedGamePersistHelper persistHelper = (InterestedGamePersistHelper) InterestedGamePersistHelper.getHelper("interested_games_list");
        return persistHelper.fetchAll();
    }

    @Override
    protected void onPostExecute(List items) {
        handleGames(items);
    }

    protected void handleGames(List items) {
        onGamesLoaded(items);
    }

    public abstract void onGamesLoaded(List items);
}
