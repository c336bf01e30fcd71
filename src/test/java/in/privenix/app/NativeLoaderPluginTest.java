/*
 * Drives the NativeLoader plugin through TestApp.callPlugin and checks the dialog it shows. A
 * second show reuses the same dialog and only swaps its text. hide closes it and answers success.
 * A show without a message uses Loading... and closes itself on the scheduler clock.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the native loader. */
@RunWith(RobolectricTestRunner.class)
public class NativeLoaderPluginTest {

    private static String message(Dialog dialog) {
        // Reads the text view at index 1 inside the content's first child, so it depends on the
        // order of the loader's views.
        ViewGroup capsule = (ViewGroup) dialog.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) capsule.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void loaderShowsUpdatesAndClosesOnHideOrAfterItsTimeout() {
        MainActivity activity = TestApp.start();
        TestApp.callPlugin(activity, "NativeLoader", "show", "{\"message\":\"Syncing timetable\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Syncing timetable", message(dialog));

        TestApp.callPlugin(activity, "NativeLoader", "show", "{\"message\":\"Almost done\"}");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Almost done", message(dialog));

        String answer = TestApp.callPlugin(activity, "NativeLoader", "hide", "{}");
        assertTrue(answer, answer.contains("\"methodName\":\"hide\",\"success\":true"));
        assertFalse(dialog.isShowing());

        TestApp.callPlugin(activity, "NativeLoader", "show", "{}");
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("Loading...", message(second));
        // Still showing at 1499 ms and gone at 1500 ms, so the self-close timeout is exactly 1500
        // ms.
        TestApp.advance(1499);
        assertTrue(second.isShowing());
        TestApp.advance(1);
        assertFalse(second.isShowing());
    }
}
