package in.privenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.PortalStub;
import stubs.VoiceBackendStub;

/**
 * The host's part in the tests, as in AppLauncher: the stand-ins, a WebView package, the manifest's
 * providers, then MainActivity through create, start and resume.
 */
final class TestApp {

    private TestApp() {
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        try {
            VoiceBackendStub.start();
            PortalStub.start(Paths.get("stubs/portal"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        startFirebase();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Runs the manifest's FirebaseInitProvider as Android does at process start. Each test is a new
     * process to the app, so the messaging library's static state from an earlier test goes first.
     */
    static void startFirebase() {
        FirebaseApp.clearInstancesForTest();
        try {
            Method clearTopicsStore = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches");
            clearTopicsStore.setAccessible(true);
            clearTopicsStore.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "in.privenix.app.firebaseinitprovider");
    }

    /**
     * The messaging library's queue of topic operations ("S!topic," or "U!topic,") once it holds
     * the given run of them, or after five seconds. It keeps each one until its server takes it.
     */
    static String topicQueue(String expected) throws InterruptedException {
        String queued = null;
        for (int i = 0; i < 250 && (queued == null || !queued.contains(expected)); i++) {
            Thread.sleep(20);
            idle();
            queued = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                    .getString("topic_operation_queue", null);
        }
        return queued;
    }

    static MainActivity start() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    }

    static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static ShadowWebView shadowWebView(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    @SuppressWarnings("unchecked")
    static <T> T jsInterface(MainActivity activity, String name) {
        return (T) shadowWebView(activity).getJavascriptInterface(name);
    }

    /**
     * Calls a plugin method as the page's bridge script does, through androidBridge.postMessage,
     * and returns the script that carries the answer back to the page.
     */
    static String callPlugin(MainActivity activity, String pluginId, String methodName, String options) {
        Object androidBridge = shadowWebView(activity).getJavascriptInterface("androidBridge");
        String message = "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}";
        ((com.getcapacitor.MessageHandler) androidBridge).postMessage(message);
        idle();
        return shadowWebView(activity).getLastEvaluatedJavascript();
    }

    /** Android's part in startService: the intent the app sent reaches the service it names. */
    static Intent nextStartedService(Class<?> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(service.getName())) {
            throw new AssertionError("expected a start of " + service.getSimpleName() + " but got " + intent);
        }
        return intent;
    }

    /** Creates the service for the next start of it, and hands it every further start waiting. */
    static <T extends Service> ServiceController<T> startService(Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service, nextStartedService(service)).create().startCommand(0, 1);
        deliverStarts(controller);
        return controller;
    }

    /** Hands a running service the starts the app sent it, as Android does. */
    static void deliverStarts(ServiceController<?> controller) {
        idle();
        Intent intent;
        int startId = 2;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null
                && intent.getComponent().getClassName().equals(controller.get().getClass().getName())) {
            controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, startId++);
            idle();
        }
    }

    /** A touch on a view, as the window manager delivers it: down at one point, up at another. */
    static void touch(View view, float downX, float upX, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, y, 0));
        if (upX != downX) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, upX, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, y, 0));
        idle();
    }

    /** The overlay window that holds the view with this id, or null. */
    static View overlay(int id) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(id) != null) return view;
        }
        return null;
    }

    /** Lets the given time pass on the main looper, then runs what is due. */
    static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * Runs what is due on the main looper and on background loopers such as Capacitor's plugin
     * thread, for a few rounds, so that work one looper posts to another runs too.
     */
    static void idle() {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
