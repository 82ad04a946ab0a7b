/*
 * Shows a subject page: a header image with colors and one grid of games per module. newInstance
 * packs the title, module list names, data key and statistics code into the arguments, and
 * onCreate reads them back. onActivityCreated registers as GameItemManager listener and pushes the
 * request. On completion a DecodeGameItemsTask decodes every list: names[0] yields key/value pairs
 * in dataValues that set the header style and module titles in styleValues, and each other list
 * appends a grid to contentLayout. Errors show a PageErrorView whose refresh retries.
 * onDestroyView unregisters, cancels decoding and releases images and adapters.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.datasource.BaseListAction;
import cn.brivovia.gamemanagerhd.action.datasource.SubjectListAction;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadClickListener;
import cn.brivovia.gamemanagerhd.fragment.util.GameItemBaseAdapter;
import cn.brivovia.gamemanagerhd.fragment.util.GameListAdapter;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专题的游戏列表
 */
public class SubjectGameListFragment extends Fragment implements AdapterView.OnItemClickListener, GameItemManager.GameItemListener {
	/**
	 * 图片加载器
	 */
	protected ImageAsyncLoader imageLoader;

	/**
	 * Root view, kept across onCreateView calls so the layout is inflated only once per fragment
	 * instance.
	 */
	protected View headerView;
	private Context appContext;
	protected View mainLayout;
    //加载错误提示View
    private PageErrorView errorView;

	protected ViewGroup contentLayout;
	protected ImageView topBarImage;

	/**
	 * styleValues maps a slot name plus "101" to a module title string; dataValues holds the
	 * header list's key/value pairs.
	 */
	private HashMap<String, String> styleValues = new HashMap<String, String>();
	private HashMap<String, String> dataValues = new HashMap<String, String>();

	private String[] moduleNames;
	private String title;
	private DataKey dataKey;

	private String statisCode;
	/**
	 * Decoding task, cancelled in onDestroyView if still running.
	 */
	private AsyncTask loadTask;

	/**
	 * Keys looked up in dataValues.
	 */
	static class SubjectKeys {
		static String ID = "id";
		static String NAME = "name";
		static String PICTURE = "picture";
		static String PICTURE_EX = "picture_ex";

		static String BG = "bg";
		static String GAME_LABEL_COLOR = "game_label_color";
		static String GAME_SMALL_LABEL_COLOR = "game_small_label_color";
		static String GAME_LIST_COUNT = "game_list_count";
		static String GAME_LIST_LABEL_COLOR = "game_list_label_color";
		static String GAME_LIST_SMALL_LABEL_COLOR = "game_list_small_label_color";
		static String GAME_LIST_ID = "game_list_id";
		static String GAME_LIST_NAME = "game_list_name";
	}

	/**
	 * Accepts only a SubjectListAction and throws IllegalArgumentException for anything else;
	 * module names come from getLastParts, with names[0] being the header list.
	 */
	public static SubjectGameListFragment newInstance(String title, BaseListAction dataSource, Uri uri, String statisCode) {
		SubjectGameListFragment item = new SubjectGameListFragment();
		if (dataSource instanceof SubjectListAction) {
			SubjectListAction subjectDataSource = (SubjectListAction) dataSource;
			DataKeyWithParams dm = subjectDataSource.createFragment(uri).createParams(BusinessConst.DataStoreKeys.SUBJECT_GAME_LIST, 0, 0);
			String[] names = subjectDataSource.getLastParts();
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putStringArray("module_name", names);
			bundle.putSerializable("datakey", dm);
			bundle.putString("statis_code", statisCode);
			item.setArguments(bundle);

		} else {
			throw new IllegalArgumentException(
					"dataSource must be sub-class of SubjectListDataSource");
		}

		return item;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Without arguments these fields stay null.
		if (bundle != null) {
			title = bundle.getString("title");
			dataKey = (DataKey) bundle.getSerializable("datakey");
			moduleNames = bundle.getStringArray("module_name");
			statisCode = bundle.getString("statis_code");
		}
		// Application context, used for the grid adapters and the display metrics.
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new loader is made per view creation, because onDestroyView releases and nulls it.
		imageLoader = new ImageAsyncLoader(getActivity());
		if (null == headerView) {

			headerView = getActivity().getLayoutInflater().inflate(R.layout.subject_game_list_fragment_view, null);

			mainLayout = headerView.findViewById(R.id.layout_main);
			contentLayout = (ViewGroup) headerView.findViewById(R.id.layout_content);
			topBarImage = (ImageView) headerView.findViewById(R.id.iv_top_bar);
		}
		return headerView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar ab = getActivity().getActionBar();
		// Empties the action bar title.
		ab.setTitle("");

		requestData();
	}

	protected void requestData() {
		// The listener is registered before the request, so the completion callback reaches this
		// fragment.
		GameItemManager.getInstance().setGameItemListener(dataKey, this);
		GameItemManager.getInstance().pushRequest(dataKey, true, true, true);
	}

	@Override
	public void onDataUpdate(DataKey dataKey) {

	}

	@Override
	public void onRequestError(DataKey dataKey) {
        //显示加载错误的页面
        errorView = PageErrorView.show((ViewGroup) mainLayout);
        errorView.setOnRefreshClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				//点击“刷新”
                errorView.dismiss();
                requestData();
            }
        });

	}

	@Override
	public void onRequestComplete(DataKey dataKey) {
		// A completion that arrives while the fragment is not visible is dropped, and nothing is
		// loaded.
		if (isVisible()) {
			loadSubjectData(dataKey, moduleNames);
		}
	}

	private void loadSubjectData(DataKey dataKey, final String[] names) {
		// Every module list after names[0] is decoded with the item keys of type "101"; names[0]
		// is given no keys in this map.
		String[] itemKeys = BusinessConst.keysOf("101");
		Map<String, String[]> itemsMap = new HashMap<String, String[]>(
				names.length);

		for (int i = 1; i < names.length; i++) {
			itemsMap.put(names[i], itemKeys);
		}

		loadTask = new DecodeGameItemsTask(dataKey, itemsMap) {

			@Override
			protected void onItemsLoaded(String listName, List<GameItem> items) {
				// The header list fills dataValues and applies the header style; every other list
				// adds one grid, in the order lists arrive.
				if (names[0].equals(listName)) {
					String[] keys = BusinessConst.keysOf(listName);
					storeItemValues(items, keys);
					applyHeaderStyle();
				} else {
					addModuleGrid(listName, items);
				}
			}

			@Override
			protected void onItemsReady() {

			}

		}.execute(names);

	}

	/**
	 * Each item gives one dataValues pair, with the name from keys[1] and the value from keys[2];
	 * later duplicates overwrite earlier ones. An empty list returns before styles are built.
	 */
	private void storeItemValues(List<GameItem> items, String[] keys) {
		int len = items.size();
		if (len == 0) {
			return;
		}
		if (keys.length < 2) {
			throw new IllegalArgumentException("arg paramKeys length less than 2 ! Please review your code !");
		}
		for (int i = 0; i < len; i++) {
			GameItem item = items.get(i);
			String kk = item.getStringValue(keys[1]);
			String val = item.getStringValue(keys[2]);
			dataValues.put(kk, val);
		}
		buildModuleStyles();
	}

	/**
	 * Splits game_list_name into per-slot module titles in styleValues.
	 */
	private void buildModuleStyles() {
		String name = dataValues.get(SubjectKeys.GAME_LIST_NAME);
		if (name == null) {
			return;
		}

		String countstr = dataValues.get(SubjectKeys.GAME_LIST_COUNT);
		// A missing, non-numeric or below-2 count, or a name without ';', puts the whole name into
		// the first slot.
		if (TextUtils.isEmpty(countstr) || !TextUtils.isDigitsOnly(countstr)|| (Integer.parseInt(countstr)<2)
				|| !name.contains(";")) {
			styleValues.put(SubjectListAction.SLOT_NAMES[0] + "101", name);
			return;
		}

		String[] arrName = name.split(";");
		if (arrName == null) {
			return;
		}
		int len = arrName.length;
		// Pieces are assigned only when their count is below the number of slots; otherwise none
		// are stored. Count "2" with name "Hot,New;Classic" gives slot 0 "Hot,New" and slot 1
		// "Classic".
		if(len==0||len>=SubjectListAction.SLOT_NAMES.length){
			return;
		}
		String newName = null;
		for (int i = 0; i < len; i++) {
			newName = SubjectListAction.SLOT_NAMES[i] + "101";
			styleValues.put(newName, arrName[i]);
		}
	}

	private void applyHeaderStyle() {
		// The picture size is set before loading; picture_ex colors the top bar, and bg colors
		// both the content and the header.
		String val = dataValues.get(SubjectKeys.PICTURE);
		if (val != null) {
			adjustImageSize();
			if(imageLoader!=null){
				imageLoader.loadImage(val, topBarImage);
			}
		}

		val = dataValues.get(SubjectKeys.PICTURE_EX);
		if (val != null) {
			applyColor(topBarImage, val);
		}

		val = dataValues.get(SubjectKeys.BG);
		if (val != null) {
			applyColor(contentLayout, val);
			applyColor(headerView, val);
		}
	}

	/**
	 * Sizes the header image from the screen: on screens narrower than 2048 each side is scaled by
	 * its ratio to 2048×1536. A 1024×768 screen gives (1024/2048)×1024 = 512 and (768/1536)×768 =
	 * 384.
	 */
	private void adjustImageSize() {
		Context context = appContext;
		double srcw = 2048.0;
		double srch = 1536.0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		if (dm.widthPixels < srcw) {
			int w = (int) (((double) dm.widthPixels / srcw) * dm.widthPixels);
			int h = (int) (((double) dm.heightPixels / srch) * dm.heightPixels);
			if(imageLoader!=null){
				imageLoader.setImageSize(w, h);
			}
		} else {
			if(imageLoader!=null){
				imageLoader.setImageSize(dm.widthPixels, dm.heightPixels);
			}
		}
	}

	/**
	 * TextViews get a text color, other views a background color; a parse failure, including a
	 * null string, is logged and the view is left unchanged.
	 */
	private void applyColor(View view, String colorAttr) {
		int color;
		try {
			color = Color.parseColor(colorAttr.trim());
			if (view instanceof TextView) {
				((TextView) view).setTextColor(color);
			} else {
				view.setBackgroundColor(color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addModuleGrid(String name, List<GameItem> items) {
		// Each module gets its own inflated grid layout, appended below the earlier ones.
		View layout = getActivity().getLayoutInflater().inflate(R.layout.subject_game_gird_view, null);
		TextView mainTitle = (TextView) layout.findViewById(R.id.tv_main_title);
		TextView subTitle = (TextView) layout.findViewById(R.id.tv_sub_title);

		bindModuleTitles(name, mainTitle, subTitle);

		GridView gridView = (GridView) layout.findViewById(R.id.gv_view);
		String labelColor = dataValues.get(SubjectKeys.GAME_LIST_LABEL_COLOR);
		String summaryColor = dataValues.get(SubjectKeys.GAME_LIST_SMALL_LABEL_COLOR);
		// The label colors come from dataValues and may be null; applyColor absorbs that.
		GameItemBaseAdapter adapter = new GameGridAdapter(appContext, items, labelColor, summaryColor);

		adapter.setImageLoader2(imageLoader);
		adapter.setDownloadClickListener(
				new DownloadClickListener(this, dataKey, name, statisCode));
		adapter.setBackgroundDrawable(getResources().getDrawable(R.drawable.grid_selector));
		gridView.setAdapter(adapter);
		contentLayout.addView(layout);
    }

	private void bindModuleTitles(String name, TextView mainTitle, TextView subTitle) {
		// Titles are keyed by list name; without an entry the layout's own title views are left as
		// they are.
		String titleVal = styleValues.get(name);
		if (titleVal == null) {
			return;
		}
		String mainTitleText = null;
		String mainTitleColor = null;
		String subTitleText = null;
		String subTitleColor = null;
		// The ASCII comma is used when present, otherwise the full-width one. "Top picks,Weekly"
		// gives main title "Top picks" and subtitle "Weekly", each in its own color.
		boolean isContainDiliter = titleVal.contains(",");
        boolean isContainDiliter2 = titleVal.contains("，");
        if (isContainDiliter || isContainDiliter2) {
			String[] text = null;
            if (isContainDiliter) {
                text = titleVal.split(",");
            } else {
                text = titleVal.split("，");
            }
			if(text!=null && text.length>0){
				mainTitleText = text[0];
				mainTitleColor = dataValues.get(SubjectKeys.GAME_LABEL_COLOR);
				setTextWithColor(mainTitle, mainTitleText, mainTitleColor);
				if(text.length>1){
					subTitleText = text[1];
					subTitleColor=dataValues.get(SubjectKeys.GAME_SMALL_LABEL_COLOR);
					setTextWithColor(subTitle,subTitleText,subTitleColor);
				}
			}
		} else {
			mainTitleText=titleVal;
			mainTitleColor = dataValues.get(SubjectKeys.GAME_LABEL_COLOR);
			setTextWithColor(mainTitle, mainTitleText, mainTitleColor);
		}
	}

	private void setTextWithColor(TextView time, String text, String color) {
		// Empty text leaves the view untouched; only non-empty text is set, colored and made
		// visible.
		if (!"".equals(text)) {
			time.setText(text);
			if (color != null) {
				applyColor(time, color);
			}
			time.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering first keeps a late completion from reaching the torn-down views; a running
		// decode is cancelled.
		GameItemManager.getInstance().removeGameItemListener(dataKey);
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}

		topBarImage.setImageBitmap(null);
		topBarImage.setBackgroundDrawable(null);

		// Header image callbacks check imageLoader for null, since it is released and nulled here.
		imageLoader.release();
		imageLoader = null;

		// Adapters of direct GridView children are cleared before all children are removed.
		int childCount = contentLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = contentLayout.getChildAt(i);
			if (view instanceof GridView) {
				((GridView) view).setAdapter(null);
			}
		}
		contentLayout.removeAllViews();
	}

	/**
	 * Delegates to the clicked cell's own click handling, so the view must be a
	 * GamePromptItemView.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		((GamePromptItemView) view).onClick(view);
	}

	/**
	 * Grid adapter that, after the base binding, gives each cell a transparent background and
	 * applies the module's title and summary colors.
	 */
	class GameGridAdapter extends GameListAdapter {
		private String labelColor;
		private String smallLabelColor;

		public GameGridAdapter(Context context, List<GameItem> dataList,
				String color1, String color2) {
			super(context, dataList, null, null);
			labelColor = color1;
			smallLabelColor = color2;
		}

		@Override
		protected void bindItemView(GamePromptItemView useViewTag) {
			super.bindItemView(useViewTag);
			useViewTag.setBackgroundColor(useViewTag.getResources()
					.getColor(android.R.color.transparent));
			applyColor(useViewTag.getTitleView(), labelColor);
			applyColor(useViewTag.getSummaryView(), smallLabelColor);
		}
	}

}
