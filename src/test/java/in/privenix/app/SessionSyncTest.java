/*
 * Tests MainActivity's two sync methods, each of which evaluates a script in the page and acts on
 * the string the page returns. pageReturns stands in for the page by handing that string to the
 * captured callback. The results are read from the voice overlay and push preference files.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the page's session and topics reach the voice and push preferences. */
@RunWith(RobolectricTestRunner.class)
public class SessionSyncTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = TestApp.start();
    }

    /** The page's script returned this string; evaluateJavascript hands it over JSON-encoded. */
    private void pageReturns(String value) {
        // An empty answer therefore arrives as two quote characters, not as an empty string.
        TestApp.shadowWebView(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(value));
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void pageSessionReachesTheVoicePrefsUnlessItHasNoToken() {
        activity.syncStudentSessionToFloatingVoice();
        // The user field is itself JSON text inside a string. It is stored unescaped under
        // user_info, and the token under jwt_token.
        pageReturns("{\"token\":\"jwt-17\",\"user\":\"{\\\"name\\\":\\\"Asha\\\",\\\"role\\\":\\\"STUDENT\\\"}\"}");
        assertEquals("jwt-17", prefs("genz_voice_overlay_prefs").getString("jwt_token", null));
        assertEquals("{\"name\":\"Asha\",\"role\":\"STUDENT\"}", prefs("genz_voice_overlay_prefs").getString("user_info", null));

        activity.syncStudentSessionToFloatingVoice();
        // An empty token, and then an empty answer, both leave the saved token in place.
        pageReturns("{\"token\":\"\",\"user\":\"{}\"}");
        activity.syncStudentSessionToFloatingVoice();
        pageReturns("");
        assertEquals("jwt-17", prefs("genz_voice_overlay_prefs").getString("jwt_token", null));
    }

    @Test
    public void studentTopicsAreRememberedWithTheirUnsafeCharactersReplaced() throws InterruptedException {
        activity.syncStudentNotificationTopics();
        // The space and slash in the department become underscores, while the hyphen in H-1 is
        // kept; the responder flag is stored as a boolean.
        pageReturns("{\"roll\":\"21CS045\",\"dept\":\"CS IT/2\",\"hostel\":\"H-1\",\"isResponder\":true}");
        SharedPreferences push = prefs("genz_push_prefs");
        assertEquals("21CS045", push.getString("subscribed_roll", null));
        assertEquals("CS_IT_2", push.getString("subscribed_dept", null));
        assertEquals("H-1", push.getString("subscribed_hostel", null));
        assertTrue(push.getBoolean("is_responder", false));

        // The same roll keeps its topics; only the responder flag follows the page.
        activity.syncStudentNotificationTopics();
        // The roll differs only in case, so it counts as the same student: dept stays CS_IT_2
        // though the page now says EE.
        pageReturns("{\"roll\":\"21cs045\",\"dept\":\"EE\",\"hostel\":\"\",\"isResponder\":false}");
        assertEquals("CS_IT_2", push.getString("subscribed_dept", null));
        assertFalse(push.getBoolean("is_responder", true));

        activity.syncStudentNotificationTopics();
        // An empty answer changes nothing.
        pageReturns("");
        assertEquals("21CS045", push.getString("subscribed_roll", null));

        // Another student on the device: the previous student's own topics are left.
        activity.syncStudentNotificationTopics();
        pageReturns("{\"roll\":\"22EE001\",\"dept\":\"EE\",\"hostel\":\"H-1\"}");
        // The old student and dept topics are unsubscribed before the new ones are subscribed, and
        // the hostel, H-1 for both, is not unsubscribed between them. contains, not equality,
        // allows for other queued entries around these.
        String expected = "U!student_21CS045,U!dept_CS_IT_2,S!student_22EE001,S!dept_EE,S!hostel_H-1,";
        assertTrue(TestApp.topicQueue(expected).contains(expected));
    }
}
