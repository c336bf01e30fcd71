/*
 * Starts and stops the floating SOS button from every entry point: the AndroidSos page interface,
 * the FloatingSos Capacitor plugin, a deep link and the hide action sent to MainActivity. It
 * checks the overlay window, the foreground notification and the running flag. A request only
 * queues a start, so each test builds the service with startSos after making one, and
 * TestApp.deliverStarts hands it later commands such as hide. setUp grants overlay permission, and
 * only the resume test withdraws it.
 */
package in.privenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Job 6: the floating SOS button. */
@RunWith(RobolectricTestRunner.class)
public class FloatingSosTest {

    private ServiceController<FloatingSosService> service;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // destroy runs onDestroy and then stopSos, which clears the static running flag so it
        // cannot leak into the next test.
        if (service != null) service.destroy();
    }

    private ServiceController<FloatingSosService> startSos() {
        service = TestApp.startService(FloatingSosService.class);
        return service;
    }

    @Test
    public void pageStartsAndStopsTheBubble() {
        MainActivity activity = TestApp.start();
        MainActivity.SosJsInterface sos = TestApp.jsInterface(activity, "AndroidSos");

        sos.startFloatingWidget();
        TestApp.idle();
        startSos();
        assertTrue(sos.isFloatingWidgetActive());
        // 9121 is the service's NOTIFICATION_ID, so the service really went foreground.
        assertEquals(9121, shadowOf(service.get()).getLastForegroundNotificationId());
        // TestApp.overlay finds an attached overlay window by a view ID and returns null once that
        // window is removed.
        View bubble = TestApp.overlay(R.id.tv_bubble_icon);
        assertEquals("SOS", ((TextView) bubble.findViewById(R.id.tv_bubble_icon)).getText().toString());

        sos.stopFloatingWidget();
        TestApp.idle();
        TestApp.deliverStarts(service);
        assertFalse(sos.isFloatingWidgetActive());
        assertNull(TestApp.overlay(R.id.tv_bubble_icon));
        // stopSos ends with stopSelf, and this confirms the service stopped itself rather than
        // being destroyed from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutOverlayPermissionTheRequestWaitsForResume() {
        ShadowSettings.setCanDrawOverlays(false);
        // launch keeps the controller, so the test can later pause and resume the same activity.
        ActivityController<MainActivity> controller = TestApp.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity activity = controller.get();
        TestApp.<MainActivity.SosJsInterface>jsInterface(activity, "AndroidSos").startFloatingWidget();
        TestApp.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened for this package only.
        assertEquals(Uri.parse("package:in.privenix.app"), settings.getData());
        // The flag records the pending request, so onResume can finish it once the user comes
        // back.
        assertTrue(activity.getSharedPreferences("genz_floating_prefs", Context.MODE_PRIVATE).getBoolean("requested_floating", false));

        ShadowSettings.setCanDrawOverlays(true);
        // Pause and resume stand for returning from settings; with permission now granted, resume
        // requests the service and clears the flag.
        controller.pause().resume();
        startSos();
        assertTrue(FloatingSosService.isRunning());
        assertFalse(activity.getSharedPreferences("genz_floating_prefs", Context.MODE_PRIVATE).getBoolean("requested_floating", true));
    }

    @Test
    public void tapOpensTheSosPageAndDragSnapsToTheNearerEdge() {
        TestApp.<MainActivity.SosJsInterface>jsInterface(TestApp.start(), "AndroidSos").startFloatingWidget();
        TestApp.idle();
        startSos();
        View bubble = TestApp.overlay(R.id.floating_root);

        // This gesture meets the tap rule, so the service starts MainActivity with targetUrl /sos.
        TestApp.touch(bubble, 300, 300, 400);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/sos", open.getStringExtra("targetUrl"));

        // This gesture is a drag that ends in the left half, so x snaps to dpToPx(10), which is
        // round(10 × density).
        TestApp.touch(bubble, 300, 20, 400);
        float density = service.get().getResources().getDisplayMetrics().density;
        assertEquals(Math.round(10 * density), ((android.view.WindowManager.LayoutParams) bubble.getLayoutParams()).x);
    }

    @Test
    public void capacitorPagesDriveTheSameButton() {
        MainActivity activity = TestApp.start();
        // The plugin runs the activity's own SosJsInterface, so it makes the same service request
        // as the page interface.
        TestApp.callPlugin(activity, "FloatingSos", "startFloatingWidget", "{}");
        startSos();
        String answer = TestApp.callPlugin(activity, "FloatingSos", "isFloatingWidgetActive", "{}");
        assertTrue(answer, answer.contains("\"data\":{\"active\":true}"));
    }

    @Test
    public void deepLinksAndIntentActionsStartAndStopTheButton() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("in.privenix.app://floating-sos"));
        link.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = TestApp.launch(link);
        // Advancing the clock 200 ms gives MainActivity time to act on the floating-sos link
        // before the service is built.
        TestApp.advance(200);
        startSos();
        assertTrue(FloatingSosService.isRunning());

        // The hide action sent to MainActivity becomes ACTION_HIDE at the service, which removes
        // the bubble and clears the running flag.
        controller.newIntent(new Intent("in.privenix.app.ACTION_HIDE_FLOATING_SOS"));
        TestApp.advance(200);
        TestApp.deliverStarts(service);
        assertFalse(FloatingSosService.isRunning());
    }
}
