/*
 * Robolectric tests that drive MainActivity's WebView client, JavaScript bridge and key handling
 * directly, then read back what the shadow WebView last loaded. Each test starts from a fresh
 * activity built in launch, which also captures the installed WebViewClient so its callbacks can
 * be called without a network. The tests cover link routing, the fallback chain from HOME through
 * HOMES[1] to the offline asset, SSL failures, bridge retry and info, back navigation and
 * restoring the page after recreate.
 */
package my.solvefen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.Scanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The #ssl fragment marks the variant of this page that is loaded after an SSL failure.
     */
    static final String OFFLINE = "file:///android_asset/offline.html";
    ActivityController<MainActivity> controller;
    MainActivity a;
    WebViewClient client;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // client exist before the next lines read them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        client = shadowOf(a.webView).getWebViewClient();
    }

    String loaded() { return shadowOf(a.webView).getLastLoadedUrl(); }

    /**
     * The cast fails if the object registered under the name Kada is not a Bridge.
     */
    MainActivity.Bridge bridge() { return (MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("Kada"); }

    @Test
    public void launchLoadsHome() {
        assertEquals(MainActivity.HOME, loaded());
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertTrue(a.webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        Intent launcher = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    }

    @Test
    public void linkRouting() {
        // These URLs must stay in the WebView, including an http URL whose host is
        // http.portal.example and the offline page with a fragment.
        for (String url : new String[] {"https://portal.example/lite", "https://www.mirror.example/lite/a",
                "http://http.portal.example/lite/x", OFFLINE + "#ssl"})
            assertFalse(url, client.shouldOverrideUrlLoading(a.webView, url));
        // Each of these must go to another app: plain http, a non-lite path, another host, a path
        // that only starts with lite, and a host that merely ends with the portal name.
        for (String url : new String[] {"http://portal.example/lite", "https://portal.example/full",
                "https://other.example/lite", "https://portal.example/literal", "https://evilportal.example/lite"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(a.webView, url));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        assertEquals("", bridge().info());
        // The return value is ignored; the call is made only to check the redirect note that
        // info() then reports.
        client.shouldOverrideUrlLoading(a.webView, "https://http.portal.example/lite");
        assertTrue(bridge().info().startsWith("https://http.portal.example/lite → server redirected"));
    }

    @Test
    public void hostFallback() {
        // A lookup failure on HOMES[1] goes straight to the offline page, while a failure on HOME
        // moves on to HOMES[1].
        client.onReceivedError(a.webView, -2, "lookup", MainActivity.HOMES[1]);
        assertEquals(OFFLINE, loaded());
        client.onReceivedError(a.webView, -2, "lookup", MainActivity.HOME);
        assertEquals(MainActivity.HOMES[1], loaded());
        client.onReceivedError(a.webView, -2, "lookup", MainActivity.HOMES[1]);
        assertEquals(OFFLINE, loaded());
        // Once the chain ends, homeIdx is back at 0 and lastUrl still holds HOME rather than the
        // offline page.
        assertEquals(0, a.homeIdx);
        assertEquals(MainActivity.HOME, a.lastUrl);
    }

    @Test
    public void sslErrorCancelsAndFallsBack() {
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // The first SSL failure cancels the handler and moves on to HOMES[1]. The second lands on
        // the #ssl page, with the error code in info().
        client.onReceivedSslError(a.webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://http.portal.example/lite"));
        assertTrue(cancelled[0]);
        assertEquals(MainActivity.HOMES[1], loaded());
        client.onReceivedSslError(a.webView, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, MainActivity.HOMES[1]));
        assertEquals(OFFLINE + "#ssl", loaded());
        assertTrue(bridge().info().contains("SSL error " + SslError.SSL_EXPIRED));
    }

    @Test
    public void offlinePageUsesBridge() throws Exception {
        try (InputStream in = a.getAssets().open("offline.html")) {
            // With the \\A delimiter, Scanner returns the whole asset as one token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("Kada.info()"));
            assertTrue(page.contains("Kada.retry()"));
        }
    }

    @Test
    public void bridgeRetryRestartsChain() {
        client.onReceivedError(a.webView, -2, "lookup", MainActivity.HOME);
        bridge().retry();
        // The reload only shows up after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.HOME, loaded());
        assertEquals("", bridge().info());
        // A new failure steps to HOMES[1] again, which shows that retry restarted the chain from
        // HOME.
        client.onReceivedError(a.webView, -2, "lookup", MainActivity.HOME);
        assertEquals(MainActivity.HOMES[1], loaded());
    }

    @Test
    public void backKey() {
        shadowOf(a.webView).pushEntryToHistory(MainActivity.HOME);
        shadowOf(a.webView).pushEntryToHistory(MainActivity.HOMES[1]);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(MainActivity.HOME, a.webView.getUrl());
        assertFalse(a.isFinishing());

        // Once the offline page is showing, back finishes the activity.
        a.webView.loadUrl(OFFLINE);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreateRestoresPage() {
        shadowOf(a.webView).pushEntryToHistory("https://portal.example/lite/page");
        // recreate() returns a new instance, so a is reassigned before checking which page it
        // reloaded.
        a = controller.recreate().get();
        assertEquals("https://portal.example/lite/page", loaded());
    }
}
