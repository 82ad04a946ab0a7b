/*
 * Handles the page module. For URIs whose src is web, it cuts the target address out of the raw
 * URI text and opens it in a WebBrowserFragment on the main activity, closing any dialog first.
 */
package cn.brivovia.gamemanagerhd.action;

import android.app.FragmentManager;
import android.net.Uri;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;

@ActionAlias(alias = "page")
public class WebPageAction extends AbstractAction {

    private static final String DATA_SOURCE_NAME = "web";

    public static final String PARAM_URL = "url=";
    public static final String PARAM_STATIS = "statiscode=";

    @Override
    public void startFragment(FragmentManager fragmentManager, Uri uri) {
        boolean isWebPage = checkDataSource(uri);
        if (isWebPage) {
            String strUri = uri.toString();
            // Searches the raw string instead of calling getQueryParameter, so an embedded address
            // keeps its own ? and & characters undecoded.
            int idxUrl = strUri.indexOf(PARAM_URL);
            if (idxUrl > 0) {
                int idxStatis = strUri.indexOf(PARAM_STATIS) - 1;
                String pageUrl = null;
                if (idxStatis >= 0) {
                    pageUrl = strUri.substring(idxUrl + PARAM_URL.length(), idxStatis);
                } else {
                    pageUrl = strUri.substring(idxUrl + PARAM_URL.length());
                }

                WebBrowserFragment frg = WebBrowserFragment.newInstance(pageUrl);
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.popDialog();
                    activity.addFragment(frg);
                }
            }
        }
    }

    private boolean checkDataSource(Uri uri) {
        String src = uri.getQueryParameter("src");
        return DATA_SOURCE_NAME.equals(src);
    }

}
