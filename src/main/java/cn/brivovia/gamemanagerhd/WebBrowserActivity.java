/*
 * Hosts web pages in fragments, choosing a dual-pane DualWebBrowserFragment for the "article"
 * target and a single WebBrowserFragment otherwise. Intent extras are handled both on create and
 * on new intents; an existing fragment of the right kind is reused to load the new url unless the
 * "common" target forces a new one. A static weak reference and a static resumed flag let other
 * code find this screen and tell whether it is in the foreground. Back navigation closes the
 * activity instead of popping the last fragment.
 */
package cn.brivovia.gamemanagerhd;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import cn.brivovia.gamemanagerhd.fragment.DualWebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;

import java.lang.ref.WeakReference;

public class WebBrowserActivity extends BaseOrientationActivity {

    /**
     * Weak so that the static field does not keep a destroyed activity alive; getInstance returns
     * null once it has been collected.
     */
    public static WeakReference<WebBrowserActivity> instanceRef;

    /**
     * Static and shared by all instances: onPause clears it and onResume sets it.
     */
    private static boolean resumed = false;

    /**
     * 当前WebBrowserActivity是否处于resume状态
     */
    public static boolean isActivityResumed() {
        return resumed;
    }

    /**
     * 返回可用的WebBrowserActivity的静态实例
     * 
     * @return 可用的WebBrowserActivity的静态实例
     */
    public static WebBrowserActivity getInstance() {
        return instanceRef != null ? instanceRef.get() : null;
    }

    protected String uri;
    protected String params;
    protected String customTitle;

    protected WebBrowserFragment webFragment;
    protected DualWebBrowserFragment dualWebFragment;

    protected boolean isAlias = false;
    protected boolean isArticle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wrapper);
        setupActionBar();
        handleIntentExtras(getIntent().getExtras());
        instanceRef = new WeakReference<WebBrowserActivity>(this);
    }

    private void handleIntentExtras(Bundle data) {
        if (data != null) {
            uri = data.getString("uri");
            params = data.getString("params");

            String target = data.getString("target");
            isArticle = "article".equalsIgnoreCase(target);
            boolean needToRefresh = "common".equalsIgnoreCase(target);

            customTitle = data.getString("custom_title");
            boolean isJumpFromCatched = false;
            // The mere presence of the "is_alias" key, whatever its value, selects the alias-aware
            // creation and load paths.
            if (data.containsKey("is_alias")) {
                isAlias = data.getBoolean("is_alias");
                isJumpFromCatched = true;
            }

            if (isArticle) {
                showDualWebFragment();
            } else {
                showWebFragment(isJumpFromCatched, needToRefresh);
            }
        }
    }

    private void showWebFragment(boolean isJumpFromCatched, boolean needToRefresh) {
        String url = buildUrl();

        // A new fragment is added to the back stack on first use or when the target is "common";
        // otherwise the existing one loads the url in place.
        if (webFragment == null || needToRefresh) {
            if (isJumpFromCatched) {
                webFragment = WebBrowserFragment.newInstanceWithOptions(url, customTitle, isAlias);
            } else {
                webFragment = WebBrowserFragment.newInstanceWithTitle(url, customTitle);
            }

            getFragmentManager().beginTransaction().addToBackStack("single_web").add(R.id.root, webFragment).commit();
        } else {
            if (isJumpFromCatched) {
                webFragment.loadPage(url, isAlias);
            } else {
                webFragment.loadUri(url);
            }
        }

        // Dropping the other kind's reference means the next intent of that kind adds a fresh
        // fragment; the old one stays on the back stack.
        dualWebFragment = null;
    }

    /**
     * url路径创建双页面
     */
    private void showDualWebFragment() {
        String url = buildUrl();

        if (dualWebFragment == null) {
            dualWebFragment = DualWebBrowserFragment.createFromUri(url);
            getFragmentManager().beginTransaction().addToBackStack("dual_web").add(R.id.root, dualWebFragment).commit();
        } else {
            dualWebFragment.loadListUrl(url);
        }
        webFragment = null;
    }

    private String buildUrl() {
        String url = uri;
        // An empty or null uri falls back to the article list page.
        if (TextUtils.isEmpty(uri)) {
            url = "article/list.html";
        }
        // Without params the url stays as it is.
        return DualWebBrowserFragment.appendUrlParam(url, params);
    }

    private void setupActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentExtras(intent.getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // With one entry or fewer, popping would leave an empty container, so the activity
        // finishes instead.
        if (getFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
