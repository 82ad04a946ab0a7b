/*
 * Shows the network-game page. A tab group chooses between the expect, gift and beta lists in a
 * sticky-header grid, and gift types also show a pane of installed games (a grid in portrait, a
 * list in landscape). The arguments carry a title and a req_type. onViewCreated maps req_type to a
 * tab id, and onActivityCreated creates the image loader and NetGameAdapterProvider and binds the
 * first adapters. After that, each tab change runs through onCheckedChanged into bindAdapter (main
 * grid) and applyType (installed pane). A popup on the chooser button picks one of four gift
 * subtypes; the choice is stored in giftType and applied by re-checking the gift tab after a short
 * delay.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.LoadingDialog;
import cn.brivovia.gamemanagerhd.fragment.MyGame.PopupWindowHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.ExpectPromptItemView;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.NetGameAdapterProvider.ReqType;
import cn.brivovia.gamemanagerhd.fragment.gift.NoResultFragment;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.ui.stickygridheaders.StickyGridHeadersGridView;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.ViewUtil;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

/**
 * 首页，“网游” - 网游礼包，专辑，公测，预约列表
 * 
 * 
 */
public class NetGameFragment extends NoResultFragment implements View.OnClickListener, AbsListView.RecyclerListener,
        AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, RadioGroup.OnCheckedChangeListener,
        MessageReceiver {

    private BrivoViaClientApplication app;
    private Context context;
    private PopupWindowHelper popupWindow;
    private ImageAsyncLoader imageLoader;

    private View rootView;
    private TextView listTitle;
    private LinearLayout container2;
    private RadioGroup tabGroup;
    private RadioButton popupButton;
    private RadioButton firstTab;
    private StickyGridHeadersGridView gridView;
    private View installGridLayout;
    private View installListLayout;
    private GridView installGridView;
    private ListView installListView;

    private NetGameAdapterProvider adapterProvider;
    private String title;
    /**
     * The type last passed to applyType; onConfigurationChanged reads it to decide whether the
     * installed pane may be shown.
     */
    private ReqType reqType;
    private String[] menuItems;

	private PopupMenuAdapter menuAdapter;
	/**
	 * Index of the popup item whose text is shown on firstTab; 0 is the "all" entry.
	 */
	private int menuIndex = 0;
    /**
     * The type the gift tab (checkBox01) stands for, changed through the popup menu.
     */
    private ReqType giftType = ReqType.All_GIFT;
	/**
	 * The last tab id other than the chooser button; onDismiss re-checks it so that the chooser
	 * does not stay selected.
	 */
	private int checkedId;

    
	/**
	 * Comparing with the literal first makes a null type safe. A null or unknown type falls back
	 * to All_GIFT, and no string maps to ACTIVE_GIFT or EXPECT_GAME.
	 */
	public static NetGameFragment newInstanceByType(String title, String type) {
		ReqType reqType = ReqType.All_GIFT;
		if ("all_gift".equals(type)) {
			reqType = ReqType.All_GIFT;
		} else if ("new_user_gift".equals(type)) {
			reqType = ReqType.NEW_USER_GIFT;
		} else if ("privileged_gift".equals(type)) {
			reqType = ReqType.PRIVILEGED_GIFT;
		} else if ("beta".equals(type)) {
			reqType = ReqType.GIFT_BETA;
		}
		return newInstance(title,reqType);
	}
	/**
	 * The enum's name is stored so that onViewCreated can rebuild it with valueOf.
	 */
	public static NetGameFragment newInstance(String title, ReqType reqType) {
		NetGameFragment fragment = new NetGameFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("req_type", reqType.name());
		fragment.setArguments(args);
		return fragment;
	}
 

    /**
     * Portrait shows the installed grid and landscape shows the installed list, except for expect
     * and beta, which hide the pane. When called from onCreateView, reqType is still null, so the
     * pane is shown until applyType corrects it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (reqType == ReqType.EXPECT_GAME || reqType == ReqType.GIFT_BETA) {
                installGridLayout.setVisibility(View.GONE);
            } else {
                installGridLayout.setVisibility(View.VISIBLE);
            }
            container2.setOrientation(LinearLayout.VERTICAL);
            installListLayout.setVisibility(View.GONE);
            Adapter adapter = installGridView.getAdapter();
            // The empty view is attached only when an adapter is already set and has no rows.
            if (adapter!=null&&adapter.isEmpty()) {
                showEmptyView(installGridView);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (reqType == ReqType.EXPECT_GAME || reqType == ReqType.GIFT_BETA) {
                installListLayout.setVisibility(View.GONE);
            } else {
                installListLayout.setVisibility(View.VISIBLE);
            }
            container2.setOrientation(LinearLayout.HORIZONTAL);
            installGridLayout.setVisibility(View.GONE);
            Adapter adapter = installListView.getAdapter();
            if (adapter!=null&&adapter.isEmpty()) {
                showEmptyView(installListView);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives view destruction, so when the view is recreated the existing hierarchy
        // is returned and the views are not looked up again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.net_game_gift_infos_layout, (ViewGroup) null);
            gridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.gridView);
            installListLayout = rootView.findViewById(R.id.layout_install_list);
            installListView = (ListView) installListLayout.findViewById(R.id.listView);
            listTitle = (TextView) installListLayout.findViewById(R.id.tv_install_list_title);

            tabGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);

            firstTab = (RadioButton) tabGroup.findViewById(R.id.checkBox01);
            popupButton = (RadioButton) tabGroup.findViewById(R.id.checkBox_chose_type);
            popupButton.setOnClickListener(NetGameFragment.this);
            container2 = (LinearLayout) rootView.findViewById(R.id.layout_container);
            installGridLayout = rootView.findViewById(R.id.layout_install_gridView);
            installGridView = (GridView) rootView.findViewById(R.id.install_gridView_gift);

            gridView.setRecyclerListener(this);
            // Lays out the pane for the current orientation, because no configuration change is
            // delivered for the initial state.
            onConfigurationChanged(getResources().getConfiguration());
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity().getApplicationContext();
        Bundle arguments = getArguments();
        String reqType = arguments.getString("req_type");
        // req_type must be an exact ReqType name, or valueOf throws IllegalArgumentException.
        ReqType aReqType = ReqType.valueOf(reqType);
        // Every gift subtype maps to checkBox01 and is remembered in giftType, so the gift tab
        // reopens on that subtype.
        switch (aReqType) {
		case GIFT_BETA:
			checkedId = R.id.checkBox02;
			break;
		case EXPECT_GAME:
			checkedId = R.id.checkBox00;
			break;
		default:
			checkedId = R.id.checkBox01;
			giftType = aReqType;
			break;
		}
        
        // Without a device identity, the gift tab and the chooser are hidden, and a request for
        // the gift tab falls back to the expect tab (checkBox00).
        if (!CommonUtil.hasDeviceIdentity(context)) {
        	firstTab.setVisibility(View.GONE);
        	popupButton.setVisibility(View.GONE);
    		if (checkedId == R.id.checkBox01) {
    			checkedId = R.id.checkBox00;
    		}
    	} 
        listTitle.setText(R.string.install_game_list_title_for_gift);
        // Checked while the listener is detached, so this first selection does not bind an
        // adapter; onActivityCreated does that once the provider exists.
        tabGroup.setOnCheckedChangeListener(null);
        tabGroup.check(checkedId);
        tabGroup.setOnCheckedChangeListener(this);
        
        updateTabTextSizes(tabGroup, checkedId);
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Selecting the chooser button leaves reqType null, so nothing is rebound and
		// this.checkedId keeps the previous tab for onDismiss to restore. Unknown ids bind
		// All_GIFT.
		ReqType reqType = null;
		switch (checkedId) {
		case R.id.checkBox00:
			reqType = ReqType.EXPECT_GAME;
			break;
		case R.id.checkBox01:
			reqType = giftType;
			listTitle.setText(R.string.install_game_list_title_for_gift);
			break;
		case R.id.checkBox02:
			reqType = ReqType.GIFT_BETA;
			break;
		case R.id.checkBox_chose_type:
			break;
		default:
            reqType = ReqType.All_GIFT;
            listTitle.setText(R.string.install_game_list_title_for_gift);
			break;
		}
		
		if (reqType != null) {
			bindAdapter(reqType);
			applyType(reqType);
		}
		// Only a real tab selection is recorded and closes the popup; selecting the chooser must
		// leave its popup open.
		if (checkedId != R.id.checkBox_chose_type) {
			this.checkedId = checkedId;
			dismissPopupMenu();
		}
		
		updateTabTextSizes(group, checkedId);
    }
    
    /**
     * The selected id gets the larger size, and each of checkBox01 and checkBox02 that is not
     * selected goes back to the normal size.
     */
    private void updateTabTextSizes(RadioGroup group, int checkedId){
        setTabTextSize(group, checkedId, R.dimen.net_game_page_title_selected);
        
        int[] radioButtonIds = {
                R.id.checkBox01,
                R.id.checkBox02
        };
        
        for (int id : radioButtonIds) {
            if (id != checkedId) {
                setTabTextSize(group, id, R.dimen.net_game_page_title_normal);
            }
        }
    }
    
    private void setTabTextSize(RadioGroup group, int id, int textSizeId){
        RadioButton radioButton = (RadioButton) group.findViewById(id);
        // getDimensionPixelSize already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid
        // scaling a second time.
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(textSizeId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerMessages();
        Bundle arguments = getArguments();
        title = arguments.getString("title");
        if (title != null) {
            getActivity().getActionBar().setTitle(title);
        }
        context = getActivity().getApplicationContext();
        app = (BrivoViaClientApplication) getActivity().getApplication();

        imageLoader = new ImageAsyncLoader(context, getFragmentManager());
        // The provider reads getActivity() in its constructor, so it can be created only once the
        // activity exists.
        adapterProvider = new NetGameAdapterProvider(this);
        adapterProvider.setImageLoader(imageLoader);

        // checkedId was set in onViewCreated while the listener was detached, so this is the first
        // time an adapter is bound.
        ReqType reqType = typeForCheckedId(checkedId);
        bindAdapter(reqType);
        applyType(reqType);

		// 显示当前选中的菜单
		updateMenuLabel(reqType);
        
        // On screens that are not tablets, the installed list gets weight 1.8 against 1.2 for the
        // main grid, and the grid drops to a single column.
        if (!ViewUtil.isTablet2(context)) {
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) installListLayout.getLayoutParams();
            lp.weight = 1.8f;
            installListLayout.setLayoutParams(lp);
            lp=(LinearLayout.LayoutParams) gridView.getLayoutParams();
            lp.weight=1.2f;
            gridView.setLayoutParams(lp);
            gridView.setNumColumns(1);
        }
    }
    
    /**
     * Maps a gift subtype to its popup index. For example, PRIVILEGED_GIFT gives 3, so firstTab
     * shows menuItems[3]; the label is rewritten only when the index differs from menuIndex. The
     * string array must hold at least four entries.
     */
    private void updateMenuLabel(ReqType reqType){
		int menuIndexToCheck = 0;
		switch (reqType) {
		case NEW_USER_GIFT:
			menuIndexToCheck = 1;
			break;
		case ACTIVE_GIFT:
			menuIndexToCheck = 2;
			break;
		case PRIVILEGED_GIFT:
			menuIndexToCheck = 3;
			break;
		default:
			menuIndexToCheck = 0;
			break;
		}
		
		if (menuIndexToCheck != menuIndex) {
			menuItems = context.getResources().getStringArray(
					R.array.popup_menu_items);
			String menuLabel = menuItems[menuIndexToCheck];
			firstTab.setText(menuLabel);
			menuIndex = menuIndexToCheck;
		}
    }

    /**
     * The same mapping as onCheckedChanged, but without touching the list title.
     */
    private ReqType typeForCheckedId(int checkId){
        ReqType reqType = null;
        switch (checkId) {
        case R.id.checkBox00:
            reqType = ReqType.EXPECT_GAME;
            break;
        case R.id.checkBox01:
            reqType = giftType;
            break;
        case R.id.checkBox02:
            reqType = ReqType.GIFT_BETA;
            break;
        default:
            reqType = ReqType.All_GIFT;
            break;
        }
        
        return reqType;
    }

    private void registerMessages() {
        MessagePump pump = MessagePump.getInstance();
        pump.addListener(Message.Type.GAME_GIFT_DATA_LOADED, this);
        pump.addListener(Message.Type.GAME_BETA_DATA_LOADED, this);
        pump.addListener(Message.Type.GAME_EXPECT_DATA_LOADED, this);
        // The provider posts this message when an installed adapter is reused while empty.
        pump.addListener(Message.Type.NET_GAME_INSTALLED_DATA_EMPTY, this);
    }

    private void unregisterMessages() {
        MessagePump pump = MessagePump.getInstance();
        pump.removeListener(Message.Type.GAME_GIFT_DATA_LOADED, this);
        pump.removeListener(Message.Type.GAME_BETA_DATA_LOADED, this);
        pump.removeListener(Message.Type.GAME_EXPECT_DATA_LOADED, this);
        pump.removeListener(Message.Type.NET_GAME_INSTALLED_DATA_EMPTY, this);
    }

    @Override
    public void onReceiveMessage(Message msg) {
        if (msg.type == Message.Type.GAME_GIFT_DATA_LOADED
                || msg.type == Message.Type.GAME_BETA_DATA_LOADED
                || msg.type == Message.Type.GAME_EXPECT_DATA_LOADED) {
            // Any data-loaded message hides the loading dialog that bindAdapter shows before a
            // reload.
            LoadingDialog.getInstance(getActivity()).dismiss();
        } else if (msg.type == Message.Type.NET_GAME_INSTALLED_DATA_EMPTY) {
        	// The visibility of the grid pane decides the target: when it is hidden (in landscape,
        	// or for expect and beta), the list view receives the empty view.
        	boolean isPortrait = installGridLayout.getVisibility() == View.VISIBLE;
        	AbsListView absListView = isPortrait ? installGridView : installListView;
        	showEmptyView(absListView);
        }
    }
    
	/**
	 * Uses the inherited showEmptyView to place the empty view in the list's parent and keeps it
	 * in the inherited emptyView field. A null argument does nothing.
	 */
	public void showEmptyView( AbsListView absListView) {
		if (absListView != null) {
			this.emptyView = showEmptyView((ViewGroup) absListView.getParent(),
					0, getString(R.string.my_download_no_data_title),
					null, true);
			emptyView.setBackgroundResource(R.drawable.bg_installed_game_list_content);
			absListView.setEmptyView(emptyView);
		}
	}

    /**
     * Before the old adapter is detached, a zero-distance smooth scroll halts any fling still
     * running.
     */
    private void bindAdapter(ReqType type) {
        if (gridView.getAdapter() != null) {
            gridView.smoothScrollBy(0, 0);
            gridView.setAdapter(null);
        }
        updateSpacing(type);
        

        // getCachedAdapter covers every type, so the adapter is never null here.
        BaseAdapter adapter = adapterProvider.getCachedAdapter(type);
        gridView.setAdapter(adapter);
        // An empty adapter that can reload starts a fetch and shows the loading dialog; the
        // matching data-loaded message dismisses it.
        if (adapter.getCount() == 0 && adapter instanceof Reloadable) {
        	((Reloadable) adapter).reloadData();
        	LoadingDialog.getInstance(getActivity()).show();
        }
    }

    private void updateSpacing(ReqType type) {
        int divide = getResources().getDimensionPixelOffset(R.dimen.grid_divider_thickness);
        // The beta timeline is drawn with no gaps; every other type uses the grid divider
        // thickness.
        if (ReqType.GIFT_BETA == type) {
            divide = 0;
        }

        gridView.setVerticalSpacing(divide);
        gridView.setHorizontalSpacing(divide);
    }

    /**
     * For GIFT_BETA, getAdapter still creates the installed beta adapter so that beta messages
     * have somewhere to land, even though the adapter is not attached here. For EXPECT_GAME it
     * returns null, which is only ever passed on as a null listener.
     */
    private void applyType(ReqType type) {
        reqType = type;
        BaseAdapter adapter = adapterProvider.getAdapter(type);

        // Empty views from the previous type are cleared before the pane is reconfigured.
        installListView.setEmptyView(null);
        installGridView.setEmptyView(null);
        if (reqType == ReqType.EXPECT_GAME || reqType == ReqType.GIFT_BETA) {
            // 公测和预约，不需要显示已安装游戏列表
            installGridLayout.setVisibility(View.GONE);
            installListLayout.setVisibility(View.GONE);
            listTitle.setVisibility(View.GONE);
            installListView.setVisibility(View.GONE);
            installListView.setAdapter(null);
            installGridView.setAdapter(null);
        } else {
            // -1 is GridView.AUTO_FIT, which undoes the single column that onActivityCreated may
            // have set.
            gridView.setNumColumns(-1);
            if (ViewUtil.isPortraitScreen2(context)) {
                installGridLayout.setVisibility(View.VISIBLE);
                installListLayout.setVisibility(View.GONE);
            } else {
                installListLayout.setVisibility(View.VISIBLE);
                installGridLayout.setVisibility(View.GONE);
            }
            listTitle.setVisibility(View.VISIBLE);
            installListView.setVisibility(View.VISIBLE);
            // Both views share one adapter, and only the one that matches the orientation is
            // visible.
            installListView.setAdapter(adapter);
            installGridView.setAdapter(adapter);
        }

        AdapterView.OnItemClickListener l = null;
        // When the adapter handles its own clicks, it becomes the listener; otherwise null clears
        // the previous type's listener.
        if (adapter instanceof AdapterView.OnItemClickListener) {
            l = (AdapterView.OnItemClickListener) adapter;
        }
        installListView.setOnItemClickListener(l);
        installGridView.setOnItemClickListener(l);
    }


    @Override
    public void onDestroyView(){
    	super.onDestroyView();
        unregisterMessages();
        installListView.setAdapter(null);
        // Detaches the provider from the pump and empties its maps; onActivityCreated builds a new
        // provider and a new image loader.
        adapterProvider.unregisterListeners();
        if (imageLoader != null) {
            imageLoader.cancelTasks();
            imageLoader.release();
        }
        if (popupWindow!=null) {
            // Stops a late dismissal from calling tabGroup.check after the view has been
            // destroyed.
            popupWindow.setOnDismissListener(null);
        }
    }

	@Override
    public void onClick(View v) {
		if (popupButton == v) {
			showPopupMenu(popupButton);
		}
    }


    /**
     * 显示菜单
     * 
     * @param v
     */
    private void showPopupMenu(View v) {
        // The popup is built once and reused on every later open.
        if (popupWindow == null) {
            popupWindow = createPopupMenu();
        }
        popupWindow.showAsDropDown(v);
        selectMenuItem((menuIndex));
    }

    public void selectMenuItem(int index) {
        if (menuAdapter != null) {
            menuAdapter.setSelectedIndex(index);
        }
    }

    private void dismissPopupMenu() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * The height is the top padding plus one minimum item height per entry; with four entries that
     * is padding + 4 × the item height.
     */
    private PopupWindowHelper createPopupMenu() {

        if (menuItems == null) {
            menuItems = context.getResources().getStringArray(R.array.popup_menu_items);
        }

        if (menuAdapter == null) {
            menuAdapter = new PopupMenuAdapter(context, menuItems);
        }

        Resources res = context.getResources();
        int contentHeight = res.getDimensionPixelSize(R.dimen.net_game_page_popup_menu_padding_top)
                + res.getDimensionPixelSize(R.dimen.net_game_page_popup_menu_item_min_height)
                * menuItems.length;
        int width = res.getDimensionPixelSize(R.dimen.net_game_page_popup_menu_item_width);
        PopupWindowHelper popupWindow = new PopupWindowHelper(context,
                R.layout.net_game_pop_menu_view, width,
				contentHeight);
        ListView listView = (ListView) popupWindow.getContentView().findViewById(R.id.listView);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(this);
        popupWindow.setOnDismissListener(this);
        return popupWindow;
    }

    /**
     * Clicking the chooser checks it inside the group, so closing the popup re-checks the last
     * real tab.
     */
    @Override
    public void onDismiss() {
		tabGroup.check(checkedId);
    }

    /**
     * Picking the entry that is already selected does nothing, and the popup stays open.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// save currently selected index
		if (menuIndex != position) {
			menuIndex = position;
			String menuText = menuItems[position];
			firstTab.setText(menuText);

			selectMenuItem(position);
			ReqType type = ReqType.All_GIFT;
			switch (position) {
			case 0:
				type = ReqType.All_GIFT;
				break;
			case 1:
				type = ReqType.NEW_USER_GIFT;
				break;
			case 2:
				type = ReqType.ACTIVE_GIFT;
				break;
			case 3:
				type = ReqType.PRIVILEGED_GIFT;
				break;
			default:
				type = ReqType.All_GIFT;
				break;
			}
			postTypeChange(type);
		}
	}
    
    /**
     * The change is applied 180 ms later on the main thread rather than directly inside the click
     * callback.
     */
    private void postTypeChange(final ReqType type){
        app.getMainHandler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        applyGiftType(type);
                    }
                }, 180L);
	}

	/**
	 * giftType is set first so that the checkBox01 case in onCheckedChanged binds the new subtype.
	 * While the popup is open, the chooser is still the checked button, so checking checkBox01 is
	 * a real change and fires the listener.
	 */
	private void applyGiftType(ReqType type) {
		giftType = type;
		tabGroup.check(R.id.checkBox01);
		dismissPopupMenu();
	}

	@Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof ExpectPromptItemView) {
            ((ExpectPromptItemView) view).unbindItem();
        }
    }

    /**
     * Keeps each position's flag view so that the highlight can move without notifyDataSetChanged.
     */
    class PopupMenuAdapter extends BaseAdapter {

        final String[] items;
        LayoutInflater inflater;
        int selectedIndex = 0;
        SparseArray<View> itemViews;

        PopupMenuAdapter(Context context, String[] items) {
            this.items = items;
            this.itemViews = new SparseArray<View>();
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        public String getItemText(int index) {
            return items == null ? null : items[index];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.net_game_pop_menu_list_item_view, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.textView1);
            textView.setText(getItemText(position));

            View flagView = convertView.findViewById(R.id.view1);
            // A recycled view is stored under its new position, so each key holds the view last
            // bound to that position.
            itemViews.put(position, flagView);
            if (position == selectedIndex) {
                flagView.setVisibility(View.VISIBLE);
            } else {
                flagView.setVisibility(View.GONE);
            }

            return convertView;
        }

        public void setSelectedIndex(int index) {
            // An index at or beyond the item count is ignored. The loop visits keys 0 to size−1,
            // which relies on positions having been bound from 0 upward.
            if (index < getCount()) {
                selectedIndex = index;

                int size = itemViews.size();
                for (int i = 0; i < size; i++) {
                    View view = itemViews.get(i);
                    if (view != null) {
                        if (i == index) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

}
