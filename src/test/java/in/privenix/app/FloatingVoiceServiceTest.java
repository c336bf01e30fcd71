/*
 * Robolectric tests that drive FloatingVoiceService through its intents, its overlay views and the
 * speech recognizers it creates, with voice queries answered by a local backend stub. setUp starts
 * the stub, sets up the host, saves a token and creates the service. It fires the TTS engine's
 * init and only then sends ACTION_SHOW. The controller, service and TTS shadow it stores are
 * shared by every test. A query is asked by tapping the bubble to open the panel, clicking the
 * panel mic and feeding the newest recognizer a result. The reply comes back on a backend thread,
 * so awaitReply polls the panel until it shows.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.VoiceBackendStub;

/** Jobs 8, 9 and 10: the floating voice bubble and panel, voice queries and the wake word. */
@RunWith(RobolectricTestRunner.class)
public class FloatingVoiceServiceTest {

    /**
     * Kept so tests can send later intents, such as stop or wake word, to the same service
     * instance, and so tearDown can destroy it.
     */
    private ServiceController<FloatingVoiceService> controller;
    private FloatingVoiceService service;
    /**
     * Shadow of the engine the service built in onCreate; tests read the last spoken reply from
     * it.
     */
    private ShadowTextToSpeech tts;

    @Before
    public void setUp() throws Exception {
        VoiceBackendStub.start();
        // The host's part: overlay and microphone permission, a speech recognizer, a TTS engine.
        Context app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registering a service for RecognitionService.SERVICE_INTERFACE in the shadow package
        // manager is what lets SpeechRecognizer.isRecognitionAvailable find a recognizer on the
        // test device.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        // The query test expects this token, jwt-9, in the token field of the posted request.
        app.getSharedPreferences(FloatingVoiceService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(FloatingVoiceService.PREF_TOKEN, "jwt-9").apply();

        // create() runs only onCreate, so the TTS init callback can be fired between it and the
        // start command. ACTION_SHOW is then handled with the engine already initialised.
        controller = Robolectric.buildService(FloatingVoiceService.class, new Intent(FloatingVoiceService.ACTION_SHOW)).create();
        service = controller.get();
        // The latest TextToSpeech instance is the one the service's onCreate just constructed.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Start id 1; later commands in the tests reuse the controller with start id 2.
        controller.startCommand(0, 1);
        TestApp.idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Finds the panel as the overlay holding the panel's mic button; tests rely on this being null
     * once the panel is closed.
     */
    private View panel() {
        return TestApp.overlay(R.id.btn_voice_panel_mic);
    }

    private String panelText(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    private void tapBubble() {
        // Moves from x 300 to x 300 at y 400, so the bubble is not dragged and the touch acts as a
        // tap; the drag checks pass different start and end x values.
        TestApp.touch(TestApp.overlay(R.id.tv_voice_bubble_icon), 300, 300, 400);
    }

    private static Bundle results(String... phrases) {
        // Phrases go in as recognizer candidates in the given order, the first being the top
        // result; the wake word test puts its wake phrase second to show that later candidates are
        // searched too.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        return bundle;
    }

    /** Waits for the panel's reply, which comes back from the backend on another thread. */
    private void awaitReply(String reply) throws InterruptedException {
        // Polls up to 400 times with 25 ms sleeps, about 10 s of wall clock. Each round idles the
        // main looper so the reply posted from the backend thread reaches the view, and the final
        // assert reports whatever text was left if it never came.
        for (int i = 0; i < 400 && !panelText(R.id.tv_ai_response).equals(reply); i++) {
            Thread.sleep(25);
            TestApp.idle();
        }
        assertEquals(reply, panelText(R.id.tv_ai_response));
    }

    private void ask(String phrase, String reply) throws InterruptedException {
        // The click starts a recognition session, so the newest recognizer below is the one this
        // click created.
        panel().findViewById(R.id.btn_voice_panel_mic).performClick();
        TestApp.idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results(phrase));
        TestApp.idle();
        awaitReply(reply);
    }

    @Test
    public void bubbleTapTogglesThePanelDragSnapsAndStopRemovesAll() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground with notification id 9120 and this title, and reports
        // itself running through a static flag.
        assertEquals(9120, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("🎙️ GenZ Floating Assistant Active", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(FloatingVoiceService.isRunning());
        View bubble = TestApp.overlay(R.id.tv_voice_bubble_icon);

        // The first tap opens the panel in its READY state; the second closes it, so panel() finds
        // nothing.
        tapBubble();
        assertEquals("READY", panelText(R.id.tv_voice_panel_status));
        tapBubble();
        assertNull(panel());

        // Drags snap the bubble to an edge inset. Released near the left, it sits 10 dp in.
        // Released near the right, its x is the width less 68 dp, for example 1080 − 136 = 944 px
        // at density 2.
        int width = service.getResources().getDisplayMetrics().widthPixels;
        float density = service.getResources().getDisplayMetrics().density;
        TestApp.touch(bubble, 300, 20, 400);
        assertEquals(Math.round(10 * density), ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        TestApp.touch(bubble, 20, width - 5, 400);
        assertEquals(width - Math.round(68 * density), ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);

        // Wake listening and the open panel are both set up first, so the stop command must tear
        // down the recognizer and both overlays.
        wakeWordRecognizer();
        tapBubble();
        // withIntent swaps the intent that the next startCommand delivers to the running service.
        controller.withIntent(new Intent(FloatingVoiceService.ACTION_STOP)).startCommand(0, 2);
        TestApp.idle();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertNull(panel());
        assertNull(TestApp.overlay(R.id.tv_voice_bubble_icon));
        assertFalse(FloatingVoiceService.isRunning());
        // The service ended itself with stopSelf rather than being destroyed by the test.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void recognisedPhraseIsAnsweredShownSpokenAndOpensItsPage() throws Exception {
        tapBubble();
        ask("open library", "Opening library.");

        // The backend stub records the request body: the recognised text and the token saved in
        // setUp.
        assertEquals("open library", VoiceBackendStub.lastRequest().getString("speech_text"));
        assertEquals("jwt-9", VoiceBackendStub.lastRequest().getString("token"));
        assertEquals("open library", panelText(R.id.tv_user_transcript));
        assertEquals("Opening library.", tts.getLastSpokenText());
        // The transcript ended the recording, so its 10 s timeout does not cut the reply off.
        TestApp.advance(10000);
        assertEquals("Opening library.", panelText(R.id.tv_ai_response));
        // A reply that names a page shows the action button labelled with that page. Clicking it
        // starts MainActivity with the page path as targetUrl and closes the panel.
        View action = panel().findViewById(R.id.btn_erp_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Open in GenZ → (Library)", ((TextView) action).getText().toString());

        action.performClick();
        TestApp.idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/library", open.getStringExtra("targetUrl"));
        assertNull(panel());
    }

    @Test
    public void historyKeepsTheLastTenMessagesAndOtherRepliesHideTheAction() throws Exception {
        tapBubble();
        ask("open notices", "Opening notices.");
        // Six more exchanges after the first, seven in all.
        for (int i = 2; i <= 7; i++) {
            ask("question " + i, "You asked: question " + i);
        }
        // The last reply named no page, so the action button shown for the first reply is hidden
        // again.
        assertEquals(View.GONE, panel().findViewById(R.id.btn_erp_action).getVisibility());
        // The seventh request carries the six exchanges before it, trimmed to the last ten messages.
        JSONArray history = VoiceBackendStub.lastRequest().getJSONArray("history");
        // Six earlier exchanges make 12 messages. Dropping the oldest two, open notices and its
        // reply, leaves 10, from question 2 to the reply to question 6; question 7 itself goes in
        // speech_text.
        assertEquals(10, history.length());
        assertEquals("question 2", history.getJSONObject(0).getString("content"));
        assertEquals("You asked: question 6", history.getJSONObject(9).getString("content"));
    }

    @Test
    public void recordedAudioIsPostedWhenTheRecognizerHasNoText() throws Exception {
        tapBubble();
        View mic = panel().findViewById(R.id.btn_voice_panel_mic);
        mic.performClick();
        TestApp.idle();
        // The mic click starts recording and the recognizer together; a no-match error leaves the
        // recording as the only source of the query.
        assertEquals("LISTENING...", panelText(R.id.tv_voice_panel_status));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The host's recorder writes the take into the file the service gave it.
        try (FileOutputStream recording = new FileOutputStream(new File(service.getCacheDir(), "floating_voice_query.m4a"))) {
            // 600 zero bytes. The stub answers with the byte count and content type it received,
            // so the reply shows the whole file was posted as audio/mp4.
            recording.write(new byte[600]);
        }
        // The second click stops recording. After a 700 ms wait the service posts the file, and
        // the transcript shows a placeholder since no text was recognised.
        mic.performClick();
        TestApp.advance(700);
        awaitReply("Received 600 bytes of audio/mp4 audio.");
        assertEquals("No speech recognized. Please try again.", panelText(R.id.tv_user_transcript));

        // A recognizer still busy when the 700 ms pass and failing later still lets the audio go.
        mic.performClick();
        TestApp.idle();
        try (FileOutputStream recording = new FileOutputStream(new File(service.getCacheDir(), "floating_voice_query.m4a"))) {
            recording.write(new byte[700]);
        }
        // The 700-byte take tells this post apart from the first; here the error is delivered only
        // after the 700 ms have passed.
        mic.performClick();
        TestApp.advance(700);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        awaitReply("Received 700 bytes of audio/mp4 audio.");
    }

    @Test
    public void unreachableBackendShowsItsMessage() throws Exception {
        tapBubble();
        // With the stub stopped the request cannot connect, and the panel shows the service's
        // fixed connection message as the reply.
        VoiceBackendStub.stop();
        try {
            ask("open library", "Server se connect nahi ho pa rahi hoon ji. Please internet connection check kijiye.");
            // After the failure the panel returns to READY, so another query can be asked.
            assertEquals("READY", panelText(R.id.tv_voice_panel_status));
        } finally {
            // Restarted in finally so the stub is up again even when an assertion above fails.
            VoiceBackendStub.start();
        }
    }

    private SpeechRecognizer wakeWordRecognizer() {
        // Enables wake listening through ACTION_UPDATE_WAKE_WORD with the enabled extra, then
        // returns the recognizer the service created to listen for the wake word.
        controller.withIntent(new Intent(FloatingVoiceService.ACTION_UPDATE_WAKE_WORD).putExtra("enabled", true)).startCommand(0, 2);
        TestApp.idle();
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    @Test
    public void wakeWordOpensThePanelAndSendsTheRestOfThePhrase() throws Exception {
        SpeechRecognizer wake = wakeWordRecognizer();
        // Wake listening asks the recognizer for the hi-IN language preference.
        assertEquals("hi-IN", shadowOf(wake).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE));
        // The wake phrase is the second candidate. The words after it, open hostel, are sent as
        // the query while the panel opens.
        shadowOf(wake).triggerOnResults(results("good morning", "hey anvi open hostel"));
        TestApp.idle();
        awaitReply("Opening hostel.");
        assertEquals("open hostel", VoiceBackendStub.lastRequest().getString("speech_text"));
    }

    @Test
    public void bareWakeWordStartsRecordingAndMicSessionsPauseListening() {
        SpeechRecognizer wake = wakeWordRecognizer();
        // A result holding only the wake phrase opens the panel with its listening prompt instead
        // of sending a query.
        shadowOf(wake).triggerOnResults(results("हे अन्वी"));
        TestApp.idle();
        assertEquals("Boliye, main sun rahi hoon... 🎙️", panelText(R.id.tv_ai_response));
        // 300 ms later a query recognizer starts, asking for up to 3 results, and the panel shows
        // LISTENING.
        TestApp.advance(300);
        SpeechRecognizer query = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(3, shadowOf(query).getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals("LISTENING...", panelText(R.id.tv_voice_panel_status));

        // The page's own microphone session ends the panel's recording; when it stops, listening resumes.
        MainActivity.VoiceAssistantJsInterface page = TestApp.jsInterface(TestApp.start(), "AndroidVoiceAssistant");
        page.notifyMicSessionStarted();
        TestApp.idle();
        // Starting a page session destroys the panel's query recognizer.
        assertTrue(shadowOf(query).isDestroyed());
        page.notifyMicSessionStopped();
        TestApp.idle();
        // The newest recognizer carries a language preference, as the wake recognizer's intent
        // does, showing that wake listening restarted.
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE));

        // A session that starts just as the service goes away reaches a stopped service harmlessly.
        page.notifyMicSessionStarted();
        // The test passes as long as the later stop call throws nothing.
        controller.destroy();
        TestApp.idle();
        page.notifyMicSessionStopped();
    }
}
