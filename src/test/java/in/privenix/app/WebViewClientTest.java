/*
 * Tests the WebViewClient that MainActivity's Capacitor bridge uses: how it answers local paths,
 * which navigations it keeps, and what it does when a page starts and finishes. intercept sends a
 * local path through shouldInterceptRequest, and title reduces the response body to its page title
 * so routes can be told apart. Page routes map to bundled pages, and a route not in the table is
 * fetched from the portal server that TestApp.launch starts, with a bundled 404 page as the last
 * resort. Files and API paths keep Capacitor's own handling.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/** Jobs 2 and 3: local routes, logout and the loader on navigation. */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = TestApp.start();
        webView = TestApp.webView(activity);
        client = activity.getBridge().getWebViewClient();
    }

    private WebResourceResponse intercept(String path) {
        // Every path goes to the local origin as a main-frame GET with a gesture, built by
        // TestApp.request.
        return client.shouldInterceptRequest(webView, TestApp.request("https://localhost" + path));
    }

    private static String title(WebResourceResponse response) throws IOException {
        // (?s) lets .* cross newlines so the body reduces to the title text; a body without a
        // title comes back whole, which shows up in the failed assertion.
        return TestApp.read(response.getData()).replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
    }

    @Test
    public void localRouteIsAnsweredWithItsBundledPage() throws IOException {
        WebResourceResponse response = intercept("/dashboard");
        assertEquals("text/html", response.getMimeType());
        assertEquals("Student Portal", title(response));
    }

    @Test
    public void routeMatchingIgnoresCaseAndTrailingSlashes() throws IOException {
        // Mixed case and doubled trailing slashes reach the same bundled pages as the plain
        // routes.
        assertEquals("Student Notifications", title(intercept("/Student/Notifications//")));
        assertEquals("Hostel", title(intercept("/hostel/leaves/")));
    }

    @Test
    public void unmappedPageRouteComesFromThePortalElseTheBundled404() throws IOException {
        WebResourceResponse portal = intercept("/events");
        assertEquals("text/html", portal.getMimeType());
        // A route the app does not bundle is served by the portal from its own page file.
        assertEquals("Campus Events", title(portal));

        WebResourceResponse missing = intercept("/no-such-page");
        // A route neither bundled nor on the portal gets the bundled not-found page with status
        // 404.
        assertEquals(404, missing.getStatusCode());
        assertEquals("Page Not Found", title(missing));
    }

    @Test
    public void staticFilesAndApiPathsKeepCapacitorsHandling() throws IOException {
        // Capacitor answers extension-less paths with its start page, and files it lacks with 404
        // in their own type, where the app's own route table would have served its pages.
        assertEquals("Home", title(intercept("/api/students")));
        assertEquals("Home", title(intercept("/_capacitor_/events")));
        WebResourceResponse script = intercept("/hostel/app.js");
        // A missing file gets 404 in the MIME type of its extension, not the app's not-found page.
        assertEquals(404, script.getStatusCode());
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("text/css", intercept("/attendance/chart.min.css").getMimeType());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void urlOverloadMapsRoutesWithoutThePortal() throws IOException {
        // The deprecated URL-only overload still maps bundled routes, but a route only the portal
        // has gets 404 there.
        assertEquals("Student Portal", title(client.shouldInterceptRequest(webView, "https://localhost/dashboard")));
        WebResourceResponse missing = client.shouldInterceptRequest(webView, "https://localhost/events");
        assertEquals(404, missing.getStatusCode());
    }

    @Test
    public void localNavigationsStayInTheWebView() {
        // false keeps a local navigation inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestApp.request("https://localhost/notices")));
        // Capacitor hands other hosts to the browser.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestApp.request("https://example.org/")));
    }

    @Test
    public void logoutClearsWebStorageAndEveryNavigationDismissesTheLoader() {
        // The script evaluated on logout to empty the page's web storage; the try block swallows
        // errors when storage cannot be reached.
        String clear = "try { localStorage.clear(); sessionStorage.clear(); } catch(e){}";
        TestApp.callPlugin(activity, "NativeLoader", "show", "{\"message\":\"Loading\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Starting to load the logout path both hides the loader and clears storage.
        client.onPageStarted(webView, "https://localhost/logout", null);
        TestApp.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(clear, TestApp.shadowWebView(activity).getLastEvaluatedJavascript());

        TestApp.callPlugin(activity, "NativeLoader", "show", "{}");
        // Finishing a page whose query carries logged_out=1 clears storage too, and hides a loader
        // shown with no message.
        client.onPageFinished(webView, "https://localhost/login?logged_out=1");
        TestApp.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(clear, TestApp.shadowWebView(activity).getLastEvaluatedJavascript());
    }
}
