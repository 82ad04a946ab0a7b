package cn.brivovia.gamemanagerhd.action;

import android.app.Activity;
import android.app.FragmentManager;
import android.net.Uri;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.action.datasource.BaseListAction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActionDispatcher {

    /**
     * Created lazily by getInstance, so every caller shares one dispatcher and therefore one
     * action cache.
     */
    private static ActionDispatcher instance = null;
    private ActionFactory factory;

    public static ActionDispatcher getInstance() {
        if (instance == null) {
            synchronized (ActionDispatcher.class) {
                if (instance == null) {
                    instance = new ActionDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * The factory is built from the application context, so the action registry is loaded once,
     * when the dispatcher is first created.
     */
    private ActionDispatcher() {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        factory = new ActionFactory(app);
    }

    public void startPageWithTitle(Activity activity, String uriPattern, String title) {
        startPage(activity, appendTitle(uriPattern, title));
    }

    public void startPage(Activity activity, String uriPattern) {
        if (activity != null) {
            FragmentManager manager = activity.getFragmentManager();
            showPage(manager, uriPattern);
        }
    }

    public void showPageWithTitle(FragmentManager manager, String uriPattern, String title) {
        showPage(manager, appendTitle(uriPattern, title));
    }

    public void showPageWithTitleAndStat(FragmentManager manager, String uriPattern, String title,
            String statCode) {
        showPageWithTitle(manager, appendStatCode(uriPattern, statCode), title);
    }

    private String appendTitle(String uriPattern, String title) {
        if (uriPattern == null || title == null) {
            return uriPattern;
        }
        String realTitle = null;
        try {
            realTitle = URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // If encoding fails, the title is dropped rather than appended raw. Example: the pattern
        // module=page with the title "A B" becomes module=page&title=A+B.
        if (realTitle != null) {
            uriPattern += String.format("&title=%s", realTitle);
        }
        return uriPattern;
    }

    private String appendStatCode(String uriPattern, String statCode) {
        if (uriPattern == null || statCode == null) {
            return uriPattern;
        }
        // The code is appended without encoding, so it must not contain & or other reserved
        // characters.
        uriPattern += String.format("&statiscode=%s", statCode);
        return uriPattern;
    }

    public void showPage(FragmentManager manager, String uriPattern) {
        if (manager != null && uriPattern != null) {
            Uri uri = parseUri(uriPattern);
            dispatchUri(manager, uri);
        }
    }

    /**
     * 组装生成符合要求的alink uri
     * 比如buildUri("pid", "100") then
     * return "ng://alink?pid=100"
     */
    public Uri buildUri(String... pairs) {
        if (pairs == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // With odd-length input the last element is dropped: ("a", "1", "b") loops once and yields
        // a=1.
        for (int i = 0; i < pairs.length / 2; i++) {
            sb.append(pairs[0 + i * 2]).append('=').append(pairs[1 + i * 2]).append('&');
        }
        // Removes the trailing '&'. At least one pair must be passed, because an empty buffer has
        // no character to delete.
        sb.deleteCharAt(sb.length() - 1);
        return parseUri(sb.toString());
    }

    private Uri parseUri(String uriPattern) {
        Uri uri = null;
        try {
            String uriString = uriPattern;
            // Accepts both bare query strings and full alink strings. A null pattern throws inside
            // the try, so the method returns null.
            if (!uriString.startsWith("ng://alink?")) {
                uriString = "ng://alink?" + uriString;
            }
            uri = Uri.parse(uriString);
        } catch (Exception e) {
        }
        return uri;
    }

    public void dispatchUri(FragmentManager manager, Uri uri) {
        if (manager == null || uri == null) {
            return;
        }

        // A URI with no module parameter, or with one that no registered action claims, is ignored
        // without any error.
        String module = uri.getQueryParameter("module");
        if (module != null) {
            AbstractAction action = factory.getAction(module);
            if (action != null) {
                action.startFragment(manager, uri);
            }
        }
    }

    public BaseListAction getDataSource2(String moduleName, String srcName) {
        if (moduleName == null) {
            return null;
        }
        AbstractAction action = factory.getAction(moduleName);
        BaseListAction ds = null;
        // Only MultiSourceAction modules expose named sources; any other module gives null.
        if (action != null && action instanceof MultiSourceAction) {
            ds = ((MultiSourceAction) action).getDataSource(srcName);
        }
        return ds;
    }

    public String getTitle(Uri uri) {
        if (uri == null) {
            return "";
        }
        // Unlike getStatCode, this returns null rather than an empty string when the URI has no
        // title parameter.
        return uri.getQueryParameter("title");
    }

    public String getStatCode(Uri uri) {
        if (uri == null) {
            return "";
        }
        String statCode = uri.getQueryParameter("statiscode");
        if (statCode == null) {
            statCode = "";
        }
        return statCode;
    }
}
