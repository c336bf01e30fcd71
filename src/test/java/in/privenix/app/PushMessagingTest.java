/*
 * Feeds FCM RemoteMessages to MyFirebaseMessagingService.onMessageReceived and checks what
 * follows: notifications found by title in the shadow NotificationManager, the siren, started
 * activities and the floating SOS service. SirenAudioPlayer keeps its playing state statically, so
 * setUp and tearDown both stop it to keep tests apart. setUp also gives every media source
 * playable info, allows overlays and starts Firebase before any service is created.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;


/** Job 18: push notifications, and the start of job 20's alert screen. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        // The host can play the siren and draw overlays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowSettings.setCanDrawOverlays(true);
        SirenAudioPlayer.stopAlarm(app);
        TestApp.startFirebase();
    }

    @After
    public void tearDown() {
        SirenAudioPlayer.stopAlarm(app);
    }

    private void createService() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** A message as FCM delivers it: "gcm.n." keys carry the notification ("gcm.n.e" marks one), the rest is data. */
    static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException when
        // the last key has no value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    static Intent deliverUrgent(MyFirebaseMessagingService service) {
        // The data title and message win over the notification's own title and body, Notice and
        // Ignored, which never show.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Notice", "gcm.n.body", "Ignored",
                "title", "Fire drill", "message", "Assemble at the ground", "url", "/sos"));
        // Returns the alert activity intent that the urgent message started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Notification posted(String title) {
        // Searches every posted notification and returns the first with a matching title; finding
        // none fails the test.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        throw new AssertionError("no notification titled " + title);
    }

    @Test
    public void urgentMessageSoundsTheSirenShowsTheAlertAndTheSosButton() {
        createService();
        Intent alert = deliverUrgent(service);

        assertEquals(MyFirebaseMessagingService.CHANNEL_URGENT, posted("Fire drill").getChannelId());
        assertEquals("Assemble at the ground", posted("Fire drill").extras.getString(Notification.EXTRA_TEXT));
        // Urgent messages carry a full-screen intent, start the siren and open the alert screen
        // with the title, body and target URL.
        assertNotNull(posted("Fire drill").fullScreenIntent);
        assertTrue(SirenAudioPlayer.isPlaying());
        assertEquals(EmergencyAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Fire drill", alert.getStringExtra("title"));
        assertEquals("Assemble at the ground", alert.getStringExtra("body"));
        assertEquals("/sos", alert.getStringExtra("targetUrl"));
        // The floating SOS service is also started, with its show action.
        assertEquals("in.privenix.app.ACTION_SHOW_FLOATING_SOS", TestApp.nextStartedService(FloatingSosService.class).getAction());
    }

    @Test
    public void priorityAndKeywordsChooseTheChannel() {
        createService();
        // A notification message at normal priority goes to the general channel with no
        // full-screen intent, siren or activity.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Library hours", "gcm.n.body", "Open till nine", "priority", "normal"));
        assertEquals(MyFirebaseMessagingService.CHANNEL_GENERAL, posted("Library hours").getChannelId());
        assertNull(posted("Library hours").fullScreenIntent);
        assertFalse(SirenAudioPlayer.isPlaying());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A data-only message at normal priority still goes urgent here, and its body, not its
        // message field, becomes the notification text.
        service.onMessageReceived(message("title", "Gate pass approved", "body", "Exit by 6", "message", "unused", "priority", "normal"));
        assertEquals(MyFirebaseMessagingService.CHANNEL_URGENT, posted("Gate pass approved").getChannelId());
        assertEquals("Exit by 6", posted("Gate pass approved").extras.getString(Notification.EXTRA_TEXT));
        // Stops the siren this urgent message started, before the next messages.
        SirenAudioPlayer.stopAlarm(app);

        // CRITICAL in the body makes a low-priority message urgent, while Critical in the title of
        // the next one leaves it general.
        service.onMessageReceived(message("title", "Server status", "body", "CRITICAL outage", "priority", "low"));
        assertEquals(MyFirebaseMessagingService.CHANNEL_URGENT, posted("Server status").getChannelId());
        service.onMessageReceived(message("title", "Critical reading", "body", "Chapter 4", "priority", "low"));
        assertEquals(MyFirebaseMessagingService.CHANNEL_GENERAL, posted("Critical reading").getChannelId());
    }

    @Test
    public void savedTopicsAreSubscribedOnCreate() throws InterruptedException {
        app.getSharedPreferences("genz_push_prefs", Context.MODE_PRIVATE).edit()
                .putString("subscribed_roll", "21CS045").putString("subscribed_dept", "ALL").putString("subscribed_hostel", "H1").apply();
        createService();
        String expected = "S!all_users,S!all_campus,S!student_21CS045,S!hostel_H1,";
        // Equality pins the four subscriptions, their order, and that nothing else was queued.
        assertEquals(expected, TestApp.topicQueue(expected));
    }
}
