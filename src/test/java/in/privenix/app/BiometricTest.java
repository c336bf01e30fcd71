/*
 * Tests biometric unlock from both kinds of page. Capacitor calls go through TestApp.callPlugin,
 * and their answers are read from the JSON that the bridge evaluates in the WebView. The bridge
 * object registered as AndroidAppLock answers with window callback script. Enrolment is set on the
 * framework BiometricManager shadow, and ShadowBiometricPrompt settles each open prompt.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Job 12: biometric unlock, through the Biometric plugin and the NativeBiometric interface. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = TestApp.start();
    }

    /**
     * Both the availability flag and the status string follow this single switch, as the SUCCESS
     * and UNSUPPORTED pairs show.
     */
    private void enrolled(boolean enrolled) {
        ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(enrolled);
    }

    @Test
    public void pluginReportsAvailabilityAndResolvesAuthentication() {
        enrolled(true);
        String available = TestApp.callPlugin(activity, "Biometric", "isBiometricAvailable", "{}");
        // The plugin's answer pairs isBiometricAvailable with the status string from
        // isBiometricSupported under the keys available and status.
        assertTrue(available, available.contains("\"data\":{\"available\":true,\"status\":\"SUCCESS\"}"));
        enrolled(false);
        String unavailable = TestApp.callPlugin(activity, "Biometric", "isBiometricAvailable", "{}");
        assertTrue(unavailable, unavailable.contains("\"data\":{\"available\":false,\"status\":\"UNSUPPORTED\"}"));

        enrolled(true);
        TestApp.callPlugin(activity, "Biometric", "authenticate", "{}");
        // authenticate builds the prompt inside runOnUiThread. The shadow then settles the
        // session, and idle runs the callback before the last evaluated script is read.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestApp.idle();
        String result = TestApp.shadowWebView(activity).getLastEvaluatedJavascript();
        assertTrue(result, result.contains("\"methodName\":\"authenticate\",\"success\":true,\"data\":{\"success\":true}"));

        TestApp.callPlugin(activity, "Biometric", "authenticate", "{}");
        // Pressing the negative button comes back as an error, so the button label "Use PIN"
        // becomes the rejection message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Use PIN");
        TestApp.idle();
        String error = TestApp.shadowWebView(activity).getLastEvaluatedJavascript();
        assertTrue(error, error.contains("\"success\":false,\"error\":{\"message\":\"Use PIN\"}"));
    }

    @Test
    public void pageInterfaceGetsTheResultVersionAndSettings() {
        enrolled(true);
        MainActivity.NativeBiometricBridge lock = TestApp.jsInterface(activity, "AndroidAppLock");
        assertTrue(lock.isBiometricAvailable());
        assertEquals("SUCCESS", lock.isBiometricSupported());
        lock.authenticate();
        // One idle lets the prompt be shown before the shadow settles it, and the second idle
        // evaluates the reply script.
        TestApp.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestApp.idle();
        // Each callback is guarded by typeof, so a page that defines only one of them, or neither,
        // does not throw.
        assertEquals("if (typeof window.onBiometricResult === 'function') { window.onBiometricResult(true, 'Success'); } "
                + "if (typeof window.onAndroidBiometricResult === 'function') { window.onAndroidBiometricResult(true, 'Success'); }",
                TestApp.shadowWebView(activity).getLastEvaluatedJavascript());

        assertEquals(11, lock.getAppVersionCode());
        assertEquals("1.1.4", lock.getAppVersionName());
        lock.openBiometricSettings();
        TestApp.idle();
        // The enrol screen is asked for with weak biometrics allowed, and the intent's extra
        // carries that authenticator constant.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, settings.getAction());
        assertEquals(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK,
                settings.getIntExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, 0));
    }
}
