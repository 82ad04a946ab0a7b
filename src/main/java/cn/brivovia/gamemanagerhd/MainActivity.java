package cn.brivovia.gamemanagerhd;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.fragment.BackPressHandler;
import cn.brivovia.gamemanagerhd.fragment.BundleCallback;
import cn.brivovia.gamemanagerhd.fragment.CategoryListFragment;
import cn.brivovia.gamemanagerhd.fragment.HomeFragment;
import cn.brivovia.gamemanagerhd.fragment.MyGameTabFragment;
import cn.brivovia.gamemanagerhd.fragment.RankingFragment;
import cn.brivovia.gamemanagerhd.fragment.SearchResultFragment;
import cn.brivovia.gamemanagerhd.fragment.search.SearchController;
import cn.brivovia.gamemanagerhd.fragment.search.SelfSearchView;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.Quad;
import cn.brivovia.gamemanagerhd.message.Triple;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;
import cn.brivovia.gamemanagerhd.util.DownloadDialogs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 主界面. Four tabs (home, rank, category, my games) with a back stack of content pages over them,
 * the search box, the ⋮ menu, the client upgrade check and the dialogs that other parts post as
 * messages. UserGuideActivity and NotifyReceiver start it, optionally with the "request" and
 * "request_param" extras.
 */
public class MainActivity extends BaseOrientationActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, SearchController.SearchListener {

    /**
     * True from onCreate until onDestroy; pages and services check it before touching the UI.
     */
    public static boolean appRunning = false;

    /**
     * Weak reference so the static field does not keep a finished activity alive.
     */
    private static WeakReference<MainActivity> instanceRef;

    /**
     * True from onResume until onPause. It is static so callers without an instance can ask;
     * onDestroy clears it only for the current instance.
     */
    private static boolean resumed = false;

    /**
     * Set in onSaveInstanceState and cleared in onCreate, onStart, onResume and onNewIntent. Every
     * method here that changes fragments returns early while it is true.
     */
    private static boolean stateSaved = false;

    /**
     * The tab indices also index TAB_TAGS and tabButtonIds, so the three must stay in the same
     * order.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_RANK = 1;
    public static final int TAB_CATEGORY = 2;
    public static final int TAB_DOWNLOAD = 3;

    /**
     * The fixed tags let selectTab find a tab fragment the fragment manager restored, instead of
     * adding a second copy.
     */
    private static final String[] TAB_TAGS = { "main_tab_home", "main_tab_rank", "main_tab_category",
            "main_tab_download" };

    /**
     * Posted by other parts with no other listener; they need an activity to show their dialog.
     */
    private static final Message.Type[] HANDLED_MESSAGES = { Message.Type.PROMPT_TO_ASK_DOWNLOAD,
            Message.Type.UNINSTALL_APP, Message.Type.USE_SYSTEM_INSTALLER_IN_ACTIVITY,
            Message.Type.SHOW_REPORT_DIALOG, Message.Type.OPEN_WINDOW };

    /**
     * Used as both the fragment tag and the back stack name, so a pop by this name removes the
     * earlier results page and every page above it.
     */
    private static final String SEARCH_RESULT_TAG = "search_result";

    private int[] tabButtonIds;
    private RadioGroup tabGroup;
    /**
     * -1 until a tab is first selected or restored.
     */
    private int currentTab = -1;
    private SearchController searchController;
    private MorePopupMenu morePopupMenu;
    private UpgradeManager upgradeManager;

    /**
     * The breadcrumb of each back stack entry as last seen: for a page, the title shown before it
     * was pushed.
     */
    private final List<CharSequence> titlesBelow = new ArrayList<CharSequence>();

    /**
     * 当前MainActivity是否处于resume状态
     */
    public static boolean isActivityResumed() {
        return resumed;
    }

    /**
     * 返回可用的MainActivity的静态实例, 可能为null
     */
    public static MainActivity getInstance() {
        return instanceRef != null ? instanceRef.get() : null;
    }

    /**
     * Whether the activity has saved its state, after which fragment transactions must not be
     * committed.
     */
    public static boolean isStateSaved() {
        return stateSaved;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which restores fragments whose onActivityCreated checks it.
        appRunning = true;
        stateSaved = false;
        instanceRef = new WeakReference<MainActivity>(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Same order as TAB_HOME through TAB_DOWNLOAD.
        tabButtonIds = new int[] { R.id.main_tab_home, R.id.main_tab_rank, R.id.main_tab_category,
                R.id.main_tab_download };
        tabGroup = (RadioGroup) findViewById(R.id.main_tabs);

        searchController = new SearchController(this);
        searchController.bind((SelfSearchView) findViewById(R.id.search_view), this);
        findViewById(R.id.btn_more).setOnClickListener(this);

        MessagePump messagePump = MessagePump.getInstance();
        for (Message.Type type : HANDLED_MESSAGES) {
            messagePump.addListener(type, this);
        }

        if (savedInstanceState == null) {
            selectTab(TAB_HOME);
        } else {
            // The fragment manager has restored the tabs and pages as they were shown.
            currentTab = savedInstanceState.getInt("current_tab", TAB_HOME);
            // This runs while no checked-change listener is attached, so restoring the tab does
            // not clear the restored page stack.
            tabGroup.check(tabButtonIds[currentTab]);
        }
        // Attached only after the initial selection, so onCheckedChanged sees only later changes.
        tabGroup.setOnCheckedChangeListener(this);
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs for pushes as well as pops; a push only records the new breadcrumbs.
                restoreTitle();
            }
        });

        upgradeManager = new UpgradeManager(this);
        upgradeManager.checkUpgradeInBackground();
    }

    /**
     * The start request is carried out once the tabs have their views, since it may switch tabs
     * or push pages.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On recreation the saved fragments already show the result, and the extra was removed
        // when it was first handled.
        if (savedInstanceState == null) {
            handleRequest(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The framework allows fragment transactions again before delivering a new intent.
        stateSaved = false;
        setIntent(intent);
        handleRequest(intent);
    }

    /**
     * Carries out the request a notification or the splash handed on: request_handle_notification
     * opens the alink in request_param[1] titled request_param[0]; request_jump_to_my_games_page
     * opens the my-games tab; request_client_upgrade_notification checks for a client upgrade.
     */
    private void handleRequest(Intent intent) {
        String request = intent != null ? intent.getStringExtra("request") : null;
        if (request == null) {
            return;
        }
        if ("request_handle_notification".equals(request)) {
            String[] params = intent.getStringArrayExtra("request_param");
            // The title may be null, but the alink must be present, so at least two elements are
            // required.
            if (params != null && params.length > 1 && params[1] != null) {
                ActionDispatcher.getInstance().startPageWithTitle(this, params[1], params[0]);
            }
        } else if ("request_jump_to_my_games_page".equals(request)) {
            // Pages are popped first so the my-games tab is not left hidden under them.
            clearBackStack();
            selectTabWithArgs(TAB_DOWNLOAD, null);
        } else if ("request_client_upgrade_notification".equals(request)) {
            upgradeManager.checkUpgradeManually();
        }
        // Consumed, so a recreated activity does not carry it out again.
        intent.removeExtra("request");
    }

    @Override
    protected void onStart() {
        super.onStart();
        stateSaved = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        stateSaved = false;
        resumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the flag is already false while the pause is in
        // progress.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_tab", currentTab);
        stateSaved = true;
    }

    @Override
    protected void onDestroy() {
        MessagePump messagePump = MessagePump.getInstance();
        for (Message.Type type : HANDLED_MESSAGES) {
            messagePump.removeListener(type, this);
        }
        // An older instance destroyed after a newer one was created must not clear the newer one's
        // flags.
        if (getInstance() == this) {
            instanceRef = null;
            appRunning = false;
            resumed = false;
        }
        super.onDestroy();
    }

    private Fragment createTabFragment(int position) {
        switch (position) {
        case TAB_RANK:
            return new RankingFragment();
        case TAB_CATEGORY:
            return new CategoryListFragment();
        case TAB_DOWNLOAD:
            return new MyGameTabFragment();
        default:
            return new HomeFragment();
        }
    }

    /**
     * Shows the tab, creating its fragment the first time; the other tabs are hidden, not
     * removed, so they keep their state.
     */
    private void selectTab(int position) {
        // After onSaveInstanceState, commit() throws IllegalStateException. In that case
        // currentTab and the checked button also stay as they are.
        if (stateSaved) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment tab = fm.findFragmentByTag(TAB_TAGS[i]);
            if (i == position) {
                if (tab == null) {
                    ft.add(R.id.main_content, createTabFragment(i), TAB_TAGS[i]);
                } else {
                    ft.show(tab);
                }
            } else if (tab != null) {
                ft.hide(tab);
            }
        }
        // commit() is asynchronous. Callers that need the new fragment at once call
        // executePendingTransactions.
        ft.commit();
        currentTab = position;
        // Checked without the listener, which handles only the user's taps.
        tabGroup.setOnCheckedChangeListener(null);
        tabGroup.check(tabButtonIds[position]);
        tabGroup.setOnCheckedChangeListener(this);
    }

    /**
     * 切换到指定tab, args (e.g. "target") go to every page that takes a BundleCallback, such as
     * MyGameFragment inside the my-games tab.
     */
    public void selectTabWithArgs(int position, Bundle args) {
        // An out-of-range index falls back to home instead of indexing past tabButtonIds.
        if (position < 0 || position >= TAB_TAGS.length) {
            position = TAB_HOME;
        }
        selectTab(position);
        if (args != null && !stateSaved) {
            FragmentManager fm = getFragmentManager();
            // Runs the pending add so a tab created just now is in getFragments and isAdded.
            fm.executePendingTransactions();
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof BundleCallback && fragment.isAdded()) {
                    ((BundleCallback) fragment).handleBundle(args);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < tabButtonIds.length; i++) {
            // Tapping the tab already shown keeps its page stack.
            if (tabButtonIds[i] == checkedId && i != currentTab) {
                // Cleared before the switch so the previous tab's pages do not stay over the new
                // tab.
                clearBackStack();
                selectTab(i);
                break;
            }
        }
    }

    /**
     * 压入一个内容页面, shown over the current tab or page; Back returns to what was shown.
     */
    public void addFragment(Fragment fragment) {
        pushFragment(fragment, null);
    }

    /**
     * Like addFragment, with a tag for the fragment and its back stack entry.
     */
    public void pushFragment(Fragment fragment, String tag) {
        if (fragment == null || stateSaved) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        // Pending pops and adds run first so the hidden flags checked below are current.
        fm.executePendingTransactions();
        FragmentTransaction ft = fm.beginTransaction();
        // The page below is hidden, so it takes no touches; popping the entry shows it again.
        List<Fragment> fragments = fm.getFragments();
        for (Fragment shown : fragments) {
            // Both tabs and pages live in main_content; only the one on top is visible.
            if (shown != null && shown.getId() == R.id.main_content && !shown.isHidden()) {
                ft.hide(shown);
            }
        }
        ft.add(R.id.main_content, fragment, tag);
        // The tag also names the entry, so popBackStackImmediate(tag, ...) can find it. For
        // addFragment the tag is null.
        ft.addToBackStack(tag);
        // Pages set the action bar title; the one shown below comes back when this page is popped.
        ft.setBreadCrumbTitle(getActionBar().getTitle());
        ft.commit();
    }

    /**
     * After pages were popped, shows again the title that was shown before the lowest of them was
     * pushed.
     */
    private void restoreTitle() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Entries at index count and above were just popped. Example: with breadcrumbs [A, B, C]
        // and one entry left, B (the title before entry 1 was pushed) is shown. A null breadcrumb
        // passes to the next entry up.
        for (int i = count; i < titlesBelow.size(); i++) {
            if (titlesBelow.get(i) != null) {
                getActionBar().setTitle(titlesBelow.get(i));
                break;
            }
        }
        // Rebuilt from the current stack so the next change compares against it.
        titlesBelow.clear();
        for (int i = 0; i < count; i++) {
            titlesBelow.add(fm.getBackStackEntryAt(i).getBreadCrumbTitle());
        }
    }

    /**
     * 弹出最上面的页面
     */
    public void popFragment() {
        if (!stateSaved) {
            // The pop runs later; restoreTitle follows through the back stack listener.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Closes the dialogs (e.g. a game detail) shown over the pages, so a page pushed next is not
     * hidden behind them. Dialogs are back stack entries named "dialog".
     */
    public void popDialog() {
        if (stateSaved) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Only the run of "dialog" entries on top is popped. A page entry stops the loop even if
        // dialogs lie below it.
        while (count > 0 && "dialog".equals(fm.getBackStackEntryAt(count - 1).getName())) {
            // Immediate, so the count read next reflects the pop.
            fm.popBackStackImmediate();
            count = fm.getBackStackEntryCount();
        }
    }

    /**
     * 清空页面栈, back to the bare tab.
     */
    public void clearBackStack() {
        if (!stateSaved) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The ⋮ menu's "check for update" item: checks for a client upgrade and says the result.
     */
    public void checkForClientUpgrade() {
        upgradeManager.checkUpgradeManually();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_more) {
            if (morePopupMenu == null) {
                // The constructor shows it.
                morePopupMenu = new MorePopupMenu(this, v);
            } else {
                morePopupMenu.showPopup();
            }
        }
    }

    @Override
    public void onSearchOpen() {
    }

    /**
     * Opens the results for the keyword; a new search replaces the previous results page.
     */
    @Override
    public void onSearchQuery(String queryText) {
        if (stateSaved) {
            return;
        }
        // Dialogs go first, otherwise the named pop below would also remove them as entries above
        // the results, or leave them over the new page.
        popDialog();
        // If no entry has this name, nothing is popped. Immediate, so pushFragment hides the page
        // actually left on top.
        getFragmentManager().popBackStackImmediate(SEARCH_RESULT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("keyword", queryText);
        fragment.setArguments(args);
        pushFragment(fragment, SEARCH_RESULT_TAG);
    }

    @Override
    public void onSearchClose() {
    }

    /**
     * The shown page or tab may use Back first (e.g. to leave a manage mode); otherwise Back pops
     * the page stack, and on a bare tab closes the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // Only the visible content fragment gets Back; the first that returns true consumes it.
        for (Fragment shown : fm.getFragments()) {
            if (shown != null && shown.getId() == R.id.main_content && !shown.isHidden()
                    && shown instanceof BackPressHandler
                    && ((BackPressHandler) shown).handleBackPress()) {
                return;
            }
        }
        // Pops the top page, or finishes the activity when the stack is empty.
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceiveMessage(Message msg) {
        switch (msg.type) {
        case PROMPT_TO_ASK_DOWNLOAD:
            // first is the byte count still to download, as callers pass it to
            // checkWifiBeforeDownload.
            Pair2<Long, MessageBoxDialog.MessageBoxCallback> ask = (Pair2<Long, MessageBoxDialog.MessageBoxCallback>) msg.data;
            DownloadDialogs.showMobileDataWarning(this, ask.first, ask.second);
            break;
        case UNINSTALL_APP:
            DownloadDialogs.uninstallPackage(this, (String) msg.data);
            break;
        case USE_SYSTEM_INSTALLER_IN_ACTIVITY:
            Triple<DownloadRecord, Boolean, Boolean> install = (Triple<DownloadRecord, Boolean, Boolean>) msg.data;
            installPackage(install.first, install.second, install.third);
            break;
        case SHOW_REPORT_DIALOG:
            DownloadDialogs.showReportDialogFromJson(this, (JSONObject) msg.data);
            break;
        case OPEN_WINDOW:
            openWindow((Quad<String, String, String, String>) msg.data);
            break;
        default:
            super.onReceiveMessage(msg);
            break;
        }
    }

    /**
     * Opens the system installer for a finished download. With useSystemInstaller the signature of
     * an installed copy is compared first; after a silent install found a different signature only
     * an upgrade may go on, otherwise the conflict prompt offers to uninstall the installed copy.
     */
    private void installPackage(DownloadRecord record, boolean useSystemInstaller, boolean upgrade) {
        if (useSystemInstaller) {
            DownloadDialogs.checkAndInstall(this, record, true, true);
        } else {
            DownloadDialogs.checkAndInstall(this, record, false, upgrade);
        }
    }

    /**
     * A page's window.open: "detail" and "list" are the panes of the dual web page itself and
     * "self" never gets here; any other target opens in WebBrowserActivity.
     */
    private void openWindow(Quad<String, String, String, String> window) {
        String url = window.first;
        String target = window.second;
        if (url == null || "detail".equals(target) || "list".equals(target)) {
            return;
        }
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("uri", url);
        intent.putExtra("params", window.fourth);
        intent.putExtra("target", target);
        startActivity(intent);
    }
}
