package my.solvefen.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    // Start page, served over cleartext HTTP.
    static final String HOME = "http://http.portal.example/lite";
    static final String HTTP_HOST = "http.portal.example";
    // Ordered alternates tried when the app page can't load (network/SSL error).
    static final String[] HOMES = {HOME, "https://portal.example/lite"};
    int homeIdx = 0;
    String lastUrl = HOME;          // URL to retry from the offline page
    final StringBuilder fails = new StringBuilder(); // accumulating error log for the offline page
    WebView webView;

    void fail(String url, String msg) { if (fails.length() > 1500) fails.setLength(0); fails.append(url == null ? "?" : url).append(" → ").append(msg).append("\n"); }

    @Override
    @SuppressWarnings("SetJavaScriptEnabled")
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                       // localStorage
        s.setDatabaseEnabled(true);
        s.setDatabasePath(getDir("db", MODE_PRIVATE).getPath());
        s.setAppCacheEnabled(true);
        s.setAppCachePath(getCacheDir().getPath());
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        CookieManager.getInstance().setAcceptCookie(true);  // login session cookies

        webView.addJavascriptInterface(new Bridge(), "Kada");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri u = Uri.parse(url);
                String host = u.getHost(), scheme = u.getScheme();
                String path = (u.getPath() == null) ? "" : u.getPath();
                // Log when the HTTP host has been redirected to https.
                if ("https".equals(scheme) && HTTP_HOST.equalsIgnoreCase(host)) fail(url, "server redirected http to https (Force HTTPS still on for http.portal.example)");
                // Stay in-app only for /lite pages on our sites, over https or over http on the HTTP host.
                boolean litePath = path.equals("/lite") || path.startsWith("/lite/");
                if (("https".equals(scheme) || ("http".equals(scheme) && HTTP_HOST.equalsIgnoreCase(host))) && host != null &&
                    (("." + host).endsWith(".portal.example") || ("." + host).endsWith(".mirror.example")) && litePath) return false;
                // Offline fallback page must load in the webview.
                if (url.startsWith("file:///android_asset/")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
            @Override
            public void onReceivedError(WebView v, int code, String desc, String url) {
                fail(url, "error " + code + ": " + desc);
                if (nextHome(v, url)) return;                 // retry the next alternate host
                lastUrl = HOME; homeIdx = 0;                  // chain exhausted: reset and show the offline page
                v.loadUrl("file:///android_asset/offline.html");
            }
            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError err) {
                // Don't silently proceed — trust a real cert only; otherwise move to next host.
                handler.cancel();
                fail(err.getUrl(), "SSL error " + err.getPrimaryError());
                if (nextHome(v, err.getUrl())) return;
                lastUrl = HOME; homeIdx = 0;
                v.loadUrl("file:///android_asset/offline.html#ssl");
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                CookieSyncManager.getInstance().sync();       // persist session cookie
            }
        });
        CookieSyncManager.createInstance(this);

        if (state != null) webView.restoreState(state); else webView.loadUrl(HOME);
    }

    // Advance to the next alternate host and load it. Returns false when the chain is exhausted
    // (caller shows the offline page). Only retries for errors on the current host's URL.
    boolean nextHome(WebView v, String failedUrl) {
        if (failedUrl == null || homeIdx + 1 >= HOMES.length) return false;
        String alt = HOMES[homeIdx];
        // Also match the https form of an http alternate, so an http->https hop still advances.
        if (failedUrl.startsWith(alt) || failedUrl.replace("https://", "http://").startsWith(alt)) {
            homeIdx++;
            v.loadUrl(HOMES[homeIdx]);
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); webView.saveState(out); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Offline (asset) page: back exits the app immediately.
            if (webView.getUrl() != null && webView.getUrl().startsWith("file:///android_asset/")) { finish(); return true; }
            if (webView.canGoBack()) { webView.goBack(); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().sync();
    }

    /** Minimal native bridge exposed to the page as window.Kada. */
    public class Bridge {
        // Re-attempt the last page, starting the host chain over.
        @JavascriptInterface
        public void retry() {
            webView.post(new Runnable() {
                @Override public void run() {
                    homeIdx = 0; fails.setLength(0);
                    webView.loadUrl(lastUrl);
                }
            });
        }

        // Recorded error chain shown on the offline page for diagnostics.
        @JavascriptInterface
        public String info() { return fails.toString(); }
    }
}
