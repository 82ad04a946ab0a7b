/*
 * A paged grid that fills up to three adapters from one combined network request and retries once
 * when any list is still short of a page. startFetchData waits for a non-zero width, computes the
 * page size and lets the load strategy fill three index-aligned lists: request types, requests and
 * target adapters. onRequestComplete adds the URLs as a fourth list in the same order, decodes
 * each response and routes its items to the adapter at the matching index. finishLoad either
 * clears those lists and updates the page indicator, or sets retrying and fetches again.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.BaseAdapter;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataRequest;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.HttpRequestHelper;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespState;
import cn.brivovia.gamemanagerhd.fragment.gift.ExpectPromptAdapter;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftActionHandler;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftPromptAdapter;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.adapter.OpenBetaAdapter;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadClickListener;
import cn.brivovia.gamemanagerhd.fragment.util.GiftItemClickListener;
import cn.brivovia.gamemanagerhd.ui.CustomPageGridView;
import cn.brivovia.gamemanagerhd.ui.indicator.NumberPageIndicator;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 扩展{@link CustomPageGridView}，支持从网络加载数据
 *
 */
public class NetGamePageGridView extends CustomPageGridView implements GameItemManager.GameItemListener {

	private static final String TAG = "NetGamePageGridView";

	public NetGamePageGridView(Context context) {
		super(context);
		initItemWidth();
	}

	public NetGamePageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initItemWidth();
	}

	public NetGamePageGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initItemWidth();
	}

	private void initItemWidth() {
		setItemWidthResId(R.dimen.item_min_width);
	}

	private GiftPromptAdapter kaAdapter;
	private ExpectPromptAdapter giftAdapter;
	private OpenBetaAdapter eventAdapter;

	/**
	 * Each adapter is built only on the first call, so the adapters and their items persist across
	 * refetches and a retry appends to what was already loaded.
	 */
	private void initAdapters() {
		initGiftAdapter();
		initKaAdapter();
		initEventAdapter();
	}

	/**
	 * Chooses the load strategy as a side effect, from CommonUtil.hasDeviceIdentity;
	 * startFetchData and onRequestComplete dereference loadStrategy, so this override must have
	 * run before any fetch.
	 */
	@Override
	protected int getLayoutResId() {
		if (CommonUtil.hasDeviceIdentity(getContext())) {
			loadStrategy = new KaLoadStrategy();
		} else {
			loadStrategy = new BasicLoadStrategy();
		}
		return super.getLayoutResId();
	}

	@Override
	protected void initIndicator() {
		super.initIndicator();
		if (pageIndicator != null) {
			NumberPageIndicator indicator = (NumberPageIndicator) pageIndicator;
			indicator.setNeedNumberOnSelected(true);

			Resources res = getResources();
			indicator.setNumberTextColor(res.getColor(R.color.page_indicator_text_color));
			indicator.setNumberTextSize(res.getDimensionPixelSize(R.dimen.page_indicator_text_size));
		}
	}

	/**
	 * The request lists get capacity requestCount + 1 = 3, the most requests one fetch can add.
	 */
	private final int requestCount = 2;
	private List<DataRequest> requests = new ArrayList<DataRequest>(requestCount + 1);
	private List<String> urls = new ArrayList<String>(requestCount + 1);
	private List<String> types = new ArrayList<String>(requestCount + 1);

	/**
	 * Set when a fetch is asked for before layout; onSizeChanged replays it once a positive width
	 * arrives.
	 */
	private boolean pendingLoad = false;
	private int pageSize;
	private List<BaseAdapter> adapters = new ArrayList<BaseAdapter>(requestCount + 1);

	/**
	 * 根据表格能显示的item数量，计算总每页的条目数
	 */
	public void startFetchData() {
		// Column and row counts need a measured width, so the fetch is deferred until
		// onSizeChanged.
		if (getWidth() == 0) {
			pendingLoad = true;
			return;
		}
		// e.g. 4 columns and 2 rows give a page size of 8, the item count asked for in each
		// request.
		pageSize = getColumnCount() * getRowCount();
		// 每次被调用都需要初始化adapters，否则adapter与请求无法保持一致性
		initAdapters();

		// 清空并重新填充请求相关容器
		adapters.clear();
		// Only the per-fetch lists are cleared, not the adapters' contents; urls is rebuilt later
		// in onRequestComplete.
		types.clear();
		requests.clear();

		// Adds one aligned entry to types, requests and adapters for each list still short of
		// pageSize; if none is short, all three lists stay empty.
		loadStrategy.requestData();

		showLoading();
		// 发出组合请求
		HttpRequestHelper.doCombineRequest(requests, this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// post runs startFetchData on a later turn of the message loop instead of inside the size
		// callback; pendingLoad is cleared first so repeated size changes queue it only once.
		if (pendingLoad && w > 0) {
			Log.i(TAG, "Has pending operation, post startFetchData()");
			pendingLoad = false;
			post(new Runnable() {

				@Override
				public void run() {
					startFetchData();
				}
			});
		}
	}

	/**
	 * True only during the single retry pass; it switches every request flag from 1 to 2, skips
	 * showData in onRequestComplete and makes finishLoad stop.
	 */
	private boolean retrying = false;

	private DataRequest createKaRequest(int pageSize) {
		String topic = BusinessConst.URL_GET_LAST_KA_LIST;
		int flag;
		if (retrying) {
			flag = 2;
		} else {
			flag = 1;
		}
		// The flag is 1 on the first pass and 2 while retrying; each request asks for a full
		// pageSize however many items the adapter already holds.
		DataRequest request = HttpRequestHelper.generalDataRequest(topic, flag, pageSize);
		// 请求参数
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("categeryId", "0");// 全部
		request.setParams(params);
		return request;
	}

	private DataRequest createExpectRequest(int pageSize) {
		String topic = BusinessConst.URL_EXPECT_LIST;
		int flag;
		if (retrying) {
			flag = 2;
		} else {
			flag = 1;
		}
		DataRequest request = HttpRequestHelper.generalDataRequest(topic, flag, pageSize);
		// 请求参数
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rankTag", "xyqdb");// 新游曝光
		request.setParams(params);
		return request;
	}

	private DataRequest createTypeRequest(int pageSize, int type) {
		String topic = BusinessConst.URL_GET_GAME_LAST_BY_TYPE;
		int flag;
		if (retrying) {
			flag = 2;
		} else {
			flag = 1;
		}
		DataRequest request = HttpRequestHelper.generalDataRequest(topic, flag, pageSize);
		// 请求参数
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", String.valueOf(type)); // 活动
		params.put("startDay", String.valueOf(-4));// 开始日期
		params.put("period", String.valueOf(7));// 一周
		request.setParams(params);
		return request;
	}

	/**
	 * Empty; only request completion and errors drive this view.
	 */
	@Override
	public void onDataUpdate(DataKey key) {
	}

	@Override
	public void onRequestComplete(final DataKey key) {
		// Adapters are attached to the grid only on the first pass; on a retry they are already
		// attached and just receive more items.
		if (!retrying) {
			loadStrategy.showData();
		}
		urls.clear();
		// Rebuilt from requests in order, so urls[i] lines up with types[i] and adapters[i].
		for (DataRequest req : requests) {
			urls.add(req.getUrl());
		}

		// If the lengths differ the lists cannot be paired, so the load ends with the error view
		// instead of decoding.
		if (urls.size() != types.size()) {
			Log.w(TAG, "Unexpected state: urls.size()=" + urls.size() + ", types.size()=" + types.size());
			hideLoading();
			showError();
		} else {
			String[] urlArray = urls.toArray(new String[urls.size()]);
			HashMap subUrlsWithForms = new HashMap();
			for (int i = 0; i < urlArray.length; i++) {
				// Each sub-URL maps to the keys for its request type, which the decode task
				// receives for that URL's response.
				subUrlsWithForms.put(urlArray[i], BusinessConst.keysOf(types.get(i)));
			}
			new DecodeGameItemsTask(key, subUrlsWithForms) {

				@Override
				protected void onItemsLoaded(String url, List<GameItem> items) {
					deliverGames(url, items);
				}

				@Override
				protected void onItemsReady() {
					finishLoad();
				}
			}.execute(urlArray);
		}
	}

	/**
	 * 将一份DataRequest中的游戏项列表填入与该url对应的Adapter中
	 */
	@SuppressWarnings("unchecked")
	private void deliverGames(String url, List<GameItem> data) {
		// URLs not in the current list, or past the end of the adapter list, are ignored.
		final int pos = urls.indexOf(url);
		final int count = data.size();
		if (pos < 0 || pos >= adapters.size()) {
			return;
		}

		BaseAdapter adapter = adapters.get(pos);
		if (adapter instanceof GiftPromptAdapter) {
			((GiftPromptAdapter) adapter).addItems(data);
		} else if (adapter instanceof OpenBetaAdapter) {
			// Event items are appended in reverse order: A, B, C arrive and C, B, A are appended.
			List<GameItem> list = new ArrayList<GameItem>();
			for (int i = 0; i < count; i++) {
				list.add(data.get(count - 1 - i));
			}
			((OpenBetaAdapter) adapter).appendItems(list);
		} else if (adapter instanceof ExpectPromptAdapter) {
			((ExpectPromptAdapter) adapter).addItems(data);
		}
		// Runs for whatever adapter sits at that index, including one that matched none of the
		// three types.
		adapter.notifyDataSetChanged();
	}

	private void initEventAdapter() {
		if (eventAdapter == null) {
			final OpenBetaAdapter eventAdapter = new OpenBetaAdapter(getContext(), 200,
					R.drawable.grid_layouted_selector);
			eventAdapter.setImageLoader(imageLoader);
			eventAdapter.setDownloadClickListener(new DownloadClickListener(fragment, null, null, "sy_wy"));
			eventAdapter.setBackground(getResources().getDrawable(R.drawable.grid_layouted_selector));
			this.eventAdapter = eventAdapter;
		}
	}

	private void initKaAdapter() {
		if (kaAdapter == null) {
			final GiftPromptAdapter kaAdapter = new GiftPromptAdapter(getContext());
			kaAdapter.setImageLoader(imageLoader);
			kaAdapter.setBackground(getResources().getDrawable(R.drawable.grid_layouted_selector));
			kaAdapter.setActionClickListener(new GiftActionHandler(fragment, "sy_wy"));
			this.kaAdapter = kaAdapter;
		}
	}

	private void initGiftAdapter() {
		if (giftAdapter == null) {
			final ExpectPromptAdapter giftAdapter = new ExpectPromptAdapter(getContext());
			giftAdapter.setImageLoader(imageLoader);
			giftAdapter.setBackground(getResources().getDrawable(R.drawable.grid_layouted_selector));
			giftAdapter.setActionClickListener(new GiftItemClickListener(fragment, null, null, "wy_xyqd"));
			this.giftAdapter = giftAdapter;
		}
	}

	/**
	 * A list is requested only when its adapter holds fewer than pageSize items, e.g. pageSize 8
	 * with 5 items gives needOverflow 3 and queues a request, while 8 or more skips it. The type,
	 * request and adapter are appended together to keep the lists aligned.
	 */
	private void addKaRequest() {
		int needOverflow = pageSize;
		if (kaAdapter != null) {
			needOverflow = pageSize - kaAdapter.getCount();
		}
		if (needOverflow > 0) {
			types.add("ka_lastest_info");
			requests.add(createKaRequest(pageSize));
			adapters.add(kaAdapter);
		}
	}

	/**
	 * Same rule as addKaRequest, applied to the expect list.
	 */
	private void addCategoryRequest() {
		int needOverflow = pageSize;
		if (giftAdapter != null) {
			needOverflow = pageSize - giftAdapter.getCount();
		}
		if (needOverflow > 0) {
			types.add("game_categoryRank_getGameList");
			requests.add(createExpectRequest(pageSize));
			adapters.add(giftAdapter);
		}
	}

	/**
	 * Same rule, applied to the event list, with 2 sent as the request's type parameter.
	 */
	private void addEventRequest() {
		int needOverflow = pageSize;
		if (eventAdapter != null) {
			needOverflow = pageSize - eventAdapter.getCount();
		}
		if (needOverflow > 0) {
			types.add("game.event.listByType");
			requests.add(createTypeRequest(pageSize, 2));// type2：活动事件
			adapters.add(eventAdapter);
		}
	}

	/**
	 * 完成加载
	 */
	private void finishLoad() {
		// startFetchData is called again only from here, and the retry pass arrives with retrying
		// true and always takes the cleanup branch, so there is at most one retry.
		loadStrategy.reset();
		if (retrying || allAdaptersFull()) {
			retrying = false;
			requests.clear();
			types.clear();
			adapters.clear();
			urls.clear();
			hideLoading();
			// The indicator is reset to the first page only when there is at least one page.
			if(getPageCount() > 0 && pageIndicator != null) {
				pageIndicator.setItemCount(getPageCount());
				pageIndicator.setCurrentItem(0);
			}
		} else {		
			Log.w(TAG, "Miss some gameItem, pending retry fetching data");
			retrying = true;
			startFetchData();
		}
	}

	private boolean allAdaptersFull() {
		// 判断条件：每一个adapter的容量都大于或等于pageSize时，则认为满了
		boolean fulled = true;
		// The ka adapter counts only under KaLoadStrategy, because BasicLoadStrategy never
		// requests it; a null adapter counts as full.
		if (loadStrategy instanceof KaLoadStrategy && kaAdapter != null && kaAdapter.getCount() < pageSize) {
			fulled = false;
		}
		if (fulled && giftAdapter != null && giftAdapter.getCount() < pageSize) {
			fulled = false;
		}
		if (fulled && eventAdapter != null && eventAdapter.getCount() < pageSize) {
			fulled = false;
		}
		return fulled;
	}

	/**
	 * Ends the load with the error view; the key is cast to DataRequest to read its response
	 * state, which may be null.
	 */
	@Override
	public void onRequestError(final DataKey key) {
		hideLoading();
		showError();
		
		RespState state = ((DataRequest) key).getState();
		if (state != null) {
			Log.e(TAG, "onRequestError: " + state.msg + ", key=" + key.getUrl());
		} else {
			Log.e(TAG, "onRequestError: key=" + key.getUrl());
		}
	}

	/**
	 * requestData queues requests, showData attaches adapters and refreshes pages on the first
	 * completed pass, and reset runs at the start of finishLoad.
	 */
	interface LoadStrategy {

		void requestData();

		void showData();

		void reset();
	}

	/**
	 * Queues only the expect and event lists; the ka adapter is never requested or attached.
	 */
	class BasicLoadStrategy implements LoadStrategy {

		@Override
		public void requestData() {
			addCategoryRequest();// 新游曝光
			addEventRequest();// 活动活动
		}

		@Override
		public void showData() {
			addAdapter(giftAdapter);
			addAdapter(eventAdapter);
			updatePages();
		}

		@Override
		public void reset() {
		}
	}

	/**
	 * Adds the ka list; requests go in the order expect, ka, event, while adapters are attached in
	 * the order expect, event, ka.
	 */
	class KaLoadStrategy implements LoadStrategy {

		@Override
		public void requestData() {
			addCategoryRequest();// 新游曝光
			addKaRequest();// ka
			addEventRequest();// 活动活动
		}

		@Override
		public void showData() {
			addAdapter(giftAdapter);
			addAdapter(eventAdapter);
			addAdapter(kaAdapter);
			updatePages();
		}

		@Override
		public void reset() {
		}
	}

	/**
	 * Assigned only in getLayoutResId.
	 */
	private LoadStrategy loadStrategy;
}
