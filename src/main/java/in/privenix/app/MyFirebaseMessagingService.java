/*
 * Receives push messages, subscribes the install to broadcast and per-user topics, and turns each
 * incoming message into a notification on one of two channels. Topic names are built from fixed
 * strings plus the roll, department and hostel values stored in "genz_push_prefs". The same
 * subscription set is applied when the service is created and again on each token refresh.
 * onMessageReceived merges the notification payload with the data fields, with data taking
 * precedence, and hands the result to showNotification, which classifies the message as urgent by
 * its priority or by keywords. Urgent messages start a siren, start an SOS overlay service when
 * permitted, and launch EmergencyAlertActivity both directly and as a full-screen intent. Other
 * messages only open MainActivity when tapped.
 */
package in.privenix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

/**
 * The messaging library creates this service when a message or token arrives, and onCreate runs
 * before either callback, so the channels exist before any notification is posted.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "GenZFCMService";

    // Versioned channel IDs
    public static final String CHANNEL_URGENT  = "genz_sos_siren_v8";
    /**
     * Channel sound, vibration and importance cannot be changed once a channel exists, so new
     * settings take effect only under a new id; createChannels deletes the older ids.
     */
    public static final String CHANNEL_GENERAL = "genz_general_v8";

    // Broadcast topic every install subscribes to
    public static final String DEFAULT_TOPIC = "all_users";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();

        // Subscribe to the broadcast topics and any saved personal topics.
        try {
            // The subscriptions are asynchronous tasks whose results are not awaited, so only
            // exceptions thrown synchronously reach the catch and are logged.
            FirebaseMessaging.getInstance().subscribeToTopic(DEFAULT_TOPIC);
            FirebaseMessaging.getInstance().subscribeToTopic("all_campus");

            SharedPreferences prefs = getSharedPreferences("genz_push_prefs", MODE_PRIVATE);
            // Roll and hostel are skipped when null or empty, and department is skipped when null
            // or equal to "ALL"; for example, a stored roll of "A12" subscribes to "student_A12".
            String roll = prefs.getString("subscribed_roll", null);
            String dept = prefs.getString("subscribed_dept", null);
            String hostel = prefs.getString("subscribed_hostel", null);
            if (roll != null && !roll.isEmpty()) FirebaseMessaging.getInstance().subscribeToTopic("student_" + roll);
            if (dept != null && !dept.equals("ALL")) FirebaseMessaging.getInstance().subscribeToTopic("dept_" + dept);
            if (hostel != null && !hostel.isEmpty()) FirebaseMessaging.getInstance().subscribeToTopic("hostel_" + hostel);
        } catch (Exception e) {
            Log.w(TAG, "Topic subscribe error: " + e.getMessage());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.i(TAG, "Refreshed FCM Device Token");
        // Re-subscribe to topics on token refresh
        try {
            // Repeats the onCreate subscription set so the new token is attached to the same
            // topics; any failure here is silently ignored.
            FirebaseMessaging.getInstance().subscribeToTopic(DEFAULT_TOPIC);
            FirebaseMessaging.getInstance().subscribeToTopic("all_campus");
            SharedPreferences prefs = getSharedPreferences("genz_push_prefs", MODE_PRIVATE);
            String roll = prefs.getString("subscribed_roll", null);
            String dept = prefs.getString("subscribed_dept", null);
            String hostel = prefs.getString("subscribed_hostel", null);
            if (roll != null && !roll.isEmpty()) FirebaseMessaging.getInstance().subscribeToTopic("student_" + roll);
            if (dept != null && !dept.equals("ALL")) FirebaseMessaging.getInstance().subscribeToTopic("dept_" + dept);
            if (hostel != null && !hostel.isEmpty()) FirebaseMessaging.getInstance().subscribeToTopic("hostel_" + hostel);
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "FCM Message received from: " + remoteMessage.getFrom());

        // The default title applies when neither payload supplies one, and the body stays empty in
        // that case.
        String title = "Northfield College Notice";
        String body  = "";

        if (remoteMessage.getNotification() != null) {
            if (remoteMessage.getNotification().getTitle() != null)
                title = remoteMessage.getNotification().getTitle();
            if (remoteMessage.getNotification().getBody() != null)
                body = remoteMessage.getNotification().getBody();
        }

        // Data fields override the notification payload, and "body" is preferred over "message"
        // when both are present.
        Map<String, String> data = remoteMessage.getData();
        String targetUrl = null;
        // Priority defaults to "high", which the urgency test treats as urgent, so a message
        // without a priority field goes to the urgent channel with the siren.
        String priority  = "high";

        if (data != null && !data.isEmpty()) {
            if (data.containsKey("title"))    title = data.get("title");
            if (data.containsKey("body") || data.containsKey("message"))
                body = data.containsKey("body") ? data.get("body") : data.get("message");
            if (data.containsKey("url"))      targetUrl = data.get("url");
            if (data.containsKey("priority")) priority  = data.get("priority");
        }

        showNotification(title, body, targetUrl, priority);
    }

    private void showNotification(String title, String body, String targetUrl, String priority) {
        // A message is urgent when its priority is urgent, high or critical in any letter case, or
        // when the upper-cased title or body contains one of the listed words. Matching is by
        // substring, so a title such as "Gate pass approved", or a body mentioning "sos" anywhere,
        // is enough to count.
        boolean isUrgent = "urgent".equalsIgnoreCase(priority)
                || "high".equalsIgnoreCase(priority)
                || "critical".equalsIgnoreCase(priority)
                || (title != null && (
                        title.toUpperCase().contains("SOS") ||
                        title.toUpperCase().contains("EMERGENCY") ||
                        title.toUpperCase().contains("CURFEW") ||
                        title.toUpperCase().contains("ALERT") ||
                        title.toUpperCase().contains("DRILL") ||
                        title.toUpperCase().contains("GATE PASS") ||
                        title.toUpperCase().contains("APPROVED") ))
                || (body != null && (
                        body.toUpperCase().contains("SOS") ||
                        body.toUpperCase().contains("EMERGENCY") ||
                        body.toUpperCase().contains("CRITICAL") ||
                        body.toUpperCase().contains("DRILL") ));

        String channelId = isUrgent ? CHANNEL_URGENT : CHANNEL_GENERAL;

        // Wake the screen for 8s so the notice is seen
        try {
            // The wake lock turns the screen on and releases itself after 8000 ms, and
            // ON_AFTER_RELEASE keeps the screen lit briefly after that; it is taken for every
            // message, urgent or not.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                        "genz:heads_up_wake");
                wl.acquire(8000L);
            }
        } catch (Exception e) {
            Log.w(TAG, "WakeLock notice: " + e.getMessage());
        }

        // Start the siren
        if (isUrgent) {
            // The siren and the overlay start only for urgent messages; the overlay also needs the
            // draw-over-apps permission, and any failure while starting it is ignored.
            SirenAudioPlayer.startAlarm(getApplicationContext());
            
            // Show the floating SOS overlay when drawing over other apps is allowed
            if (Settings.canDrawOverlays(this)) {
                try {
                    Intent sosIntent = new Intent(this, FloatingSosService.class);
                    sosIntent.setAction("in.privenix.app.ACTION_SHOW_FLOATING_SOS");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(sosIntent);
                    } else {
                        startService(sosIntent);
                    }
                } catch (Exception ignored) {}
            }
        }

        // ── EmergencyAlertActivity intent ────────────────────────────────────
        Intent alertIntent = new Intent(this, EmergencyAlertActivity.class);
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP with
        // SINGLE_TOP reuses an alert activity already on top instead of stacking a new one.
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        alertIntent.putExtra("title", title);
        alertIntent.putExtra("body",  body);
        if (targetUrl != null && !targetUrl.isEmpty())
            alertIntent.putExtra("targetUrl", targetUrl);

        // A random request code keeps this notification's PendingIntents distinct from earlier
        // ones, so FLAG_UPDATE_CURRENT does not overwrite their extras; the main intent uses
        // requestCode + 1 so the two intents of one notification differ.
        int requestCode = new Random().nextInt(100000);
        PendingIntent alertPending = PendingIntent.getActivity(
                this, requestCode, alertIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Normal tap → open main app
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (targetUrl != null && !targetUrl.isEmpty())
            mainIntent.putExtra("targetUrl", targetUrl);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, requestCode + 1, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri;
        try {
            // The fallback to the default alarm sound, and then to the notification sound, runs
            // only if building this resource URI throws.
            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + getPackageName() + "/" + R.raw.emergency_siren);
        } catch (Exception e) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null)
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // An application icon id of 0 means no icon is set, in which case the platform alert
        // drawable is used instead.
        int iconRes = getApplicationInfo().icon != 0
                ? getApplicationInfo().icon : android.R.drawable.ic_dialog_alert;

        // On Android O and later, the channel's sound, vibration, lights and importance apply, and
        // the builder values here only affect older versions. Only urgent notices get the siren
        // and the full-screen alert activity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(isUrgent ? soundUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        isUrgent ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION)
                .setContentIntent(isUrgent ? alertPending : pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(isUrgent ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(isUrgent
                        ? new long[]{0, 800, 300, 800, 300, 800}
                        : new long[]{0, 400, 200, 400})
                .setLights(isUrgent ? Color.RED : Color.parseColor("#0284c7"), 1000, 500)
                .setFullScreenIntent(isUrgent ? alertPending : null, isUrgent);

        // Direct activity launch for urgent
        if (isUrgent) {
            // Urgent alerts also try to open the alert activity directly; if startActivity throws,
            // the exception is only logged and the full-screen intent on the notification remains.
            try {
                startActivity(alertIntent);
            } catch (Exception e) {
                Log.d(TAG, "Direct activity launch deferred to heads-up banner: " + e.getMessage());
            }
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // The current time truncated to an int serves as the notification id, so notifications
        // posted at different milliseconds stack instead of replacing each other.
        int notifId = (int) System.currentTimeMillis();
        try {
            // A SecurityException from posting is only logged; by then the wake lock, the siren
            // and the direct activity launch have already happened.
            nm.notify(notifId, builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "Notification permission not granted: " + e.getMessage());
        }
    }

    /**
     * Does nothing below API 26, where channels do not exist; otherwise it deletes the superseded
     * ids and then creates the two v8 channels with their fixed sound, vibration and light
     * settings.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Delete old channels
            try {
                // Any exception while deleting is ignored, so the channels below are still
                // created.
                nm.deleteNotificationChannel("urgent_alerts");
                nm.deleteNotificationChannel("general");
                nm.deleteNotificationChannel("genz_alerts");
                nm.deleteNotificationChannel("genz_general");
                nm.deleteNotificationChannel("genz_urgent_v4");
                nm.deleteNotificationChannel("genz_general_v4");
                nm.deleteNotificationChannel("genz_urgent_v5");
                nm.deleteNotificationChannel("genz_general_v5");
                nm.deleteNotificationChannel("genz_sos_siren_v7");
                nm.deleteNotificationChannel("genz_general_v7");
            } catch (Exception ignored) {}

            // Setup High-Priority Emergency Channel v8
            Uri soundUri;
            try {
                soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + context.getPackageName() + "/" + R.raw.emergency_siren);
            } catch (Exception e) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (soundUri == null)
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // The urgent sound is marked as an alarm with enforced audibility, and setBypassDnd
            // below asks for it to play through Do Not Disturb, though the system or the user may
            // still override that.
            AudioAttributes urgentAudio = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build();

            NotificationChannel urgentChannel = new NotificationChannel(
                    CHANNEL_URGENT,
                    "🚨 Urgent SOS & Critical Alerts",
                    NotificationManager.IMPORTANCE_HIGH);
            urgentChannel.setDescription(
                    "Emergency Campus SOS, Night Gate Curfew Alerts, and Critical Roll-Call Notifications");
            urgentChannel.enableLights(true);
            urgentChannel.setLightColor(Color.RED);
            urgentChannel.enableVibration(true);
            // Same pattern as the builder's urgent vibration: a 0 ms delay, then three 800 ms
            // buzzes separated by 300 ms pauses.
            urgentChannel.setVibrationPattern(new long[]{0, 800, 300, 800, 300, 800});
            urgentChannel.setSound(soundUri, urgentAudio);
            urgentChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            urgentChannel.setBypassDnd(true);
            nm.createNotificationChannel(urgentChannel);

            // Setup General Notifications Channel v8
            Uri generalSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes generalAudio = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            // Both channels use IMPORTANCE_HIGH, so general notices also appear as heads-up; the
            // channels differ in sound, usage, vibration and Do Not Disturb bypass.
            NotificationChannel generalChannel = new NotificationChannel(
                    CHANNEL_GENERAL,
                    "General Campus Notices",
                    NotificationManager.IMPORTANCE_HIGH);
            generalChannel.setDescription(
                    "Daily timetable, general circulars, gate pass approvals and library updates");
            generalChannel.enableLights(true);
            generalChannel.setLightColor(Color.parseColor("#0284c7"));
            generalChannel.enableVibration(true);
            // The general channel vibrates with two 300 ms buzzes, unlike the builder's 400 ms
            // pattern; from API 26 this channel value is the one that plays.
            generalChannel.setVibrationPattern(new long[]{0, 300, 150, 300});
            
            generalChannel.setSound(generalSoundUri, generalAudio);
            generalChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(generalChannel);
        }
    }

    /**
     * Called from onCreate so the channels are created, and the old ones deleted, with this
     * service as the context each time the service starts.
     */
    private void createNotificationChannels() {
        createChannels(this);
    }
}
