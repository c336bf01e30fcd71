/*
 * Tests SirenAudioPlayer's alarm: startAlarm plays one looping MediaPlayer and starts a repeating
 * vibration, and the alarm ends through stopAlarm, through a fifteen-second timeout, or when
 * MainActivity comes to the front. The create listener collects every MediaPlayer the code makes,
 * so tests can count and inspect them. SirenAudioPlayer is called statically, so stopAlarm runs
 * before and after each test to keep one test's alarm out of the next. Time passes through
 * TestApp.advance on the main looper.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

/** Job 19: the emergency siren. */
@RunWith(RobolectricTestRunner.class)
public class SirenAudioPlayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so its size is the number of players
     * startAlarm made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        // The host plays the bundled siren, and tells the test which players the app made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Ends any alarm still sounding from an earlier test before this test starts counting
        // players.
        SirenAudioPlayer.stopAlarm(app);
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @After
    public void tearDown() {
        // Runs even when an assertion fails, so no player or pending timeout reaches the next
        // test.
        SirenAudioPlayer.stopAlarm(app);
    }

    @Test
    public void sirenLoopsWithVibrationUntilStopped() {
        SirenAudioPlayer.startAlarm(app);
        // A second start while the siren sounds must reuse the running player, so the count below
        // stays at 1.
        SirenAudioPlayer.startAlarm(app);
        assertEquals(1, players.size());
        MediaPlayer siren = players.get(0);
        assertTrue(siren.isPlaying());
        assertTrue(siren.isLooping());
        assertTrue(SirenAudioPlayer.isPlaying());
        assertTrue(vibrator.isVibrating());
        // A repeat index of 0 makes the vibration pattern loop from its start until cancelled.
        assertEquals(0, vibrator.getRepeat());

        SirenAudioPlayer.stopAlarm(app);
        assertFalse(SirenAudioPlayer.isPlaying());
        assertTrue(vibrator.isCancelled());
        // END is the state after release(), so stopping releases the player rather than only
        // pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren).getState());
    }

    @Test
    public void sirenStopsByItselfAfterFifteenSeconds() {
        SirenAudioPlayer.startAlarm(app);
        // At 14999 ms the siren still sounds, and one more millisecond stops it, which pins the
        // timeout to exactly 15000 ms of main-looper time.
        TestApp.advance(14999);
        assertTrue(SirenAudioPlayer.isPlaying());
        TestApp.advance(1);
        assertFalse(SirenAudioPlayer.isPlaying());
    }

    @Test
    public void openingOrReturningToTheAppSilencesIt() {
        SirenAudioPlayer.startAlarm(app);
        // Launching through create, start and resume silences an alarm started before the activity
        // existed.
        ActivityController<MainActivity> controller = TestApp.launch(new android.content.Intent(app, MainActivity.class));
        assertFalse(SirenAudioPlayer.isPlaying());

        SirenAudioPlayer.startAlarm(app);
        // Pausing and resuming the same activity silences a second alarm, so the stop happens on
        // each resume and not only on create.
        controller.pause().resume();
        assertFalse(SirenAudioPlayer.isPlaying());
        // The restart made a fresh player, because stopping had ended the first.
        assertEquals(2, players.size());
    }
}
