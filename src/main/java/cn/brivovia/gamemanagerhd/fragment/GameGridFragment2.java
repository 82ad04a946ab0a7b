/*
 * Shows a paged grid of ad or subject items from the AD_LIST data store and opens an item's link
 * page when it is tapped. onCreate reads the ad position id from the arguments, onCreateView
 * builds the grid and the image loader, and onActivityCreated installs an AdGridAdapter that loads
 * twelve items per page. The adapter reports back through the page callbacks. The first page
 * drives a full-screen loading view and later pages a small progress bar. A first page with no
 * items puts up an error view, and its refresh button starts over with a new adapter.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.PageGameItemAdapter;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.FlexibleGridView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

public class GameGridFragment2 extends Fragment implements AdapterView.OnItemClickListener, PageGameItemAdapter.Listener {

	private FlexibleGridView gridView;
	private ProgressBar progressBar;
	private ImageAsyncLoader imageLoader;
	/**
	 * Covers the grid until the first non-empty page arrives. It is then removed from the
	 * container and set to null for good.
	 */
	private View loadingView;
	private PageErrorView errorView;
	private FrameLayout container;

	/**
	 * Ad position passed to the data request; it stays 0 unless onCreate finds an "adposid"
	 * argument.
	 */
	private int adPosId = 0;

	public static GameGridFragment2 newInstance() {
		return newInstance(BusinessConst.DEFAULT_ADPOSID_SUBJECT);
	}

	/**
	 * The value is kept in the argument bundle, not only a field, so it is still there when the
	 * framework re-creates the fragment.
	 */
	public static GameGridFragment2 newInstance(int adPosId) {
		GameGridFragment2 f = new GameGridFragment2();
		Bundle args = new Bundle();
		args.putInt("adposid", adPosId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// A missing key also gives 0.
			adPosId = args.getInt("adposid", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageLoader = new ImageAsyncLoader(getActivity());
		// Inflated without a parent, so the returned FrameLayout is the root itself; the error
		// view is later attached to it and the loading view removed from it.
		this.container = (FrameLayout) inflater.inflate(R.layout.game_grid_fragment, null);
		gridView = (FlexibleGridView) this.container.findViewById(R.id.game_gridview);
		gridView.setOnItemClickListener(this);
		// Each column is one subject width plus horizontal padding on both sides, e.g. 200 px plus
		// 2 × 8 px gives 216 px. AUTO_FIT then fits as many such columns as the grid width holds.
		gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.subject_width) + 2
				* getResources().getDimensionPixelOffset(R.dimen.item_padding_horizontal));
		gridView.setNumColumns(GridView.AUTO_FIT);
		progressBar = (ProgressBar) this.container.findViewById(R.id.progress);
		loadingView = this.container.findViewById(R.id.loading);
		return this.container;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter's constructor takes an inflater from getActivity(), so it is built here,
		// once the activity exists.
		loadAdapter();
		getActivity().getActionBar().setTitle("");
	}

	private void loadAdapter() {
		// A fresh adapter is built on every call, so a retry from the error view starts again at
		// the first page.
		AdGridAdapter adapter = new AdGridAdapter(adPosId);
		adapter.setPageSize(12);
		adapter.setListener(this);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The loader is released and dropped, and the adapter detached from the grid, because
		// onCreateView and onActivityCreated rebuild both.
		imageLoader.release();
		imageLoader = null;
		gridView.setAdapter(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AdGridAdapter adapter = (AdGridAdapter) parent.getAdapter();
		GameItem adItem = (GameItem) adapter.getItem(position);
		// A position with no item makes the tap do nothing.
		if (adItem != null) {
			int subId = adItem.getIntValue("id");
			String url = adItem.getStringValue("alink");
			String title = adItem.getStringValue("title");
			// Two statistics records: the topic id inside a backtick-separated event string, then
			// the tab marker "zt". The same marker is also passed below as the page's stat tag.
			Statistics.recordWithArgs("detail_topic`" + subId + "``");
			Statistics.recordWithArgs("tab_index", "zt");
			ActionDispatcher.getInstance().showPageWithTitleAndStat(getFragmentManager(), url, title, "zt");
		}
	}

	/**
	 * Left empty; the UI reacts to the per-page callbacks below instead.
	 */
	@Override
	public void onLoadStarted(PageGameItemAdapter adapter) {
	}

	@Override
	public void onLoadFinished(PageGameItemAdapter adapter, boolean ended) {
	}

	@Override
	public void onPageLoadStarted(PageGameItemAdapter adapter, int position) {
		// Position 0 is the first page. The null check covers a first page that starts after the
		// loading view has already been removed.
		if (position == 0) {
			if (loadingView != null)
				loadingView.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageLoadDone(PageGameItemAdapter adapter, int position, int count) {
		if (position == 0) {
			// Only a first page with no items (an error or an empty answer) shows the retry view.
			// Any other count drops the loading view for good.
			if (count == 0) {
				showErrorView();
			} else {
				// Removing the view and dropping the reference makes later first-page starts skip
				// it.
				container.removeView(loadingView);
				loadingView = null;
			}
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showErrorView() {
		// The refresh handler detaches this error view before loadAdapter runs. A new empty first
		// page then attaches a fresh error view instead of stacking one on a visible view.
		errorView = PageErrorView.attach(container);
		errorView.setOnRefreshClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.detach();
				loadAdapter();
			}
		});
	}

	/**
	 * Non-static, so it uses the fragment's imageLoader and getActivity() directly.
	 */
	private class AdGridAdapter extends PageGameItemAdapter {

		private LayoutInflater inflater;

		public AdGridAdapter(int adPosId) {
			// Requests the ad-list store with the fixed "201" argument and a params provider built
			// from the ad position id.
			super(BusinessConst.DataStoreKeys.AD_LIST, "201", new ParamsProvider.DefaultParamsProvider(adPosId));
			this.inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public View createItemView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			// Holder pattern: a new row is inflated and tagged only when nothing is recycled. A
			// recycled row reuses its tagged holder and skips findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.subject_item_with_title, null);
				holder = new ItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			GameItem gameItem = (GameItem) getItem(position);
			// With no item, the row keeps whatever a recycled view last showed.
			if (gameItem != null) {
				String logoUrl = gameItem.getStringValue("logo");
				imageLoader.loadImage(logoUrl, holder.logoView);
				String title = gameItem.getStringValue("title");
				holder.titleView.setText(title);
			}

			return convertView;
		}

		@Override
		public View createFooterView(int position, View convertView, ViewGroup parent) {
			// The loading stub is built once and then reused as the recycled footer.
			if (convertView == null) {
				convertView = new LoadingStubView(getActivity());
			}
			return convertView;
		}

		private class ItemViewHolder {

			ImageView logoView;
			TextView titleView;

			private ItemViewHolder(View convertView) {
				logoView = (ImageView) convertView.findViewById(R.id.imageView);
				titleView = (TextView) convertView.findViewById(R.id.title);
			}
		}
	}
}
