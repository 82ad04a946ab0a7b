/*
 * Shared WebViewClient that treats every view it serves as a BrowserTab and delegates to that
 * tab's optional proxyWebViewClient. URL loads are always taken over so they go through
 * BrowserTab.loadPage. Page start, finish and error callbacks are forwarded after the default
 * handling, and key events go to the proxy first. Local image requests that carry a query string
 * are also handed to the app's asset ImageCache.
 */
package cn.brivovia.gamemanagerhd.browser;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.cache2.ImageCache;

public class BrowserViewClient extends WebViewClient {
    private static BrowserViewClient instance;
    private ImageCache resourceLoader;

    protected BrowserViewClient() {
        resourceLoader = BrivoViaClientApplication.getInstance().getAssetCache();
    }

    public static BrowserViewClient getInstance() {
        if (instance == null) {
            instance = new BrowserViewClient();
        }
        return instance;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        final WebViewClient webViewClient = ((BrowserTab) view).proxyWebViewClient;
        // The proxy gets the first chance; if it is absent or declines, the tab loads the URL
        // itself. Returning true in either case keeps the WebView from navigating on its own.
        if (webViewClient == null || !webViewClient.shouldOverrideUrlLoading(view, url)) {
            ((BrowserTab) view).loadPage(url);
        }
        return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (!"".equals(url) && url.startsWith("file")) {
            //判断是否有参数
            int index = url.indexOf('?');
            if (index != -1) {
                //转化为小写
                String lowerUrl = url.toLowerCase();
                //判断是否为图片
                if (lowerUrl.contains("png") || lowerUrl.contains("jpg") || lowerUrl.contains("jpeg") || lowerUrl.contains("gif")) {
                    // The tab is passed along with the URL so the cache can work against this
                    // view.
                    resourceLoader.loadImage(url, (BrowserTab) view);
                }
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The default handling runs first, then the proxy sees the same callback. onPageStarted
        // and onReceivedError below follow the same order.
        super.onPageFinished(view, url);

        final WebViewClient webViewClient = ((BrowserTab) view).proxyWebViewClient;
        if (webViewClient != null) {
            webViewClient.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        final WebViewClient webViewClient = ((BrowserTab) view).proxyWebViewClient;
        if (webViewClient != null) {
            webViewClient.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        final WebViewClient webViewClient = ((BrowserTab) view).proxyWebViewClient;
        if (webViewClient != null) {
            webViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

        final WebViewClient webViewClient = ((BrowserTab) view).proxyWebViewClient;
        if (webViewClient != null) {
            // A true from the proxy wins; otherwise the default decision applies.
            if (webViewClient.shouldOverrideKeyEvent(view, event)) {
                return true;
            }
        }
        return super.shouldOverrideKeyEvent(view, event);
    }
}
