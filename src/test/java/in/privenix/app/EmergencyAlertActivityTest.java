/*
 * Runs the alert screen on the intent that a real urgent push produces. setUp delivers an urgent
 * message to MyFirebaseMessagingService, which starts the siren, and builds EmergencyAlertActivity
 * from the intent it returns. The tests then check the shown text, the replacement by a later
 * intent, and that both buttons silence the siren and finish, with only Open starting
 * MainActivity.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 20: the emergency alert screen that an urgent push opens. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<EmergencyAlertActivity> alert;

    @Before
    public void setUp() {
        // Every media source gets a 3000 ms duration and no preparation delay, so the siren can
        // actually play under the shadow MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Siren state is static, so it is stopped first; otherwise isPlaying could reflect a siren
        // left over from an earlier test.
        SirenAudioPlayer.stopAlarm(app);
        TestApp.startFirebase();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        alert = Robolectric.buildActivity(EmergencyAlertActivity.class, PushMessagingTest.deliverUrgent(service)).setup();
        // The push alone must have started the siren before any button is pressed.
        assertTrue(SirenAudioPlayer.isPlaying());
    }

    private String text(int id) {
        return ((TextView) alert.get().findViewById(id)).getText().toString();
    }

    @Test
    public void alertShowsTheMessageAndDismissSilencesTheSiren() {
        assertEquals("Fire drill", text(R.id.tvAlertTitle));
        assertEquals("Assemble at the ground", text(R.id.tvAlertBody));

        // newIntent goes through onNewIntent, which swaps the stored intent and redraws both text
        // views.
        alert.newIntent(new Intent(app, EmergencyAlertActivity.class).putExtra("title", "Curfew").putExtra("body", "Return by 9"));
        assertEquals("Curfew", text(R.id.tvAlertTitle));
        assertEquals("Return by 9", text(R.id.tvAlertBody));

        alert.get().findViewById(R.id.btnDismissAlert).performClick();
        assertFalse(SirenAudioPlayer.isPlaying());
        assertTrue(alert.get().isFinishing());
        // Dismiss only finishes, so no activity is started.
        assertNull(shadowOf(alert.get()).getNextStartedActivity());
    }

    @Test
    public void openGoesToTheAppAtTheAlertsPage() {
        alert.get().findViewById(R.id.btnOpenDashboard).performClick();
        assertFalse(SirenAudioPlayer.isPlaying());
        assertTrue(alert.get().isFinishing());
        Intent main = shadowOf(alert.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The path is the urgent push's targetUrl, which the Open button copies onto the
        // MainActivity intent.
        assertEquals("/sos", main.getStringExtra("targetUrl"));
    }
}
