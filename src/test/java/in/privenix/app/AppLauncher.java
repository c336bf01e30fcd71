package in.privenix.app;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * The app's start: Robolectric as the host starts MainActivity the way Android does, then prints
 * the URL the WebView loaded and what the app's own WebView client serves for a route (system
 * property "route", default /dashboard). Not part of the test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The host's part: a WebView package, which Capacitor's Bridge checks, and the manifest's
        // content providers, which Android runs before any activity.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "in.privenix.app.firebaseinitprovider");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowLooper.idleMainLooper();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Loaded URL: " + webView.getUrl());

        String route = System.getProperty("route", "/dashboard");
        Uri uri = Uri.parse("https://localhost" + route);
        WebResourceResponse response = activity.getBridge().getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        if (response == null) {
            System.out.println(route + ": left to Capacitor's handling");
            return;
        }
        String page = read(response.getData());
        String title = page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
        System.out.println(route + ": " + response.getStatusCode() + " " + response.getMimeType() + " \"" + title + "\"");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
