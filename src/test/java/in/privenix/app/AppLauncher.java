package in.privenix.app;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric as the host starts the stand-ins and MainActivity the way Android
 * does (TestApp), then this prints the URL the WebView loaded and what the app's own WebView
 * client serves for a route (system property "route", default /dashboard). It is kept out of the
 * test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.start();
        WebView webView = TestApp.webView(activity);
        System.out.println("Loaded URL: " + webView.getUrl());

        String route = System.getProperty("route", "/dashboard");
        WebResourceResponse response = activity.getBridge().getWebViewClient()
                .shouldInterceptRequest(webView, TestApp.request("https://localhost" + route));
        if (response == null) {
            System.out.println(route + ": left to Capacitor's handling");
            return;
        }
        String page = TestApp.read(response.getData());
        String title = page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
        // A response built without a status is served by the WebView as 200.
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        System.out.println(route + ": " + status + " " + response.getMimeType() + " \"" + title + "\"");
    }
}
