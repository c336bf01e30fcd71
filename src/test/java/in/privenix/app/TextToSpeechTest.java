/*
 * Tests text-to-speech from the page's AndroidVoiceAssistant interface to the TextToSpeech engine
 * and back. Speak calls reach the engine in the language the page asks for. Engine progress comes
 * back to the page as calls to window.onNativeTtsEvent, which the test reads as the WebView's last
 * evaluated script. The engine only speaks after its init listener has reported SUCCESS.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** Job 11: page text-to-speech. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {

    /**
     * Builds the exact script expected for one event; the typeof guard lets a page without the
     * handler ignore it.
     */
    private static String event(String action, String id, int code) {
        return "if (typeof window.onNativeTtsEvent === 'function') window.onNativeTtsEvent('" + action + "', '" + id + "', " + code + ");";
    }

    @Test
    public void pageSpeechIsSpokenInItsLanguageAndReportedToThePage() {
        MainActivity activity = TestApp.start();
        MainActivity.VoiceAssistantJsInterface voice = TestApp.jsInterface(activity, "AndroidVoiceAssistant");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        assertFalse(voice.isTtsReady());
        voice.speak("Namaste", "hi-IN");
        TestApp.idle();
        // Before init, speaking is refused with the id not_ready and code -1 instead of reaching
        // the engine.
        assertEquals(event("error", "not_ready", -1), TestApp.shadowWebView(activity).getLastEvaluatedJavascript());

        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(voice.isTtsReady());
        voice.speak("Namaste", "hi-IN");
        TestApp.idle();
        assertEquals("Namaste", engine.getLastSpokenText());
        assertEquals(new Locale("hi", "IN"), engine.getCurrentLanguage());
        // Takes the utt_ id the activity made for this utterance out of the reported script, so
        // progress callbacks can be fired for that id.
        String id = TestApp.shadowWebView(activity).getLastEvaluatedJavascript().replaceAll(".*'(utt_\\d+)'.*", "$1");
        engine.getUtteranceProgressListener().onStart(id);
        TestApp.idle();
        assertEquals(event("start", id, 0), TestApp.shadowWebView(activity).getLastEvaluatedJavascript());
        engine.getUtteranceProgressListener().onError(id);
        TestApp.idle();
        assertEquals(event("error", id, -1), TestApp.shadowWebView(activity).getLastEvaluatedJavascript());

        voice.speak("Good evening", "en");
        TestApp.idle();
        // A bare "en" tag is spoken as Locale.US, with a country added.
        assertEquals(Locale.US, engine.getCurrentLanguage());

        voice.stop();
        TestApp.idle();
        assertTrue(engine.isStopped());
        // A manual stop is reported as an end event with the fixed id manual_stop and code 0.
        assertEquals(event("end", "manual_stop", 0), TestApp.shadowWebView(activity).getLastEvaluatedJavascript());
    }
}
