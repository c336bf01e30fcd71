/*
 * Sounds an emergency siren for up to 15 seconds, together with a repeating vibration, and stops
 * it again. startAlarm raises the alarm volume if it is low and holds a timed partial wake lock.
 * It then tries three audio sources in turn: the bundled raw siren, the default alarm or ringtone
 * through a MediaPlayer, and finally a Ringtone. It stops at the first one that starts. All state
 * is static and every public method synchronizes on the class, so start, stop and the main-looper
 * auto-stop never run at the same time.
 */
package in.privenix.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.PowerManager;
import android.util.Log;

public class SirenAudioPlayer {

    private static final String TAG = "SirenAudioPlayer";
    private static MediaPlayer sMediaPlayer = null;
    private static Ringtone sRingtone = null;
    /**
     * Set only once an audio source has actually started; while it is true, startAlarm returns at
     * once.
     */
    private static boolean sIsPlaying = false;
    private static PowerManager.WakeLock sWakeLock = null;
    private static android.os.Vibrator sVibrator = null;
    /**
     * Created lazily on the main looper the first time startAlarm reaches the auto-stop step.
     */
    private static android.os.Handler sHandler = null;
    private static Runnable sAutoStopRunnable = null;

    /**
     * Play emergency siren (raw audio resource) with wakelock and repeat looping
     */
    public static synchronized void startAlarm(Context context) {
        if (context == null) return;
        // Returning here keeps a second call from stacking players or pushing back the 15-second
        // auto-stop.
        if (sIsPlaying) {
            Log.d(TAG, "Emergency Siren already active.");
            return;
        }

        // The application context is used because the players and the lock are held in static
        // fields that outlive any single activity.
        Context appCtx = context.getApplicationContext();

        // Acquire PowerManager WakeLock to keep the CPU awake while the siren plays
        try {
            android.os.PowerManager pm = (android.os.PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
            // A new lock is taken only when none is held. Its 18000 ms timeout outlasts the 15000
            // ms auto-stop by 3 seconds, so the lock lapses on its own if stopAlarm never releases
            // it.
            if (pm != null && (sWakeLock == null || !sWakeLock.isHeld())) {
                sWakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "genz:siren_player_wake");
                sWakeLock.acquire(18000L); // acquire for max 18s (safety boundary buffer)
            }
        } catch (Throwable t) {
            Log.w(TAG, "WakeLock notice: " + t.getMessage());
        }

        // Raise STREAM_ALARM volume to 85% if it is below 70%
        try {
            android.media.AudioManager audioManager = (android.media.AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxAlarm = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM);
                int currentAlarm = audioManager.getStreamVolume(android.media.AudioManager.STREAM_ALARM);
                // With a maximum of 7, the threshold is 4.9. A current volume of 4 is below it, so
                // the stream is set to (int) 5.95, which is 5. A volume of 5 or more is left as it
                // is.
                if (currentAlarm < maxAlarm * 0.70f) {
                    audioManager.setStreamVolume(android.media.AudioManager.STREAM_ALARM, (int) (maxAlarm * 0.85f), 0);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "setStreamVolume notice (non-fatal, continuing audio): " + t.getMessage());
        }

        // Configure audio attributes to play on the ALARM stream
        android.media.AudioAttributes audioAttrs = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(android.media.AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build();

        // Try playing the bundled emergency_siren raw resource first
        try {
            // create() returns an already prepared player, or null when the resource cannot be
            // loaded. A null result falls through to the next step. The attributes go in here,
            // because a prepared player ignores them.
            sMediaPlayer = android.media.MediaPlayer.create(appCtx, R.raw.emergency_siren, audioAttrs,
                    android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (sMediaPlayer != null) {
                // Looping, with no completion listener, so playback continues until stopAlarm or
                // the auto-stop ends it.
                sMediaPlayer.setLooping(true); // Crucial: loops automatically!
                sMediaPlayer.setVolume(1.0f, 1.0f); // Max volume!
                sMediaPlayer.start();
                sIsPlaying = true;
                Log.i(TAG, "Emergency Siren MediaPlayer blaring on STREAM_ALARM from R.raw.emergency_siren.");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Raw emergency_siren MediaPlayer creation failed: " + t.getMessage());
            sMediaPlayer = null;
        }

        // Fallback: System Alarm Tone
        if (!sIsPlaying) {
            // Reached when create returned null or threw. It uses the default alarm URI, or the
            // default ringtone URI if there is none. prepare() blocks while the source loads.
            try {
                android.net.Uri tone = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM);
                if (tone == null) tone = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
                if (tone != null) {
                    sMediaPlayer = new android.media.MediaPlayer();
                    sMediaPlayer.setDataSource(appCtx, tone);
                    sMediaPlayer.setAudioAttributes(audioAttrs);
                    sMediaPlayer.setLooping(true);
                    sMediaPlayer.prepare();
                    sMediaPlayer.start();
                    sIsPlaying = true;
                    Log.i(TAG, "Emergency Siren playing via System Alarm MediaPlayer fallback.");
                }
            } catch (Throwable t) {
                Log.w(TAG, "System alarm MediaPlayer fallback error: " + t.getMessage());
                // Releases a player that was created but failed later, in setDataSource, prepare
                // or start, so the next step begins without one.
                if (sMediaPlayer != null) sMediaPlayer.release();
                sMediaPlayer = null;
            }
        }

        // Fallback: Ringtone manager
        if (!sIsPlaying) {
            // The last resort. Looping is available only on API 28 and above, so on older devices
            // the tone plays once while sIsPlaying stays true.
            try {
                android.net.Uri tone = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM);
                if (tone == null) tone = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
                if (tone != null) {
                    sRingtone = android.media.RingtoneManager.getRingtone(appCtx, tone);
                    if (sRingtone != null) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            sRingtone.setLooping(true);
                        }
                        sRingtone.setAudioAttributes(audioAttrs);
                        sRingtone.play();
                        sIsPlaying = true;
                        Log.i(TAG, "Emergency Siren playing via RingtoneManager fallback.");
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "RingtoneManager fallback error: " + t.getMessage());
            }
        }

        // Continuous vibration pattern
        try {
            sVibrator = (android.os.Vibrator) appCtx.getSystemService(Context.VIBRATOR_SERVICE);
            if (sVibrator != null && sVibrator.hasVibrator()) {
                // The first 0 is the delay, then the buzzes and pauses alternate: 800 ms on, 300
                // ms off, repeated, making a 3000 ms cycle.
                long[] pattern = {0, 800, 300, 800, 300, 800};
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // A repeat index of 0 restarts the waveform from the beginning, so the
                    // vibration continues until sVibrator.cancel() in stopAlarm.
                    sVibrator.vibrate(android.os.VibrationEffect.createWaveform(pattern, 0));
                } else {
                    sVibrator.vibrate(pattern, 0);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Vibrator error: " + t.getMessage());
        }

        // Auto Stopper (Stops alarm automatically after 15 seconds to avoid endless loops)
        try {
            if (sHandler == null) {
                sHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            }
            if (sAutoStopRunnable != null) {
                sHandler.removeCallbacks(sAutoStopRunnable);
            }
            // Captures appCtx so the timed stop needs no caller; stopAlarm does not read its
            // context argument.
            sAutoStopRunnable = () -> stopAlarm(appCtx);
            sHandler.postDelayed(sAutoStopRunnable, 15000L); // Auto-stop after 15 seconds
        } catch (Throwable t) {
            Log.w(TAG, "Auto-stop scheduling notice: " + t.getMessage());
        }
    }

    public static synchronized void stopAlarm(Context context) {
        try {
            // Removes the pending auto-stop, so a manual stop leaves no timed call behind.
            if (sHandler != null && sAutoStopRunnable != null) {
                sHandler.removeCallbacks(sAutoStopRunnable);
            }
            if (sMediaPlayer != null) {
                try {
                    if (sMediaPlayer.isPlaying()) {
                        sMediaPlayer.stop();
                    }
                } catch (Throwable ignored) {}
                // Called outside the inner try, so the player is released even when isPlaying or
                // stop throws.
                sMediaPlayer.release();
                sMediaPlayer = null;
            }
            if (sRingtone != null) {
                try {
                    if (sRingtone.isPlaying()) {
                        sRingtone.stop();
                    }
                } catch (Throwable ignored) {}
                // Ringtone has no release step; dropping the reference is all the cleanup there
                // is.
                sRingtone = null;
            }
            if (sVibrator != null) {
                sVibrator.cancel();
                sVibrator = null;
            }
            // If the 18-second timeout has already expired, isHeld is false and the reference is
            // kept. The next startAlarm also sees it as not held and takes a new lock.
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
                sWakeLock = null;
            }
            // Resetting the flag lets the next startAlarm run through the whole sequence again.
            sIsPlaying = false;
            Log.i(TAG, "Emergency Siren completely stopped.");
        } catch (Throwable t) {
            Log.w(TAG, "stopAlarm error: " + t.getMessage());
        }
    }

    /**
     * Reports the flag, not the player state. It can stay true after a non-looping Ringtone has
     * finished, until stopAlarm or the auto-stop runs.
     */
    public static synchronized boolean isPlaying() {
        return sIsPlaying;
    }
}
