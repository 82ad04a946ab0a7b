/*
 * Shows three ranking lists (new, summary and net games) from the rank data store, picking which
 * are visible from tablet and orientation checks. The fragment is retained, so after a
 * configuration change onCreateView hands back the same root view and data is not fetched again;
 * saved scroll positions are restored instead. Tapping a list opens a popup anchored on its badge,
 * and the number of titles in that popup decides how a chosen item maps to a list. Without network
 * an error view offers a retry.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.fragment.MyGame.PopupWindowHelper;
import cn.brivovia.gamemanagerhd.fragment.rank.RankListView;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.ViewUtil;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

public class RankingFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final DataKey rankKey = BusinessConst.DataStoreKeys.RANK_PAGE;
	private RankListView newGamesList;
	private RankListView summaryList;
	private RankListView netGamesList;
	/**
	 * Written by showPopupMenu and read by onItemClick, where its length of 2 or 3 picks the
	 * mapping.
	 */
	private String[] tabTitles;
	private PopupWindowHelper popupMenu;
	private ImageAsyncLoader imageLoader;
	private View rootView;
	private PageErrorView errorView;
	/**
	 * Set only once the three loads start, so an offline first attempt leaves it false and a later
	 * retry loads again.
	 */
	private boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps rootView, the lists and loaded across configuration changes, which the
		// early return in onCreateView and the check in onActivityCreated depend on.
		setRetainInstance(true);
		imageLoader = new ImageAsyncLoader(getActivity());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup's titles depend on orientation, so an open one is closed.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		if (ViewUtil.isTablet2(getActivity())) {
			applyLandscapeLayout();
		} else {
			applyPortraitLayout();
		}

	}

	/**
	 * Phone layout: portrait shows only new games; landscape shows new and net games.
	 */
	private void applyPortraitLayout() {
		if (ViewUtil.isPortraitScreen2(getActivity())) {
			showList(newGamesList);
			hideLists(summaryList);
			hideLists(netGamesList);
		} else {
			showList(newGamesList);
			showList(netGamesList);
			hideLists(summaryList);
		}
	}

	/**
	 * Tablet layout: in portrait it only hides the summary list, leaving the others as they are;
	 * in landscape it shows summary and net games and leaves new games untouched.
	 */
	private void applyLandscapeLayout() {
		if (ViewUtil.isPortraitScreen2(getActivity())) {
			hideLists(summaryList);
		} else {
			showList(summaryList);
			showList(netGamesList);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(R.layout.rank_fragment, null, false);
		newGamesList = (RankListView) rootView.findViewById(R.id.game_list1);
		newGamesList.setHostFragment(this);
		// Only this list gets the loader here; the others receive it in showList.
		newGamesList.setImageLoader(imageLoader);
		newGamesList.setTitle(getString(R.string.rank_list_new_games));
		newGamesList.setStatisCode("ph_zxfb");
		newGamesList.setOnClickListener(this);

		summaryList = (RankListView) rootView.findViewById(R.id.game_list2);
		summaryList.setHostFragment(this);
		summaryList.setTitle(getString(R.string.rank_list_summary_games));
		summaryList.setStatisCode("ph_zb");
		summaryList.setOnClickListener(this);

		netGamesList = (RankListView) rootView.findViewById(R.id.game_list3);
		netGamesList.setHostFragment(this);
		netGamesList.setTitle(getString(R.string.rank_list_net_games));
		netGamesList.setStatisCode("ph_wyb");
		netGamesList.setOnClickListener(this);

		if (ViewUtil.isTablet2(getActivity())) {
			applyLandscapeLayout();
		} else {
			applyPortraitLayout();
		}
		return rootView;
	}

	private static void hideLists(RankListView... lists) {
		for (RankListView list : lists) {
			list.setVisibility(View.GONE);
		}
	}

	private void showList(RankListView list) {
		// Host and loader are set again on every show, so a list first shown here gets its image
		// loader.
		list.setHostFragment(this);
		list.setImageLoader(imageLoader);
		list.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("left_index", newGamesList.getFirstVisiblePosition());
		if (summaryList != null) {
			outState.putInt("center_index", summaryList.getFirstVisiblePosition());
		}
		outState.putInt("right_index", netGamesList.getFirstVisiblePosition());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Nothing loads or restores unless MainActivity.appRunning is set.
		if (MainActivity.appRunning) {
			if (!loaded) {
				loadRankData();
			} else if (savedInstanceState != null) {
				int leftVisible = savedInstanceState.getInt("left_index");
				newGamesList.setSelection(leftVisible);
				if (summaryList != null) {
					int centerVisible = savedInstanceState.getInt("center_index");
					summaryList.setSelection(centerVisible);
				}
				int rightVisible = savedInstanceState.getInt("right_index");
				netGamesList.setSelection(rightVisible);
			}
		}
	}

	private void loadRankData() {
		// All three requests use module "102"; sub category 4 feeds new games, 7 summary and 0 net
		// games, and only the last is flagged as net.
		BrivoViaClientApplication application = (BrivoViaClientApplication) getActivity().getApplication();
		if (application.isNetworkAvailable()) {
			loadList(newGamesList, "102", 4, false);
			loadList(summaryList, "102", 7, false);
			loadList(netGamesList, "102", 0, true);
			loaded = true;
		} else {
			showErrorView();
		}
	}

	private void showErrorView() {
		// The error view goes into R.id.root; its refresh dismisses it and calls loadRankData
		// again, which attaches a new one if still offline.
		ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.root);
		errorView = PageErrorView.attach(parent);
		errorView.setOnRefreshClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.dismiss();
				loadRankData();
			}
		});
	}

	@Override
	public void onResume() {
		Statistics.recordWithArgs("tab_ranking```");
		super.onResume();
	}

	/**
	 * Null lists are skipped; each is capped at 100 items before its request.
	 */
	private void loadList(RankListView adapter, String moduleName, int subCategoryId, boolean isNet) {
		if (adapter != null) {
			adapter.setMaxItemCount(100);
			adapter.loadRankList(rankKey, moduleName, subCategoryId, isNet);
		}
	}

	/**
	 * Each list opens the popup at its own badge view, and only when it has one.
	 */
	public void onClick(View v) {
		if (v == newGamesList) {
			if (newGamesList.getBadgeView() != null) {
				showPopupMenu(newGamesList.getBadgeView());
			}
		} else if (v == summaryList) {
			if (summaryList.getBadgeView() != null) {
				showPopupMenu(summaryList.getBadgeView());
			}
		} else if (v == netGamesList) {
			if (netGamesList.getBadgeView() != null) {
				showPopupMenu(netGamesList.getBadgeView());
			}
		}
	}

	/**
	 * Tablets and phone landscape get two titles (summary, net); phone portrait gets all three. A
	 * new popup replaces popupMenu on each call.
	 */
	private void showPopupMenu(View anchor) {
		Resources resources = getResources();
		if (ViewUtil.isTablet2(getActivity())) {
			tabTitles = new String[] { resources.getString(R.string.rank_list_summary_games), resources.getString(R.string.rank_list_net_games) };
		} else if (ViewUtil.isPortraitScreen2(getActivity())) {
			tabTitles = new String[] { resources.getString(R.string.rank_list_new_games), resources.getString(R.string.rank_list_summary_games), resources.getString(R.string.rank_list_net_games) };
		} else {
			tabTitles = new String[] { resources.getString(R.string.rank_list_summary_games), resources.getString(R.string.rank_list_net_games) };
		}
		popupMenu = createPopupMenu(tabTitles);
		popupMenu.showAsDropDown(anchor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With two titles position 0 shows summary and 1 net games; with three, positions 0 to 2
		// show new, summary and net games.
		if (tabTitles.length == 2) {
			showSelectedTabWide(position);
		} else {
			showSelectedTab(position);
		}
		popupMenu.dismiss();
	}

	/**
	 * Shows one list and hides the other two; positions above 2 change nothing.
	 */
	private void showSelectedTab(int selectedItem) {
		if (selectedItem == 0) {
			newGamesList.setVisibility(View.VISIBLE);
			newGamesList.setBadgeViewVisible();
			netGamesList.setVisibility(View.GONE);
			summaryList.setVisibility(View.GONE);
		} else if (selectedItem == 1) {
			summaryList.setVisibility(View.VISIBLE);
			summaryList.setBadgeViewVisible();
			newGamesList.setVisibility(View.GONE);
			netGamesList.setVisibility(View.GONE);
		} else if (selectedItem == 2) {
			netGamesList.setVisibility(View.VISIBLE);
			netGamesList.setBadgeViewVisible();
			summaryList.setVisibility(View.GONE);
			newGamesList.setVisibility(View.GONE);
		}
	}

	/**
	 * Leaves newGamesList as it is, and marks the badge only for the summary list.
	 */
	private void showSelectedTabWide(int selectedItem) {
		if (selectedItem == 0) {
			summaryList.setVisibility(View.VISIBLE);
			summaryList.setBadgeViewVisible();
			netGamesList.setVisibility(View.GONE);
		} else if (selectedItem == 1) {
			summaryList.setVisibility(View.GONE);
			netGamesList.setVisibility(View.VISIBLE);
		}
	}

	private PopupWindowHelper createPopupMenu(String[] strings) {
		Resources resources = getResources();

		// Height grows per item: with 3 titles, an item height of 40 px and top padding of 10 px
		// give 3 × 40 + 10 = 130 px.
		int height = resources.getDimensionPixelSize(R.dimen.net_game_page_popup_menu_item_min_height) * strings.length
		        + resources.getDimensionPixelSize(R.dimen.net_game_page_popup_menu_padding_top);
		int width = resources.getDimensionPixelSize(R.dimen.net_game_page_popup_menu_item_width);
		PopupWindowHelper popupMenu = new PopupWindowHelper(getActivity(), R.layout.net_game_pop_menu_view, width, height);
		ListView listView = (ListView) popupMenu.getContentView().findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, strings));
		listView.setOnItemClickListener(this);
		return popupMenu;
	}
}
