/*
 * Shows one game's details in a frameless dialog: a summary header with follow, comment and share
 * buttons, and three tabs for a screenshot gallery, a detail web page and a comment web page. The
 * game comes either as a GameItem in the arguments or as an id; onActivityCreated then binds the
 * item directly, looks it up in the parent container's cached data, or asks GameItemManager for
 * it. Replies arrive through onRequestComplete, which sends each one by its key to a
 * DecodeGameItemsTask whose callback binds the game or the screenshots. The destroyed flag, set in
 * onDestroyView, stops late callbacks from touching released views, and the static isDialogShown
 * flag lets show2 open only one such dialog at a time.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.bridge.BridgeEventCenter;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.CommentSubmitManager;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.FollowDialogHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.InterestedGameManager;
import cn.brivovia.gamemanagerhd.fragment.util.DecodeGameItemsTask;
import cn.brivovia.gamemanagerhd.fragment.util.ImageGridAdapter;
import cn.brivovia.gamemanagerhd.fragment.widget.GameSummaryView;
import cn.brivovia.gamemanagerhd.fragment.widget.WebBrowserView;
import cn.brivovia.gamemanagerhd.share.ShareDialog;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.ToggleLabeledImageButton;
import cn.brivovia.gamemanagerhd.ui.ecogallery.EcoGalleryAdapterView;
import cn.brivovia.gamemanagerhd.ui.ecogallery.EcoLeftLockedGallery;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;
import cn.brivovia.gamemanagerhd.util.Logger;
import cn.brivovia.gamemanagerhd.util.ViewUtil;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示游戏详情的对话框。
 */
public class GameDetailFragment extends OrientationAwareFragment implements TabHost.OnTabChangeListener,
        TabHost.TabContentFactory, GameItemManager.GameItemListener {
    /**
     * Static, so it is shared by every instance: show2 sets it after a successful show and
     * onDestroyView clears it, which keeps a second detail dialog from opening while one is up.
     */
    private static boolean isDialogShown = false;
    /**
     * 游戏item
     */
    private GameItem gameItem;
    /**
     * 游戏id
     */
    private int gameId;
    private ImageView cornerTagView;
    private TextView gameNameView;
    private GameSummaryView summaryView;
    private ToggleLabeledImageButton followButton;
    private View commentButton;
    private View shareButton;
    private View logoView;
    /**
     * 截图父控件
     */
    private ViewGroup captureView;
    /**
     * 截图
     */
    private EcoLeftLockedGallery captureGallery;
    /**
     * 详情的网页view
     */
    private WebBrowserView detailWebView;
    /**
     * 评论的网页view
     */
    private WebBrowserView commentWebView;
    /**
     * tab控件
     */
    private TabHost tabHost;
    /**
     * 用于加载图片
     */
    private ImageAsyncLoader imageLoader;

    /**
     * Together with parentModuleName this lets loadGameDetailFromCache find the game in the
     * parent's loaded data; both are also handed to summaryView.setup.
     */
    private DataKey parentDataKey;// 父容器的dataKey

    private String parentModuleName;// 父容器的moduleName
    /**
     * 游戏详情请求的key
     */
    private DataKey gameDetailKey;
    /**
     * 截图列表的key
     */
    private DataKey captureKey;

    /**
     * Set in onDestroyView; bindGameItem and bindCaptureImages check it so async results that
     * arrive after teardown are dropped.
     */
    private boolean destroyed = false;

    /**
     * Filled by bindCaptureImages and read by the gallery click handler, which opens the full-size
     * viewer at the clicked index of this same list.
     */
    private List<String> imageUrls; // 游戏截图url

    private String invokerStatCode; // 启动游戏详情的入口来源

    /**
     * 创建一个对应入参游戏item的 GameDetailFragment实例
     * @param base    类型为GameItem 游戏item
     * @param statCode 类型为String 启动游戏详情的入口来源
     * @return        返回 类型为GameDetailFragment 对应入参游戏item的 GameDetailFragment实例
     */
    public static GameDetailFragment newInstance(GameItem base, String statCode) {
        // Delegates with no parent key or module, so onActivityCreated takes the branch that binds
        // the passed item directly.
        return newInstance(base, null, null, statCode);
    }

    /**
     * 用入参构造一个GameDetailFragment实例
     * @param base    类型为GameItem 游戏item
     * @param parentDataKey    类型为DataKey 父容器的dataKey
     * @param parentModuleName    类型为String 父容器的moduleName
     * @param statCode    类型为String 启动游戏详情的入口来源
     * @return        返回 类型为GameDetailFragment 的实例
     */
    public static GameDetailFragment newInstance(GameItem base, DataKey parentDataKey, String parentModuleName,
            String statCode) {
        // Arguments go into a Bundle instead of fields so that onCreate can read them back after
        // the system recreates the fragment.
        GameDetailFragment f = new GameDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable("base_game_item", base);
        args.putSerializable("parent_data_key", parentDataKey);
        args.putString("parent_module_name", parentModuleName);
        args.putString("invoker_stat_code", statCode);
        f.setArguments(args);

        return f;
    }

    /**
     * 创建一个GameDetailFragment实例
     * 
     * @param gameId
     *            游戏id
     * @return 对象
     */
    public static GameDetailFragment newInstance(int gameId) {
        return newInstance(gameId, null);
    }

    /**
     * 通过游戏id和来源value获取GameDetailFragment实例
     * 
     * @param gameId
     *            游戏id
     * @param statCode
     *            类型为String 启动游戏详情的入口来源
     * @return 对象
     */
    public static GameDetailFragment newInstance(int gameId, String statCode) {
        // Only the id is stored; onCreate then leaves gameItem null and reads gameId from
        // "game_id".
        GameDetailFragment f = new GameDetailFragment();

        Bundle args = new Bundle();
        args.putInt("game_id", gameId);
        args.putString("invoker_stat_code", statCode);
        f.setArguments(args);

        return f;
    }

    /**
     * 构造GameDetailFragment实例
     * 
     * @param gameId
     *            游戏id
     * @param initialTabId
     *            初始显示的tab的id
     * @param statCode
     *            类型为String 启动游戏详情的入口来源
     * @return 返回 类型为GameDetailFragment 对应入参的GameDetailFragment实例
     */
    public static GameDetailFragment newInstance(int gameId, String initialTabId, String statCode) {
        // The tab tag is added to the same Bundle and read later by setInitialTab; a null tag is
        // not stored, so the default tab order applies.
        GameDetailFragment f = newInstance(gameId, statCode);
        if (initialTabId != null) {
            f.getArguments().putString("tab_id", initialTabId);
        }

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, gameItem stays null and gameId stays 0, so onActivityCreated loads
        // nothing.
        Bundle args = getArguments();
        if (args != null) {
            gameItem = (GameItem) args.getSerializable("base_game_item");
            if (gameItem == null) {
                // A missing id becomes -1, which fails the gameId > 0 check in onActivityCreated,
                // so no detail request is made.
                gameId = args.getInt("game_id", -1);
            } else {
                gameId = gameItem.getIntValue("game:id");
            }

            parentDataKey = (DataKey) args.getSerializable("parent_data_key");
            parentModuleName = args.getString("parent_module_name");

            invokerStatCode = args.getString("invoker_stat_code");
        }

        // Only for that exact invoker code does it start an extra fetch for this game id, passing
        // this fragment as the last argument.
        if ("wy_xyqd".equals(invokerStatCode)) {
            GiftHttpDataHelper.fetchActivtCode(1, 1, gameId, this);
        }

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog_NoFrame_NoInput);
    }

    /**
     * 为片段分配用户界面。由系统在片段第一次绘制它的UI时，调用该回调函数
     *
     * 参数： @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to. The fragment
     *            should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     *            here.
     *
     * @return 返回此值应该是View，代表该片段的UI。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader is created before anything else in this method because summaryView.setup and
        // later the capture adapter both use it; onDestroyView stops and releases it.
        imageLoader = new ImageAsyncLoader(getActivity(), getActivity().getFragmentManager(), "GameDetailFragmentCache");
        View view;
        /*
         * 根据屏幕的方向，加载不同的xml布局文件
         */
        if (ViewUtil.isPortraitScreen(getActivity()) && ViewUtil.isWideScreen(getActivity())) {
            view = inflater.inflate(R.layout.game_detail_fragment_port, container, false);
        } else {
            view = inflater.inflate(R.layout.game_detail_fragment, container, false);
        }

        cornerTagView = (ImageView) view.findViewById(R.id.corner_tag);

        summaryView = (GameSummaryView) view.findViewById(R.id.game_summay);
        // Passes the shared loader, the parent key and module and the invoker code so the header
        // can load its icon and report its own actions.
        summaryView.setup(this, imageLoader, parentDataKey, parentModuleName, "xqy", invokerStatCode);

        gameNameView = (TextView) view.findViewById(R.id.name);

        /*
         *  点击 评论按钮 弹出对话框 提交评论
         */
        commentButton = view.findViewById(R.id.btn_comment);
        // 添加新的评论
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentSubmit();
            }
        });

        /*
         * 点击 分享按钮 弹出对话框 分享游戏
         */
        shareButton = view.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the share action with the game id before shareGame, which itself returns
                // early when no item is bound yet.
                Statistics.recordWithArgs("btn_share`" + gameId + "``");
                shareGame();
            }
        });

        /*
         * 点击 订阅按钮 关注这款游戏
         */
        followButton = (ToggleLabeledImageButton) view.findViewById(R.id.btn_follow);
        followButton.setOnCheckedChangeListener(new ToggleLabeledImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleLabeledImageButton button, boolean isChecked) {
                // The listener runs after the button's state has changed, so checked means the
                // user has just asked to follow.
                if (isChecked) {
                    // The overlay animation plays at once, before handleFollow learns whether the
                    // follow succeeded.
                    playCancelFollowAnim();
                    handleFollow();
                    Statistics.recordWithArgs("btn_follow", "xqy", String.valueOf(gameId));
                } else {
                    handleUnfollow();
                    Statistics.recordWithArgs("btn_unfollow", "xqy", String.valueOf(gameId));
                }
            }
        });

        initTabs(view);

        return view;
    }

    /**
     * Shows the anim_view overlay and plays the animation on it; the end listener hides the
     * overlay again. Nothing happens when the view or activity is already gone.
     */
    private void playCancelFollowAnim() {
        Activity activity;
        Animation anim;
        View view = this.getView();
        if (view != null && (activity = this.getActivity()) != null) {
            final View animLayer = view.findViewById(R.id.anim_view);
            anim = AnimationUtils.loadAnimation(activity, R.anim.cancle_follow_anim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener(){

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        animLayer.setVisibility(View.GONE);
                    }
                });
                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(anim);
            }
        }
    }

    /**
     * Builds the three tabs in the order capture, detail, comment, with this fragment as the
     * content factory for each, so updateCommentTabTitle can count on the comment indicator being
     * child 2.
     */
    private void initTabs(View topView) {
        // 初始化tab
        tabHost = (TabHost) topView.findViewById(android.R.id.tabhost);
        // A TabHost taken from a layout must have setup() called before addTab, or adding tabs
        // fails.
        tabHost.setup();

        TextView indicator;
        TabHost.TabSpec spec;

        /*
         * 为控件加载 截图 标签的布局
         */
        indicator = createTabIndicator();
        indicator.setBackgroundResource(R.drawable.tab_widget_left_selector);
        indicator.setText("截图");// 在tab里显示截图、详情、评论的地方
        indicator.setContentDescription(getString(R.string.test_game_detail_tab_capture));
        spec = tabHost.newTabSpec("capture").setIndicator(indicator).setContent(this);
        tabHost.addTab(spec);

        /*
         * 为控件加载 详情 标签的布局
         */
        indicator = createTabIndicator();
        indicator.setBackgroundResource(R.drawable.tab_widget_center_selector);
        indicator.setText("详情");// 在tab里显示截图、详情、评论的地方
        indicator.setContentDescription(getString(R.string.test_game_detail_tab_detail));
        spec = tabHost.newTabSpec("detail").setIndicator(indicator).setContent(this);
        tabHost.addTab(spec);

        /*
         * 为控件加载 评论 标签的布局
         */
        indicator = createTabIndicator();
        indicator.setBackgroundResource(R.drawable.tab_widget_right_selector);
        indicator.setText("评论");// 在tab里显示截图、详情、评论的地方
        indicator.setSingleLine();
        indicator.setContentDescription(getString(R.string.test_game_detail_tab_comment));
        spec = tabHost.newTabSpec("comment").setIndicator(indicator).setContent(this);
        tabHost.addTab(spec);

        // Removing the divider and the bottom strip leaves the left, center and right selector
        // backgrounds to draw the tab bar.
        tabHost.getTabWidget().setDividerDrawable(null);
        tabHost.getTabWidget().setStripEnabled(false);

        // The listener is attached last, so selecting the first tab while tabs are being added
        // does not reach onTabChanged.
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * 更新评论数
     */
    private void updateCommentTabTitle() {
        // Writes straight into the indicator TextView built by createTabIndicator; with 15
        // comments, for example, the title becomes "评论(15条)".
        TabWidget tabWidget = tabHost.getTabWidget();
        TextView commentTab = (TextView) tabWidget.getChildTabViewAt(2);
        if (gameItem != null) {
            commentTab.setText("评论(" + gameItem.getIntValue("game:commentTotal") + "条)");

        } else {
            commentTab.setText("评论");// 在tab里显示截图、详情、评论的地方
        }
    }

    /**
     * 创建tab标签的TextView
     */
    private TextView createTabIndicator() {
        // Each indicator is a centered TextView with a white shadow of radius 2 shifted 2 pixels
        // down; callers set the background and text afterwards.
        TextView indicator = new TextView(getActivity());
        indicator.setGravity(Gravity.CENTER);
        indicator.setTextAppearance(getActivity(), R.style.TextView_TabWidgetIndicator);
        indicator.setShadowLayer(2, 0, 2, 0xffffffff);
        return indicator;
    }

    /**
     * Does nothing until a GameItem is bound. Only a submitted comment is passed on; a rating
     * submission is ignored here.
     */
    private void showCommentSubmit() {
        if (gameItem != null) {
            EditCommentFragment newFragment = EditCommentFragment.newInstance(gameItem);
            newFragment.setListener(new EditCommentFragment.OnCommentSubmitListener() {
                @Override
                public void onRatingSubmitted(EditCommentFragment fragment, int gameId, String gamePkgName,
                        float rating, long submittedTime) {
                }

                @Override
                public void onCommentSubmitted(EditCommentFragment fragment, int gameId, String gamePkgName,
                        String comment, long submittedTime) {
                    onCommentAdded(comment, submittedTime);
                }
            });
            newFragment.showDialog(getFragmentManager());
        }
    }

    /*
     * 当有新的评论被添加时，则更新评论
     */
    private void onCommentAdded(String comment, long submittedTime) {
        // The event goes out only once the comment tab's web view exists, since that page is what
        // takes in the new comment.
        if (commentWebView != null) {
            JSONObject jsonObject = buildCommentJson(comment, submittedTime);
            if (jsonObject != null) {
                BridgeEventCenter.getInstance().postEvent("comment_added", jsonObject);
            }
        }
    }

    /*
     * 生成新增评论的JSONObject，供js页面使用
     */
    private JSONObject buildCommentJson(String comment, long submittedTime) {
        // A null array from the manager means there is nothing to post, and the caller then skips
        // the event.
        JSONArray jsonArray = CommentSubmitManager.getInstance().createCommentJson(comment, submittedTime);
        if (jsonArray == null) {
            return null;
        }
        JSONObject jsonObject = null;
        // If a put fails, the exception is printed and the partly filled object is still returned,
        // because it was created before the puts.
        try {
            jsonObject = new JSONObject();
            jsonObject.put("gameId", gameId);
            if (gameItem != null) {
                // The "pkgName" field is filled from the item's "gpkg:versionName" value, and only
                // when an item is bound.
                jsonObject.put("pkgName", gameItem.getStringValue("gpkg:versionName"));
            }
            jsonObject.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 弹出分享游戏的对话框，并关闭当前对话框
     */
    private void shareGame() {
        if (gameItem == null) {
            return;
        }
        int id = gameItem.getIntValue("game:id");
        String name = gameItem.getStringValue("game:name");
        // The icon is taken from the header view rather than loaded again; a TransitionDrawable is
        // looked into at layer 1, its second layer, which must itself be a BitmapDrawable to be
        // used.
        Drawable iconDrawable = summaryView.getIconDrawable();

        Bitmap imageBitmap = null;
        if (iconDrawable != null) {
            if (iconDrawable instanceof BitmapDrawable) {
                imageBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
            } else if (iconDrawable instanceof TransitionDrawable) {
                Drawable layer2Drawable = ((TransitionDrawable) iconDrawable).getDrawable(1);
                if (layer2Drawable instanceof BitmapDrawable)
                    imageBitmap = ((BitmapDrawable) layer2Drawable).getBitmap();
            }
        }

        if (imageBitmap == null) {
            Log.w("GameDetailFragment", "Can't fetch the bitmap from icon ImageView at startShareGame()");
        }

        if (imageBitmap == null) {
            // With no usable icon bitmap, the app's own icon resource is decoded so the share
            // dialog always receives an image.
            imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }

        ShareDialog dlg = new ShareDialog(getActivity(), id, imageBitmap, name);
        dlg.show();
        // This dialog is dismissed right after the share dialog is shown, so the two are never on
        // screen together.
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tab is chosen before any data arrives; that is fine because the tab pages need only
        // gameId, which onCreate has already set.
        setInitialTab();

        // Three paths: a passed item is bound at once; an id with a parent key and module is
        // looked up in cached data; a bare id starts a network request whose reply later binds the
        // item and requests captures.
        if (gameItem != null) {
            bindGameItem(gameItem);
            requestCapture(); // 在拿到了游戏具体数据之后，才进行网络拉取请求
        } else if (gameId > 0) {
            if (parentDataKey != null && parentModuleName != null) {
                // If the cache has no entry, gameItem stays null, so the bind below and
                // requestCapture both return without doing anything.
                loadGameDetailFromCache();

                requestCapture(); // 在拿到了游戏具体数据之后，才进行网络拉取请求
            } else {
                requestGameDetail();
            }
        }
    }

    /**
     * TabHost builds a tab's content through createTabContent the first time it is selected, then
     * calls onTabChanged.
     */
    private void setInitialTab() {
        Bundle args = getArguments();
        if (args != null) {
            String tabId = args.getString("tab_id");
            if (tabId != null) {
                // With an explicit tag only that tab is selected, so the other pages are built
                // only when the user opens them.
                tabHost.setCurrentTabByTag(tabId);
                return;
            }
        }

        // Selecting detail, then comment, then capture makes all three pages get built and both
        // web pages start loading, and leaves capture as the visible tab.
        tabHost.setCurrentTabByTag("detail");
        tabHost.setCurrentTabByTag("comment");
        tabHost.setCurrentTabByTag("capture");
    }

    /*
     * 向GameItemManager提交游戏详情的请求，结果在onRequestComplete中处理
     */
    private void requestGameDetail() {
        // The key is kept in gameDetailKey so releaseGameItemListeners can unregister this
        // fragment; the reply is handled by requestGameItem.
        DataKey key = new DataKey(BusinessConst.URL_GAME_DETAIL);
        GameItemManager
                .getInstance()
                .pushRequest(this, new GameItemManager.GameItemTask(key, false, true), Integer.valueOf(gameId));
        gameDetailKey = key;
    }

    //  向server请求游戏截图，存入key供GameItemManager执行请求
    private void requestCapture() {
        // Needs a bound item because the id is read from it; this local gameId hides the field of
        // the same name.
        if (gameItem == null) {
            return;
        }
        int gameId = gameItem.getIntValue("game:id");
        if (gameId > 0) {
            /*
             * DataKeyWithParams与DataKey关系，它继承DataKey，同时拓展了key的参数列表
             */
            DataKeyWithParams key = new DataKeyWithParams(BusinessConst.DataStoreKeys.GAME_CAPTURE);
            key.setParams(gameId);
            // Registers this fragment as the listener; the key is kept in captureKey for removal
            // in onDestroyView.
            GameItemManager.GameItemTask task = new GameItemManager.GameItemTask(key, true, true);
            GameItemManager.getInstance().pushRequest(this, task, gameId);
            captureKey = key;
        }
    }

    /*
     * 从父容器的数据中读取游戏详情，读取到则替换当前的游戏item
     */
    private void loadGameDetailFromCache() {
        // A cache miss keeps whatever gameItem already holds instead of clearing it.
        GameItem item = GameItemManager.getInstance().getGameDetailItem(parentDataKey, parentModuleName, gameId,
                BusinessConst.KEYS_ARRAY_GMAE);
        if (item != null) {
            gameItem = item;
        }
        bindGameItem(gameItem);
    }

    /**
     * The parameter hides the field, but all callers pass the field itself; every update is
     * skipped once the view is destroyed or when no item is given.
     */
    private void bindGameItem(GameItem gameItem) {
        /*
         * 只有加载好数据且尚未销毁的情况下
         */
        if (!destroyed && gameItem != null) {
            summaryView.bindGameItem(gameItem);

            String gameName = gameItem.getStringValue("game:name");
            if (gameName != null) {
                gameNameView.setText(gameName);
                gameNameView.setVisibility(View.VISIBLE);
            }

            // 更新优质游戏标签
            int excellent = gameItem.getIntValue("game:excellent");
            if (excellent == 9) {
                cornerTagView.setImageResource(R.drawable.dialog_tag_excellent);
                cornerTagView.setVisibility(View.VISIBLE);
            } else {
                cornerTagView.setImageDrawable(null);
                cornerTagView.setVisibility(View.GONE);
            }

            updateCommentTabTitle();

            updateFollowState(gameItem);
        }
    }

    /**
     * Returns early without a view, since the follow wrapper lives in the fragment's layout.
     */
    private void updateFollowState(GameItem gameItem) {
        View view = getView();
        if (view == null) {
            return;
        }

        View followWrapper = view.findViewById(R.id.btn_follow_wrapper); //关注按钮包装器

        /*
         * 简单游戏不显示关注按钮
         */
        if (gameItem.getBooleanValue("game:issimple")) {
            followWrapper.setVisibility(View.GONE);
        } else {
            followWrapper.setVisibility(View.VISIBLE);
        }

        boolean isFollowed = InterestedGameManager.getInstance().isFollowingGame(gameItem);
        // The second argument is false here, as in the follow handlers, when the state is set from
        // code rather than by the user.
        followButton.setChecked(isFollowed, false);
    }

    private void handleFollow() {
        if (gameItem != null) {
            // When the follow is refused, the button is put back to unchecked and the overload
            // dialog is shown instead of the success dialog.
            boolean added = InterestedGameManager.getInstance().followGame(gameItem);
            if (added) {
                FollowDialogHelper.showSuccessDialog(getActivity());
            } else {
                followButton.setChecked(false, false);
                FollowDialogHelper.showOverloadDialog(getActivity());
            }
        }
    }

    /**
     * The button is already unchecked when this runs; the dialog's confirm button unfollows and
     * re-checks only if removal fails, and its cancel button re-checks it.
     */
    private void handleUnfollow() {
        if (gameItem != null) {
            // 在取消关注的时候弹出提示框，用户确认还是取消
            FollowDialogHelper.showCancelDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean removed = InterestedGameManager.getInstance().unfollowGame(gameItem);
                    if (!removed) {
                        followButton.setChecked(true, false);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    followButton.setChecked(true, false);
                }
            });
        }
    }

    /**
     * The flag is set only when showDialogSafely reports success, so a failed show still lets a
     * later call try again.
     */
    public void show2(FragmentManager fm) {
        if (!isDialogShown && showDialogSafely(fm, "GameDetailFragment")) {
            isDialogShown = true;
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Each web page loads once, the first time its tab is shown, since getUrl() is null only
        // until loadScript is called; the other tabs' views are then hidden.
        if ("detail".equals(tabId)) { // 详情
            // 详情页尚未加载时加载
            if (detailWebView.getUrl() == null) {
                detailWebView.loadScript(HtmlDirUtil.getHtmlDirUrl(getActivity())
                        + String.format("/game/detail.html?gid=%d", gameId));
            }
            if (captureView != null) { // 隐藏截图
                captureView.setVisibility(View.INVISIBLE);
            }
            if (commentWebView != null) {
                commentWebView.setVisibility(View.INVISIBLE);
            }
        } else if ("comment".equals(tabId)) { // 评论
            // No null check is needed here because TabHost creates the tab's content before
            // calling this listener.
            if (commentWebView.getUrl() == null) {
                commentWebView.loadScript(HtmlDirUtil.getHtmlDirUrl(getActivity())
                        + String.format("/game/comment.html?gid=%d", gameId));
            }
            if (captureView != null) {
                captureView.setVisibility(View.INVISIBLE);
            }
            if (detailWebView != null) {
                detailWebView.setVisibility(View.INVISIBLE);
            }
        } else if ("capture".equals(tabId)) { // 截图
            if (detailWebView != null) {
                detailWebView.setVisibility(View.INVISIBLE);
            }
            if (commentWebView != null) {
                commentWebView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View createTabContent(String tabId) {
        View view = null;
        if ("capture".equals(tabId)) { // 截图
            view = captureView = (ViewGroup) View.inflate(getActivity(), R.layout.game_capture_view, null);
            initCaptureGallery(captureView);
            Statistics.recordWithArgs("tab_game```");
        } else if ("detail".equals(tabId)) { // 显示游戏详情
            view = detailWebView = new WebBrowserView(getActivity());
            detailWebView.setUrlTarget(2);
            Statistics.recordWithArgs("tab_game", "xq");
        } else if ("comment".equals(tabId)) { //显示评论
            view = commentWebView = new WebBrowserView(getActivity());
            commentWebView.setUrlTarget(2);
            Statistics.recordWithArgs("tab_game", "pl");
        }
        return view;
    }

    /*
     * 初始化截图画廊，点击截图时打开大图浏览
     */
    private void initCaptureGallery(View captureView) {
        // MATCH_PARENT width with WRAP_CONTENT height keeps the capture layout from filling the
        // whole tab content height.
        captureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        captureGallery = (EcoLeftLockedGallery) captureView.findViewById(R.id.gallery);
        captureGallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                Statistics.recordWithArgs("btn_picture`xqy_xq`" + gameId + "`");
                // The viewer reuses this fragment's loader for thumbnails and opens at the clicked
                // position in imageUrls.
                GalleryDialogFragment.newInstanceWithThumbLoader(imageUrls, position, imageLoader).showGallery(
                        getFragmentManager());
            }
        });

        logoView = captureView.findViewById(R.id.ic_logo);
    }

    @Override
    public void onDataUpdate(DataKey dataKey) {
        /*
        * 如果此时数据更新，则什么都不做，等待完成请求时的数据更新
        */
    }

    @Override
    public void onRequestComplete(DataKey dataKey) {
        String url = dataKey.getKey();
        if (BusinessConst.URL_GAME_CAPTURE.equals(url)) {
            requestImageList(dataKey);
        } else if (BusinessConst.URL_GAME_DETAIL.equals(url)) {
            requestGameItem(dataKey);
        } else if (BusinessConst.URL_GET_KA_LIST_BY_GID.equals(url)) {
            requestKaList(dataKey);
        }

    }

    private void requestKaList(DataKey dataKey) {
        // The gift entry is made available only when the decoded list has at least one item.
        new DecodeGameItemsTask(dataKey) {
            @Override
            protected void onItemsLoaded(String accParser, List<GameItem> items) {
                Logger.debug("GameDetailFragment", "itemsitemsitems=" + items.size());
                boolean entryAvailable = false;
                if (items.size() > 0) {
                    entryAvailable = true;
                }
                updateGiftEntry(entryAvailable);
            }
        }.execute(new String[] { "basic_listByGid" });
    }

    /**
     * 处理服务端返回的游戏截图数据
     */
    private void requestImageList(DataKey dataKey) {
        // The decoded items become the gallery's image list through bindCaptureImages.
        DecodeGameItemsTask task = new DecodeGameItemsTask(dataKey) {

            @Override
            protected void onItemsLoaded(String pageName, List<GameItem> items) {
                bindCaptureImages(items);
            }
        };
        task.execute(new String[] { "701" });
    }

    private void updateGiftEntry(boolean available) {
        summaryView.updateActions(available, invokerStatCode);
    }

    /**
     * Only the first decoded item is used; it replaces gameItem, is bound, and then starts the
     * capture request, which needs the item's id.
     */
    private void requestGameItem(DataKey dataKey) {
        DecodeGameItemsTask task = new DecodeGameItemsTask(dataKey) {

            @Override
            protected void onItemsLoaded(String pageName, List<GameItem> items) {
                if (items != null && !items.isEmpty()) {
                    gameItem = items.get(0);
                    bindGameItem(gameItem);
                    requestCapture();
                }
            }
        };
        task.execute(new String[] { "1" });
    }

    private void bindCaptureImages(List<GameItem> items) {
        // Items that are null or have no "imgUrl" are skipped, so the list can be shorter than the
        // reply: four items with one missing URL give three images.
        if (!destroyed && items != null && !items.isEmpty()) {
            List<String> urls = new ArrayList<String>(items.size());
            for (GameItem item : items) {
                if (item != null) {
                    String imgUrl = item.getStringValue("imgUrl");
                    if (imgUrl != null) {
                        urls.add(imgUrl);
                    }
                }
            }
            imageUrls = urls;

            /*
             * 异步加载图片
             */
            if (captureGallery != null && imageLoader != null) {
                ImageGridAdapter adapter = new ImageGridAdapter(getActivity(), urls);
                // Quality is set on the shared loader before the adapter uses it, so gallery cells
                // load thumbnails.
                imageLoader.setImageQuality(ImageAsyncLoader.IMG_QUALITY.THUMB);
                adapter.setImageLoader(imageLoader);
                adapter.setListener(new ImageGridAdapter.ImageAdapterListener() {
                    @Override
                    public void onAdapterLoaded(ImageGridAdapter adapter) {
                        // The placeholder logo stays until the adapter reports its images loaded.
                        if (logoView != null) {
                            logoView.setVisibility(View.GONE);// 图片加载好了，就隐藏logo
                        }
                    }

                    @Override
                    public void onAdapterReady(ImageGridAdapter adapter) {
                    }
                });
                captureGallery.setAdapter(adapter);
            }
        }
    }

    /**
     * 网络请求失败
     */
    @Override
    public void onRequestError(DataKey dataKey) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        destroyed = true;

        if (summaryView != null) {
            summaryView.release();
        }

        // Unregisters from GameItemManager with the saved keys so that pending requests no longer
        // call back into this fragment.
        releaseGameItemListeners();

        if (captureView != null) {
            if (captureGallery != null) {
                // The gallery's adapter is dropped and the view taken out of the tree before its
                // parent is removed from the TabHost.
                captureGallery.setAdapter(null);
                captureGallery.setVisibility(View.INVISIBLE);
                captureGallery.destroyDrawingCache();
                captureView.removeView(captureGallery);
            }
            tabHost.removeView(captureView);
            captureView.destroyDrawingCache();
        }

        if (commentWebView != null) {
            tabHost.removeView(commentWebView);
            commentWebView.release();
        }

        if (detailWebView != null) {
            tabHost.removeView(detailWebView);
            detailWebView.release();
        }

        if (tabHost != null) {
            tabHost.setOnTabChangedListener(null);
        }
        // The loader is stopped, released and nulled, which the imageLoader null check in
        // bindCaptureImages relies on.
        imageLoader.stop();
        imageLoader.release();
        imageLoader = null;
        // Cleared here so show2 can open a new detail dialog after this one is gone.
        isDialogShown = false;
    }

    /**
     * Either key may be null when its request was never made, for example when the item was passed
     * in and no detail request was needed.
     */
    private void releaseGameItemListeners() {
        if (gameDetailKey != null) {
            GameItemManager.getInstance().removeGameItemListener(gameDetailKey);
        }
        if (captureKey != null) {
            GameItemManager.getInstance().removeGameItemListener(captureKey);
        }
    }
}
