/*
 * Starts MainActivity once through TestApp and checks everything startup must set up on the single
 * WebView: the first URL loaded, the four Capacitor plugins, the app's own WebView and Chrome
 * clients, ten JavaScript interface names and both push notification channels.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: app start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsTheBundledAppWithThePluginsClientsInterfacesAndChannels() {
        MainActivity activity = TestApp.start();
        ShadowWebView webView = TestApp.shadowWebView(activity);

        assertEquals("https://localhost", webView.getLastLoadedUrl());
        for (String plugin : new String[] {"Biometric", "NativeLoader", "FloatingSos", "FloatingVoice"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // The classes are compared by simple name, so the test needs no access to the client
        // classes themselves.
        assertEquals("GenZBridgeWebViewClient", webView.getWebViewClient().getClass().getSimpleName());
        assertEquals("GenZBridgeWebChromeClient", webView.getWebChromeClient().getClass().getSimpleName());
        for (String name : new String[] {"AndroidSos", "AndroidNativeSos", "AndroidVoiceAssistant", "AndroidFloatingVoice",
                "VoiceAssistantBridge", "NativeBiometric", "AndroidAppBridge", "AndroidAppLock", "AndroidDownloader",
                "AndroidNativeDownloader"}) {
            assertNotNull(name, webView.getJavascriptInterface(name));
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both channels must already exist right after start, before any push has arrived.
        assertNotNull(notifications.getNotificationChannel(MyFirebaseMessagingService.CHANNEL_URGENT));
        assertNotNull(notifications.getNotificationChannel(MyFirebaseMessagingService.CHANNEL_GENERAL));
    }
}
