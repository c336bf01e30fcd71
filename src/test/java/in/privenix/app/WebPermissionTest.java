/*
 * Tests how MainActivity's WebChromeClient answers a page's camera and microphone requests.
 * PageRequest records the answer, ask hands a request to the client, and answerDialog plays back
 * the result of the system permission dialog. Requests from approved origins are granted at once
 * when the app already holds the matching Android permission, and they wait for the dialog when it
 * does not. Requests from other hosts, ports or schemes and requests for no resources are denied,
 * and so is a pending request that a newer request or a cancel replaces.
 */
package in.privenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: camera and microphone for pages. */
@RunWith(RobolectricTestRunner.class)
public class WebPermissionTest {

    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    private MainActivity activity;
    private WebChromeClient chromeClient;

    /** The page's request as the WebView hands it over; "granted" or "denied" once answered. */
    private static class PageRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * Null until grant or deny is called, so null means the request is still pending.
         */
        String answer;
        /**
         * The resources actually passed to grant, which the tests compare with those asked for.
         */
        String[] granted;

        PageRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { answer = "granted"; granted = resources; }
        @Override public void deny() { answer = "denied"; }
    }

    @Before
    public void setUp() {
        activity = TestApp.start();
        chromeClient = TestApp.shadowWebView(activity).getWebChromeClient();
    }

    private PageRequest ask(String origin, String... resources) {
        PageRequest request = new PageRequest(origin, resources);
        chromeClient.onPermissionRequest(request);
        // Runs any answer the client posts to a looper rather than giving at once.
        TestApp.idle();
        return request;
    }

    private void answerDialog(boolean grant) {
        if (grant) {
            // The permission is granted first so a check made after the result sees it as held.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // The result names CAMERA only, with request code 4402, so this helper fits video requests
        // alone.
        activity.onRequestPermissionsResult(4402, new String[] {Manifest.permission.CAMERA},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        TestApp.idle();
    }

    @Test
    public void approvedOriginGetsHeldPermissionsAtOnce() {
        // RECORD_AUDIO is already held, so the audio request needs no dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest request = ask("https://localhost", AUDIO);
        assertEquals("granted", request.answer);
        assertArrayEquals(new String[] {AUDIO}, request.granted);
        // The portal's own port 5002 is approved too.
        assertEquals("granted", ask("https://campus-portal.example:5002", AUDIO).answer);
    }

    @Test
    public void missingPermissionIsAskedForThenGrantedOrDenied() {
        PageRequest request = ask("https://localhost", VIDEO);
        // Video needs CAMERA, which is not held, so the request stays pending while the dialog is
        // asked for.
        assertNull(request.answer);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerDialog(true);
        // Once CAMERA is granted, the page gets exactly the video resource it asked for.
        assertArrayEquals(new String[] {VIDEO}, request.granted);

        // With CAMERA withdrawn, the next request asks again, and a denial in the dialog denies
        // the page.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PageRequest refused = ask("https://localhost", VIDEO);
        answerDialog(false);
        assertEquals("denied", refused.answer);
    }

    @Test
    public void otherOriginsPortsAndEmptyRequestsAreDenied() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("denied", ask("https://evil.example", AUDIO).answer);
        // On localhost an explicit port outside the approved set is denied, and the file scheme is
        // denied even with the same host.
        assertEquals("denied", ask("https://localhost:8080", AUDIO).answer);
        assertEquals("denied", ask("file://localhost", AUDIO).answer);
        // A request for no resources is denied even from an approved origin.
        assertEquals("denied", ask("https://localhost").answer);
    }

    @Test
    public void newerRequestAndCancelDenyThePendingOne() {
        PageRequest first = ask("https://localhost", VIDEO);
        PageRequest second = ask("https://localhost", VIDEO);
        // A second request arriving while the first waits denies the first, so one request at a
        // time waits on the dialog.
        assertEquals("denied", first.answer);
        chromeClient.onPermissionRequestCanceled(second);
        TestApp.idle();
        // Cancelling the waiting request answers it with deny.
        assertEquals("denied", second.answer);
    }
}
