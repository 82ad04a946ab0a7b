/*
 * Runs a keyword search as a paged game grid: before the parent's onCreate runs, it writes the
 * search settings and reads the keyword from the arguments. Each page request carries the keyword,
 * skip count and limit, and paging callbacks switch between the loading view for the first page
 * and the progress bar for later ones, ending with an error or empty-result view when nothing
 * comes back.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.fragment.util.GamePromptListAdapter;
import cn.brivovia.gamemanagerhd.fragment.util.PagedGameItemAdapter;

public class SearchResultFragment extends GameGridFragment {
	private long searchStartTime;
	private String keyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments must be non-null; the values go in before super.onCreate so they are in
		// place when it runs.
		Bundle args = getArguments();
		args.putString("title", "搜索");
		args.putString("module_name", "104");
		args.putSerializable("datakey", BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT);
		args.putBoolean("need_request", true);
		args.putString("statis_code", "ss_yjg");
		keyword = args.getString("keyword");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void loadRemoteData() {
		GamePromptListAdapter gameItemAdapter = new GamePromptListAdapter(gridView, BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT, "104", new ParamsProvider() {
			@Override
			public DataKeyWithParams createParams(DataKey dataKey, int skipFirst, int limit) {
				DataKeyWithParams dataKeyWithParams = new DataKeyWithParams(dataKey);
				dataKeyWithParams.setParams(keyword, skipFirst, limit);
				return dataKeyWithParams;
			}

			@Override
			public int getPosition(DataKeyWithParams dataKey) {
				// Index 1 is skipFirst, matching the order given to setParams above.
				return (Integer) dataKey.getParams()[1];
			}
		});

		gameItemAdapter.setPagingListener(new PagedGameItemAdapter.PagingListenerAdapter() {
			@Override
			public void onLoadStart(PagedGameItemAdapter adapter, int position) {
				if (isAdded()) {
					if (position == 0) {
						searchStartTime = System.currentTimeMillis();
						if (loadingView != null) {
							loadingView.setVisibility(View.VISIBLE);
						}
					} else {
						// -1 marks a later page, so only the first page's load time is reported.
						searchStartTime = -1;
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onLoadResult(PagedGameItemAdapter adapter, int position, int amount) {
				if (isAdded()) {
					if (searchStartTime > -1) {
						// report loading time.
						LoadingTimeReporter.reportLoading(BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT, Long.valueOf(searchStartTime));
					}
					if (position == 0) {
						if (amount == 0) {
							showErrorView();
						} else {
							// The loading view is removed and nulled, so the null check in
							// onLoadStart skips it afterwards.
							rootView.removeView(loadingView);
							loadingView = null;
						}
					} else {
						progressBar.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onEndReached(PagedGameItemAdapter adapter, boolean success) {
				if (isAdded()) {
					if (!success) {
						showErrorView();
					} else if (success && adapter.getCount() == 0) {
						showEmptyResult(rootView);
					}
				}
			}
		});
		gameItemAdapter.setPageSize(18);

		configureGrid(gameItemAdapter);
		gridView.setAdapter(gameItemAdapter);

	}

	/**
	 * Hides every current child, then inflates the no-result layout into the same parent.
	 */
	private void showEmptyResult(ViewGroup parent) {
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			parent.getChildAt(i).setVisibility(View.GONE);
		}
		LayoutInflater.from(getActivity()).inflate(R.layout.no_search_result, parent);
	}
}
