/*
 * Connects a SelfSearchView to a SearchListener. bind registers this controller as the view's
 * close and query-text listener and passes the search listener to the view, after detaching from
 * any previously bound view. A submitted query that is not empty is added to SearchHistory and
 * then forwarded to onSearchQuery.
 */
package cn.brivovia.gamemanagerhd.fragment.search;

import android.content.Context;
import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.fragment.util.SearchHistory;

public class SearchController implements
        SelfSearchView.OnCloseListener,
        SelfSearchView.OnQueryTextListener {
    private SelfSearchView searchView;
    private SearchListener searchListener;
    public SearchController(Context context) {
    }

    /**
     * Rebinding moves the controller to the new view. The old view loses only its close and query
     * listeners and keeps its search listener.
     */
    public void bind(SelfSearchView search, SearchListener listener) {
        if (searchView != null) {
            if (searchView != null) {
                searchView.setOnCloseListener(null);
                searchView.setOnQueryTextListener(null);
            	searchView = null;
            }
        }

        searchView = search;
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        searchListener = listener;
        searchView.setOnSearchListener(listener);
    }

    public static interface SearchListener {
    	public void onSearchOpen();
    	public void onSearchQuery(String queryText);
    	public void onSearchClose();
    }

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (!TextUtils.isEmpty(query)) {
			SearchHistory.getInstance().addKeyword(query);
			if (searchListener != null) {
				searchListener.onSearchQuery(query);
			}
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Text changes are not forwarded; the SearchListener hears only submitted queries.
		return true;
	}
}
