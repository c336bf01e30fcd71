/*
 * Checks that MainActivity turns keyboard insets into a bottom margin on its content view and
 * reports the keyboard and status bar heights to the page through evaluated JavaScript. The helper
 * builds insets with the given keyboard height, a 48 px navigation bar and a 60 px status bar.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: keyboard insets reach the page. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardInsetsTest {

    private static WindowInsetsCompat insets(int keyboard) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .build();
    }

    @Test
    public void keyboardHeightLessTheNavigationBarLiftsTheContentAndReachesThePage() {
        MainActivity activity = TestApp.start();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        ViewCompat.dispatchApplyWindowInsets(content, insets(900));
        TestApp.idle();
        // The margin is the keyboard less the navigation bar, 900 − 48 = 852. The same 852 goes to
        // the CSS variable and the event, with the status bar's 60 passed alongside.
        assertEquals(852, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).bottomMargin);
        String script = TestApp.shadowWebView(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("setProperty('--android-keyboard-height', '852px')"));
        assertTrue(script, script.contains("setProperty('--android-status-bar-height', '60px')"));
        assertTrue(script, script.contains("new CustomEvent('androidKeyboardChange', { detail: { open: true, height: 852, statusBarHeight: 60 } })"));

        ViewCompat.dispatchApplyWindowInsets(content, insets(0));
        TestApp.idle();
        // With the keyboard closed, 0 − 48 would be negative, but the margin stays at 0. The
        // script's open check becomes the literal test 0 > 0.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).bottomMargin);
        script = TestApp.shadowWebView(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("setProperty('--android-keyboard-height', '0px')"));
        assertTrue(script, script.contains("if (0 > 0) {"));
    }
}
