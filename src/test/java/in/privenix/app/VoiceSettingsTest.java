/*
 * Tests the voice assistant settings the page can reach: the JavaScript interfaces named
 * AndroidFloatingVoice, VoiceAssistantBridge and AndroidVoiceAssistant, and the FloatingVoice
 * Capacitor plugin. Each test acts as the page, then checks what MainActivity left behind. That
 * covers the token and user info in genz_voice_overlay_prefs, the action of each start sent to
 * FloatingVoiceService, the JSON status answers and the scripts evaluated in the WebView. Overlay
 * drawing is allowed in setUp and withdrawn only in the test that waits for it, and a service the
 * test created is destroyed afterwards.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** Job 7: voice assistant settings, through the page's interface and the FloatingVoice plugin. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSettingsTest {

    /**
     * Set only by the test that lets the service run; tearDown skips it while null.
     */
    private ServiceController<FloatingVoiceService> service;

    @Before
    public void setUp() {
        // With overlay drawing allowed, enabling goes straight to an ACTION_SHOW start.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private static SharedPreferences voicePrefs() {
        // Where enabling stores the token and user info, and disabling stores the enabled flag as
        // false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("genz_voice_overlay_prefs", Context.MODE_PRIVATE);
    }

    private static String nextVoiceAction() {
        // Consumes the next start sent to FloatingVoiceService and fails if none waits or it names
        // another service, so successive calls check successive starts.
        return TestApp.nextStartedService(FloatingVoiceService.class).getAction();
    }

    @Test
    public void pageEnablesSwitchesAndDisablesTheAssistant() {
        MainActivity.VoiceAssistantJsInterface voice = TestApp.jsInterface(TestApp.start(), "AndroidFloatingVoice");

        voice.enableFloatingVoice("jwt-1", "{\"name\":\"Asha\"}");
        TestApp.idle();
        assertEquals("jwt-1", voicePrefs().getString("jwt_token", null));
        assertEquals("{\"name\":\"Asha\"}", voicePrefs().getString("user_info", null));
        assertEquals(FloatingVoiceService.ACTION_SHOW, nextVoiceAction());
        // active is false because the ACTION_SHOW start is only queued and no service exists yet;
        // hasRecordAudio is false because the microphone was never granted.
        assertEquals("{\"active\":false,\"enabled\":true,\"canDrawOverlays\":true,\"hasRecordAudio\":false}",
                voice.getAssistantStatusJson());

        // With the service stopped, enabling the wake word starts it; once it runs, it is told.
        voice.setWakeWordEnabled("true");
        TestApp.idle();
        // The string "true" passed just above reads back as an enabled boolean setting.
        assertTrue(voice.isWakeWordEnabled());
        // Creates the service from the queued ACTION_SHOW start and delivers any later starts to
        // it, so the service runs from here on.
        service = TestApp.startService(FloatingVoiceService.class);
        assertTrue(voice.isFloatingVoiceActive());
        voice.setWakeWordEnabled(false);
        TestApp.idle();
        // With the service running, a change is sent as ACTION_UPDATE_WAKE_WORD, and the default
        // of true makes a missing extra fail the check.
        Intent update = TestApp.nextStartedService(FloatingVoiceService.class);
        assertEquals(FloatingVoiceService.ACTION_UPDATE_WAKE_WORD, update.getAction());
        assertFalse(update.getBooleanExtra("enabled", true));

        voice.disableFloatingVoice();
        TestApp.idle();
        // The default of true makes the check fail unless the flag was stored as false.
        assertFalse(voicePrefs().getBoolean("genz_floating_voice_enabled", true));
        assertEquals(FloatingVoiceService.ACTION_STOP, nextVoiceAction());
    }

    @Test
    public void withoutOverlayPermissionEnablingWaitsForResume() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = TestApp.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Enabling through VoiceAssistantBridge without the overlay permission opens the system
        // screen for that permission instead of starting the service.
        TestApp.<MainActivity.VoiceAssistantJsInterface>jsInterface(controller.get(), "VoiceAssistantBridge").enableFloatingVoice();
        TestApp.idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(controller.get()).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is given, resuming completes the deferred enable: it sends
        // ACTION_SHOW and stores requested_floating_voice in genz_floating_prefs as false.
        controller.pause().resume();
        assertEquals(FloatingVoiceService.ACTION_SHOW, nextVoiceAction());
        assertFalse(controller.get().getSharedPreferences("genz_floating_prefs", Context.MODE_PRIVATE)
                .getBoolean("requested_floating_voice", true));
    }

    @Test
    public void pageAsksForTheMicrophoneAndOpensAppSettings() {
        MainActivity activity = TestApp.start();
        MainActivity.VoiceAssistantJsInterface voice = TestApp.jsInterface(activity, "AndroidVoiceAssistant");
        voice.requestMicPermission();
        TestApp.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The page's request becomes a runtime permission request for RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // Granting on the application first makes any later permission check agree with the
        // PERMISSION_GRANTED result passed in.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        TestApp.idle();
        assertTrue(voice.hasMicPermission());
        // After a grant the page is told to refresh its settings, guarded so a page without
        // refreshFloatingVoiceSettings ignores it.
        assertEquals("if (typeof window.refreshFloatingVoiceSettings === 'function') window.refreshFloatingVoiceSettings();",
                TestApp.shadowWebView(activity).getLastEvaluatedJavascript());

        voice.openAppSettings();
        TestApp.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details screen opens for this app's own package.
        assertEquals("package:in.privenix.app", settings.getDataString());
    }

    @Test
    public void capacitorPagesUseTheFloatingVoicePlugin() {
        MainActivity activity = TestApp.start();
        // callPlugin returns the script carrying the plugin's answer; the checks look for JSON
        // fragments in it and use the whole script as the failure message.
        String enabled = TestApp.callPlugin(activity, "FloatingVoice", "enableAssistant", "{\"token\":\"jwt-2\",\"user\":{\"role\":\"STUDENT\"}}");
        assertTrue(enabled, enabled.contains("\"data\":{\"active\":true,\"needsOverlayPermission\":false}"));
        assertEquals("jwt-2", voicePrefs().getString("jwt_token", null));
        assertEquals(FloatingVoiceService.ACTION_SHOW, nextVoiceAction());

        TestApp.callPlugin(activity, "FloatingVoice", "setWakeWordEnabled", "{\"enabled\":true}");
        String status = TestApp.callPlugin(activity, "FloatingVoice", "getAssistantStatus", "{}");
        // The status reports the wake word set by the call before it.
        assertTrue(status, status.contains("\"enabled\":true,\"wakeWordEnabled\":true,\"canDrawOverlays\":true,\"hasRecordAudio\":false"));

        TestApp.callPlugin(activity, "FloatingVoice", "requestMicPermission", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        TestApp.idle();
        String granted = TestApp.shadowWebView(activity).getLastEvaluatedJavascript();
        // The grant reaches the page later, as its own script naming requestMicPermission, once
        // the dialog result arrives.
        assertTrue(granted, granted.contains("\"methodName\":\"requestMicPermission\"") && granted.contains("\"data\":{\"granted\":true}"));

        String disabled = TestApp.callPlugin(activity, "FloatingVoice", "disableAssistant", "{}");
        assertTrue(disabled, disabled.contains("\"data\":{\"active\":false}"));
        // disableAssistant stores the enabled flag as false, the same as the page interface's
        // disableFloatingVoice.
        assertFalse(voicePrefs().getBoolean("genz_floating_voice_enabled", true));
    }
}
