/*
 * Hosts the Capacitor web app in a WebView and connects its pages to native Android features.
 * Custom WebView and chrome clients do three things: serve loopback page routes from bundled
 * assets, with a live-server and 404 fallback; gate page camera and microphone requests by origin
 * and runtime permission; and clear web storage on logout URLs. JavaScript interfaces registered
 * on the WebView let pages control the floating SOS and voice overlay services, text-to-speech, a
 * biometric prompt and file downloads, and results go back by evaluating script callbacks. Session
 * data and user identity are copied from the page's localStorage into shared preferences and
 * Firebase topic subscriptions, on a delay after create and on each resume. Shared state includes
 * the single parked web permission request, pending overlay flags that onResume consumes, and a
 * static instance reference; setup methods that need the WebView repost themselves on the main
 * looper until the bridge has created it.
 */
package in.privenix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "GenZMainActivity";
    /**
     * Set in onCreate and cleared in onDestroy, but cleared there only if it still points to the
     * activity being destroyed. A newer instance created before an older one is destroyed
     * therefore keeps its reference. Read by the static notifyInAppVoiceStop, which has no other
     * way to reach the live activity.
     */
    private static MainActivity sInstance = null;

    /**
     * Static entry point that lets code holding no activity reference ask the page to stop its
     * voice assistant. It does nothing when no activity is live or the bridge has no WebView yet.
     * The script checks that window.stopVoiceAssistant exists, so pages without that function
     * ignore the call. The post moves evaluateJavascript onto the WebView's thread whatever thread
     * calls this.
     */
    public static void notifyInAppVoiceStop() {
        if (sInstance != null && sInstance.getBridge() != null) {
            WebView webView = sInstance.getBridge().getWebView();
            if (webView != null) {
                webView.post(() -> webView.evaluateJavascript(
                        "if (typeof window.stopVoiceAssistant === 'function') window.stopVoiceAssistant();", null));
            }
        }
    }

    /**
     * Request code shared by the WebRTC camera and microphone flow and by requestMicPermission.
     * onRequestPermissionsResult treats a result with this code as possibly resolving
     * pendingWebPermissionRequest, whichever of the two callers started the dialog.
     */
    private static final int REQUEST_MIC_CODE = 4402;
    /**
     * Holds at most one web media request while the Android permission dialog is showing.
     * onPermissionRequest sets it and denies the older request when a different one arrives.
     * onPermissionRequestCanceled or onRequestPermissionsResult clears it.
     */
    private PermissionRequest pendingWebPermissionRequest = null;

    /**
     * Extends Capacitor's chrome client to decide camera and microphone requests itself; requests
     * without those resources go to the superclass. Installed on the WebView in
     * setupWebViewNavigationAndRecovery.
     */
    private class GenZBridgeWebChromeClient extends com.getcapacitor.BridgeWebChromeClient {
        public GenZBridgeWebChromeClient(Bridge bridge) {
            super(bridge);
        }

        /**
         * Decides a page's media request in stages. An empty resource list is denied, a request
         * with neither audio nor video goes to super, and an origin outside isApprovedOrigin is
         * denied. If the app already holds the Android permission behind each requested resource,
         * the request is granted at once. Otherwise it is parked and the missing permissions are
         * requested. Example: audio plus video with RECORD_AUDIO held but CAMERA not held asks
         * Android for CAMERA alone, and the grant is settled later in onRequestPermissionsResult.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (request == null) return;
            String[] resources = request.getResources();
            // A request naming no resources is denied rather than handed to Capacitor. The deny
            // runs on the UI thread, and any exception it throws is swallowed.
            if (resources == null || resources.length == 0) {
                runOnUiThread(() -> {
                    try { request.deny(); } catch (Exception ignored) {}
                });
                return;
            }

            boolean isAudio = false;
            boolean isVideo = false;
            // Only the two capture resources set a flag. Other resources in the same request, such
            // as protected media ID, are left out of allowedResources and so are not part of any
            // grant made below.
            for (String res : resources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                    isAudio = true;
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                    isVideo = true;
                }
            }

            // Requests with no capture resource keep Capacitor's default handling unchanged.
            if (!isAudio && !isVideo) {
                super.onPermissionRequest(request);
                return;
            }

            // The origin check runs before any Android permission dialog, so a page from an
            // unlisted origin is denied and logged without the user ever being asked.
            Uri origin = request.getOrigin();
            if (!isApprovedOrigin(origin)) {
                android.util.Log.w(TAG, "Denied WebRTC permission to untrusted origin: " + origin);
                runOnUiThread(() -> {
                    try { request.deny(); } catch (Exception ignored) {}
                });
                return;
            }

            // missingPermissions gathers Android permissions still to request, and
            // allowedResources gathers web resources that can be granted now. Each requested
            // capture type lands in exactly one of the two lists, depending on whether its Android
            // permission is already held.
            java.util.List<String> missingPermissions = new java.util.ArrayList<>();
            java.util.List<String> allowedResources = new java.util.ArrayList<>();

            if (isAudio) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    allowedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                } else {
                    missingPermissions.add(android.Manifest.permission.RECORD_AUDIO);
                }
            }
            if (isVideo) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    allowedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                } else {
                    missingPermissions.add(android.Manifest.permission.CAMERA);
                }
            }

            // The grant is made here only when nothing is missing. If one permission is held and
            // the other is not, the request is parked instead of being partly granted now.
            if (missingPermissions.isEmpty()) {
                runOnUiThread(() -> {
                    try {
                        request.grant(allowedResources.toArray(new String[0]));
                        android.util.Log.i(TAG, "WebRTC permissions granted on UI thread to approved origin: " + origin);
                    } catch (Exception e) {
                        android.util.Log.w(TAG, "Failed to grant WebRTC resources: " + e.getMessage());
                    }
                });
            } else {

                // A different request arriving while one is parked denies the older one, so the
                // field holds one request at a time. The same request object arriving again is not
                // denied.
                if (MainActivity.this.pendingWebPermissionRequest != null && MainActivity.this.pendingWebPermissionRequest != request) {
                    final PermissionRequest oldRequest = MainActivity.this.pendingWebPermissionRequest;
                    runOnUiThread(() -> {
                        try {
                            oldRequest.deny();
                        } catch (Exception ignored) {}
                    });
                }

                // Must be stored before requestPermissions, because the result callback reads this
                // field to find the request it should grant or deny.
                MainActivity.this.pendingWebPermissionRequest = request;

                // The user's answer arrives in onRequestPermissionsResult with REQUEST_MIC_CODE.
                ActivityCompat.requestPermissions(MainActivity.this, missingPermissions.toArray(new String[0]), REQUEST_MIC_CODE);
            }
        }

        /**
         * When WebView cancels a request, the parked one is cleared and denied if it is the same
         * object, or if the cancel passes null. A permission result arriving afterwards finds the
         * field empty and skips the grant step, though it still refreshes the page's voice
         * settings.
         */
        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            super.onPermissionRequestCanceled(request);
            if (MainActivity.this.pendingWebPermissionRequest != null && (request == null || MainActivity.this.pendingWebPermissionRequest == request)) {
                final PermissionRequest req = MainActivity.this.pendingWebPermissionRequest;
                MainActivity.this.pendingWebPermissionRequest = null;
                runOnUiThread(() -> {
                    try {
                        req.deny();
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    private boolean isApprovedOrigin(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        int port = uri.getPort();

        if (scheme == null || host == null) return false;

        boolean isSchemeApproved = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "capacitor".equalsIgnoreCase(scheme);
        if (!isSchemeApproved) return false;
        
        // Uri.getPort returns -1 when the URL states no port, so a URL without an explicit port
        // passes this step whatever its scheme.
        if (port != -1 && port != 443 && port != 5002) return false;
        
        return "localhost".equalsIgnoreCase(host) ||
               "127.0.0.1".equalsIgnoreCase(host) ||
               "campus-portal.example".equalsIgnoreCase(host) ||
               "www.campus-portal.example".equalsIgnoreCase(host);
    }

    /**
     * Handles results for REQUEST_MIC_CODE whether the dialog came from the chrome client or from
     * requestMicPermission; other request codes only reach the superclass. Instead of reading
     * grantResults, it checks both permissions again as they stand now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_MIC_CODE) {
            // The field is cleared before the UI-thread grant runs, so a request that arrives in
            // the meantime is parked afresh instead of being resolved with this one.
            if (MainActivity.this.pendingWebPermissionRequest != null) {
                final PermissionRequest req = MainActivity.this.pendingWebPermissionRequest;
                MainActivity.this.pendingWebPermissionRequest = null;

                final java.util.List<String> allowedResources = new java.util.ArrayList<>();
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    allowedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    allowedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                }

                // Grants whatever capture resources are now held, or denies when none are. Errors
                // from grant or deny are logged, not rethrown.
                runOnUiThread(() -> {
                    try {
                        if (!allowedResources.isEmpty()) {
                            req.grant(allowedResources.toArray(new String[0]));
                            android.util.Log.i(TAG, "WebRTC resources granted following user consent: " + allowedResources);
                        } else {
                            req.deny();
                            android.util.Log.w(TAG, "WebRTC permission request denied following user refusal.");
                        }
                    } catch (Exception e) {
                        android.util.Log.w(TAG, "Error resolving pending WebRTC permission request: " + e.getMessage());
                    }
                });
            }

            // Runs for every result with this code, including when no web request was parked, so
            // the page's voice settings pick up the new microphone state after any dialog.
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                webView.post(() -> webView.evaluateJavascript("if (typeof window.refreshFloatingVoiceSettings === 'function') window.refreshFloatingVoiceSettings();", null));
            }
        }
    }

    /**
     * Extends Capacitor's client so that loopback routes are served from assets/public through
     * resolveAssetForRoute. Unknown page routes try the live portal and then a bundled 404, and
     * page start and finish dismiss the native loader. Installed with Bridge.setWebViewClient in
     * setupWebViewNavigationAndRecovery.
     */
    private class GenZBridgeWebViewClient extends BridgeWebViewClient {
        public GenZBridgeWebViewClient(Bridge bridge) {
            super(bridge);
        }

        /**
         * Dismissing the loader at both start and finish closes it whichever stage a navigation
         * reaches. A URL containing /logout or logged_out=1 clears localStorage and
         * sessionStorage; the substring test also matches those texts inside longer paths or query
         * strings.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            NativeLoaderPlugin.dismissActiveDialog();
            if (url != null && (url.contains("/logout") || url.contains("logged_out=1"))) {
                view.evaluateJavascript("try { localStorage.clear(); sessionStorage.clear(); } catch(e){}", null);
            }
        }

        /**
         * Repeats the loader dismissal and the logout storage clear once the page has loaded, so
         * storage written while that page was loading is cleared too.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            NativeLoaderPlugin.dismissActiveDialog();
            if (url != null && (url.contains("/logout") || url.contains("logged_out=1"))) {
                view.evaluateJavascript("try { localStorage.clear(); sessionStorage.clear(); } catch(e){}", null);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request != null && request.getUrl() != null) {
                android.net.Uri uri = request.getUrl();
                String host = uri.getHost();
                if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equalsIgnoreCase(host)) {
                    String path = uri.getPath();
                    if (path != null) {
                        String assetFilename = resolveAssetForRoute(path);
                        if (assetFilename != null) {
                            try {
                                android.content.res.AssetManager assetManager = getAssets();
                                // If opening a mapped asset throws, the error is logged and the
                                // request falls through to super. The live-server and 404 steps
                                // belong to the unmapped branch and are not tried here.
                                InputStream inputStream = assetManager.open("public/" + assetFilename);
                                String mimeType = assetFilename.endsWith(".html") ? "text/html" : "text/plain";
                                android.util.Log.i(TAG, "Interception match: " + path + " -> assets/public/" + assetFilename);
                                return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                            } catch (Exception e) {
                                android.util.Log.w(TAG, "Failed to load intercepted asset: " + assetFilename + ", error: " + e.getMessage());
                            }
                        } else {
                            // Unmapped page routes are fetched from the live server, else answered with the bundled 404 page.
                            if (!hasStaticFileExtension(path) && 
                                !path.startsWith("/api") && 
                                !path.startsWith("/_capacitor_") &&
                                !path.startsWith("/cordova")) {
                                
                                try {
                                    // The loopback path and query are replayed against the portal
                                    // host over HTTPS as a plain GET. The original request's
                                    // method and headers are not carried over.
                                    java.net.URL url = new java.net.URL("https://campus-portal.example" + path + (uri.getQuery() != null ? "?" + uri.getQuery() : ""));
                                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                                    conn.setRequestMethod("GET");
                                    conn.setConnectTimeout(6000);
                                    conn.setReadTimeout(8000);
                                    
                                    // Cookies stored for the portal host are attached by hand,
                                    // because HttpURLConnection does not read the WebView's
                                    // CookieManager.
                                    String cookie = android.webkit.CookieManager.getInstance().getCookie("https://campus-portal.example");
                                    if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                                    
                                    int code = conn.getResponseCode();
                                    // 2xx and 3xx codes count as success. The MIME is the
                                    // Content-Type before any ';', so 'text/html; charset=utf-8'
                                    // becomes 'text/html', and the charset is fixed to UTF-8. The
                                    // body stream is handed to WebView unread, which is why the
                                    // connection is not disconnected on this path.
                                    if (code >= 200 && code < 400) {
                                        String contentType = conn.getContentType();
                                        String mimeType = "text/html";
                                        if (contentType != null) mimeType = contentType.split(";")[0].trim();
                                        
                                        android.util.Log.i(TAG, "Live server fallback success: " + path);
                                        return new WebResourceResponse(mimeType, "UTF-8", conn.getInputStream());
                                    }
                                    // Other status codes close the connection and fall through to
                                    // the bundled 404 page.
                                    conn.disconnect();
                                } catch (Exception e) {
                                    android.util.Log.w(TAG, "Live server fallback attempt failed: " + e.getMessage());
                                }

                                // Reached after any live-server failure, including a connect
                                // timeout of 6 s or a read timeout of 8 s, and after a non-success
                                // status code.
                                try {
                                    android.content.res.AssetManager assetManager = getAssets();
                                    InputStream inputStream = assetManager.open("public/404.html");
                                    android.util.Log.w(TAG, "Controlled 404 interception for unresolved route: " + path);
                                    // The six-argument constructor lets the response carry status
                                    // 404 and a reason phrase; the headers map is empty.
                                    return new WebResourceResponse(
                                            "text/html",
                                            "UTF-8",
                                            404,
                                            "Not Found",
                                            new java.util.HashMap<>(),
                                            inputStream
                                    );
                                } catch (Exception e) {
                                    android.util.Log.e(TAG, "Failed to load 404.html asset: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Deprecated String overload that repeats the asset and 404 handling of the request-based
         * method but has no live-server step. Any exception, including a missing asset, is
         * swallowed, and the call then falls through to super.
         */
        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url != null) {
                try {
                    android.net.Uri uri = android.net.Uri.parse(url);
                    String host = uri.getHost();
                    if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equalsIgnoreCase(host)) {
                        String path = uri.getPath();
                        if (path != null) {
                            String assetFilename = resolveAssetForRoute(path);
                            if (assetFilename != null) {
                                android.content.res.AssetManager assetManager = getAssets();
                                InputStream inputStream = assetManager.open("public/" + assetFilename);
                                String mimeType = assetFilename.endsWith(".html") ? "text/html" : "text/plain";
                                android.util.Log.i(TAG, "Interception match (legacy): " + path + " -> assets/public/" + assetFilename);
                                return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                            } else if (!hasStaticFileExtension(path) && 
                                       !path.startsWith("/api") && 
                                       !path.startsWith("/_capacitor_") &&
                                       !path.startsWith("/cordova")) {
                                // In this overload an unmapped page route goes straight to the
                                // bundled 404 page.
                                android.content.res.AssetManager assetManager = getAssets();
                                InputStream inputStream = assetManager.open("public/404.html");
                                return new WebResourceResponse(
                                        "text/html",
                                        "UTF-8",
                                        404,
                                        "Not Found",
                                        new java.util.HashMap<>(),
                                        inputStream
                                );
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Loopback navigations return false so the WebView loads them itself, which routes them
         * through shouldInterceptRequest. Other hosts are left to BridgeWebViewClient, and a null
         * request or URL returns false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null && request.getUrl() != null) {
                String host = request.getUrl().getHost();
                if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equalsIgnoreCase(host)) {
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            return false;
        }

        /**
         * Same loopback rule for the String overload; if parsing throws, the decision falls
         * through to super.
         */
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) return false;
            try {
                android.net.Uri uri = android.net.Uri.parse(url);
                String host = uri.getHost();
                if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equalsIgnoreCase(host)) {
                    return false;
                }
            } catch (Exception ignored) {}
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    // Maps app routes to the bundled pages under assets/public.
    private String resolveAssetForRoute(String path) {
        // Returns a file name relative to assets/public, or null when no rule matches; null is
        // what lets shouldInterceptRequest try the live server. Rules are tested top to bottom and
        // the first match wins, so order matters wherever a prefix rule overlaps an exact one.
        if (path == null) return null;
        // Lowercasing makes matching ignore case, and trim drops surrounding whitespace. Example:
        // '/Student/Notifications/' becomes '/student/notifications' once the loop below removes
        // the slash.
        String normalized = path.toLowerCase().trim();

        // Trailing slashes are stripped but a lone '/' is kept. Example: '///' shrinks to '//' and
        // then '/', which maps to index.html.
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        // isEmpty covers a path that held only whitespace before trim.
        if (normalized.equals("/") || 
            normalized.isEmpty() ||
            normalized.equals("/index") || 
            normalized.equals("/index.html")) {
            return "index.html";
        }

        if (normalized.equals("/student/notifications") || 
            normalized.equals("/student/notification") || 
            normalized.equals("/student-notifications")) {
            return "student-notifications.html";
        }

        if (normalized.equals("/student/my-parcels") || 
            normalized.equals("/student-my-parcels") || 
            normalized.equals("/my-parcels") || 
            normalized.equals("/student/parcels") ||
            normalized.equals("/parcels")) {
            return "student-my-parcels.html";
        }

        if (normalized.equals("/security/parcel-entry") || 
            normalized.equals("/security-parcel-entry") || 
            normalized.equals("/security-parcel-entry.html") ||
            normalized.equals("/parcels/guard")) {
            return "security-parcel-entry.html";
        }

        if (normalized.equals("/admin/parcel-management") || 
            normalized.equals("/admin-parcel-management") || 
            normalized.equals("/admin-parcel-management.html") ||
            normalized.equals("/admin/parcels")) {
            return "admin-parcel-management.html";
        }

        if (normalized.equals("/admin/sla") || 
            normalized.equals("/admin-sla") || 
            normalized.equals("/admin-sla.html") ||
            normalized.equals("/sla") ||
            normalized.equals("/sla.html")) {
            return "admin-sla.html";
        }

        // The startsWith('/login/') test sends every login subpath to login.html, for example
        // '/login/parent'; logout paths also serve login.html.
        if (normalized.equals("/logout") || 
            normalized.equals("/logout.html") ||
            normalized.equals("/login") || 
            normalized.equals("/login.html") || 
            normalized.equals("/login/student") || 
            normalized.equals("/login/staff") ||
            normalized.startsWith("/login/")) {
            return "login.html";
        }

        if (normalized.equals("/dashboard") || 
            normalized.equals("/student-portal") || 
            normalized.equals("/student-portal.html")) {
            return "student-portal.html";
        }

        if (normalized.equals("/hod") || 
            normalized.equals("/hod-dashboard") || 
            normalized.equals("/hod-dashboard.html")) {
            return "hod-dashboard.html";
        }

        if (normalized.equals("/staff") || 
            normalized.equals("/staff-dashboard") || 
            normalized.equals("/staff-dashboard.html") ||
            normalized.equals("/staff.html") ||
            normalized.equals("/faculty")) { 
            return "staff-dashboard.html";
        }

        if (normalized.equals("/director") || 
            normalized.equals("/director-dashboard") || 
            normalized.equals("/director-dashboard.html")) {
            return "director-dashboard.html";
        }

        if (normalized.equals("/warden") || 
            normalized.equals("/warden-dashboard") || 
            normalized.equals("/warden-dashboard.html")) {
            return "warden-dashboard.html";
        }

        if (normalized.equals("/warden/rooms") || 
            normalized.equals("/warden-rooms.html") || 
            normalized.equals("/warden-rooms")) {
            return "warden-rooms.html";
        }

        if (normalized.equals("/warden/roll-call") || 
            normalized.equals("/warden-roll-call.html") || 
            normalized.equals("/warden-roll-call")) {
            return "warden-roll-call.html";
        }

        if (normalized.equals("/warden/curfew") || 
            normalized.equals("/warden-curfew.html") || 
            normalized.equals("/warden-curfew")) {
            return "warden-curfew.html";
        }

        if (normalized.equals("/warden/complaints") || 
            normalized.equals("/warden-complaints.html") || 
            normalized.equals("/warden-complaints")) {
            return "warden-complaints.html";
        }

        if (normalized.equals("/warden/verification") || 
            normalized.equals("/warden-verification.html") || 
            normalized.equals("/warden-verification")) {
            return "warden-verification.html";
        }

        if (normalized.equals("/warden/history") || 
            normalized.equals("/warden-history.html") || 
            normalized.equals("/warden-history")) {
            return "warden-history.html";
        }

        if (normalized.equals("/warden/room-change") || 
            normalized.equals("/warden-room-change.html") || 
            normalized.equals("/warden-room-change")) {
            return "warden-room-change.html";
        }

        if (normalized.equals("/warden/notices") || 
            normalized.equals("/warden-notices.html") || 
            normalized.equals("/warden-notices")) {
            return "warden-notices.html";
        }

        if (normalized.equals("/warden/visitors") || 
            normalized.equals("/warden-visitors.html") || 
            normalized.equals("/warden-visitors")) {
            return "warden-visitors.html";
        }

        if (normalized.equals("/warden/notifications") || 
            normalized.equals("/warden-notifications.html") || 
            normalized.equals("/warden-notifications")) {
            return "warden-notifications.html";
        }

        if (normalized.equals("/warden/disciplinary") || 
            normalized.equals("/warden-disciplinary.html") || 
            normalized.equals("/warden-disciplinary")) {
            return "warden-disciplinary.html";
        }

        if (normalized.equals("/warden/housekeeping") || 
            normalized.equals("/warden-housekeeping.html") || 
            normalized.equals("/warden-housekeeping") ||
            normalized.equals("/housekeeping")) {
            return "warden-housekeeping.html";
        }

        if (normalized.equals("/housekeeping/station") || 
            normalized.equals("/housekeeping-station.html") || 
            normalized.equals("/housekeeping-station") ||
            normalized.equals("/station")) {
            return "housekeeping-station.html";
        }

        // Director subpages open the director dashboard by exact match only. '/director/leaves/2'
        // is not listed, and since no later rule starts with /director it returns null.
        if (normalized.equals("/director/faculty-leaves") || 
            normalized.equals("/director/leaves") || 
            normalized.equals("/director-leaves") ||
            normalized.equals("/director/movement") || 
            normalized.equals("/director-movement") || 
            normalized.equals("/director-movements") ||
            normalized.equals("/director/hostels") || 
            normalized.equals("/director/hostel") || 
            normalized.equals("/director-hostels") ||
            normalized.equals("/director/complaints") || 
            normalized.equals("/director-complaints") ||
            normalized.equals("/director/disciplinary") || 
            normalized.equals("/director-disciplinary") ||
            normalized.equals("/director/academics") || 
            normalized.equals("/director-academics") ||
            normalized.equals("/director/documents") || 
            normalized.equals("/director-documents") ||
            normalized.equals("/director/certificates") || 
            normalized.equals("/director-certificates") ||
            normalized.equals("/director/approvals") || 
            normalized.equals("/director-approvals") ||
            normalized.equals("/director/notifications") || 
            normalized.equals("/director-notifications") ||
            normalized.equals("/director/profile") || 
            normalized.equals("/director-profile")) {
            return "director-dashboard.html";
        }

        if (normalized.equals("/admin-campus-pulse") || 
            normalized.equals("/admin/campus-pulse") || 
            normalized.equals("/campus-pulse") || 
            normalized.equals("/admin-campus-pulse.html")) {
            return "admin-campus-pulse.html";
        }

        if (normalized.equals("/admin/audit-reports") || 
            normalized.equals("/admin-audit-reports") || 
            normalized.equals("/audit-reports") || 
            normalized.equals("/admin-audit-reports.html")) {
            return "admin-audit-reports.html";
        }

        if (normalized.equals("/admin/sustainability") || 
            normalized.equals("/admin-sustainability") || 
            normalized.equals("/sustainability") || 
            normalized.equals("/admin-sustainability.html") ||
            normalized.equals("/esg-score")) {
            return "admin-sustainability.html";
        }

        if (normalized.equals("/admin-assets") || 
            normalized.equals("/admin-assets.html") || 
            normalized.equals("/admin/assets") || 
            normalized.equals("/assets-health")) {
            return "admin-assets.html";
        }

        if (normalized.equals("/admin-attendance-defaulters") || 
            normalized.equals("/admin-attendance-defaulters.html") || 
            normalized.equals("/attendance-defaulters")) {
            return "admin-attendance-defaulters.html";
        }

        if (normalized.equals("/admin/command-center") || 
            normalized.equals("/admin-command-center") || 
            normalized.equals("/command-center") ||
            normalized.equals("/admin-command-center.html")) {
            return "admin-command-center.html";
        }

        // These two map the error paths to their own pages. 404.html is also the page
        // shouldInterceptRequest returns for unmapped routes.
        if (normalized.equals("/403") || normalized.equals("/403.html")) {
            return "403.html";
        }

        if (normalized.equals("/404") || normalized.equals("/404.html")) {
            return "404.html";
        }

        // Plain /admin and /admin.html open master-control.html, while the /admin/... subpaths
        // listed earlier open their own pages. An unlisted subpath such as '/admin/other' matches
        // nothing and returns null.
        if (normalized.equals("/master") || 
            normalized.equals("/master-control") || 
            normalized.equals("/master-control.html") || 
            normalized.equals("/superadmin") || 
            normalized.equals("/superadmin.html") || 
            normalized.equals("/admin") ||
            normalized.equals("/admin.html")) {
            return "master-control.html";
        }

        if (normalized.equals("/security") || 
            normalized.equals("/security-dashboard") || 
            normalized.equals("/security-dashboard.html") || 
            normalized.equals("/security.html")) {
            return "security-dashboard.html";
        }

        if (normalized.equals("/cafeteria-admin") || 
            normalized.equals("/cafeteria-admin.html")) {
            return "cafeteria-admin.html";
        }

        if (normalized.equals("/mess") || 
            normalized.equals("/admin-mess-planning.html") || 
            normalized.equals("/mess-planning")) {
            return "admin-mess-planning.html";
        }

        if (normalized.equals("/profile") || 
            normalized.equals("/student-profile")) {
            return "student-profile.html";
        }

        // Attendance routes go to the attendance app's index, but a subpath ending in a file
        // extension returns null so Capacitor serves the real file. Example: '/attendance/report'
        // gives attendance/index.html, and '/attendance/app.js' gives null.
        if (normalized.equals("/attendance") || 
            normalized.equals("/student-attendance") || 
            normalized.startsWith("/attendance/")) {
            return !hasStaticFileExtension(normalized) ? "attendance/index.html" : null;
        }

        if (normalized.equals("/hostel/student/activity") || 
            normalized.equals("/activity") || 
            normalized.equals("/activity.html") ||
            normalized.equals("/activity-timeline")) {
            return "activity.html";
        }

        if (normalized.equals("/hostel/virtual-tour") || 
            normalized.equals("/hostel-virtual-tour") || 
            normalized.equals("/virtual-hostel")) {
            return "hostel-virtual-tour.html";
        }

        // Prefix match: any path starting with /hostel, such as /hostels or /hostel-fees, serves
        // the hostel app unless it ends in a file extension. The hostel cafeteria goes on to the
        // cafeteria rule below.
        if ((normalized.startsWith("/hostel") && !normalized.equals("/hostel/student/cafeteria")) || 
            normalized.equals("/leaves") || 
            normalized.equals("/leave") ||
            normalized.equals("/gate-passes") ||
            normalized.equals("/gate-pass") ||
            normalized.equals("/gatepass") ||
            normalized.startsWith("/student/leaves") ||
            normalized.startsWith("/student/gate-passes")) {
            // Examples: '/hostel/rooms' gives hostel/index.html, and '/hostel/main.css' gives
            // null. '/hostel/virtual-tour' never gets here because the rule above matches it
            // first. The startsWith tests on /student/leaves and /student/gate-passes cover their
            // subpaths as well.
            return !hasStaticFileExtension(normalized) ? "hostel/index.html" : null;
        }

        if (normalized.startsWith("/bus") || normalized.equals("/transit")) {
            // Prefix rule like the hostel one. Example: '/bus/routes' gives bus/index.html, and
            // '/bus/map.png' gives null so the file is served as is.
            return !hasStaticFileExtension(normalized) ? "bus/index.html" : null;
        }

        if (normalized.startsWith("/sos")) {
            // Same prefix-and-extension rule for the SOS app. Example: '/sos/alert' gives
            // sos/index.html.
            return !hasStaticFileExtension(normalized) ? "sos/index.html" : null;
        }

        if (normalized.equals("/notices") || normalized.equals("/notices.html")) {
            return "notices.html";
        }

        if (normalized.equals("/documents") || normalized.equals("/documents.html")) {
            return "documents.html";
        }

        if (normalized.equals("/lost-found") || normalized.equals("/lost-found.html")) {
            return "lost-found.html";
        }

        // '/hostel/student/cafeteria' arrives here because the hostel prefix rule excludes that
        // exact path.
        if (normalized.equals("/cafeteria") || normalized.equals("/canteen") || normalized.equals("/hostel/student/cafeteria") || normalized.equals("/cafeteria.html")) {
            return "cafeteria.html";
        }

        if (normalized.equals("/library") || normalized.equals("/library.html")) {
            return "library.html";
        }

        if (normalized.equals("/support") || normalized.equals("/complaints") || normalized.equals("/help-support") || normalized.equals("/help-support.html")) {
            return "help-support.html";
        }

        if (normalized.equals("/student/find-mentor") || normalized.equals("/student-find-mentor") || normalized.equals("/student-find-mentor.html") || normalized.equals("/find-mentor") || normalized.equals("/alumni")) {
            return "student-find-mentor.html";
        }

        if (normalized.equals("/campusvoice") || normalized.equals("/campusvoice.html")) {
            return "campusvoice.html";
        }

        if (normalized.equals("/classroom") || normalized.equals("/classroom.html") || normalized.equals("/digital-classroom") || normalized.equals("/digital-classroom.html")) {
            return "classroom.html";
        }

        if (normalized.equals("/blood-sos") || normalized.equals("/student-blood-sos") || normalized.equals("/student/blood-sos") || normalized.equals("/student-blood-sos.html")) {
            return "student-blood-sos.html";
        }

        if (normalized.equals("/student/green-campus") || normalized.equals("/student-green-campus") || normalized.equals("/student-green-campus.html") || normalized.equals("/green-campus")) {
            return "student-green-campus.html";
        }

        if (normalized.equals("/student/roommate-preference") || normalized.equals("/student-roommate-preference") || normalized.equals("/student-roommate-preference.html") || normalized.equals("/roommate-preference")) {
            return "student-roommate-preference.html";
        }

        if (normalized.equals("/virtual-tour") || normalized.equals("/campus-tour") || normalized.equals("/360-tour") || normalized.equals("/virtual-campus") || normalized.equals("/campus-virtual-tour") || normalized.equals("/campus-virtual-tour.html")) {
            return "campus-virtual-tour.html";
        }

        if (normalized.equals("/student-complaint-timeline.html") || normalized.equals("/student/complaints/timeline") || normalized.equals("/complaint-timeline")) {
            return "student-complaint-timeline.html";
        }

        if (normalized.equals("/student/hostel-attendance") || normalized.equals("/student-hostel-attendance") || normalized.equals("/student-hostel-attendance.html")) {
            return "student-hostel-attendance.html";
        }

        if (normalized.equals("/student/women-safety") || normalized.equals("/student-women-safety") || normalized.equals("/student-women-safety.html")) {
            return "student-women-safety.html";
        }

        // Null sends the caller on to the live server or to Capacitor's default handling.
        return null;
    }

    /**
     * Looks only at the last path segment and needs a dot after its first character. '/a/app.js'
     * gives true and '/a/.hidden' gives false, since the dot is at index 0. '/v1.2/page' gives
     * false because the dot is not in the last segment, and '/a/' has an empty last segment and
     * gives false.
     */
    private boolean hasStaticFileExtension(String path) {
        if (path == null) return false;
        int lastSlashIndex = path.lastIndexOf('/');
        String lastSegment = lastSlashIndex >= 0 ? path.substring(lastSlashIndex + 1) : path;
        int lastDotIndex = lastSegment.lastIndexOf('.');
        return lastDotIndex > 0;
    }

    /**
     * sInstance is set first so notifyInAppVoiceStop can reach this activity as early as possible.
     * registerPlugin calls come before super.onCreate, where BridgeActivity builds the bridge from
     * the plugins registered so far. The setup calls after super need the bridge, and those that
     * need the WebView retry on a handler if it is not there yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        sInstance = this;

        registerPlugin(BiometricPlugin.class);
        registerPlugin(NativeLoaderPlugin.class);
        registerPlugin(FloatingSosPlugin.class);
        registerPlugin(FloatingVoicePlugin.class);

        super.onCreate(savedInstanceState);

        initNativeTts();

        setupKeyboardResizing();

        MyFirebaseMessagingService.createChannels(this);

        setupDownloadListener();

        setupSmartBackNavigation();

        // The page gets time to load and fill localStorage before it is read: the session copy
        // runs after 1000 ms and the topic sync after 1500 ms.
        syncStudentSessionAndTopicsDelayed();

        setupSosJsInterface();
        setupVoiceAssistantJsInterface();
        setupNativeBiometricBridge();
        // Replaces the WebView and chrome clients, so it has to run after super.onCreate has
        // created the bridge.
        setupWebViewNavigationAndRecovery();
        setupWebViewErrorRecovery();

        // handleIntentActions and handleTargetUrl also run from onNewIntent, so a fresh launch and
        // a relaunch of the running activity handle intents the same way.
        handleIntentActions(getIntent());

        handleTargetUrl(getIntent());

        SirenAudioPlayer.stopAlarm(this);
    }

    /**
     * Registers one SosJsInterface under two JavaScript names, so pages using either name reach
     * the same object. If the WebView does not exist yet, it reposts itself every 250 ms until it
     * does. onResume calls it again; registering under an existing name replaces the object, and
     * newly added objects become visible to pages after the next page load.
     */
    private void setupSosJsInterface() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                SosJsInterface sosInterface = new SosJsInterface();
                webView.addJavascriptInterface(sosInterface, "AndroidSos");
                webView.addJavascriptInterface(sosInterface, "AndroidNativeSos");
                android.util.Log.i(TAG, "AndroidSos & AndroidNativeSos JavascriptInterface attached.");
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(this::setupSosJsInterface, 250);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "setupSosJsInterface error: " + e.getMessage());
        }
    }

    /**
     * Methods annotated for JavaScript run on a WebView background thread, so the prompt is posted
     * to the UI thread. The outcome comes back later through sendBiometricResultToWeb, not as a
     * return value. The three authenticate methods all show the same prompt.
     */
    public class NativeBiometricBridge {

        @android.webkit.JavascriptInterface
        public void authenticate() {
            runOnUiThread(() -> showBiometricPrompt());
        }

        @android.webkit.JavascriptInterface
        public void authenticateBiometric() {
            runOnUiThread(() -> showBiometricPrompt());
        }

        @android.webkit.JavascriptInterface
        public void authenticateBiometricForEnrollment() {
            runOnUiThread(() -> showBiometricPrompt());
        }

        /**
         * Returns true when weak biometrics can authenticate and also when hardware exists but
         * nothing is enrolled. The other canAuthenticate statuses give false.
         */
        @android.webkit.JavascriptInterface
        public boolean isBiometricAvailable() {
            try {
                BiometricManager biometricManager = BiometricManager.from(MainActivity.this);
                int status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
                return status == BiometricManager.BIOMETRIC_SUCCESS || status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
            } catch (Exception e) {
                return true;
            }
        }

        /**
         * Maps canAuthenticate to three strings the page compares: SUCCESS, NONE_ENROLLED, or
         * UNSUPPORTED for any other status, such as missing hardware.
         */
        @android.webkit.JavascriptInterface
        public String isBiometricSupported() {
            try {
                BiometricManager biometricManager = BiometricManager.from(MainActivity.this);
                int status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
                if (status == BiometricManager.BIOMETRIC_SUCCESS) {
                    return "SUCCESS";
                } else if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    return "NONE_ENROLLED";
                } else {
                    return "UNSUPPORTED";
                }
            } catch (Exception e) {
                return "SUCCESS";
            }
        }

        /**
         * getLongVersionCode exists from API 28 (P); casting it to int keeps the low 32 bits,
         * which hold the plain version code. Earlier releases read the deprecated int field. A
         * fixed number is returned if package info cannot be read.
         */
        @android.webkit.JavascriptInterface
        public int getAppVersionCode() {
            try {
                android.content.pm.PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    return (int) pInfo.getLongVersionCode();
                }
                return pInfo.versionCode;
            } catch (Exception e) {
                return 11;
            }
        }

        /**
         * Returns a fixed name string when the package has no versionName or the lookup throws.
         */
        @android.webkit.JavascriptInterface
        public String getAppVersionName() {
            try {
                android.content.pm.PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                return pInfo.versionName != null ? pInfo.versionName : "1.1.4";
            } catch (Exception e) {
                return "1.1.4";
            }
        }

        /**
         * From API 30 (R) this opens biometric enrollment limited to weak authenticators, and
         * earlier releases open the general security settings. If starting the first intent
         * throws, security settings are tried, and if that fails as well the call does nothing.
         */
        @android.webkit.JavascriptInterface
        public void openBiometricSettings() {
            runOnUiThread(() -> {
                try {
                    android.content.Intent intent;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        intent = new android.content.Intent(android.provider.Settings.ACTION_BIOMETRIC_ENROLL);
                        intent.putExtra(android.provider.Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, 
                                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK);
                    } else {
                        intent = new android.content.Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                    }
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {}
                }
            });
        }
    }

    /**
     * Controls the floating SOS overlay service from the page. Showing it needs the overlay
     * permission. When that is missing, a requested_floating flag is saved before settings open,
     * and onResume reads the flag to start the service once the user comes back with the
     * permission granted.
     */
    public class SosJsInterface {
        @android.webkit.JavascriptInterface
        public void startFloatingWidget() {
            runOnUiThread(() -> {
                try {
                    // The flag goes into the floating preference file, the same one onResume
                    // checks.
                    if (!android.provider.Settings.canDrawOverlays(MainActivity.this)) {
                        android.content.SharedPreferences prefs = getSharedPreferences("genz_floating_prefs", MODE_PRIVATE);
                        prefs.edit().putBoolean("requested_floating", true).apply();
                        try {
                            // The package URI opens this app's own overlay setting. If no activity
                            // handles it, the generic overlay list opens instead, and a failure of
                            // that second start is caught by the outer try and logged.
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception ex) {
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            startActivity(intent);
                        }
                        android.widget.Toast.makeText(MainActivity.this, "Turn ON 'Allow display over other apps' to keep SOS button on screen", android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        android.content.Intent intent = new android.content.Intent(MainActivity.this, FloatingSosService.class);
                        intent.setAction("in.privenix.app.ACTION_SHOW_FLOATING_SOS");
                        // From API 26 (O) the service is started with startForegroundService;
                        // earlier releases use startService.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                        android.widget.Toast.makeText(MainActivity.this, "🛡️ SOS Floating Button Activated on Screen Side", android.widget.Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    android.util.Log.w(TAG, "startFloatingWidget error: " + e.getMessage());
                }
            });
        }

        /**
         * Clears the pending flag first so onResume cannot show the button again, then sends the
         * hide action to the service with startService.
         */
        @android.webkit.JavascriptInterface
        public void stopFloatingWidget() {
            runOnUiThread(() -> {
                try {
                    android.content.SharedPreferences prefs = getSharedPreferences("genz_floating_prefs", MODE_PRIVATE);
                    prefs.edit().putBoolean("requested_floating", false).apply();
                    android.content.Intent intent = new android.content.Intent(MainActivity.this, FloatingSosService.class);
                    intent.setAction("in.privenix.app.ACTION_HIDE_FLOATING_SOS");
                    startService(intent);
                    android.widget.Toast.makeText(MainActivity.this, "SOS Floating Button Hidden", android.widget.Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public boolean isFloatingWidgetActive() {
            return FloatingSosService.isRunning();
        }
    }

    /**
     * Exposed to pages under three JavaScript names. The voice-overlay preference file holds the
     * enabled flag, wake-word flag, token and user info. The floating preference file holds the
     * pending requested_floating_voice flag that onResume consumes.
     */
    public class VoiceAssistantJsInterface {
        @android.webkit.JavascriptInterface
        public void enableFloatingVoice(String token, String userInfo) {
            runOnUiThread(() -> {
                try {
                    android.content.SharedPreferences prefs = getSharedPreferences("genz_voice_overlay_prefs", MODE_PRIVATE);
                    prefs.edit()
                        .putBoolean("genz_floating_voice_enabled", true)
                        .putString("jwt_token", token != null ? token : "")
                        .putString("user_info", userInfo != null ? userInfo : "{}")
                        .apply();
                    
                    // Without overlay permission the service is not started now; the pending flag
                    // makes onResume start it after the user returns from settings with the
                    // permission granted.
                    if (!android.provider.Settings.canDrawOverlays(MainActivity.this)) {
                        android.content.SharedPreferences floatingPrefs = getSharedPreferences("genz_floating_prefs", MODE_PRIVATE);
                        floatingPrefs.edit().putBoolean("requested_floating_voice", true).apply();
                        try {
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception ex) {
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            startActivity(intent);
                        }
                        android.widget.Toast.makeText(MainActivity.this, "Turn ON 'Allow display over other apps' to float GenZ Voice Assistant", android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        // With permission already held, the service starts at once with the show
                        // action, using startForegroundService from API 26.
                        android.content.Intent intent = new android.content.Intent(MainActivity.this, FloatingVoiceService.class);
                        intent.setAction("in.privenix.app.ACTION_SHOW_FLOATING_VOICE");
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                        android.widget.Toast.makeText(MainActivity.this, "🎙️ GenZ Floating Assistant Activated on Screen Side", android.widget.Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    android.util.Log.w(TAG, "enableFloatingVoice error: " + e.getMessage());
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void disableFloatingVoice() {
            runOnUiThread(() -> {
                try {
                    android.content.SharedPreferences prefs = getSharedPreferences("genz_voice_overlay_prefs", MODE_PRIVATE);
                    prefs.edit().putBoolean("genz_floating_voice_enabled", false).apply();
                    android.content.Intent intent = new android.content.Intent(MainActivity.this, FloatingVoiceService.class);
                    intent.setAction("in.privenix.app.ACTION_STOP_FLOATING_VOICE");
                    startService(intent);
                    android.widget.Toast.makeText(MainActivity.this, "GenZ Floating Assistant Deactivated", android.widget.Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}
            });
        }

        /**
         * Read straight from the service's static state on the calling JavaScript thread, without
         * a hop to the UI thread.
         */
        @android.webkit.JavascriptInterface
        public boolean isFloatingVoiceActive() {
            return FloatingVoiceService.isRunning();
        }

        @android.webkit.JavascriptInterface
        public boolean canDrawOverlays() {
            return android.provider.Settings.canDrawOverlays(MainActivity.this);
        }

        /**
         * The no-argument form stores an empty token and '{}' user info in place of the saved
         * ones. The next syncStudentSessionToFloatingVoice run, on resume or pause, writes a
         * non-empty token back if the page has one.
         */
        @android.webkit.JavascriptInterface
        public void enableFloatingVoice() {
            enableFloatingVoice("", "{}");
        }

        /**
         * Gives the page four states in one call as a JSON string. If building the JSON throws, it
         * returns the same four keys set to false.
         */
        @android.webkit.JavascriptInterface
        public String getAssistantStatusJson() {
            try {
                org.json.JSONObject json = new org.json.JSONObject();
                json.put("active", FloatingVoiceService.isRunning());
                json.put("enabled", getSharedPreferences("genz_voice_overlay_prefs", MODE_PRIVATE).getBoolean("genz_floating_voice_enabled", false));
                json.put("canDrawOverlays", android.provider.Settings.canDrawOverlays(MainActivity.this));
                json.put("hasRecordAudio", ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
                return json.toString();
            } catch (Exception e) {
                return "{\"active\":false,\"enabled\":false,\"canDrawOverlays\":false,\"hasRecordAudio\":false}";
            }
        }

        /**
         * Alias of enableFloatingVoice() under another method name, with the same empty token and
         * '{}' user info.
         */
        @android.webkit.JavascriptInterface
        public void enableAssistant() {
            enableFloatingVoice("", "{}");
        }

        /**
         * Alias of disableFloatingVoice() under another method name.
         */
        @android.webkit.JavascriptInterface
        public void disableAssistant() {
            disableFloatingVoice();
        }

        @android.webkit.JavascriptInterface
        public boolean hasMicPermission() {
            return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Uses REQUEST_MIC_CODE, so the result also resolves a parked web media request if one is
         * waiting, and then refreshes the page. When the permission is already held no dialog
         * appears, and the same page refresh is posted directly so the page gets the same callback
         * either way.
         */
        @android.webkit.JavascriptInterface
        public void requestMicPermission() {
            runOnUiThread(() -> {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.RECORD_AUDIO},
                            REQUEST_MIC_CODE);
                } else {

                    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                    if (webView != null) {
                        webView.post(() -> webView.evaluateJavascript("if (typeof window.refreshFloatingVoiceSettings === 'function') window.refreshFloatingVoiceSettings();", null));
                    }
                }
            });
        }

        /**
         * Opens this app's details screen in system settings, where the user can change
         * permissions that were denied; a failure to start it is logged.
         */
        @android.webkit.JavascriptInterface
        public void openAppSettings() {
            runOnUiThread(() -> {
                try {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "openAppSettings error: " + e.getMessage());
                }
            });
        }

        @android.webkit.JavascriptInterface
        public boolean hasRecordAudio() {
            return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * The preference is saved first. If the service is running, it gets an update action
         * carrying the flag. If it is stopped, it is started only when enabling and the overlay
         * permission is held. Disabling while no service runs just saves the flag.
         */
        @android.webkit.JavascriptInterface
        public void setWakeWordEnabled(boolean enabled) {
            runOnUiThread(() -> {
                try {
                    getSharedPreferences("genz_voice_overlay_prefs", MODE_PRIVATE)
                            .edit().putBoolean("pref_wake_word_enabled", enabled)
                            .apply();
                    if (FloatingVoiceService.isRunning()) {
                        android.content.Intent intent = new android.content.Intent(MainActivity.this, FloatingVoiceService.class);
                        intent.setAction("in.privenix.app.ACTION_UPDATE_WAKE_WORD");
                        intent.putExtra("enabled", enabled);
                        startService(intent);
                    } else if (enabled && android.provider.Settings.canDrawOverlays(MainActivity.this)) {
                        android.content.Intent intent = new android.content.Intent(MainActivity.this, FloatingVoiceService.class);
                        intent.setAction("in.privenix.app.ACTION_SHOW_FLOATING_VOICE");
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.w(TAG, "setWakeWordEnabled error: " + e.getMessage());
                }
            });
        }

        /**
         * String overload for pages that pass text. Boolean.parseBoolean returns true only for
         * 'true' in any letter case, so null, 'yes' or '1' turn the wake word off.
         */
        @android.webkit.JavascriptInterface
        public void setWakeWordEnabled(String str) {
            setWakeWordEnabled(Boolean.parseBoolean(str));
        }

        @android.webkit.JavascriptInterface
        public boolean isWakeWordEnabled() {
            try {
                return getSharedPreferences("genz_voice_overlay_prefs", MODE_PRIVATE)
                        .getBoolean("pref_wake_word_enabled", false);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Sets the pending voice flag before opening settings, so returning with the permission
         * granted starts the floating voice service from onResume even though enableFloatingVoice
         * was never called.
         */
        @android.webkit.JavascriptInterface
        public void requestOverlayPermission() {
            runOnUiThread(() -> {
                android.content.SharedPreferences prefs = getSharedPreferences("genz_floating_prefs", MODE_PRIVATE);
                prefs.edit().putBoolean("requested_floating_voice", true).apply();
                try {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception ex) {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(intent);
                }
            });
        }

        /**
         * Tells the service that the in-app voice session has the microphone; onPause sets this
         * back to false.
         */
        @android.webkit.JavascriptInterface
        public void notifyMicSessionStarted() {
            runOnUiThread(() -> FloatingVoiceService.setInAppVoiceActive(true));
        }

        @android.webkit.JavascriptInterface
        public void notifyMicSessionStopped() {
            runOnUiThread(() -> FloatingVoiceService.setInAppVoiceActive(false));
        }

        /**
         * True only after the engine's init callback reported SUCCESS and while onDestroy has not
         * yet cleared the engine.
         */
        @android.webkit.JavascriptInterface
        public boolean isTtsReady() {
            return mIsTtsReady && mTextToSpeech != null;
        }

        /**
         * Blank text returns before anything is posted, and no event goes to the page. Otherwise
         * current speech is stopped first. A language tag starting with 'hi' selects Hindi
         * (India), another non-empty tag selects US English, and an empty or null tag keeps the
         * current language. An engine that is not ready reports an error event with id
         * 'not_ready'.
         */
        @android.webkit.JavascriptInterface
        public void speak(String text, String lang) {
            if (text == null || text.trim().isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    if (mTextToSpeech != null && mIsTtsReady) {
                        mTextToSpeech.stop();

                        if (lang != null && !lang.isEmpty()) {
                            try {
                                if (lang.toLowerCase().startsWith("hi")) {
                                    mTextToSpeech.setLanguage(new java.util.Locale("hi", "IN"));
                                } else {
                                    mTextToSpeech.setLanguage(java.util.Locale.US);
                                }
                            } catch (Exception ignored) {}
                        }

                        // The listener is set again on every call, and its callbacks forward
                        // start, end and error to the page with the utterance id, so the page can
                        // tell utterances apart.
                        mTextToSpeech.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                notifyWebTtsEvent("start", utteranceId, 0);
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                notifyWebTtsEvent("end", utteranceId, 0);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                notifyWebTtsEvent("error", utteranceId, -1);
                            }
                        });

                        // The utterance id is 'utt_' followed by the current millisecond clock;
                        // progress events carry this id back to the page.
                        String utteranceId = "utt_" + System.currentTimeMillis();

                        // QUEUE_FLUSH drops anything still queued, so the newest text replaces
                        // earlier speech instead of waiting behind it.
                        mTextToSpeech.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                    } else {
                        notifyWebTtsEvent("error", "not_ready", -1);
                    }
                } catch (Exception e) {
                    android.util.Log.w(TAG, "Native TTS speak error: " + e.getMessage());
                    notifyWebTtsEvent("error", "exception", -1);
                }
            });
        }

        /**
         * Sends an end event with id 'manual_stop' even when nothing was speaking, so the page
         * gets the same signal whatever the engine state; stop() below is an alias.
         */
        @android.webkit.JavascriptInterface
        public void stopSpeaking() {
            runOnUiThread(() -> {
                try {
                    if (mTextToSpeech != null) {
                        mTextToSpeech.stop();
                    }
                    notifyWebTtsEvent("end", "manual_stop", 0);
                } catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public void stop() {
            stopSpeaking();
        }
    }

    /**
     * Created in initNativeTts and shut down and cleared in onDestroy.
     */
    private android.speech.tts.TextToSpeech mTextToSpeech = null;
    private boolean mIsTtsReady = false;

    /**
     * Engine setup is asynchronous: mIsTtsReady turns true only in the init callback on SUCCESS,
     * so speak calls made before that report 'not_ready'. The callback tries Hindi (India) first
     * and falls back to US English when that language's data is missing or unsupported.
     */
    private void initNativeTts() {
        try {
            mTextToSpeech = new android.speech.tts.TextToSpeech(this, status -> {
                if (status == android.speech.tts.TextToSpeech.SUCCESS) {
                    mIsTtsReady = true;
                    try {
                        int result = mTextToSpeech.setLanguage(new java.util.Locale("hi", "IN"));
                        if (result == android.speech.tts.TextToSpeech.LANG_MISSING_DATA || result == android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED) {
                            mTextToSpeech.setLanguage(java.util.Locale.US);
                        }
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception e) {
            android.util.Log.w(TAG, "initNativeTts error: " + e.getMessage());
        }
    }

    /**
     * Formats a call to window.onNativeTtsEvent(action, id, code) and posts it to the WebView,
     * because utterance progress callbacks arrive on a thread other than the UI thread. The ids
     * passed in are 'utt_' plus digits or fixed words, so they fit inside the quoted string.
     */
    private void notifyWebTtsEvent(String action, String utteranceId, int errorCode) {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            webView.post(() -> {
                String script = String.format("if (typeof window.onNativeTtsEvent === 'function') window.onNativeTtsEvent('%s', '%s', %d);",
                        action, utteranceId, errorCode);
                webView.evaluateJavascript(script, null);
            });
        }
    }

    /**
     * Writes bytes into the public Downloads folder and reports the result with a toast and a
     * completion notification. Returns false on empty input or on an exception. A blank name
     * becomes a timestamped PDF name, and characters other than letters, digits, '.', '_' and '-'
     * become '_'. Example: 'Fee Receipt' with 'image/png' becomes 'Fee_Receipt', then
     * 'Fee_Receipt.png'. The toasts need the UI thread, which is why downloadUrlInThread posts
     * this call there.
     */
    private boolean saveBytesToDownloads(byte[] bytes, String fileName, String mimeType) {
        if (bytes == null || bytes.length == 0) {
            Toast.makeText(this, "File is empty", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            String cleanName = fileName;
            if (cleanName == null || cleanName.trim().isEmpty()) {
                cleanName = "GenZ_Notice_" + System.currentTimeMillis() + ".pdf";
            }

            cleanName = cleanName.replaceAll("[^a-zA-Z0-9._-]", "_");

            // The MIME is resolved before an extension is added, so for a name without a dot the
            // caller's MIME picks both the stored type and the new extension. With no caller MIME
            // it becomes application/octet-stream, which matches none of the tests and ends in
            // '.pdf'.
            String resolvedMime = resolveMimeType(cleanName, mimeType);

            if (!cleanName.contains(".")) {
                if (resolvedMime.contains("png")) {
                    cleanName += ".png";
                } else if (resolvedMime.contains("jpeg") || resolvedMime.contains("jpg")) {
                    cleanName += ".jpg";
                } else if (resolvedMime.contains("spreadsheet") || resolvedMime.contains("excel") || resolvedMime.contains("sheet")) {
                    cleanName += ".xlsx";
                } else if (resolvedMime.contains("text")) {
                    cleanName += ".txt";
                } else {
                    cleanName += ".pdf";
                }
            }

            // From API 29 (Q) the file goes through MediaStore. The row is inserted as pending so
            // other apps do not list a half-written file, and pending is cleared after the write.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, cleanName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, resolvedMime);
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                values.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);

                Uri collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;

                Uri itemUri = null;
                // If the insert with IS_PENDING throws, one retry is made without it; a second
                // failure propagates to the outer catch.
                try {
                    itemUri = getContentResolver().insert(collection, values);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "MediaStore insert with IS_PENDING failed, retrying without pending: " + e.getMessage());
                    values.remove(android.provider.MediaStore.Downloads.IS_PENDING);
                    itemUri = getContentResolver().insert(collection, values);
                }

                // A null itemUri skips this block and falls through to the direct file write below
                // instead of failing.
                if (itemUri != null) {
                    try (java.io.OutputStream out = getContentResolver().openOutputStream(itemUri)) {
                        if (out != null) {
                            out.write(bytes);
                            out.flush();
                        }
                    }

                    // A failed update leaves the item marked pending; the error is ignored and
                    // success is still reported.
                    try {
                        values.clear();
                        values.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
                        getContentResolver().update(itemUri, values, null, null);
                    } catch (Exception ignored) {}

                    triggerDownloadCompletedNotification(cleanName, itemUri, resolvedMime);
                    Toast.makeText(this, "✅ Saved to Downloads:\n" + cleanName, Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            // Reached below API 29, and on API 29 and later when MediaStore returned no URI.
            // FileOutputStream overwrites an existing file with the same name.
            File directory = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(directory, cleanName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
                fos.flush();
            }

            final String savedName = cleanName;
            // The notification is raised in the scan callback because the content URI is only
            // known once the scan ends. A null afterUri makes the notification open the downloads
            // list instead.
            android.media.MediaScannerConnection.scanFile(
                    this,
                    new String[]{file.getAbsolutePath()},
                    new String[]{resolvedMime},
                    (afterPath, afterUri) -> {
                        triggerDownloadCompletedNotification(savedName, afterUri, resolvedMime);
                    }
            );

            Toast.makeText(this, "✅ Saved to Downloads:\n" + cleanName, Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "saveBytesToDownloads failed: " + e.getMessage());
            Toast.makeText(this, "Save error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Creating a channel that already exists only updates its name and description, so calling it
     * on every notification does no harm. Tapping the notification opens the file with read access
     * granted, or the system downloads list when no URI is known. Failures are logged and the
     * notification is skipped.
     */
    private void triggerDownloadCompletedNotification(String fileName, Uri fileUri, String mimeType) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            String channelId = "genz_downloads_channel";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, "Downloads & Documents", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Notifications for completed notices, timetables, and document downloads");
                manager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (fileUri != null) {
                intent.setDataAndType(fileUri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.setAction(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases. The
            // clock-based request code keeps the PendingIntents of different files from replacing
            // each other under FLAG_UPDATE_CURRENT.
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, pendingFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Download Complete")
                    .setContentText(fileName)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // The notification id is the clock modulo 100000, a value from 0 to 99999, so separate
            // downloads show separate notifications unless their times agree modulo 100000.
            manager.notify((int) (System.currentTimeMillis() % 100000), builder.build());
        } catch (Exception e) {
            android.util.Log.w(TAG, "Download notification skipped: " + e.getMessage());
        }
    }

    /**
     * A listed file extension wins over the caller's MIME; the caller's value is used only when
     * the name has none of these extensions, and octet-stream when that is blank too. Example:
     * ('report.PDF', 'text/html') gives application/pdf, and ('data.csv', null) gives
     * application/octet-stream.
     */
    private String resolveMimeType(String fileName, String mimeType) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lower.endsWith(".xls")) return "application/vnd.ms-excel";
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".txt")) return "text/plain";
        if (mimeType != null && !mimeType.trim().isEmpty()) return mimeType;
        return "application/octet-stream";
    }

    /**
     * The data URI is tested first. A host or path containing 'float' shows the SOS widget, and
     * one containing 'stop' or 'hide' hides it; either case returns without reading the action.
     * Otherwise the action 'floating_widget', or an action containing SHOW_FLOATING_SOS, shows it,
     * and one containing HIDE_FLOATING_SOS hides it. Each runs 200 ms later on the main looper.
     */
    private void handleIntentActions(android.content.Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data != null) {
            String host = data.getHost() != null ? data.getHost().toLowerCase() : "";
            String path = data.getPath() != null ? data.getPath().toLowerCase() : "";
            // 'float' is tested before 'stop' and 'hide', so a path such as '/float/stop' shows
            // the widget.
            if (host.contains("float") || path.contains("float")) {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> new SosJsInterface().startFloatingWidget(), 200);
                return;
            }
            if (host.contains("stop") || path.contains("stop") || host.contains("hide") || path.contains("hide")) {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> new SosJsInterface().stopFloatingWidget(), 200);
                return;
            }
        }
        String action = intent.getAction();
        if (action != null) {
            if ("floating_widget".equals(action) || action.contains("SHOW_FLOATING_SOS")) {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> new SosJsInterface().startFloatingWidget(), 200);
            } else if (action.contains("HIDE_FLOATING_SOS")) {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> new SosJsInterface().stopFloatingWidget(), 200);
            }
        }
    }

    /**
     * Reads the targetUrl extra and navigates 800 ms later on the main looper. An absolute http or
     * https URL loads only if isApprovedOrigin passes, and otherwise it is logged and ignored.
     * Anything else is treated as a path on the current origin and set through
     * window.location.href.
     */
    private void handleTargetUrl(android.content.Intent intent) {
        if (intent == null) return;
        String targetUrl = intent.getStringExtra("targetUrl");
        if (targetUrl != null && !targetUrl.trim().isEmpty()) {

            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                try {
                    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                    if (webView != null) {
                        if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
                            if (isApprovedOrigin(Uri.parse(targetUrl))) {
                                webView.loadUrl(targetUrl);
                            } else {
                                android.util.Log.w(TAG, "handleTargetUrl ignored URL outside the portal origins: " + targetUrl);
                            }
                        } else {
                            // Leading slashes and backslashes are replaced by one '/', and
                            // backslashes and single quotes are escaped for the single-quoted
                            // script string. Example: '///notices' becomes '/notices'.
                            String relativePath = "/" + targetUrl.replaceFirst("^[/\\\\]+", "");
                            String escapedPath = relativePath.replace("\\", "\\\\").replace("'", "\\'");
                            webView.evaluateJavascript("window.location.href = '" + escapedPath + "';", null);
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.w(TAG, "handleTargetUrl navigation error: " + e.getMessage());
                }
            }, 800);
        }
    }

    /**
     * Time of the last back press on a root page; a second press within 2000 ms of it exits.
     */
    private long backPressedTime = 0;
    private android.widget.Toast exitToast;

    /**
     * Back is settled in stages. A page script first tries to close an open modal, drawer or class
     * detail view, and if it reports CLOSED nothing else happens. Otherwise a non-root page goes
     * back in history, or, with no history, to the dashboard picked from localStorage user_role.
     * On a root page the first press shows a toast and a second within 2 s finishes the activity.
     * With no WebView, back finishes the activity at once.
     */
    private void setupSmartBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView == null) {
                    finish();
                    return;
                }

                // offsetParent !== null skips elements that match a selector but are hidden. Named
                // close functions are tried before generic close buttons. As a last resort the
                // active, show and open classes are removed and body scrolling is restored.
                String jsCheck = "(function() {" +
                        "  var activeModal = document.querySelector('.modal-overlay.active, .modal.active, .modal.show, .android-modal-overlay, #modal-profile.active, #modal-settings.active, .drawer.open, .drawer.active, .mobile-drawer-overlay.active, .mobile-drawer.active');" +
                        "  if (activeModal && activeModal.offsetParent !== null) {" +
                        "    if (typeof window.closeProfileModal === 'function' && activeModal.id === 'modal-profile') { window.closeProfileModal(); return 'CLOSED'; }" +
                        "    if (typeof window.closeSettingsModal === 'function' && activeModal.id === 'modal-settings') { window.closeSettingsModal(); return 'CLOSED'; }" +
                        "    if (typeof window.closeMobileDrawer === 'function') { window.closeMobileDrawer(); return 'CLOSED'; }" +
                        
                        "    var closeBtn = activeModal.querySelector('.modal-close, .btn-close, .close-btn, .android-modal-close, [onclick*=\"close\"], [data-dismiss=\"modal\"]');" +
                        "    if (closeBtn) { closeBtn.click(); return 'CLOSED'; }" +
                        "    activeModal.classList.remove('active', 'show', 'open');" +
                        "    document.body.classList.remove('modal-open');" +
                        "    document.body.style.overflow = '';" +
                        "    return 'CLOSED';" +
                        "  }" +
                        "  var detailView = document.getElementById('classDetailView');" +
                        "  if (detailView && detailView.style.display !== 'none' && typeof window.showAllClassesView === 'function') {" +
                        "    window.showAllClassesView(); return 'CLOSED';" +
                        "  }" +
                        "  return 'NONE';" +
                        "})()";

                // evaluateJavascript returns the result JSON-encoded, for example '"CLOSED"' with
                // quotes, so the callback tests contains rather than equals.
                webView.evaluateJavascript(jsCheck, result -> {
                    if (result != null && result.contains("CLOSED")) {
                        return;
                    }

                    // An unknown URL becomes '', which isRootPortalUrl treats as a root, so back
                    // then asks to exit.
                    String currentUrl = webView.getUrl() != null ? webView.getUrl() : "";
                    if (!isRootPortalUrl(currentUrl)) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {

                            // An unknown or missing role falls through to the student portal.
                            // Example: role 'hostel_warden' upper-cases to 'HOSTEL_WARDEN', which
                            // contains WARDEN, and maps to /warden-dashboard.html.
                            String dynamicFallbackJs = "(function() {" +
                                    "  try {" +
                                    "    var role = (localStorage.getItem('user_role') || '').toUpperCase();" +
                                    "    if (role === 'DIRECTOR') return '/director-dashboard.html';" +
                                    "    if (role.indexOf('WARDEN') !== -1 || role === 'SUPERINTENDENT') return '/warden-dashboard.html';" +
                                    "    if (role === 'HOD') return '/hod-dashboard.html';" +
                                    "    if (role === 'FACULTY' || role === 'STAFF') return '/staff-dashboard.html';" +
                                    "    if (role === 'ADMIN' || role === 'SUPER_ADMIN') return '/master-control.html';" +
                                    "    if (role === 'SECURITY' || role === 'GUARD') return '/security-dashboard.html';" +
                                    "  } catch(e) {}" +
                                    "  return '/student-portal.html';" +
                                    "})()";
                            webView.evaluateJavascript(dynamicFallbackJs, fallbackPath -> {
                                // The path arrives JSON-quoted, for example
                                // '"/hod-dashboard.html"', and stripping the quotes gives the
                                // path. A null, 'null' or empty result falls back to the student
                                // portal.
                                String targetUrl = fallbackPath != null && !fallbackPath.equals("null") && !fallbackPath.isEmpty() ? fallbackPath.replace("\"", "") : "/student-portal.html";
                                webView.evaluateJavascript("window.location.href = '" + targetUrl + "';", null);
                            });
                        }
                    } else {

                        // Example: a first press at time t stores t. A press at t+1500 satisfies
                        // t+2000 > t+1500 and exits. A press at t+2500 shows the toast again and
                        // restarts the window.
                        if (backPressedTime + 2000 > System.currentTimeMillis()) {
                            if (exitToast != null) {
                                exitToast.cancel();
                            }
                            finish();
                        } else {
                            exitToast = Toast.makeText(MainActivity.this, "Press back again to exit GenZ University", Toast.LENGTH_SHORT);
                            exitToast.show();
                            backPressedTime = System.currentTimeMillis();
                        }
                    }
                });
            }
        });
    }

    // Dashboard and login pages count as roots, where back asks to exit instead of navigating.
    private boolean isRootPortalUrl(String urlStr) {
        if (urlStr == null || urlStr.trim().isEmpty()) return true;
        try {
            Uri uri = Uri.parse(urlStr);
            String path = uri.getPath();
            if (path == null || path.isEmpty() || path.equals("/")) return true;
            while (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }
            return path.equalsIgnoreCase("/student-portal.html") || 
                   path.equalsIgnoreCase("/student-portal") ||
                   path.equalsIgnoreCase("/dashboard.html") ||
                   path.equalsIgnoreCase("/dashboard") ||
                   path.equalsIgnoreCase("/index.html") ||
                   path.equalsIgnoreCase("/login.html") ||
                   path.equalsIgnoreCase("/login") ||
                   path.equalsIgnoreCase("/login/student.html") ||
                   path.equalsIgnoreCase("/login/student") ||
                   path.equalsIgnoreCase("/director-dashboard.html") ||
                   path.equalsIgnoreCase("/director-dashboard") ||
                   path.equalsIgnoreCase("/director") ||
                   path.equalsIgnoreCase("/warden-dashboard.html") ||
                   path.equalsIgnoreCase("/warden-dashboard") ||
                   path.equalsIgnoreCase("/warden") ||
                   path.equalsIgnoreCase("/hod-dashboard.html") ||
                   path.equalsIgnoreCase("/hod-dashboard") ||
                   path.equalsIgnoreCase("/hod") ||
                   path.equalsIgnoreCase("/staff-dashboard.html") ||
                   path.equalsIgnoreCase("/staff-dashboard") ||
                   path.equalsIgnoreCase("/staff") ||
                   path.equalsIgnoreCase("/master-control.html") ||
                   path.equalsIgnoreCase("/master-control") ||
                   path.equalsIgnoreCase("/master") ||
                   path.equalsIgnoreCase("/security-dashboard.html") ||
                   path.equalsIgnoreCase("/security-dashboard") ||
                   path.equalsIgnoreCase("/security") ||
                   path.equalsIgnoreCase("/cafeteria-admin.html") ||
                   path.equalsIgnoreCase("/cafeteria-admin") ||
                   path.equalsIgnoreCase("/admin-mess-planning.html") ||
                   path.equalsIgnoreCase("/mess-planning") ||
                   path.equalsIgnoreCase("/admin.html") ||
                   path.equalsIgnoreCase("/admin");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same retry pattern as setupSosJsInterface, with one VoiceAssistantJsInterface registered
     * under three names.
     */
    private void setupVoiceAssistantJsInterface() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                VoiceAssistantJsInterface iface = new VoiceAssistantJsInterface();
                webView.addJavascriptInterface(iface, "AndroidVoiceAssistant");
                webView.addJavascriptInterface(iface, "AndroidFloatingVoice");
                webView.addJavascriptInterface(iface, "VoiceAssistantBridge");
                android.util.Log.i(TAG, "AndroidVoiceAssistant, AndroidFloatingVoice & VoiceAssistantBridge JavascriptInterface attached.");
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(this::setupVoiceAssistantJsInterface, 250);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "setupVoiceAssistantJsInterface error: " + e.getMessage());
        }
    }

    /**
     * setIntent makes later getIntent calls return the new intent. The two handlers used by
     * onCreate then run, and the siren is stopped.
     */
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntentActions(intent);
        handleTargetUrl(intent);

        SirenAudioPlayer.stopAlarm(this);
    }

    /**
     * On every resume the interfaces and download listener are registered again and session data
     * is synced again. Each pending overlay flag is cleared only when the overlay permission is
     * now held, so returning from settings without granting keeps it for the next resume. After
     * starting a service, it writes the matching localStorage flag and calls the page's refresh
     * function.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        FloatingVoiceService.setAppInForeground(true);
        
        NativeLoaderPlugin.dismissActiveDialog();

        setupSosJsInterface();
        setupVoiceAssistantJsInterface();
        setupNativeBiometricBridge();
        setupDownloadListener();
        syncStudentSessionAndTopicsDelayed();
        syncStudentSessionToFloatingVoice();

        SirenAudioPlayer.stopAlarm(this);

        try {
            android.content.SharedPreferences prefs = getSharedPreferences("genz_floating_prefs", MODE_PRIVATE);

            boolean pendingVoice = prefs.getBoolean("requested_floating_voice", false);
            if (pendingVoice && android.provider.Settings.canDrawOverlays(MainActivity.this)) {
                prefs.edit().putBoolean("requested_floating_voice", false).apply();
                android.content.Intent voiceIntent = new android.content.Intent(MainActivity.this, FloatingVoiceService.class);
                voiceIntent.setAction("in.privenix.app.ACTION_SHOW_FLOATING_VOICE");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(voiceIntent);
                } else {
                    startService(voiceIntent);
                }
                android.widget.Toast.makeText(MainActivity.this, "🎙️ GenZ Floating Assistant Activated on Screen Side", android.widget.Toast.LENGTH_SHORT).show();

                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null) {
                    webView.evaluateJavascript("try { localStorage.setItem('genz_floating_voice_enabled', 'true'); if (typeof window.refreshFloatingVoiceSettings === 'function') window.refreshFloatingVoiceSettings(); } catch(e){}", null);
                }
            }

            boolean pendingSos = prefs.getBoolean("requested_floating", false);
            if (pendingSos && android.provider.Settings.canDrawOverlays(MainActivity.this)) {
                prefs.edit().putBoolean("requested_floating", false).apply();
                android.content.Intent intent = new android.content.Intent(MainActivity.this, FloatingSosService.class);
                intent.setAction("in.privenix.app.ACTION_SHOW_FLOATING_SOS");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                android.widget.Toast.makeText(MainActivity.this, "🛡️ Floating SOS Button Activated on Screen Side", android.widget.Toast.LENGTH_SHORT).show();

                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null) {
                    webView.evaluateJavascript("try { localStorage.setItem('floating_sos_active', 'true'); if (typeof window.render === 'function') window.render(); } catch(e){}", null);
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "onResume floating auto-launch notice: " + e.getMessage());
        }
    }

    /**
     * Marks the app as in the background and sets the in-app voice session state to false. It then
     * copies the page's token again so the stored value is current while the app is away.
     */
    @Override
    public void onPause() {
        super.onPause();
        FloatingVoiceService.setAppInForeground(false);
        FloatingVoiceService.setInAppVoiceActive(false);
        syncStudentSessionToFloatingVoice();
        NativeLoaderPlugin.dismissActiveDialog();
    }

    /**
     * Stops and shuts down the speech engine to release it. sInstance is cleared only if it still
     * refers to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mTextToSpeech != null) {
                mTextToSpeech.stop();
                mTextToSpeech.shutdown();
                mTextToSpeech = null;
            }
        } catch (Exception ignored) {}
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Two independent delays on the main looper: the session copy after 1000 ms and the topic sync
     * after 1500 ms. Neither retries if the WebView is missing when it fires.
     */
    private void syncStudentSessionAndTopicsDelayed() {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::syncStudentNotificationTopics, 1500);
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::syncStudentSessionToFloatingVoice, 1000);
    }

    /**
     * Takes the first non-empty token from a list of localStorage keys and then sessionStorage
     * keys, and the first user record from a list of keys. It stores them in the voice-overlay
     * preference file. Nothing is stored when the token is empty, so a token saved earlier stays.
     */
    public void syncStudentSessionToFloatingVoice() {
        try {
            final WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null) return;
            final String parseJs = "(function() {" +
                    "  try {" +
                    "    var token = localStorage.getItem('portalToken') || localStorage.getItem('token') || localStorage.getItem('authToken') || localStorage.getItem('gateway_token') || sessionStorage.getItem('portalToken') || sessionStorage.getItem('token') || '';" +
                    "    var raw = localStorage.getItem('user') || localStorage.getItem('college_erp_user') || localStorage.getItem('bec_portal_user') || localStorage.getItem('portalUser') || localStorage.getItem('bec_session_user') || '{}';" +
                    "    return JSON.stringify({ token: token, user: typeof raw === 'string' ? raw : JSON.stringify(raw) });" +
                    "  } catch(e) {}" +
                    "  return '';" +
                    "})()";
            webView.evaluateJavascript(parseJs, result -> {
                // The script returns a string, which evaluateJavascript delivers JSON-quoted with
                // inner quotes escaped. The checks skip empty, '""' and 'null' results before
                // parsing.
                if (result != null && result.length() > 2 && !result.equals("\"\"") && !result.equals("null")) {
                    try {
                        String jsonStr = result;
                        // Example: the quoted text '"{\"token\":\"abc\",\"user\":\"{}\"}"' loses
                        // its outer quotes and unescapes to {"token":"abc","user":"{}"} before
                        // JSONObject parses it.
                        if (jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
                            jsonStr = jsonStr.substring(1, jsonStr.length() - 1);
                        }
                        jsonStr = jsonStr.replace("\\\"", "\"");
                        jsonStr = jsonStr.replace("\\\\", "\\");
                        
                        org.json.JSONObject parsed = new org.json.JSONObject(jsonStr);
                        String token = parsed.optString("token", "");
                        // user is the raw stored user string, or '{}' when none was found.
                        String userInfoStr = parsed.optString("user", "{}");
                        
                        if (!token.isEmpty()) {
                            android.content.SharedPreferences prefs = getSharedPreferences("genz_voice_overlay_prefs", MODE_PRIVATE);
                            prefs.edit()
                                .putString("jwt_token", token)
                                .putString("user_info", userInfoStr)
                                .apply();
                        }
                    } catch (Exception e) {
                        android.util.Log.w(TAG, "syncStudentSessionToFloatingVoice error: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reads responder status and the roll, department and hostel from localStorage and maps them
     * to Firebase Messaging topic subscriptions. Every run subscribes to sos_universal and adds or
     * removes sos_responders. The per-student topics change only when the roll differs from the
     * one saved in the push preferences.
     */
    public void syncStudentNotificationTopics() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null) return;

            // The roll loses a leading 'STU_<segment>_' prefix; for example 'STU_X_A12' becomes
            // 'A12'. Responder status comes from two localStorage flags, the logged responder
            // record or the user record's role.
            String js = "(function() {" +
                    "  try {" +
                    "    var isResp = localStorage.getItem('genz_is_responder') === 'true' || localStorage.getItem('sos_responder_active') === 'true';" +
                    "    var respRaw = localStorage.getItem('sos_responder_logged');" +
                    "    if (respRaw) {" +
                    "      var r = typeof respRaw === 'string' ? JSON.parse(respRaw) : respRaw;" +
                    "      if (r && (r.role === 'RESPONDER' || r.isResponder || isResp)) {" +
                    "        isResp = true;" +
                    "      }" +
                    "    }" +
                    "    var raw = localStorage.getItem('user') || localStorage.getItem('college_erp_user') || localStorage.getItem('bec_portal_user') || localStorage.getItem('portalUser') || localStorage.getItem('bec_session_user');" +
                    "    var roll = '', dept = '', hostel = '';" +
                    "    if (raw) {" +
                    "      var u = typeof raw === 'string' ? JSON.parse(raw) : raw;" +
                    "      roll = (u.rollNo || u.student_id || u.roll_number || u.tempId || '').toString().trim().replace(/^STU_[^_]+_/, '');" +
                    "      dept = (u.branch || u.department || '').toString().trim();" +
                    "      hostel = (u.hostel_id || u.hostelId || '').toString().trim();" +
                    "      if (u.role === 'RESPONDER' || u.isResponder) isResp = true;" +
                    "    }" +
                    "    return JSON.stringify({ roll: roll, dept: dept, hostel: hostel, isResponder: Boolean(isResp) });" +
                    "  } catch(e) {}" +
                    "  return '';" +
                    "})()";

            webView.evaluateJavascript(js, result -> {
                if (result != null && result.length() > 2 && !result.equals("\"\"") && !result.equals("null")) {
                    try {

                        String jsonStr = result;
                        if (jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
                            jsonStr = jsonStr.substring(1, jsonStr.length() - 1);
                        }
                        jsonStr = jsonStr.replace("\\\"", "\"");
                        jsonStr = jsonStr.replace("\\\\", "\\");
                        
                        org.json.JSONObject parsed = new org.json.JSONObject(jsonStr);
                        // Characters other than letters, digits, '_' and '-' become '_' so values
                        // form valid topic names; for example department 'C.S.E' becomes 'C_S_E'.
                        String roll = parsed.optString("roll", "").replaceAll("[^a-zA-Z0-9_-]", "_");
                        String dept = parsed.optString("dept", "").replaceAll("[^a-zA-Z0-9_-]", "_");
                        String hostel = parsed.optString("hostel", "").replaceAll("[^a-zA-Z0-9_-]", "_");
                        boolean isResponder = parsed.optBoolean("isResponder", false);

                        android.content.SharedPreferences prefs = getSharedPreferences("genz_push_prefs", MODE_PRIVATE);

                        // Subscribing again to a topic the device already has does no harm, so
                        // this runs on every sync.
                        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("sos_universal");
                        
                        if (isResponder) {
                            prefs.edit().putBoolean("is_responder", true).apply();

                            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("sos_responders");
                            android.util.Log.i(TAG, "Device subscribed to EMERGENCY RESPONDER topics: sos_responders & sos_universal");
                        } else {
                            prefs.edit().putBoolean("is_responder", false).apply();

                            com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("sos_responders");
                            android.util.Log.i(TAG, "Device subscribed to universal alerts (Regular Student User)");
                        }

                        // An empty roll leaves the saved topics and preferences as they are.
                        if (!roll.isEmpty()) {
                            String prevRoll = prefs.getString("subscribed_roll", "");
                            // equalsIgnoreCase treats a roll that differs only in letter case as
                            // unchanged, so no topics change. The old department and hostel topics
                            // are dropped only when they differ from the new values, because an
                            // unchanged one is subscribed again below.
                            if (!roll.equalsIgnoreCase(prevRoll)) {
                                // The previous student's own topics are dropped, so a new login
                                // stops that student's notices.
                                String prevDept = prefs.getString("subscribed_dept", "");
                                String prevHostel = prefs.getString("subscribed_hostel", "");
                                if (!prevRoll.isEmpty()) com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("student_" + prevRoll);
                                if (!prevDept.isEmpty() && !prevDept.equals(dept)) com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("dept_" + prevDept);
                                if (!prevHostel.isEmpty() && !prevHostel.equals(hostel)) com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("hostel_" + prevHostel);

                                // The new values are saved before subscribing. The subscribe calls
                                // return tasks whose outcome is not awaited here.
                                prefs.edit()
                                        .putString("subscribed_roll", roll)
                                        .putString("subscribed_dept", dept)
                                        .putString("subscribed_hostel", hostel)
                                        .apply();

                                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("student_" + roll);

                                if (!dept.isEmpty()) {
                                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("dept_" + dept);
                                }

                                if (!hostel.isEmpty()) {
                                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("hostel_" + hostel);
                                }

                                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("all_users");
                                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("all_campus");
                                android.util.Log.i(TAG, "Subscribed device to student FCM topics: student_" + roll);
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.w(TAG, "Topics sync parse exception: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            android.util.Log.w(TAG, "syncStudentNotificationTopics error: " + e.getMessage());
        }
    }

    /**
     * Adds a Capacitor WebViewListener that dismisses the native loader on load errors, HTTP
     * errors and finished page loads. The page-load hook also runs setupDownloadListener again.
     * Unlike the other setup methods, this one does not retry when the bridge is null.
     */
    private void setupWebViewErrorRecovery() {
        try {
            if (getBridge() != null) {
                getBridge().addWebViewListener(new com.getcapacitor.WebViewListener() {
                    @Override
                    public void onReceivedError(WebView view) {
                        android.util.Log.w(TAG, "WebView onReceivedError: " + (view != null ? view.getUrl() : "unknown"));
                        NativeLoaderPlugin.dismissActiveDialog();
                    }

                    @Override
                    public void onReceivedHttpError(WebView view) {
                        android.util.Log.w(TAG, "WebView onReceivedHttpError: " + (view != null ? view.getUrl() : "unknown"));
                        NativeLoaderPlugin.dismissActiveDialog();
                    }

                    @Override
                    public void onPageLoaded(WebView view) {

                        setupDownloadListener();

                        NativeLoaderPlugin.dismissActiveDialog();
                    }
                });
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "setupWebViewErrorRecovery error: " + e.getMessage());
        }
    }

    /**
     * Retries every 250 ms until the WebView exists. The WebView client is set through
     * Bridge.setWebViewClient and the chrome client directly on the WebView. With multiple windows
     * off, window.open loads in the same view. Media may autoplay without a user gesture, and
     * overscroll effects are off.
     */
    private void setupWebViewNavigationAndRecovery() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) {
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(this::setupWebViewNavigationAndRecovery, 250);
                return;
            }

            WebView webView = getBridge().getWebView();

            getBridge().setWebViewClient(new GenZBridgeWebViewClient(getBridge()));

            webView.setWebChromeClient(new GenZBridgeWebChromeClient(getBridge()));

            WebSettings settings = webView.getSettings();
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            settings.setMediaPlaybackRequiresUserGesture(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            android.util.Log.i(TAG, "GenZBridgeWebViewClient, GenZBridgeWebChromeClient, MediaPlayback & OverScrollMode registered.");
        } catch (Exception e) {
            android.util.Log.e(TAG, "setupWebViewNavigationAndRecovery error: " + e.getMessage());
        }
    }

    /**
     * Same retry pattern, registering one NativeBiometricBridge under three names.
     */
    private void setupNativeBiometricBridge() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                NativeBiometricBridge bridge = new NativeBiometricBridge();
                webView.addJavascriptInterface(bridge, "NativeBiometric");
                webView.addJavascriptInterface(bridge, "AndroidAppBridge");
                webView.addJavascriptInterface(bridge, "AndroidAppLock");
                android.util.Log.i(TAG, "NativeBiometric, AndroidAppBridge & AndroidAppLock JavascriptInterfaces attached.");
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::setupNativeBiometricBridge, 250);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "setupNativeBiometricBridge error: " + e.getMessage());
        }
    }

    /**
     * Builds a new prompt bound to this activity on each call, with callbacks on the main
     * executor. Success and errors, including the 'Use PIN' negative button, which arrives as an
     * error, go to sendBiometricResultToWeb. A failed match that lets the user try again is not
     * reported.
     */
    private void showBiometricPrompt() {
        try {
            java.util.concurrent.Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            sendBiometricResultToWeb(false, errString.toString());
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            sendBiometricResultToWeb(true, "Success");
                        }
                    });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Unlock GenZ Portal")
                    .setSubtitle("Use Fingerprint or Face Recognition")
                    .setNegativeButtonText("Use PIN")
                    .build();

            biometricPrompt.authenticate(promptInfo);
        } catch (Exception e) {
            android.util.Log.w(TAG, "showBiometricPrompt exception: " + e.getMessage());
        }
    }

    /**
     * Calls window.onBiometricResult and window.onAndroidBiometricResult, when each exists, with
     * the boolean and the message in single quotes. Single quotes inside the message are escaped
     * with a backslash.
     */
    private void sendBiometricResultToWeb(boolean success, String error) {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            String escapedError = error != null ? error.replace("'", "\\'") : "";
            String js = "if (typeof window.onBiometricResult === 'function') { window.onBiometricResult(" + success + ", '" + escapedError + "'); } " +
                        "if (typeof window.onAndroidBiometricResult === 'function') { window.onAndroidBiometricResult(" + success + ", '" + escapedError + "'); }";
            webView.post(() -> webView.evaluateJavascript(js, null));
        }
    }

    /**
     * Routes WebView downloads, and the page's AndroidDownloader and AndroidNativeDownloader
     * calls, into handleDownload. Retries every 300 ms until the WebView exists. It is run again
     * on resume and after page loads, each time replacing the listener and the interface objects.
     */
    private void setupDownloadListener() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                WebView webView = getBridge().getWebView();
                webView.setDownloadListener(new android.webkit.DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                                String mimetype, long contentLength) {
                        handleDownload(url, contentDisposition, mimetype);
                    }
                });

                DownloadJsInterface jsInterface = new DownloadJsInterface();
                webView.addJavascriptInterface(jsInterface, "AndroidDownloader");
                webView.addJavascriptInterface(jsInterface, "AndroidNativeDownloader");
                android.util.Log.i(TAG, "AndroidDownloader & AndroidNativeDownloader JavascriptInterface registered.");
            } else {

                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::setupDownloadListener, 300);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to set download listener: " + e.getMessage());
        }
    }

    /**
     * Both methods move to the UI thread and wrap the page's filename in a Content-Disposition
     * value, so extractFilename treats a name given by the page like one sent by a server.
     * Example: 'Fees.pdf' becomes 'attachment; filename="Fees.pdf"'.
     */
    public class DownloadJsInterface {
        @android.webkit.JavascriptInterface
        public void downloadFile(String url, String filename, String mimeType) {
            runOnUiThread(() -> {
                String contentDisposition = (filename != null && !filename.isEmpty())
                        ? "attachment; filename=\"" + filename + "\""
                        : null;
                MainActivity.this.handleDownload(url, contentDisposition, mimeType);
            });
        }

        @android.webkit.JavascriptInterface
        public void downloadBase64(String dataUri, String filename, String mimeType) {
            runOnUiThread(() -> {
                String contentDisposition = (filename != null && !filename.isEmpty())
                        ? "attachment; filename=\"" + filename + "\""
                        : null;
                MainActivity.this.handleDataUriDownload(dataUri, contentDisposition, mimeType);
            });
        }
    }

    /**
     * Name sources are tried in order: the Content-Disposition header, a filename query parameter,
     * a last path segment containing a dot, then a timestamped name by type. The platform's default
     * name, "downloadfile" with any extension, counts as no name. The untyped last resort starts
     * with "Notice_Download_", and callers test that prefix to apply their own fallback. The result
     * is sanitised with the same character rule as saveBytesToDownloads. url must not be null.
     */
    private String extractFilename(String url, String contentDisposition, String mimeType) {
        String filename = null;

        if (contentDisposition != null) {
            // The header is consulted only when it is non-null. With a null header the URL-based
            // sources below decide the name.
            filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        }

        if (filename == null || filename.trim().isEmpty() || filename.startsWith("downloadfile")) {
            try {
                android.net.Uri uri = android.net.Uri.parse(url);
                // For a data: URI, which is not hierarchical, getQueryParameter throws. The catch
                // then leaves the name empty and the typed fallback below applies.
                String filenameParam = uri.getQueryParameter("filename");
                if (filenameParam != null && !filenameParam.trim().isEmpty()) {
                    filename = filenameParam.trim();
                } else {
                    String lastSegment = uri.getLastPathSegment();
                    if (lastSegment != null && lastSegment.contains(".")) {
                        filename = lastSegment;
                    }
                }
            } catch (Exception ignored) {}
        }

        if (filename == null || filename.trim().isEmpty() || filename.startsWith("downloadfile")) {
            // URL and MIME are tested by substring, in the order png, pdf, xlsx. Example: a URL
            // without those texts and MIME 'application/pdf' gives 'Official_Notice_<ms>.pdf'.
            if (url.toLowerCase().contains(".png") || (mimeType != null && mimeType.contains("png"))) {
                filename = "Notice_Circular_" + System.currentTimeMillis() + ".png";
            } else if (url.toLowerCase().contains(".pdf") || (mimeType != null && mimeType.contains("pdf"))) {
                filename = "Official_Notice_" + System.currentTimeMillis() + ".pdf";
            } else if (url.toLowerCase().contains(".xlsx") || (mimeType != null && mimeType.contains("spreadsheetml"))) {
                filename = "Document_" + System.currentTimeMillis() + ".xlsx";
            } else {
                filename = "Notice_Download_" + System.currentTimeMillis();
            }
        }

        return filename.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Splits at the first comma into header and payload, and decodes the payload as Base64
     * whatever the header says. A URI without a comma returns silently. When extractFilename ends
     * at its untyped name, the header's MIME picks a typed name instead, with a PDF name as the
     * default.
     */
    private void handleDataUriDownload(String dataUri, String contentDisposition, String mimeType) {
        try {
            if (dataUri == null || !dataUri.contains(",")) return;

            int commaIndex = dataUri.indexOf(',');
            String header = dataUri.substring(0, commaIndex).toLowerCase();
            String base64Data = dataUri.substring(commaIndex + 1);
            // Base64.decode throws IllegalArgumentException on bad input, which the catch below
            // reports with an error toast.
            byte[] bytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);

            String filename = extractFilename(dataUri, contentDisposition, mimeType);

            // Example: 'data:image/jpeg;base64,...' with no name has header
            // 'data:image/jpeg;base64', so the name becomes 'Circular_<ms>.jpg'.
            if (filename == null || filename.trim().isEmpty() || filename.startsWith("Notice_Download_")) {
                long timestamp = System.currentTimeMillis();
                if (header.contains("png")) {
                    filename = "Circular_" + timestamp + ".png";
                } else if (header.contains("jpeg") || header.contains("jpg")) {
                    filename = "Circular_" + timestamp + ".jpg";
                } else if (header.contains("pdf")) {
                    filename = "Notice_" + timestamp + ".pdf";
                } else if (header.contains("spreadsheet") || header.contains("excel") || header.contains("sheet") || header.contains("openxmlformats")) {
                    filename = "Report_" + timestamp + ".xlsx";
                } else if (header.contains("text")) {
                    filename = "Notice_" + timestamp + ".txt";
                } else {
                    filename = "Document_" + timestamp + ".pdf";
                }
            }

            // mimeType is the caller's value and may be null; saveBytesToDownloads resolves it
            // again from the final name.
            saveBytesToDownloads(bytes, filename, mimeType);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to save data URI: " + e.getMessage());
            Toast.makeText(this, "Download error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches over HTTP on a new thread and hands the bytes back to the UI thread to be saved. It
     * sends the WebView's cookies for this URL and its user agent, so the server sees the same
     * session as the page. Timeouts are 20 s to connect and 25 s to read. Only 2xx responses are
     * saved; other statuses show the code in a toast.
     */
    private void downloadUrlInThread(String url, String fallbackName, String mimeType) {
        new Thread(() -> {
            try {
                java.net.URL downloadUrl = new java.net.URL(url);
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(25000);

                try {
                    String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies);
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (getBridge() != null && getBridge().getWebView() != null
                            && getBridge().getWebView().getSettings() != null) {
                        String ua = getBridge().getWebView().getSettings().getUserAgentString();
                        if (ua != null) {
                            connection.setRequestProperty("User-Agent", ua);
                        }
                    }
                } catch (Exception ignored) {
                }

                connection.connect();

                int statusCode = connection.getResponseCode();
                if (statusCode >= 200 && statusCode < 300) {
                    String filename = fallbackName;
                    String mime = mimeType;

                    String contentDisposition = connection.getHeaderField("Content-Disposition");
                    String contentType = connection.getContentType();
                    // A server Content-Type, parameters included, replaces the caller's MIME.
                    // saveBytesToDownloads then prefers the type implied by the file extension.
                    if (contentType != null && !contentType.isEmpty()) {
                        mime = contentType;
                    }

                    // A name taken from the response replaces fallbackName unless extraction ended
                    // at its untyped last resort.
                    String extracted = extractFilename(url, contentDisposition, mime);
                    if (extracted != null && !extracted.startsWith("Notice_Download_")) {
                        filename = extracted;
                    }

                    // The whole body is buffered in memory before saving, so file size is limited
                    // by available heap.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[8192];
                    int nRead;
                    try (java.io.InputStream inputStream = connection.getInputStream()) {
                        while ((nRead = inputStream.read(data)) != -1) {
                            buffer.write(data, 0, nRead);
                        }
                    }

                    byte[] bytes = buffer.toByteArray();

                    final String finalName = filename;
                    final String finalMime = mime;

                    runOnUiThread(() -> {
                        saveBytesToDownloads(bytes, finalName, finalMime);
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "Download failed (Server HTTP " + statusCode + ")", Toast.LENGTH_SHORT).show();
                    });
                }
                // An exception skips this line. The catch covers connect, read and parse failures
                // with a single network-error toast.
                connection.disconnect();
            } catch (Exception e) {
                android.util.Log.e(TAG, "Direct download stream error for " + url + ": " + e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "Download error: Check network connection", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Dispatches by URL form. data: URIs are decoded here, and blob: URIs are read by page script
     * and come back through downloadBase64. Paths naming assets/ or public/ are looked up in the
     * APK's assets first. http(s) and root-relative URLs are then fetched on a thread, with
     * loopback URLs rewritten to the portal host. Anything else shows an error toast, and a blank
     * URL returns at once.
     */
    private void handleDownload(String url, String contentDisposition, String mimeType) {
        if (url == null || url.trim().isEmpty()) return;

        if (url.startsWith("data:")) {
            try {
                handleDataUriDownload(url, contentDisposition, mimeType);
            } catch (Exception e) {
                android.util.Log.e(TAG, "Data URI download error: " + e.getMessage());
                Toast.makeText(this, "Save error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // A blob URL can be read only inside the page that created it, so a script reads it there
        // and passes it back as a data URI.
        if (url.startsWith("blob:")) {
            android.util.Log.i(TAG, "Blob URI intercepted in DownloadListener: " + url);
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                // Single quotes in the URL, name and MIME are escaped because each value sits
                // inside a single-quoted script string.
                String escapedUrl = url.replace("'", "\\'");
                String fallbackName = extractFilename(url, contentDisposition, mimeType);
                
                // When extraction ends at its untyped fallback, a timestamped PDF name is used,
                // and resolveMimeType below then gives application/pdf.
                if (fallbackName == null || fallbackName.isEmpty() || fallbackName.startsWith("Notice_Download_")) {
                    fallbackName = "GenZ_Document_" + System.currentTimeMillis() + ".pdf";
                }
                
                final String escapedFilename = fallbackName.replace("'", "\\'");
                final String escapedMime = resolveMimeType(fallbackName, mimeType).replace("'", "\\'");

                // Reads the blob in the page and hands it back as a data URI through AndroidDownloader.
                String js = "(function() {" +
                        "  try {" +
                        "    fetch('" + escapedUrl + "')" +
                        "      .then(function(res) { return res.blob(); })" +
                        "      .then(function(blob) {" +
                        "        var reader = new FileReader();" +
                        "        reader.onloadend = function() {" +
                        "          if (window.AndroidDownloader && typeof window.AndroidDownloader.downloadBase64 === 'function') {" +
                        "            window.AndroidDownloader.downloadBase64(reader.result, '" + escapedFilename + "', '" + escapedMime + "');" +
                        "          }" +
                        "        };" +
                        "        reader.readAsDataURL(blob);" +
                        "      })" +
                        "      .catch(function(err) {" +
                        "        console.error('[BlobToDataUrl] Error reading blob:', err);" +
                        "      });" +
                        "  } catch(e) { console.error('[BlobToDataUrl] Exception:', e); }" +
                        "})();";
                webView.evaluateJavascript(js, null);
            }
            return;
        }

        String filename = extractFilename(url, contentDisposition, mimeType);
        String resolvedMime = resolveMimeType(filename, mimeType);

        String localRelPath = null;
        if (url.startsWith("https://localhost/") || url.startsWith("http://localhost/")) {
            try {
                android.net.Uri uri = android.net.Uri.parse(url);
                localRelPath = uri.getPath();
                if (localRelPath != null && localRelPath.startsWith("/")) {
                    localRelPath = localRelPath.substring(1);
                }
            } catch (Exception ignored) {}
        } else if (url.startsWith("/")) {
            localRelPath = url.substring(1);
        } else {
            localRelPath = url;
        }

        // Asset lookup happens only when the path contains 'assets/' or 'public/', and candidates
        // are tried in order. Example for 'assets/docs/a.pdf' with filename 'a.pdf':
        // 'public/assets/docs/a.pdf', 'assets/docs/a.pdf', 'public/assets/a.pdf', 'assets/a.pdf',
        // then 'public/assets/docs/a.pdf' again.
        if (localRelPath != null && (localRelPath.contains("assets/") || localRelPath.contains("public/"))) {
            String[] prefixes = {
                    "public/" + localRelPath,
                    localRelPath,
                    "public/assets/" + filename,
                    "assets/" + filename,
                    localRelPath.startsWith("public/") ? localRelPath.substring(7) : "public/" + localRelPath
            };

            for (String prefix : prefixes) {
                try {
                    android.content.res.AssetManager assetManager = getAssets();
                    InputStream inputStream = assetManager.open(prefix);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[8192];
                    int nRead;
                    while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    buffer.flush();
                    byte[] bytes = buffer.toByteArray();
                    inputStream.close();

                    // An empty asset is skipped, so the next candidate, and after all of them the
                    // network path below, is tried.
                    if (bytes.length > 0) {
                        saveBytesToDownloads(bytes, filename, resolvedMime);
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Reached when no asset candidate produced bytes, or when the path named no asset folder.
        if (url.startsWith("http://") || url.startsWith("https://")) {

            if (url.contains("localhost") || url.contains("127.0.0.1")) {
                try {
                    android.net.Uri uri = android.net.Uri.parse(url);
                    String path = uri.getPath();
                    String query = uri.getQuery();
                    url = "https://campus-portal.example" + (path != null ? path : "") + (query != null ? "?" + query : "");
                } catch (Exception ignored) {}
            }

            downloadUrlInThread(url, filename, resolvedMime);
        } else if (url.startsWith("/")) {

            // Root-relative URLs are fetched from the portal host.
            downloadUrlInThread("https://campus-portal.example" + url, filename, resolvedMime);
        } else {
            Toast.makeText(this, "Could not process download URL", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shrinks the content view by giving it a bottom margin equal to the keyboard height, and
     * reports that height and the status bar size to the page. From API 30 (R) it reads IME
     * insets. Earlier releases compare the visible window frame with the root view height on every
     * layout pass.
     */
    private void setupKeyboardResizing() {
        try {
            android.widget.FrameLayout content = findViewById(android.R.id.content);
            if (content == null) return;

            android.view.View rootView = content.getChildAt(0);
            if (rootView == null) {
                rootView = content;
            }

            final android.view.View targetView = rootView;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                ViewCompat.setOnApplyWindowInsetsListener(targetView, (v, insets) -> {
                    Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
                    Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());

                    // The IME inset includes the navigation bar area, so that is subtracted to get
                    // the space the keyboard alone takes; with the keyboard closed, max clamps the
                    // result to 0. Example: IME 900 px and navigation 120 px give a margin of 780
                    // px.
                    int bottomInset = Math.max(0, imeInsets.bottom - navInsets.bottom);
                    int statusHeight = statusInsets.top;

                    android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // Layout params are set only when the margin changes, since setting them
                    // starts another layout pass.
                    if (params != null && params.bottomMargin != bottomInset) {
                        params.bottomMargin = bottomInset;
                        v.setLayoutParams(params);
                        v.requestLayout();
                    }

                    // The page is notified on every inset dispatch, including those where the
                    // margin did not change.
                    notifyWebViewKeyboardState(bottomInset, statusHeight);

                    // The insets are returned unconsumed so child views still receive them.
                    return insets;
                });
            } else {

                targetView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    // Holds the last state reported: -1 before the first pass, 0 when the keyboard
                    // is closed, otherwise the last keyboard height. It suppresses repeated work
                    // when layout runs without a change, and the -1 start makes the first closed
                    // pass still report 0.
                    private int mPreviousHeightDiff = -1;

                    @Override
                    public void onGlobalLayout() {
                        try {
                            android.graphics.Rect r = new android.graphics.Rect();
                            targetView.getWindowVisibleDisplayFrame(r);

                            int screenHeight = targetView.getRootView().getHeight();
                            int visibleHeight = r.bottom - r.top;
                            // Example: root height 2400 px and a visible frame from 80 to 1400
                            // give 1320 visible and keyboardHeight 1080. That is above 360, which
                            // is 15% of 2400, so the margin becomes 1080 px.
                            int keyboardHeight = screenHeight - visibleHeight;
                            int statusHeight = r.top;

                            // A hidden area above 15% of the screen is taken as an open keyboard.
                            if (keyboardHeight > screenHeight * 0.15) {

                                if (mPreviousHeightDiff != keyboardHeight) {
                                    mPreviousHeightDiff = keyboardHeight;

                                    android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
                                    if (params != null && params.bottomMargin != keyboardHeight) {
                                        params.bottomMargin = keyboardHeight;
                                        targetView.setLayoutParams(params);
                                        targetView.requestLayout();
                                    }

                                    notifyWebViewKeyboardState(keyboardHeight, statusHeight);
                                }
                            } else {

                                if (mPreviousHeightDiff != 0) {
                                    mPreviousHeightDiff = 0;

                                    android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
                                    if (params != null && params.bottomMargin != 0) {
                                        params.bottomMargin = 0;
                                        targetView.setLayoutParams(params);
                                        targetView.requestLayout();
                                    }

                                    notifyWebViewKeyboardState(0, statusHeight);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "setupKeyboardResizing error: " + e.getMessage());
        }
    }

    /**
     * Sets the --android-keyboard-height CSS variable, and sets --android-status-bar-height only
     * when positive. It toggles the body class android-keyboard-active and dispatches
     * androidKeyboardChange with open, height and status bar height. The seven format arguments
     * fill the %d slots in order, and the script is posted to the WebView's thread.
     */
    private void notifyWebViewKeyboardState(int keyboardHeight, int statusHeight) {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                webView.post(() -> {
                    String js = String.format(
                            "(function() {" +
                            "  try {" +
                            "    if (%d > 0) document.documentElement.style.setProperty('--android-status-bar-height', '%dpx');" +
                            "    document.documentElement.style.setProperty('--android-keyboard-height', '%dpx');" +
                            "    if (%d > 0) {" +
                            "      document.body.classList.add('android-keyboard-active');" +
                            "      window.dispatchEvent(new CustomEvent('androidKeyboardChange', { detail: { open: true, height: %d, statusBarHeight: %d } }));" +
                            "    } else {" +
                            "      document.body.classList.remove('android-keyboard-active');" +
                            "      window.dispatchEvent(new CustomEvent('androidKeyboardChange', { detail: { open: false, height: 0, statusBarHeight: %d } }));" +
                            "    }" +
                            "  } catch(e) {}" +
                            "})();",
                            statusHeight, statusHeight, keyboardHeight, keyboardHeight, keyboardHeight, statusHeight, statusHeight
                    );
                    webView.evaluateJavascript(js, null);
                });
            }
        } catch (Exception ignored) {}
    }
}
