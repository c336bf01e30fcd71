/*
 * Checks that files land in the shared Downloads collection by four routes. A base64 data URI and
 * a bundled asset arrive through the AndroidDownloader interface, and a network URL and a blob URL
 * through the WebView's DownloadListener. Robolectric's ContentResolver shadow records each
 * MediaStore insert and routes item 1's output into an in-memory stream. Each test therefore reads
 * the name and type from the single insert and the bytes from that stream.
 */
package in.privenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Job 5: downloads into Downloads, through the page's interface and the WebView's listener. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private MainActivity activity;
    private MainActivity.DownloadJsInterface downloader;
    private ShadowContentResolver mediaStore;
    /**
     * JUnit builds a new instance for each test, so the stream starts empty every time.
     */
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        activity = TestApp.start();
        downloader = TestApp.jsInterface(activity, "AndroidDownloader");
        // The host's MediaStore: the first Downloads entry is item 1, and its file is kept here.
        mediaStore = shadowOf(activity.getContentResolver());
        // Only item 1 is routed, which holds because savedEntry requires exactly one insert per
        // test.
        mediaStore.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
    }

    private ContentValues savedEntry() {
        List<ShadowContentResolver.InsertStatement> inserts = mediaStore.getInsertStatements();
        // Fails both when nothing was saved and when the same download was saved twice.
        assertEquals(1, inserts.size());
        return inserts.get(0).getContentValues();
    }

    private void awaitSave() throws InterruptedException {
        // The network route finishes asynchronously, so this polls up to 200 × 25 ms, about 5 s,
        // idling the main looper each round. It stops at the first insert and does not fail on
        // timeout; savedEntry's count check does.
        for (int i = 0; i < 200 && mediaStore.getInsertStatements().isEmpty(); i++) {
            Thread.sleep(25);
            TestApp.idle();
        }
    }

    @Test
    public void dataUriIsSavedWithItsNameTypeToastAndNotification() {
        byte[] pdf = "%PDF-1.4 fee slip".getBytes(StandardCharsets.UTF_8);
        // "Fee Slip (1).pdf" becomes "Fee_Slip__1_.pdf": the space and both parentheses each turn
        // into one underscore, and the dot is kept.
        downloader.downloadBase64("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP),
                "Fee Slip (1).pdf", "application/pdf");
        TestApp.idle();

        assertEquals("Fee_Slip__1_.pdf", savedEntry().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", savedEntry().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(pdf, saved.toByteArray());
        // The toast and the notification show the cleaned name, not the one the page passed.
        assertEquals("✅ Saved to Downloads:\nFee_Slip__1_.pdf", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Download Complete", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fee_Slip__1_.pdf", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unnamedDataUriIsNamedAfterItsHeaderAndEmptyDataIsRefused() {
        // With an empty name and a null type, the type comes from the data URI header and the name
        // is "Circular_" plus digits with the extension for that type.
        downloader.downloadBase64("data:image/png;base64,iVBORw0KGgo=", "", null);
        TestApp.idle();
        String name = savedEntry().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name, name.matches("Circular_\\d+\\.png"));
        assertEquals("image/png", savedEntry().getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // A header with nothing after the comma is refused with a toast.
        downloader.downloadBase64("data:text/plain;base64,", "notes.txt", "text/plain");
        TestApp.idle();
        assertEquals("File is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkFileIsFetchedFromThePortalUnderItsQueryName() throws InterruptedException {
        // The filename query parameter is URL-decoded and used instead of the path's last segment:
        // "Circular%20March.txt" becomes "Circular March.txt" and then "Circular_March.txt". With
        // the type null, text/plain follows from the .txt extension.
        shadowOf(TestApp.webView(activity)).getDownloadListener().onDownloadStart(
                "https://localhost/files/hostel-circular.txt?filename=Circular%20March.txt", "agent", null, null, 0);
        awaitSave();
        assertEquals("Circular_March.txt", savedEntry().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", savedEntry().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Hostel circular: the mess closes at 22:00 during exam week.\n", saved.toString());
    }

    @Test
    public void bundledAssetIsSavedUnderItsContentDispositionName() {
        // The name the caller passed is cleaned the same way, "Notice Board.html" becoming
        // "Notice_Board.html", and the bytes are the bundled page.
        downloader.downloadFile("/public/notices.html", "Notice Board.html", null);
        TestApp.idle();
        assertEquals("Notice_Board.html", savedEntry().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(saved.toString().contains("<title>Notices</title>"));
    }

    @Test
    public void blobUriIsReadByThePageAndHandedBackAsDataUri() {
        // Only the page can read a blob URL. The native side evaluates script that fetches it,
        // reads it as a data URL and calls downloadBase64 back, using the Content-Disposition
        // filename and a type taken from the .xlsx extension.
        shadowOf(TestApp.webView(activity)).getDownloadListener().onDownloadStart(
                "blob:https://localhost/1234", "agent", "attachment; filename=\"timetable.xlsx\"", null, 0);
        String script = TestApp.shadowWebView(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("fetch('blob:https://localhost/1234')"));
        assertTrue(script, script.contains("downloadBase64(reader.result, 'timetable.xlsx', "
                + "'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet')"));
    }
}
