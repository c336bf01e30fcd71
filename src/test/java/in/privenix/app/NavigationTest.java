/*
 * Tests MainActivity's back handling and its targetUrl extra. A back press evaluates a script in
 * the page, and the result handed to its callback decides the step. CLOSED ends there, and NONE
 * goes back in the WebView when it can. Otherwise a second script's answer gives a dashboard path
 * to navigate to, or at the root a toast asks for a second press within two seconds to exit. A
 * targetUrl is applied on launch and on a new intent, after a delay the tests wait out.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 14 and 15: back navigation and opening the app at a page. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** A back press; the page answers the modal check with the given value. */
    private static void back(MainActivity activity, String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The shadow WebView runs no JavaScript, so the page's answer is fed to the captured
        // callback, JSON-quoted as evaluateJavascript delivers it.
        TestApp.shadowWebView(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        TestApp.idle();
    }

    private static MainActivity open(String targetUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("targetUrl", targetUrl);
        MainActivity activity = TestApp.launch(intent).get();
        // Advances the scheduler 800 ms so the delayed target handling has run before the caller
        // reads the WebView.
        TestApp.advance(800);
        return activity;
    }

    @Test
    public void backClosesAModalElseGoesBackElseToTheRolesDashboard() {
        MainActivity activity = TestApp.start();
        ShadowWebView webView = TestApp.shadowWebView(activity);
        TestApp.webView(activity).loadUrl("https://localhost/notices");

        back(activity, "\"CLOSED\"");
        // CLOSED means the page shut a modal, so the WebView is not asked to go back.
        assertEquals(0, webView.getGoBackInvocations());

        webView.setCanGoBack(true);
        back(activity, "\"NONE\"");
        assertEquals(1, webView.getGoBackInvocations());

        webView.setCanGoBack(false);
        back(activity, "\"NONE\"");
        // With no history, a second script's answer supplies the dashboard. It is opened by
        // setting the page location, and the activity does not finish.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"/hod-dashboard.html\"");
        assertEquals("window.location.href = '/hod-dashboard.html';", webView.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rootPageExitsOnASecondPressWithinTwoSeconds() throws InterruptedException {
        MainActivity activity = TestApp.start();
        back(activity, "\"NONE\"");
        assertEquals("Press back again to exit GenZ University", ShadowToast.getTextOfLatestToast());
        // The window is measured on the wall clock.
        Thread.sleep(2100);
        // More than two seconds after the first press, this press only starts a new window; the
        // next one, inside it, finishes the activity.
        back(activity, "\"NONE\"");
        assertFalse(activity.isFinishing());
        back(activity, "\"NONE\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void approvedAbsoluteTargetLoadsAndRelativeTargetNavigatesThePage() {
        assertEquals("https://campus-portal.example/notices",
                TestApp.shadowWebView(open("https://campus-portal.example/notices")).getLastLoadedUrl());
        // The leading // collapses to one slash, and the apostrophe is escaped for the JavaScript
        // string literal.
        assertEquals("window.location.href = '/student/it\\'s';",
                TestApp.shadowWebView(open("//student/it's")).getLastEvaluatedJavascript());
    }

    @Test
    public void targetOnAnotherOriginIsIgnored() {
        assertEquals("https://localhost", TestApp.shadowWebView(open("https://evil.example/phish")).getLastLoadedUrl());
        assertEquals("https://localhost", TestApp.shadowWebView(open("https://localhost:8443/notices")).getLastLoadedUrl());
    }

    @Test
    public void notificationTapReachesTheRunningApp() {
        ActivityController<MainActivity> controller = TestApp.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // newIntent hands the target to the activity already running, which navigates the page the
        // same way.
        controller.newIntent(new Intent().putExtra("targetUrl", "/sos"));
        TestApp.advance(800);
        assertEquals("window.location.href = '/sos';", TestApp.shadowWebView(controller.get()).getLastEvaluatedJavascript());
    }
}
