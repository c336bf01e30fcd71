/*
 * Runs a foreground service that draws a draggable bubble over other apps and, when the bubble is
 * tapped, opens a panel for one voice query at a time. A query is captured two ways at once: a
 * live speech recognizer transcript and an AAC recording. Whichever finishes first is posted to
 * one backend endpoint on a single-thread executor. The reply is posted back to the main handler,
 * shown, spoken from returned audio or local text-to-speech, and may offer a button that opens
 * MainActivity at a page. An optional wake-word recognizer restarts itself in a loop and opens the
 * panel on a match. Shared flags decide when that loop may run: recording, recognizing, speaking
 * and the static in-app voice flag.
 */
package in.privenix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android Floating Voice Bubble Assistant (GenZ Assistant pop-out)
 * Overlays any screen and opens a compact command panel when tapped.
 */
public class FloatingVoiceService extends Service {
    /**
     * Only ACTION_STOP and ACTION_UPDATE_WAKE_WORD get their own branch in onStartCommand. Any
     * other action, including ACTION_SHOW, ACTION_TOGGLE_PANEL or no action at all, runs the full
     * start path, which posts the notification and shows the bubble.
     */
    public static final String ACTION_STOP = "in.privenix.app.ACTION_STOP_FLOATING_VOICE";
    public static final String ACTION_SHOW = "in.privenix.app.ACTION_SHOW_FLOATING_VOICE";
    public static final String ACTION_TOGGLE_PANEL = "in.privenix.app.ACTION_TOGGLE_VOICE_PANEL";
    public static final String ACTION_UPDATE_WAKE_WORD = "in.privenix.app.ACTION_UPDATE_WAKE_WORD";
    public static final String PREF_ENABLED = "genz_floating_voice_enabled";
    /**
     * Read from the PREFS_NAME file on every full start. ACTION_UPDATE_WAKE_WORD changes only the
     * in-memory copy, so the stored value wins again on the next full start.
     */
    public static final String PREF_WAKE_WORD_ENABLED = "pref_wake_word_enabled";

    private static final String CHANNEL_ID = "genz_floating_voice_channel";
    /**
     * A fixed id means each startForeground call replaces the same ongoing notification rather
     * than adding a second one.
     */
    private static final int NOTIFICATION_ID = 9120;
    private static final String TAG = "FloatingVoiceService";

    /**
     * Both backend calls read this file. A non-empty PREF_TOKEN is sent in the JSON body and also
     * as a Bearer header. PREF_USER is parsed as JSON, and a value that fails to parse is replaced
     * by an object holding only a STUDENT role.
     */
    public static final String PREFS_NAME = "genz_voice_overlay_prefs";
    public static final String PREF_TOKEN = "jwt_token";
    public static final String PREF_USER = "user_info";
    
    /**
     * The text request and the audio upload both POST here. They differ only in payload fields and
     * timeouts.
     */
    private static final String BACKEND_URL = "https://campus-app.example/api/voice-assistant/parse-intent";

    /**
     * Set true only after the overlay permission check passes and the bubble is added, and cleared
     * in stopAssistant. It therefore stays false while the service waits for the overlay
     * permission.
     */
    private static boolean sIsRunning = false;
    /**
     * Lets the static setters reach the live service. It is set in onCreate and cleared in
     * onDestroy only while it still points at that instance.
     */
    private static FloatingVoiceService sInstance = null;

    // Window system
    private WindowManager mWindowManager;
    /**
     * A null view means that window is not attached. showBubbleView and openCompactPanel both
     * return early on a non-null view, so repeated calls never add a second window.
     */
    private View mBubbleView;
    private View mPanelView;
    private WindowManager.LayoutParams mBubbleParams;
    private WindowManager.LayoutParams mPanelParams;

    // Recording & Speech recognition
    private MediaRecorder mMediaRecorder;
    private File mAudioFile;
    /**
     * mIsRecording is true from the tap-to-speak start until a stop, a timeout or a text result.
     * mIsRecognizingSpeech is true while the active recognizer is listening.
     * mTextAlreadyDispatched is set once a transcript or audio upload has gone out for the current
     * capture, so the other path does not send a second request. All three are reset when a
     * capture starts.
     */
    private boolean mIsRecording = false;
    private boolean mIsRecognizingSpeech = false;
    private boolean mTextAlreadyDispatched = false;
    /**
     * Recognizer creation, view updates and the delayed timeouts all go through this main-looper
     * handler. SpeechRecognizer and window views must be used from the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept separate from mWakeWordRecognizer, so a query capture and the passive listener are
     * created, stopped and destroyed independently.
     */
    private SpeechRecognizer mActiveSpeechRecognizer = null;

    // Wake-word listening system (runs silently in background)
    private boolean mWakeWordEnabled = false;
    private SpeechRecognizer mWakeWordRecognizer = null;
    /**
     * Acquired with an 8 second timeout in wakeDeviceScreen and released early in stopAssistant if
     * it is still held.
     */
    private PowerManager.WakeLock mScreenWakeLock = null;
    /**
     * Volatile because the activity writes these from outside the service while main-thread code
     * reads them. While sIsInAppVoiceActive is true, every wake-word start is refused.
     */
    private static volatile boolean sIsAppInForeground = false;
    private static volatile boolean sIsInAppVoiceActive = false;

    /**
     * When activated, it stops the wake-word listener and discards any running capture without
     * sending it. When deactivated, it only re-checks whether the wake-word listener may resume.
     */
    public static void setInAppVoiceActive(boolean active) {
        sIsInAppVoiceActive = active;
        Log.i(TAG, "setInAppVoiceActive: " + active);
        // Callers may be outside the service. The flag is stored immediately, and recognizer work
        // is posted to the main handler. When no instance exists, only the flag is kept, and it is
        // read the next time listening would start.
        // The instance is captured here, because onDestroy may clear sInstance before the post runs.
        FloatingVoiceService service = sInstance;
        if (service != null) {
            service.mMainHandler.post(() -> {
                if (active) {
                    service.stopWakeWordListening();
                    // stopRecordingIfActive destroys the active recognizer, so its pending results
                    // never arrive and no text or audio request is made for this capture.
                    if (service.mIsRecording || service.mIsRecognizingSpeech) {
                        service.stopRecordingIfActive();
                    }
                } else {
                    service.checkAndResumeWakeWordListening();
                }
            });
        }
    }

    /**
     * Coming to the foreground stops the wake-word listener only while in-app voice is active.
     * Going to the background asks checkAndResumeWakeWordListening, which starts the listener only
     * if all of its conditions hold.
     */
    public static void setAppInForeground(boolean inForeground) {
        sIsAppInForeground = inForeground;
        Log.i(TAG, "setAppInForeground: " + inForeground);
        FloatingVoiceService service = sInstance;
        if (service != null) {
            service.mMainHandler.post(() -> {
                if (inForeground) {
                    if (sIsInAppVoiceActive) {
                        service.stopWakeWordListening();
                    }
                } else {
                    service.checkAndResumeWakeWordListening();
                }
            });
        }
    }

    /**
     * Uses the same conditions as the guard in startWakeWordListening, apart from the permission
     * check. For example, while a reply plays, mIsSpeaking blocks it, and the playback-end
     * callbacks resume the listener instead.
     */
    public void checkAndResumeWakeWordListening() {
        if (mWakeWordEnabled && !sIsInAppVoiceActive && !mIsRecording && !mIsRecognizingSpeech && !mIsSpeaking) {
            startWakeWordListening();
        }
    }

    // AI Custom Response Audio playback
    private MediaPlayer mMediaPlayer;
    /**
     * The text-to-speech engine is created once in onCreate and shut down only in onDestroy.
     * mIsSpeaking is true from the start of a reply until completion, error or stopAudioPlayback,
     * and wake-word restarts are refused for that whole time.
     */
    private TextToSpeech mTextToSpeech;
    private boolean mIsSpeaking = false;

    // Conversational history tracking (last 5 turns)
    // Copy-on-write, because the executor copies it into requests while the main thread adds.
    private final List<JSONObject> mConversationHistory = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Dynamic pending URL for agentic navigation
    private String mPendingActionUrl = null;

    // Background executor for backend requests and auto-stop timeout for recordings
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Replaced on every recording start. removeCallbacks with the current reference cancels only
     * the latest pending timeout.
     */
    private Runnable mRecordingTimeoutRunnable;

    /**
     * Reports only sIsRunning, which stays false while the service is alive but waiting for the
     * overlay permission.
     */
    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only through start intents and the
        // static setters.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The TextToSpeech engine is created here, once per service instance, so its asynchronous
        // setup can finish before the first reply needs the fallback.
        sInstance = this;
        createNotificationChannel();
        initTtsFallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_NOT_STICKY keeps the system from recreating the service after this
        // deliberate stop.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopAssistant();
            return Service.START_NOT_STICKY;
        }

        if (intent != null && ACTION_UPDATE_WAKE_WORD.equals(intent.getAction())) {
            // This value is not written to preferences. The next full start re-reads
            // PREF_WAKE_WORD_ENABLED and replaces it.
            mWakeWordEnabled = intent.getBooleanExtra("enabled", false);
            Log.i(TAG, "ACTION_UPDATE_WAKE_WORD received: " + mWakeWordEnabled);
            // startWakeWordListening still applies its own guards. Enabling it while a capture or
            // reply is running therefore has no effect until a later resume.
            if (mWakeWordEnabled) {
                startWakeWordListening();
            } else {
                stopWakeWordListening();
            }
            return Service.START_STICKY;
        }

        // 1. Fire foreground notification first
        startForegroundNotification();

        // 2. Check SYSTEM_ALERT_WINDOW permission before showing the bubble
        if (!android.provider.Settings.canDrawOverlays(this)) {
            Log.w(TAG, "SYSTEM_ALERT_WINDOW not granted. Prompting user.");
            // The package: URI opens this app's own overlay setting. If that activity cannot be
            // started, the generic overlay settings list is opened instead.
            try {
                Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(permIntent);
            } catch (Exception e) {
                // Fall back to the generic overlay permission screen
                Intent fallback = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fallback);
            }
            Toast.makeText(this, "Turn ON 'Allow display over other apps' to enable GenZ Voice Bubble", Toast.LENGTH_LONG).show();
            // Returns without showing the bubble or setting sIsRunning. The bubble appears only on
            // a later start command, after the permission has been granted.
            return Service.START_STICKY;
        }

        // 3. Show floating bubble
        showBubbleView();
        sIsRunning = true;
        
        // 4. Read Wake-Word toggle status from SharedPreferences on startup
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Re-reading the preference here overrides any value an earlier ACTION_UPDATE_WAKE_WORD
        // set in memory.
        mWakeWordEnabled = prefs.getBoolean(PREF_WAKE_WORD_ENABLED, false);
        if (mWakeWordEnabled) {
            startWakeWordListening();
        }
        
        return Service.START_STICKY;
    }

    private void startForegroundNotification() {
        Notification notification = buildNotification();
        try {
            // API 34 and later gets SPECIAL_USE plus MICROPHONE, API 29 to 33 gets MICROPHONE, and
            // older versions get an untyped start. If the typed call throws, for example for a
            // type the app cannot use, it retries untyped. A second failure is ignored, and the
            // service then runs without foreground status.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startForeground with types failed, falling back: " + t.getMessage());
            try {
                startForeground(NOTIFICATION_ID, notification);
            } catch (Throwable ignored) {}
        }
    }

    private Notification buildNotification() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The distinct request codes 201 and 202 keep the two PendingIntents apart. FLAG_IMMUTABLE
        // sets the mutability that API 31 and later require, and FLAG_UPDATE_CURRENT refreshes an
        // existing matching PendingIntent instead of creating another.
        PendingIntent mainPending = PendingIntent.getActivity(this, 201, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, FloatingVoiceService.class);
        stopIntent.setAction(ACTION_STOP);
        // Routes the notification's stop action back into onStartCommand's ACTION_STOP branch.
        PendingIntent stopPending = PendingIntent.getService(this, 202, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Safe fallback if icon resources are missing
        int iconId = getApplicationInfo().icon;
        // An icon value of 0 means the application declares no icon. A platform drawable is used
        // instead, because a notification needs a valid small icon.
        if (iconId == 0) iconId = android.R.drawable.ic_btn_speak_now;

        // The same mainPending serves both the notification tap and the open action button.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🎙️ GenZ Floating Assistant Active")
                .setContentText("Tap the floating bubble anywhere on screen to speak.")
                .setSmallIcon(iconId)
                .setContentIntent(mainPending)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop Assistant", stopPending)
                .addAction(android.R.drawable.ic_menu_view, "Open GenZ", mainPending)
                .build();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. IMPORTANCE_LOW shows the notification without sound and
        // matches the PRIORITY_LOW used on older versions. Creating an existing channel id again
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "GenZ Floating Voice Assistant",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Provides system-wide floating tap-to-speak voice bubble over any Android app.");
            manager.createNotificationChannel(channel);
        }
    }

    private void initTtsFallback() {
        try {
            // The listener runs after the engine's asynchronous setup. The language is changed
            // only on SUCCESS, so after a failed setup any later speak call fails and
            // playVoiceReplyAudio ends in its final READY branch.
            mTextToSpeech = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    mTextToSpeech.setLanguage(new Locale("hi", "IN"));
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "TTS init fallback warning: " + e.getMessage());
        }
    }

    private void showBubbleView() {
        // Guards against adding a second bubble window when onStartCommand runs again while the
        // bubble is already shown.
        if (mBubbleView != null) return;

        try {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            
            // Wrap inflater with native AppTheme so standard widgets (like Buttons) inflate cleanly
            Context themedContext = new ContextThemeWrapper(this, R.style.AppTheme);
            LayoutInflater inflater = LayoutInflater.from(themedContext);
            mBubbleView = inflater.inflate(R.layout.layout_floating_voice_bubble, null);

            // From API 26, overlays over other apps must use TYPE_APPLICATION_OVERLAY. TYPE_PHONE
            // is the older overlay type.
            int layoutFlag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // A 62 dp square window. FLAG_NOT_FOCUSABLE keeps the bubble from taking key focus, so
            // key input still goes to the app underneath.
            mBubbleParams = new WindowManager.LayoutParams(
                    dpToPx(62),
                    dpToPx(62),
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            DisplayMetrics dm = getResources().getDisplayMetrics();
            mBubbleParams.gravity = Gravity.TOP | Gravity.START;
            // Worked example on a 1080 by 2400 screen at density 2.75: dpToPx(70) is 193, so x is
            // 887 and the 171 px bubble ends at 1058. y is 2400 / 4 = 600.
            mBubbleParams.x = dm.widthPixels - dpToPx(70); // Right side
            mBubbleParams.y = dm.heightPixels / 4;         // 1/4 down the screen height

            // Press, drag and release on the bubble are decided here. DOWN records the starting
            // window position and pointer position, MOVE shifts the window by the pointer's
            // travel, and UP chooses between a tap and an edge snap.
            mBubbleView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX, initialY;
                private float initialTouchX, initialTouchY;
                private long touchStartTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = mBubbleParams.x;
                            initialY = mBubbleParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            touchStartTime = System.currentTimeMillis();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Raw screen coordinates are used because the view itself moves with
                            // the drag. Coordinates relative to the view would shift under the
                            // finger.
                            mBubbleParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            mBubbleParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                            try {
                                mWindowManager.updateViewLayout(mBubbleView, mBubbleParams);
                            } catch (Exception ignored) {}
                            return true;
                        case MotionEvent.ACTION_UP:
                            float xDiff = Math.abs(event.getRawX() - initialTouchX);
                            float yDiff = Math.abs(event.getRawY() - initialTouchY);
                            long pressDuration = System.currentTimeMillis() - touchStartTime;

                            // A tap means less than 20 dp of travel on each axis and under 450 ms
                            // of press. At density 2.75 the limit is 55 px: a release 30 px away
                            // after 200 ms opens the panel. A slow still press of 600 ms, or a 100
                            // px drag, snaps to an edge instead.
                            if (xDiff < dpToPx(20) && yDiff < dpToPx(20) && pressDuration < 450) {
                                // Tap detected - toggle compact panel
                                toggleCompactPanel();
                            } else {
                                // Stick to edge
                                snapBubbleToEdge(event.getRawX());
                            }
                            return true;
                    }
                    // Other actions, such as a cancel, are not consumed and the bubble keeps its
                    // current position.
                    return false;
                }
            });

            // Adding the window throws without the overlay permission. The exception is caught and
            // logged, so the service keeps running with no bubble.
            mWindowManager.addView(mBubbleView, mBubbleParams);
            Log.i(TAG, "Floating Voice Bubble successfully displayed.");
        } catch (Exception e) {
            Log.e(TAG, "Error showing floating bubble view: " + e.getMessage(), e);
        }
    }

    /**
     * Snaps by the release x compared with the screen centre. With width 1080 at density 2.75, a
     * release at 400 (< 540) sets x to dpToPx(10) = 28, and a release at 700 sets x to 1080 -
     * dpToPx(68) = 893.
     */
    private void snapBubbleToEdge(float rawX) {
        if (mWindowManager == null || mBubbleView == null) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float centerX = dm.widthPixels / 2.0f;
        if (rawX < centerX) {
            mBubbleParams.x = dpToPx(10); // Left edge
        } else {
            mBubbleParams.x = dm.widthPixels - dpToPx(68); // Right edge
        }
        try {
            mWindowManager.updateViewLayout(mBubbleView, mBubbleParams);
        } catch (Exception ignored) {}
    }

    /**
     * The presence of mPanelView alone decides between opening and closing.
     */
    private void toggleCompactPanel() {
        if (mPanelView != null) {
            closeCompactPanel();
        } else {
            openCompactPanel();
        }
    }

    private void openCompactPanel() {
        // Only one panel window may exist. The caller on the wake-word path invokes this even when
        // the panel is already open, and this return keeps that harmless.
        if (mPanelView != null) return;

        // Stop in-app voice input to prevent dual STT conflicts
        MainActivity.notifyInAppVoiceStop();

        try {
            // Inflate compact panel layout
            Context themedContext = new ContextThemeWrapper(this, R.style.AppTheme);
            LayoutInflater inflater = LayoutInflater.from(themedContext);
            mPanelView = inflater.inflate(R.layout.layout_floating_voice_panel, null);

            // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to the panel listener below when
            // the user touches elsewhere. FLAG_NOT_TOUCH_MODAL lets those outside touches still
            // reach the windows behind. Without FLAG_NOT_FOCUSABLE, the panel can take focus.
            int panelFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                             WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            int layoutFlag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // 320 dp wide, as tall as its content, and centred on screen.
            mPanelParams = new WindowManager.LayoutParams(
                    dpToPx(320),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutFlag,
                    panelFlags,
                    PixelFormat.TRANSLUCENT
            );
            mPanelParams.gravity = Gravity.CENTER;

            // Outside touch catching to close panel
            mPanelView.setOnTouchListener((v, event) -> {
                // Any touch outside closes the panel. Closing also discards a running capture and
                // cuts off the reply being spoken.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    closeCompactPanel();
                    return true;
                }
                return false;
            });

            // Configure Close, Minimize, and Mic buttons
            View closeBtn = mPanelView.findViewById(R.id.btn_voice_panel_close);
            // Close and minimize behave the same. Every lookup is null-checked, so a layout
            // without one of these ids still opens.
            if (closeBtn != null) closeBtn.setOnClickListener(v -> closeCompactPanel());

            View minimizeBtn = mPanelView.findViewById(R.id.btn_voice_panel_minimize);
            if (minimizeBtn != null) minimizeBtn.setOnClickListener(v -> closeCompactPanel());

            FrameLayout micBtn = mPanelView.findViewById(R.id.btn_voice_panel_mic);
            if (micBtn != null) {
                micBtn.setOnClickListener(v -> onMicButtonClicked());
            }

            Button actionBtn = mPanelView.findViewById(R.id.btn_erp_action);
            if (actionBtn != null) {
                actionBtn.setOnClickListener(v -> {
                    // Does nothing unless the last reply set a navigation URL. Otherwise the
                    // button is hidden.
                    if (mPendingActionUrl != null) {
                        openGenZAppWithUrl(mPendingActionUrl);
                        closeCompactPanel();
                    }
                });
            }

            mWindowManager.addView(mPanelView, mPanelParams);
            Log.i(TAG, "Compact Voice Panel opened.");
        } catch (Exception e) {
            Log.e(TAG, "Error opening compact panel: " + e.getMessage(), e);
        }
    }

    private void closeCompactPanel() {
        // Closing discards any capture without sending it and stops reply audio. The wake-word
        // restart afterwards still passes through startWakeWordListening's own guards.
        stopRecordingIfActive();
        stopAudioPlayback();
        if (mWindowManager != null && mPanelView != null) {
            try {
                mWindowManager.removeView(mPanelView);
            } catch (Exception ignored) {}
            mPanelView = null;
            Log.i(TAG, "Compact Voice Panel closed.");
        }
        // Resume passive wake-word listener
        if (mWakeWordEnabled && !mIsSpeaking) {
            startWakeWordListening();
        }
    }

    private void showThinkingText() {
        // Only stops playback and shows the thinking text. No audio is produced.
        stopAudioPlayback();
        
        // Update panel response text instantly to show thinking
        if (mPanelView != null) {
            TextView aiResponseText = mPanelView.findViewById(R.id.tv_ai_response);
            if (aiResponseText != null) {
                aiResponseText.setText("Soch rahi hoon... ✨");
            }
        }
    }

    /**
     * While either capture path is running, a tap sends the query. Otherwise a tap starts a new
     * capture.
     */
    private void onMicButtonClicked() {
        if (mIsRecording || mIsRecognizingSpeech) {
            stopTapToSpeakRecordingAndProcess();
        } else {
            startTapToSpeakRecording();
        }
    }

    private void startTapToSpeakRecording() {
        // The permission is checked on every start because it can be revoked while the service
        // runs. A service cannot show the permission dialog, so it only shows a toast.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Microphone permission required for GenZ Assistant", Toast.LENGTH_LONG).show();
            return;
        }

        // Playback and the wake-word listener are stopped before the microphone is claimed. The
        // flags are set before the recognizer is posted, so the panel shows LISTENING at once.
        stopAudioPlayback();
        stopWakeWordListening(); // Pause passive wake-word listening while recording active query
        
        // Suspend any active in-app voice listeners to avoid overlap
        MainActivity.notifyInAppVoiceStop();
        
        mIsRecording = true;
        mTextAlreadyDispatched = false;
        updatePanelUiState("LISTENING");

        // 1. Start active native speech recognizer to get live transcript text
        mMainHandler.post(() -> {
            try {
                // When no recognition service is available, only the MediaRecorder path runs, and
                // the query goes out as an audio upload after the stop.
                if (android.speech.SpeechRecognizer.isRecognitionAvailable(this)) {
                    // A recognizer left from an earlier capture is destroyed first, so two
                    // recognizers never deliver callbacks into the same state.
                    if (mActiveSpeechRecognizer != null) {
                        try { mActiveSpeechRecognizer.destroy(); } catch (Exception ignored) {}
                        mActiveSpeechRecognizer = null;
                    }
                    mActiveSpeechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(this);
                    mActiveSpeechRecognizer.setRecognitionListener(new android.speech.RecognitionListener() {
                        @Override public void onReadyForSpeech(Bundle params) { Log.d(TAG, "Active SpeechRecognizer ready."); }
                        @Override public void onBeginningOfSpeech() {}
                        @Override public void onRmsChanged(float rmsdB) {}
                        @Override public void onBufferReceived(byte[] buffer) {}
                        // End of speech only switches the panel to thinking. The recording keeps
                        // running until a tap, the timeout or a text result ends it.
                        @Override public void onEndOfSpeech() {
                            mMainHandler.post(() -> {
                                updatePanelUiState("PROCESSING");
                                showThinkingText();
                            });
                        }
                        // When the recording is still running, nothing is sent here. The later
                        // stop sees mIsRecognizingSpeech false after its 700 ms delay and uploads
                        // the audio itself.
                        @Override public void onError(int error) {
                            Log.w(TAG, "SpeechRecognizer error code: " + error + ", falling back to audio file upload");
                            mIsRecognizingSpeech = false;
                            // After the recording has stopped, the stop's 700 ms check may have
                            // found the recognizer still busy, so the audio goes out from here.
                            if (!mIsRecording && !mTextAlreadyDispatched) {
                                mTextAlreadyDispatched = true;
                                mExecutor.execute(FloatingVoiceService.this::sendAudioToAgenticBackend);
                            }
                        }
                        // The first entry is the recognizer's best-ranked hypothesis. An empty or
                        // blank result sends nothing, which leaves the stop's audio upload or
                        // onError to handle the query.
                        @Override public void onResults(Bundle results) {
                            mIsRecognizingSpeech = false;
                            if (results != null) {
                                ArrayList<String> matches = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                                if (matches != null && !matches.isEmpty()) {
                                    String speechText = matches.get(0);
                                    if (speechText != null && !speechText.trim().isEmpty()) {
                                        Log.i(TAG, "SpeechRecognizer captured text: " + speechText);
                                        // Bypass audio upload fallback! Send text directly to backend.
                                        mTextAlreadyDispatched = true;
                                        mMainHandler.post(() -> {
                                            TextView transcriptVal = mPanelView != null ? mPanelView.findViewById(R.id.tv_user_transcript) : null;
                                            if (transcriptVal != null) {
                                                transcriptVal.setText("\"" + speechText + "\"");
                                            }
                                            // The text transcript replaces the audio upload, so
                                            // the recording ends here rather than at the 10 s
                                            // timeout.
                                            mIsRecording = false;
                                            mMainHandler.removeCallbacks(mRecordingTimeoutRunnable);
                                            stopMediaRecorderQuietly();
                                            sendTextToAgenticBackend(speechText);
                                        });
                                    }
                                }
                            }
                        }
                        // Partial hypotheses only refresh the transcript line. They never trigger
                        // a request.
                        @Override public void onPartialResults(Bundle partialResults) {
                            if (partialResults != null) {
                                ArrayList<String> matches = partialResults.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                                if (matches != null && !matches.isEmpty()) {
                                    String partialText = matches.get(0);
                                    TextView transcriptVal = mPanelView != null ? mPanelView.findViewById(R.id.tv_user_transcript) : null;
                                    if (transcriptVal != null) {
                                        transcriptVal.setText("\"" + partialText + "\"");
                                    }
                                }
                            }
                        }
                        @Override public void onEvent(int eventType, Bundle params) {}
                    });
                    
                    Intent sttIntent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // Up to three hypotheses are requested, but onResults uses only the first.
                    sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "hi-IN"); // Try Hindi-IN
                    sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                    
                    mActiveSpeechRecognizer.startListening(sttIntent);
                    mIsRecognizingSpeech = true;
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to start active SpeechRecognizer: " + e.getMessage());
                mIsRecognizingSpeech = false;
            }
        });

        // 2. Simultaneously start MediaRecorder (native Android AAC audio input fallback)
        try {
            // One fixed cache file is deleted and rewritten for each capture, so only the latest
            // query exists. sendAudioToAgenticBackend reads this same mAudioFile.
            mAudioFile = new File(getCacheDir(), "floating_voice_query.m4a");
            if (mAudioFile.exists()) {
                mAudioFile.delete();
            }

            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // At 16 kHz and 32 kbps AAC, the recording grows by about 4,000 bytes per second, so
            // the 10 second limit gives roughly 40,000 bytes.
            mMediaRecorder.setAudioSamplingRate(16000);
            mMediaRecorder.setAudioEncodingBitRate(32000);
            mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());

            mMediaRecorder.prepare();
            mMediaRecorder.start();

            // Safety timeout: automatically stop & process recording after 10 seconds
            mRecordingTimeoutRunnable = () -> {
                if (mIsRecording || mIsRecognizingSpeech) {
                    Log.i(TAG, "Recording timeout reached. Auto-processing audio.");
                    stopTapToSpeakRecordingAndProcess();
                }
            };
            mMainHandler.postDelayed(mRecordingTimeoutRunnable, 10000);
            Log.i(TAG, "Tap-to-Speak recording started: " + mAudioFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "MediaRecorder start warning: " + e.getMessage());
            // A failed start leaves only the recognizer path. No timeout is posted in that case,
            // so the capture ends by a tap or by a recognizer text result.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }
    }

    private void stopTapToSpeakRecordingAndProcess() {
        // Does nothing when neither capture is running, for example on a late timeout after a text
        // result.
        if (!mIsRecording && !mIsRecognizingSpeech) return;
        
        mIsRecording = false;
        // mIsRecording is cleared first so that an onError arriving after this point uploads the
        // audio itself.
        mMainHandler.removeCallbacks(mRecordingTimeoutRunnable);

        // Stop active SpeechRecognizer
        if (mActiveSpeechRecognizer != null && mIsRecognizingSpeech) {
            try {
                mActiveSpeechRecognizer.stopListening();
            } catch (Exception ignored) {}
        }

        // Stop MediaRecorder
        try {
            if (mMediaRecorder != null) {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured.
                // That exception is caught and logged here.
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "MediaRecorder stop notice: " + e.getMessage());
        }

        updatePanelUiState("PROCESSING");
        showThinkingText(); // Give instant "thinking" filler!

        // Delay backend request to allow native recognizer a brief 700ms lead to resolve live transcript text
        mMainHandler.postDelayed(() -> {
            // If text was already dispatched by SpeechRecognizer, skip audio fallback upload!
            if (mTextAlreadyDispatched) {
                return;
            }
            
            // The 500-byte minimum skips near-empty files, such as one from a capture stopped
            // immediately after it started.
            if (!mIsRecognizingSpeech && mAudioFile != null && mAudioFile.exists() && mAudioFile.length() > 500) {
                mExecutor.execute(this::sendAudioToAgenticBackend);
            }
        }, 700);
    }

    /**
     * Stops the recorder without logging. It is used when the text transcript replaces the audio
     * and when a capture is discarded.
     */
    private void stopMediaRecorderQuietly() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Unlike stopTapToSpeakRecordingAndProcess, this cancels and destroys the recognizer and sends
     * nothing. Both flags are cleared so the wake-word listener may start again.
     */
    private void stopRecordingIfActive() {
        mIsRecording = false;
        mIsRecognizingSpeech = false;
        mMainHandler.removeCallbacks(mRecordingTimeoutRunnable);
        
        if (mActiveSpeechRecognizer != null) {
            try {
                mActiveSpeechRecognizer.stopListening();
                mActiveSpeechRecognizer.cancel();
                mActiveSpeechRecognizer.destroy();
            } catch (Exception ignored) {}
            mActiveSpeechRecognizer = null;
        }
        
        stopMediaRecorderQuietly();
    }

    /**
     * Passive continuous listener in background for wake words such as "Hey Anvi" or "Hey GenZ".
     */
    private void startWakeWordListening() {
        // Every start passes through these checks, so callers may call it freely. A refused start
        // simply leaves the listener off until a later resume.
        if (!mWakeWordEnabled || sIsInAppVoiceActive || mIsRecording || mIsRecognizingSpeech || mIsSpeaking) return;

        // Without the microphone permission the passive listener stays off silently, with no
        // toast, unlike the tap-to-speak path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return; // Need microphone permission to listen to background keywords
        }

        mMainHandler.post(() -> {
            try {
                // Each listening cycle uses a fresh recognizer. Any earlier one is cancelled and
                // destroyed first, so only one wake-word session exists.
                if (mWakeWordRecognizer != null) {
                    try {
                        mWakeWordRecognizer.cancel();
                        mWakeWordRecognizer.destroy();
                    } catch (Exception ignored) {}
                    mWakeWordRecognizer = null;
                }

                mWakeWordRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                mWakeWordRecognizer.setRecognitionListener(new RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle p) {}
                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float v) {}
                    @Override public void onBufferReceived(byte[] b) {}
                    @Override public void onEndOfSpeech() {}
                    @Override public void onEvent(int e, Bundle p) {}
                    
                    // A finished session is checked for the wake word, destroyed, and then
                    // restarted after 800 ms if the conditions still allow it.
                    @Override
                    public void onResults(Bundle results) {
                        handleWakeWordRecognitionResults(results);
                        try {
                            if (mWakeWordRecognizer != null) {
                                mWakeWordRecognizer.cancel();
                                mWakeWordRecognizer.destroy();
                            }
                        } catch (Exception ignored) {}
                        mWakeWordRecognizer = null;
                        
                        if (mWakeWordEnabled && !sIsInAppVoiceActive && !mIsRecording && !mIsRecognizingSpeech && !mIsSpeaking) {
                            // Wait 800ms before restarting to give SpeechRecognizer a gap
                            mMainHandler.postDelayed(() -> {
                                // The conditions are checked again after the delay, because a tap,
                                // a reply or in-app voice may have started in the meantime.
                                if (mWakeWordEnabled && !sIsInAppVoiceActive && !mIsRecording && !mIsRecognizingSpeech && !mIsSpeaking) {
                                    startWakeWordListening();
                                }
                            }, 800);
                        }
                    }
                    
                    // Errors such as no match or a speech timeout end a session normally. The loop
                    // restarts after 1200 ms if the conditions hold both before and after the
                    // delay.
                    @Override public void onError(int error) {
                        try {
                            if (mWakeWordRecognizer != null) {
                                mWakeWordRecognizer.cancel();
                                mWakeWordRecognizer.destroy();
                            }
                        } catch (Exception ignored) {}
                        mWakeWordRecognizer = null;
                        
                        if (mWakeWordEnabled && !sIsInAppVoiceActive && !mIsRecording && !mIsRecognizingSpeech && !mIsSpeaking) {
                            // Retry after 1200ms to avoid any restart stutter
                            mMainHandler.postDelayed(() -> {
                                if (mWakeWordEnabled && !sIsInAppVoiceActive && !mIsRecording && !mIsRecognizingSpeech && !mIsSpeaking) {
                                    startWakeWordListening();
                                }
                            }, 1200);
                        }
                    }
                    
                    // Checking partial hypotheses lets a match fire before the recognizer has
                    // finished its session.
                    @Override public void onPartialResults(Bundle partialResults) {
                        handleWakeWordRecognitionResults(partialResults);
                    }
                });

                Intent sttIntent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Hindi is preferred, but ONLY_RETURN_LANGUAGE_PREFERENCE false allows results in
                // other languages, which the Latin-script spellings below rely on.
                sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "hi-IN"); // Hindi support for passive wake-word
                sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "hi-IN");
                sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false);
                sttIntent.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true); // Enable partial results for instant reactions
                
                mWakeWordRecognizer.startListening(sttIntent);
                Log.d(TAG, "Wake-word background listening active (Hey Anvi / GenZ).");
            } catch (Exception e) {
                Log.w(TAG, "startWakeWordListening notice: " + e.getMessage());
            }
        });
    }

    /**
     * Posted on the same queue as startWakeWordListening's work, so a stop issued after a start
     * runs after that start. Delayed restarts are not removed here; they re-check their conditions
     * when they run.
     */
    private void stopWakeWordListening() {
        mMainHandler.post(() -> {
            if (mWakeWordRecognizer != null) {
                try {
                    mWakeWordRecognizer.stopListening();
                    mWakeWordRecognizer.cancel();
                    mWakeWordRecognizer.destroy();
                } catch (Exception ignored) {}
                mWakeWordRecognizer = null;
            }
        });
    }

    /**
     * Scans every hypothesis in order. The first one that matches triggers the assistant and ends
     * the scan, so one bundle fires at most once.
     */
    private void handleWakeWordRecognitionResults(Bundle results) {
        if (results == null) return;
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) return;

        for (String phrase : matches) {
            if (phrase == null) continue;
            // Latin-script spellings are matched against the lowercased text. The other scripts
            // are matched against the original phrase, where case does not apply.
            String lower = phrase.toLowerCase(Locale.ROOT).trim();
            // Check for "anvi" / "genz" spellings and their Hindi and Odia equivalents such as "अन्वी" or "जेनजी"
            if (lower.contains("anvi") || lower.contains("aanvi") || lower.contains("anvee") || lower.contains("anvy") || lower.contains("unvi") || lower.contains("unvee") || lower.contains("genz") || lower.contains("gen-z") || lower.contains("jenz") || lower.contains("envi") || phrase.contains("अन्वी") || phrase.contains("अनवी") || phrase.contains("आनवी") || phrase.contains("आन्वी") || phrase.contains("अन्वि") || phrase.contains("अन्वे") || phrase.contains("अनबी") || phrase.contains("आनबी") || phrase.contains("एन्वी") || phrase.contains("जेन्ज़ी") || phrase.contains("जेनज़ी") || phrase.contains("जेनजी") || phrase.contains("ଅନ୍ୱୀ") || phrase.contains("ଅନଭି") || phrase.contains("ଆନ୍ୱୀ")) {
                Log.i(TAG, "🎯 Wake-word detected: " + phrase);
                onWakeWordTriggered(phrase);
                return;
            }
        }
    }

    /**
     * The listener is stopped before the screen is woken and the device vibrates. The query is
     * computed here, and the panel work is posted to the main handler.
     */
    private void onWakeWordTriggered(String phrase) {
        stopWakeWordListening(); // Pause background listening
        wakeDeviceScreen(); // Turn on screen instantly
        triggerHapticFeedback(); // Native vibration feedback

        // Strip out the wake words from the query so we only process what comes AFTER or the rest of phrase
        String query = phrase
                .replaceAll("(?i)\\b(hey|hai|hello|sun|suno|o|are|arey)?\\s*(anvi|aanvi|anvee|anvy|unvi|unvee|genz|gen-z|jenz|envi)\\b", "")
                .replaceAll("(हे|हेलो|हाय|नमस्ते|अरे|सुनो|सुन)?\\s*(अन्वी|अनवी|आनवी|आन्वी|अन्वि|अन्वे|अनबी|आनबी|एन्वी|जेन्ज़ी|जेनज़ी|जेनजी)", "")
                .replaceAll("(ନମସ୍କାର|ଶୁଣ)?\\s*(ଅନ୍ୱୀ|ଅନଭି|ଆନ୍ୱୀ)", "")
                .trim();

        mMainHandler.post(() -> {
            openCompactPanel(); // Instantly open Floating Panel & expand overlay

            // A remainder of three characters or fewer is treated as no query. For example, "ok"
            // left after the name starts listening instead of being sent.
            if (query.isEmpty() || query.length() <= 3) {
                // Just a wake-word like "Hey GenZ", open panel and record immediately!
                stopAudioPlayback();
                TextView aiResponseText = mPanelView != null ? mPanelView.findViewById(R.id.tv_ai_response) : null;
                if (aiResponseText != null) {
                    aiResponseText.setText("Boliye, main sun rahi hoon... 🎙️");
                }
                updatePanelUiState("LISTENING");
                // Recording starts 300 ms after the panel opens. startTapToSpeakRecording then
                // checks the permission again and stops the wake-word listener once more.
                mMainHandler.postDelayed(this::startTapToSpeakRecording, 300);
            } else {
                // Send the spoken query directly to the text pipeline
                TextView transcriptVal = mPanelView != null ? mPanelView.findViewById(R.id.tv_user_transcript) : null;
                if (transcriptVal != null) {
                    transcriptVal.setText("\"" + query + "\"");
                }
                updatePanelUiState("PROCESSING");
                showThinkingText();
                // Words spoken after the name go out through the text request directly, with no
                // recording.
                sendTextToAgenticBackend(query);
            }
        });
    }

    /**
     * Acts only while the screen is off. Any earlier held lock is released first, so at most one
     * is held, and the timed acquire releases itself after 8 seconds.
     */
    private void wakeDeviceScreen() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) {
                if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
                    mScreenWakeLock.release();
                }
                mScreenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GenZ:WakeWordScreenWakeLock");
                mScreenWakeLock.acquire(8000); // Keep screen on for 8 seconds to allow clean voice command recording
            }
        } catch (Exception e) {
            Log.w(TAG, "Screen wake notice: " + e.getMessage());
        }
    }

    /**
     * A 100 ms pulse. Before API 26 the duration-only vibrate call is used.
     */
    private void triggerHapticFeedback() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The caller may be on the main thread. All network work runs on the executor, and every UI
     * change is posted back.
     */
    private void sendTextToAgenticBackend(String speechText) {
        mExecutor.execute(() -> {
            try {
                // A blank transcript returns the panel to READY without making any request.
                if (speechText == null || speechText.trim().isEmpty()) {
                    mMainHandler.post(() -> updatePanelUiState("READY"));
                    return;
                }

                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String token = prefs.getString(PREF_TOKEN, "");
                // A missing user preference yields "{}", which parses to an empty object without a
                // role. The STUDENT fallback applies only when the stored value fails to parse.
                String userInfoStr = prefs.getString(PREF_USER, "{}");

                JSONObject userObj;
                try {
                    userObj = new JSONObject(userInfoStr);
                } catch (Exception e) {
                    userObj = new JSONObject();
                    userObj.put("role", "STUDENT");
                }

                // Request ID for pipeline tracing
                String reqId = "req_native_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 9000 + 1000);
                Log.i(TAG, "[Voice Pipeline][" + reqId + "] Stage 1-2 (Android STT): captured transcript=\"" + speechText + "\"");

                // 1. Build payload with speech_text
                JSONObject payload = new JSONObject();
                payload.put("request_id", reqId);
                payload.put("language", "hi");
                payload.put("speech_text", speechText.trim());
                payload.put("token", token);
                payload.put("user", userObj);
                // The history is copied at request time. The reply to this request is added only
                // later, in handleAgenticSuccess.
                payload.put("history", new JSONArray(mConversationHistory));

                JSONObject pgContext = new JSONObject();
                pgContext.put("page", "android_floating_overlay");
                pgContext.put("title", "GenZ System-Wide Floating Assistant");
                pgContext.put("request_id", reqId);
                payload.put("page_context", pgContext);

                // 2. Perform HTTP POST to backend
                URL url = new URL(BACKEND_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("X-Correlation-ID", reqId);
                if (token != null && !token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                // Timeouts are 15 s to connect and 20 s to read. The audio upload uses 25 s and 30
                // s.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                // A non-2xx body is read and parsed the same way as a success body. A body that is
                // not JSON throws and ends in the catch below, which shows the connection message.
                InputStream is = (responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                conn.disconnect();

                // 3. Parse backend response JSON
                JSONObject resJson = new JSONObject(sb.toString());
                // The transcript falls back to the text that was sent. The reply tries
                // speech_reply, then reply, then "Command received.", and the URL tries page_url,
                // then url, then empty. For example,
                // {"reply":"x","action":"NAVIGATE","url":"/library"} shows x and a Library button.
                String rTranscript = resJson.optString("transcript", speechText);
                String rReply = resJson.optString("speech_reply", resJson.optString("reply", "Command received."));
                String rAudioBase64 = resJson.optString("audio_base64", "");
                String rActionName = resJson.optString("action", "NONE");
                String rActionUrl = resJson.optString("page_url", resJson.optString("url", ""));

                // 4. Update UI & trigger playback
                mMainHandler.post(() -> {
                    handleAgenticSuccess(rTranscript, rReply, rAudioBase64, rActionName, rActionUrl);
                });

            } catch (Exception e) {
                Log.e(TAG, "sendTextToAgenticBackend error: " + e.getMessage(), e);
                mMainHandler.post(() -> {
                    updatePanelUiState("READY");
                    TextView aiResponseText = mPanelView != null ? mPanelView.findViewById(R.id.tv_ai_response) : null;
                    if (aiResponseText != null) {
                        aiResponseText.setText("Server se connect nahi ho pa rahi hoon ji. Please internet connection check kijiye.");
                    }
                });
            }
        });
    }

    /**
     * Runs directly on the executor thread, not on the main thread. Files under 300 bytes count as
     * no audio and produce a toast.
     */
    private void sendAudioToAgenticBackend() {
        try {
            if (mAudioFile == null || !mAudioFile.exists() || mAudioFile.length() < 300) {
                mMainHandler.post(() -> {
                    updatePanelUiState("READY");
                    Toast.makeText(this, "No audio captured. Tap mic and speak.", Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // Read bytes and convert to base64 dataUrl format
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(mAudioFile);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            fis.close();
            byte[] audioBytes = baos.toByteArray();
            String base64Audio = android.util.Base64.encodeToString(audioBytes, android.util.Base64.NO_WRAP);
            String audioDataUrl = "data:audio/mp4;base64," + base64Audio;

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String token = prefs.getString(PREF_TOKEN, "");
            String userInfoStr = prefs.getString(PREF_USER, "{}");

            JSONObject userObj;
            try {
                userObj = new JSONObject(userInfoStr);
            } catch (Exception e) {
                userObj = new JSONObject();
                userObj.put("role", "STUDENT");
            }

            // Request ID for pipeline tracing
            String reqId = "req_audio_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 9000 + 1000);
            Log.i(TAG, "[Voice Pipeline][" + reqId + "] Stage 1-2 (Android Audio M4A): file=" + mAudioFile.getName());

            // 1. Build payload
            JSONObject payload = new JSONObject();
            payload.put("request_id", reqId);
            payload.put("language", "hi");
            payload.put("audio_base64", audioDataUrl);
            payload.put("audio_mime", "audio/mp4");
            payload.put("token", token);
            payload.put("user", userObj);
            payload.put("history", new JSONArray(mConversationHistory)); // Append history

            // Add page context
            JSONObject pgContext = new JSONObject();
            pgContext.put("page", "android_floating_overlay");
            pgContext.put("title", "GenZ System-Wide Floating Assistant");
            pgContext.put("request_id", reqId);
            payload.put("page_context", pgContext);

            // 2. Perform HTTP POST to backend
            URL url = new URL(BACKEND_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-Correlation-ID", reqId);
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Timeouts are 25 s to connect and 30 s to read, longer than the 15 s and 20 s of the
            // text request.
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            InputStream is = (responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String respLine;
            while ((respLine = br.readLine()) != null) {
                response.append(respLine);
            }
            br.close();
            conn.disconnect();

            // 3. Parse backend response JSON
            JSONObject resJson = new JSONObject(response.toString());
            Log.i(TAG, "Backend Agentic Response: " + resJson.optString("action"));

            // The transcript defaults to empty here, unlike the text path. A response without one
            // shows the retry message and adds no user entry to the history.
            String transcript = resJson.optString("transcript", "");
            String reply = resJson.optString("speech_reply", resJson.optString("reply", "Command received."));
            String audioBase64 = resJson.optString("audio_base64", "");
            String actionName = resJson.optString("action", "NONE");
            String actionUrl = resJson.optString("page_url", resJson.optString("url", ""));

            // 4. Update UI & trigger playback
            mMainHandler.post(() -> {
                handleAgenticSuccess(transcript, reply, audioBase64, actionName, actionUrl);
            });

        } catch (Exception e) {
            Log.e(TAG, "Error contacting GenZ backend: " + e.getMessage(), e);
            mMainHandler.post(() -> {
                updatePanelUiState("READY");
                TextView aiResponseText = mPanelView != null ? mPanelView.findViewById(R.id.tv_ai_response) : null;
                if (aiResponseText != null) {
                    aiResponseText.setText("Unable to connect to GenZ University server. Check internet connection.");
                }
            });
        }
    }

    /**
     * If the panel was closed during the request, everything is dropped: no history entry, no text
     * and no audio.
     */
    private void handleAgenticSuccess(String transcript, String reply, String audioBase64, String actionName, String actionUrl) {
        if (mPanelView == null) return;

        // Record dialogue into conversational memory (max 5 turns / 10 messages)
        try {
            if (transcript != null && !transcript.trim().isEmpty()) {
                JSONObject userMsg = new JSONObject();
                userMsg.put("role", "user");
                userMsg.put("content", transcript.trim());
                mConversationHistory.add(userMsg);
            }
            if (reply != null && !reply.trim().isEmpty()) {
                JSONObject asstMsg = new JSONObject();
                asstMsg.put("role", "assistant");
                asstMsg.put("content", reply.trim());
                mConversationHistory.add(asstMsg);
            }
            // Keeps at most 10 entries. For example, 10 stored entries plus a new pair gives 12,
            // and the two oldest are removed. A reply without a transcript adds one entry, so the
            // list can hold an odd count.
            while (mConversationHistory.size() > 10) {
                mConversationHistory.remove(0);
            }
        } catch (Exception ignored) {}

        // Update transcript text
        TextView transcriptVal = mPanelView.findViewById(R.id.tv_user_transcript);
        if (transcriptVal != null) {
            // An empty transcript is replaced with the retry message. A non-empty one is shown
            // without the quotes that the live transcript uses.
            transcriptVal.setText(transcript == null || transcript.trim().isEmpty() ? "No speech recognized. Please try again." : transcript);
        }

        // Update AI response text
        TextView aiResponseText = mPanelView.findViewById(R.id.tv_ai_response);
        if (aiResponseText != null) {
            aiResponseText.setText(reply);
        }

        // Action button setup
        Button actionBtn = mPanelView.findViewById(R.id.btn_erp_action);
        if (actionBtn != null) {
            // Both action names are accepted, but only together with a non-empty URL.
            // mPendingActionUrl is cleared otherwise, so an older target cannot carry over to the
            // next reply.
            if (("NAVIGATE_PAGE".equals(actionName) || "NAVIGATE".equals(actionName)) && actionUrl != null && !actionUrl.isEmpty()) {
                mPendingActionUrl = actionUrl;
                String friendlyName = getPageFriendlyName(actionUrl);
                actionBtn.setText("Open in GenZ → (" + friendlyName + ")");
                actionBtn.setVisibility(View.VISIBLE);
            } else {
                mPendingActionUrl = null;
                actionBtn.setVisibility(View.GONE);
            }
        }

        // Play MP3 from base64 / backend TTS
        updatePanelUiState("SPEAKING");
        playVoiceReplyAudio(reply, audioBase64);
    }

    private void playVoiceReplyAudio(String textFallback, String audioBase64) {
        // stopAudioPlayback clears mIsSpeaking, so it must run before the flag is set true again
        // for this reply.
        stopAudioPlayback();
        mIsSpeaking = true;

        if (audioBase64 != null && !audioBase64.isEmpty()) {
            try {
                // Base64 decode MP3 response (with or without data:audio/mpeg;base64, prefix)
                String pureBase64 = audioBase64;
                // Everything up to and including the first comma is dropped, so
                // "data:audio/mpeg;base64,AAAA" becomes "AAAA". Plain Base64 contains no comma and
                // is used whole.
                if (pureBase64.contains(",")) {
                    pureBase64 = pureBase64.substring(pureBase64.indexOf(",") + 1);
                }
                byte[] decodedBytes = android.util.Base64.decode(pureBase64, android.util.Base64.DEFAULT);
                
                // Write MP3 bytes to internal cache file
                File mp3File = new File(getCacheDir(), "tts_reply.mp3");
                FileOutputStream fos = new FileOutputStream(mp3File);
                fos.write(decodedBytes);
                fos.close();

                // Play using native MediaPlayer
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(mp3File.getAbsolutePath());
                // Completion clears the speaking flag, shows READY, releases the player and
                // resumes the wake-word listener if allowed.
                mMediaPlayer.setOnCompletionListener(mp -> {
                    mIsSpeaking = false;
                    updatePanelUiState("READY");
                    stopAudioPlayback();
                    if (mWakeWordEnabled && !sIsInAppVoiceActive) startWakeWordListening(); // Resume silent wake-word listener after talking!
                });
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                // Returning here skips the text-to-speech fallback. Any exception in decoding,
                // writing or preparing falls through to text-to-speech instead.
                return;
            } catch (Exception e) {
                Log.w(TAG, "MediaPlayer base64 playback warning: " + e.getMessage());
            }
        }

        // Fallback to native android Text-To-Speech
        if (mTextToSpeech != null && textFallback != null && !textFallback.isEmpty()) {
            try {
                // These callbacks arrive on the engine's own thread, so the UI and listener work
                // is posted to the main handler.
                mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) { mIsSpeaking = true; }
                    @Override public void onDone(String utteranceId) { 
                        mIsSpeaking = false; 
                        mMainHandler.post(() -> {
                            updatePanelUiState("READY");
                            if (mWakeWordEnabled && !sIsInAppVoiceActive) startWakeWordListening(); // Resume silent wake-word listener after talking!
                        });
                    }
                    @Override public void onError(String utteranceId) { 
                        mIsSpeaking = false; 
                        mMainHandler.post(() -> {
                            updatePanelUiState("READY");
                            if (mWakeWordEnabled && !sIsInAppVoiceActive) startWakeWordListening(); // Resume silent wake-word listener after talking!
                        });
                    }
                });
                // QUEUE_FLUSH drops anything still queued, so only this reply is spoken.
                mTextToSpeech.speak(textFallback, TextToSpeech.QUEUE_FLUSH, null, "tts_utterance_1");
                return;
            } catch (Exception e) {
                Log.w(TAG, "Native TTS fallback warning: " + e.getMessage());
            }
        }

        // Reached when neither audio nor text-to-speech could start. The speaking state ends at
        // once and the wake-word listener may resume.
        mIsSpeaking = false;
        updatePanelUiState("READY");
        if (mWakeWordEnabled && !sIsInAppVoiceActive) startWakeWordListening(); // Resume silent wake-word listener after talking!
    }

    /**
     * Clears mIsSpeaking, stops and releases the player, nulls it so the next reply creates a
     * fresh one, and stops text-to-speech.
     */
    private void stopAudioPlayback() {
        // A stopped reply fires no completion callback, so the speaking flag is cleared here.
        mIsSpeaking = false;
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (Exception ignored) {}
            mMediaPlayer = null;
        }
        if (mTextToSpeech != null) {
            try {
                mTextToSpeech.stop();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Substring checks run in order and the first match wins. For example, "/hostel/leave-request"
     * gives "Leaves", because leave is checked before hostel. A null URL gives "Page", and no
     * match gives "Dashboard".
     */
    private String getPageFriendlyName(String pageUrl) {
        if (pageUrl == null) return "Page";
        if (pageUrl.contains("cafeteria") || pageUrl.contains("canteen")) return "Cafeteria";
        if (pageUrl.contains("classroom") || pageUrl.contains("notes")) return "Classroom Hub";
        if (pageUrl.contains("gate")) return "Gate Pass";
        if (pageUrl.contains("leave")) return "Leaves";
        if (pageUrl.contains("library")) return "Library";
        if (pageUrl.contains("complaint")) return "Complaints";
        if (pageUrl.contains("hostel")) return "Hostel";
        if (pageUrl.contains("housekeeping")) return "Housekeeping";
        if (pageUrl.contains("search")) return "Web Search";
        if (pageUrl.contains("attendance")) return "Attendance";
        if (pageUrl.contains("sos")) return "Emergency SOS";
        if (pageUrl.contains("profile")) return "Profile";
        return "Dashboard";
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service. CLEAR_TOP with
     * SINGLE_TOP delivers the intent to an existing top instance through onNewIntent instead of
     * creating another. The page is passed in the "targetUrl" extra.
     */
    private void openGenZAppWithUrl(String pageUrl) {
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("targetUrl", pageUrl);
            startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch MainActivity: " + e.getMessage());
        }
    }

    /**
     * Does nothing while the panel is closed. Any state string other than the three named ones,
     * including "READY", gives the ready look.
     */
    private void updatePanelUiState(String state) {
        if (mPanelView == null) return;

        TextView statusText = mPanelView.findViewById(R.id.tv_voice_panel_status);
        View statusDot = mPanelView.findViewById(R.id.view_status_indicator_dot);
        FrameLayout micBtn = mPanelView.findViewById(R.id.btn_voice_panel_mic);
        TextView micIcon = mPanelView.findViewById(R.id.tv_mic_icon);
        TextView micLabel = mPanelView.findViewById(R.id.tv_mic_sublabel);

        if ("LISTENING".equals(state)) {
            if (statusText != null) statusText.setText("LISTENING...");
            // Colours are ARGB with full alpha in the top byte.
            if (statusDot != null) statusDot.setBackgroundColor(0xFF10B981); // Green!
            if (micBtn != null) micBtn.setBackgroundResource(R.drawable.btn_floating_mic_listening_bg);
            if (micIcon != null) micIcon.setText("⏹️"); // Stop Square
            if (micLabel != null) micLabel.setText("Tap to Send");
        } else if ("PROCESSING".equals(state)) {
            if (statusText != null) statusText.setText("THINKING...");
            if (statusDot != null) statusDot.setBackgroundColor(0xFFA855F7); // Purple!
            if (micBtn != null) micBtn.setBackgroundResource(R.drawable.btn_floating_mic_bg);
            if (micIcon != null) micIcon.setText("✨");
            if (micLabel != null) micLabel.setText("Thinking...");
        } else if ("SPEAKING".equals(state)) {
            if (statusText != null) statusText.setText("SPEAKING");
            if (statusDot != null) statusDot.setBackgroundColor(0xFF38BDF8); // Light blue!
            if (micBtn != null) micBtn.setBackgroundResource(R.drawable.btn_floating_mic_bg);
            if (micIcon != null) micIcon.setText("🔊");
            if (micLabel != null) micLabel.setText("Speaking...");
        } else {
            if (statusText != null) statusText.setText("READY");
            if (statusDot != null) statusDot.setBackgroundColor(0xFF38BDF8); // Light blue!
            if (micBtn != null) micBtn.setBackgroundResource(R.drawable.btn_floating_mic_bg);
            if (micIcon != null) micIcon.setText("🎙️");
            if (micLabel != null) micLabel.setText("Tap to Speak");
        }
    }

    /**
     * Tears down in order: wake-word listener, capture, playback, panel, wake lock, bubble, then
     * the foreground state.
     */
    private void stopAssistant() {
        // Cleared first, so closing the panel and pending restarts cannot start a new listener.
        mWakeWordEnabled = false;
        stopWakeWordListening();
        stopRecordingIfActive();
        stopAudioPlayback();
        closeCompactPanel();
        
        // Releases the screen lock early instead of waiting for its 8 second timeout.
        if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
            try { mScreenWakeLock.release(); } catch (Exception ignored) {}
            mScreenWakeLock = null;
        }
        
        if (mWindowManager != null && mBubbleView != null) {
            try {
                mWindowManager.removeView(mBubbleView);
            } catch (Exception ignored) {}
            mBubbleView = null;
        }
        
        // stopForeground(true) also removes the notification. stopSelf leads to onDestroy, which
        // calls this method again, and the null checks make that second pass skip windows already
        // removed.
        stopForeground(true);
        stopSelf();
        sIsRunning = false;
        Log.i(TAG, "Floating Voice Assistant Service stopped completely.");
    }

    @Override
    public void onDestroy() {
        // Text-to-speech is shut down only here, not in stopAssistant, so the engine lives until
        // the service is destroyed.
        super.onDestroy();
        stopAssistant();
        if (mTextToSpeech != null) {
            try {
                mTextToSpeech.shutdown();
            } catch (Exception ignored) {}
            mTextToSpeech = null;
        }
        // Cleared only if it still points at this instance, so a newer instance that already
        // registered itself is not cleared.
        if (sInstance == this) {
            sInstance = null;
        }
        // shutdown lets a queued or running request finish but accepts no new ones. Its result is
        // still posted to the main handler.
        mExecutor.shutdown();
    }

    /**
     * Rounds density-scaled dp to whole pixels. At density 2.75, 62 dp is 170.5, which rounds to
     * 171 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
