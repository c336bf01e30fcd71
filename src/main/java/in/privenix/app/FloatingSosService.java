/*
 * Keeps a draggable 62 dp SOS button in an overlay window above other apps while running as a
 * foreground service, and opens MainActivity at /sos when the button is tapped. onStartCommand has
 * two paths: ACTION_HIDE tears everything down, and any other command first posts the ongoing
 * notification, then either stops for lack of overlay permission or shows the bubble.
 * mWindowManager, mBubbleView and mBubbleParams are shared by showBubbleView, the touch listener,
 * updateBubbleLayout and stopSos, and a non-null mBubbleView marks an attached window. The static
 * sIsRunning, reported by isRunning, is set only after addView succeeds and is cleared by stopSos.
 */
package in.privenix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;

/**
 * Floating SOS button that stays over any screen; a tap opens the app at its SOS page.
 */
public class FloatingSosService extends Service {
    /**
     * Only an intent with exactly this action leaves the show path, so a null intent from a sticky
     * restart shows the bubble again.
     */
    public static final String ACTION_SHOW = "in.privenix.app.ACTION_SHOW_FLOATING_SOS";
    public static final String ACTION_HIDE = "in.privenix.app.ACTION_HIDE_FLOATING_SOS";

    /**
     * The channel is created in onCreate, so it exists before startForegroundNotification builds a
     * notification on it.
     */
    private static final String CHANNEL_ID = "genz_floating_sos_channel";
    /**
     * stopForeground(true) in stopSos removes the notification posted under this ID.
     */
    private static final int NOTIFICATION_ID = 9121;
    private static final String TAG = "FloatingSosService";

    /**
     * Static, so the flag can be read through isRunning without a service instance.
     */
    private static boolean sIsRunning = false;

    private WindowManager mWindowManager;
    /**
     * Null whenever no overlay is attached; showBubbleView and stopSos both rely on this.
     */
    private View mBubbleView;
    /**
     * The drag and snap code changes x and y here, and updateBubbleLayout pushes them to the
     * window.
     */
    private WindowManager.LayoutParams mBubbleParams;

    /**
     * True while the bubble shows.
     */
    public static boolean isRunning() {
        // Stays false when the permission is missing or addView throws, because the flag is set
        // only after addView returns.
        return sIsRunning;
    }

    /**
     * Returning null means the service cannot be bound and is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * onCreate runs once per instance, before its first onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_HIDE.equals(intent.getAction())) {
            stopSos();
            // NOT_STICKY keeps the system from recreating a service that was asked to hide.
            return Service.START_NOT_STICKY;
        }

        // A service started with startForegroundService must go foreground within the time limit.
        startForegroundNotification();

        // Callers check the permission first; without it there is nothing to show.
        if (!android.provider.Settings.canDrawOverlays(this)) {
            Log.w(TAG, "SYSTEM_ALERT_WINDOW not granted. SOS bubble not shown.");
            // stopSos also takes down the foreground notification that was posted just above.
            stopSos();
            return Service.START_NOT_STICKY;
        }

        showBubbleView();
        // If the process is killed, STICKY has the system restart the service with a null intent,
        // which runs the show path again.
        return Service.START_STICKY;
    }

    private void startForegroundNotification() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // A Service has no task of its own, so NEW_TASK is required to start an activity from it.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required on newer Android releases; UPDATE_CURRENT refreshes any
        // existing intent that uses the same request code.
        PendingIntent mainPending = PendingIntent.getActivity(this, 301, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        int iconId = getApplicationInfo().icon;
        // Zero means the application declares no icon, and a notification cannot be posted without
        // a small icon.
        if (iconId == 0) iconId = android.R.drawable.ic_dialog_alert;

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🛡️ GenZ SOS Button Active")
                .setContentText("Tap the floating SOS button to open emergency help.")
                .setSmallIcon(iconId)
                .setContentIntent(mainPending)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From Android 14 on, the three-argument form with a service type is used.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Throwable t) {
            // The failure is only logged, so the method returns and onStartCommand goes on to the
            // permission check.
            Log.e(TAG, "startForeground failed: " + t.getMessage());
        }
    }

    private void createNotificationChannel() {
        // Notification channels only exist from Android 8.0; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "GenZ Floating SOS Button",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Keeps the floating SOS button on screen over any Android app.");
            // Repeating this for an existing ID on a later onCreate leaves the channel's
            // importance unchanged.
            manager.createNotificationChannel(channel);
        }
    }

    private void showBubbleView() {
        // Repeated show commands keep the existing bubble instead of adding a second window.
        if (mBubbleView != null) return;

        try {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // The ContextThemeWrapper lets theme attributes in the layout resolve against
            // AppTheme, because a Service context has no activity theme. The null parent means
            // size and position come only from mBubbleParams.
            mBubbleView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme))
                    .inflate(R.layout.layout_floating_sos_bubble, null);

            // TYPE_APPLICATION_OVERLAY is the overlay type from Android 8.0, and TYPE_PHONE is
            // used before that.
            int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE lets keys and focus go to the app underneath. TRANSLUCENT keeps
            // the corners outside the round button see-through.
            mBubbleParams = new WindowManager.LayoutParams(
                    dpToPx(62),
                    dpToPx(62),
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // Right side, halfway down, below the voice bubble's spot a quarter of the way down.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // TOP|START makes x and y pixel offsets from the top-left corner, which the drag
            // arithmetic depends on.
            mBubbleParams.gravity = Gravity.TOP | Gravity.START;
            // For example, at 1080 px wide and density 3, x = 1080 − 210 = 870, so the 186 px
            // bubble ends 24 px (8 dp) from the right edge.
            mBubbleParams.x = dm.widthPixels - dpToPx(70);
            mBubbleParams.y = dm.heightPixels / 2;

            mBubbleView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX, initialY;
                private float initialTouchX, initialTouchY;
                private long touchStartTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Returning true on DOWN is what makes the view receive the MOVE and UP
                        // events that follow.
                        case MotionEvent.ACTION_DOWN:
                            initialX = mBubbleParams.x;
                            initialY = mBubbleParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            touchStartTime = System.currentTimeMillis();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Raw screen coordinates are used because the view moves under the
                            // finger. For example, a start of x 870 at raw 900 with the finger now
                            // at 700 gives x 670.
                            mBubbleParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            mBubbleParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                            updateBubbleLayout();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // The voice bubble's rule: under 20 dp each way and 450 ms is a tap,
                            // anything else a drag that snaps to the nearer edge.
                            boolean tap = Math.abs(event.getRawX() - initialTouchX) < dpToPx(20)
                                    && Math.abs(event.getRawY() - initialTouchY) < dpToPx(20)
                                    && System.currentTimeMillis() - touchStartTime < 450;
                            if (tap) {
                                openSosPage();
                            } else {
                                int width = getResources().getDisplayMetrics().widthPixels;
                                // With a width of 1080 and density 3, a release at raw x 400 is
                                // left of 540, so x = 30; any release right of it gives 1080 − 204
                                // = 876.
                                mBubbleParams.x = event.getRawX() < width / 2.0f ? dpToPx(10) : width - dpToPx(68);
                                updateBubbleLayout();
                            }
                            return true;
                    }
                    // Other actions such as CANCEL are not consumed, and the bubble stays where
                    // the last MOVE left it.
                    return false;
                }
            });

            mWindowManager.addView(mBubbleView, mBubbleParams);
            sIsRunning = true;
            Log.i(TAG, "Floating SOS Bubble successfully displayed.");
        } catch (Exception e) {
            Log.e(TAG, "Error showing floating SOS bubble: " + e.getMessage(), e);
            // Resetting the view lets a later show command try again instead of returning early,
            // and sIsRunning stays false.
            mBubbleView = null;
        }
    }

    private void updateBubbleLayout() {
        try {
            // updateViewLayout throws once the view is detached, so a touch event that arrives
            // after removal is dropped.
            mWindowManager.updateViewLayout(mBubbleView, mBubbleParams);
        } catch (Exception ignored) {}
    }

    private void openSosPage() {
        try {
            // The route table serves sos/index.html for /sos.
            Intent i = new Intent(this, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of its task
            // receives this intent through onNewIntent rather than being created again.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("targetUrl", "/sos");
            startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch MainActivity: " + e.getMessage());
        }
    }

    /**
     * Called from the hide action, from the permission failure and from onDestroy, so it often
     * runs twice. The null check and the ignored removeView error make a repeat call harmless.
     */
    private void stopSos() {
        if (mWindowManager != null && mBubbleView != null) {
            try {
                mWindowManager.removeView(mBubbleView);
            } catch (Exception ignored) {}
        }
        mBubbleView = null;
        sIsRunning = false;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also covers a destroy that the system starts, so the window and the flag are not left
        // behind.
        stopSos();
    }

    private int dpToPx(int dp) {
        // Rounded to the nearest pixel; for example, 62 dp at density 2.625 is 162.75, which gives
        // 163 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
