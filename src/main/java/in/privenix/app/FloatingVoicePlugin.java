/*
 * Exposes a Capacitor plugin named FloatingVoice that lets the web layer start, stop and query a
 * floating voice overlay service, and manage the permissions that service relies on. The methods
 * share state through the "genz_voice_overlay_prefs" preferences file, which holds the enabled
 * flag, the wake-word flag, the token and the user JSON. They control FloatingVoiceService by
 * sending it intents with action strings. Enabling needs the draw-over-other-apps permission
 * first. When that permission is missing, enableAssistant opens the system settings screen,
 * records a pending flag and resolves with needsOverlayPermission true instead of starting the
 * service. The status methods combine the service's static isRunning flag, the overlay and
 * RECORD_AUDIO grants, and the stored flags.
 */
package in.privenix.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The "microphone" alias declared here is the string requestMicPermission passes to
 * requestPermissionForAlias, so both places must use the same name.
 */
@CapacitorPlugin(
    name = "FloatingVoice",
    permissions = {
        @Permission(
            alias = "microphone",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class FloatingVoicePlugin extends Plugin {

    /**
     * Launches the floating screen overlay
     */
    @PluginMethod
    public void enableAssistant(PluginCall call) {
        // The work runs on the UI thread because it shows toasts and starts activities, and the
        // call is resolved later from inside this lambda rather than when enableAssistant returns.
        getActivity().runOnUiThread(() -> {
            try {
                Context context = getContext();
                
                // Retrieve token and user information passed from the web layer
                String token = call.getString("token", "");
                // Missing arguments default to an empty string and an empty object, so when no
                // user is passed, user_info is still written as the text of an empty object.
                JSObject user = call.getObject("user", new JSObject());
                
                // Save values into shared preferences for Service access
                SharedPreferences prefs = context.getSharedPreferences("genz_voice_overlay_prefs", Context.MODE_PRIVATE);
                // The enabled flag is saved before the permission check, so it stays true even
                // when this call ends up waiting for the overlay permission; getAssistantStatus
                // then reports enabled true with active false.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("genz_floating_voice_enabled", true);
                // An empty or missing token leaves any earlier jwt_token entry in place rather
                // than clearing it.
                if (token != null && !token.isEmpty()) {
                    edit.putString("jwt_token", token);
                }
                if (user != null) {
                    edit.putString("user_info", user.toString());
                }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a reader in the same process sees the new values immediately.
                edit.apply();

                // Check SYSTEM_ALERT_WINDOW ("Draw over other apps")
                if (!Settings.canDrawOverlays(context)) {
                    // Remember that the overlay permission was requested
                    context.getSharedPreferences("genz_floating_prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("requested_floating_voice", true).apply();
                        
                    // Open settings
                    try {
                        // The package URI opens this app's own overlay settings page; if that
                        // launch throws, the fallback opens the generic overlay settings screen
                        // with no target package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        getActivity().startActivity(intent);
                    }
                    Toast.makeText(context, "Turn ON 'Allow display over other apps' to float Northfield Voice Assistant", Toast.LENGTH_LONG).show();
                    
                    // The call resolves here instead of rejecting, so the web layer can tell a
                    // missing permission apart from a failure and retry after the user returns
                    // from settings.
                    JSObject res = new JSObject();
                    res.put("active", false);
                    res.put("needsOverlayPermission", true);
                    call.resolve(res);
                    return;
                }

                // Start the FloatingVoiceService
                Intent serviceIntent = new Intent(context, FloatingVoiceService.class);
                serviceIntent.setAction("in.privenix.app.ACTION_SHOW_FLOATING_VOICE");
                // From API 26 the service is started with startForegroundService, which obliges
                // the service to call startForeground promptly; older versions use plain
                // startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }

                Toast.makeText(context, "🎙️ Northfield Floating Assistant Activated on Screen", Toast.LENGTH_SHORT).show();

                JSObject res = new JSObject();
                res.put("active", true);
                res.put("needsOverlayPermission", false);
                call.resolve(res);

            } catch (Exception e) {
                // Any exception thrown inside the lambda, including one from the fallback settings
                // launch, rejects the call with the exception's message.
                call.reject("Failed to enable floating assistant: " + e.getMessage());
            }
        });
    }

    /**
     * Disables the floating bubble overlay
     */
    @PluginMethod
    public void disableAssistant(PluginCall call) {
        // The enabled flag is cleared before the stop action is sent, and the wake-word flag is
        // left as it is, so that flag survives a disable.
        getActivity().runOnUiThread(() -> {
            try {
                Context context = getContext();
                
                // Update prefs
                SharedPreferences prefs = context.getSharedPreferences("genz_voice_overlay_prefs", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("genz_floating_voice_enabled", false).apply();

                Intent serviceIntent = new Intent(context, FloatingVoiceService.class);
                serviceIntent.setAction("in.privenix.app.ACTION_STOP_FLOATING_VOICE");
                // The stop action uses plain startService on every API level, unlike the start
                // path.
                context.startService(serviceIntent);

                Toast.makeText(context, "Northfield Floating Assistant Deactivated", Toast.LENGTH_SHORT).show();

                JSObject res = new JSObject();
                res.put("active", false);
                call.resolve(res);

            } catch (Exception e) {
                call.reject("Failed to disable floating assistant: " + e.getMessage());
            }
        });
    }

    /**
     * Checks permission
     */
    @PluginMethod
    public void canDrawOverlays(PluginCall call) {
        // This runs on the calling thread and does no UI work, so it resolves synchronously,
        // unlike the enable path.
        Context context = getContext();
        boolean canDraw = Settings.canDrawOverlays(context);
        JSObject res = new JSObject();
        res.put("canDrawOverlays", canDraw);
        call.resolve(res);
    }

    /**
     * Status check for active service
     */
    @PluginMethod
    public void isFloatingVoiceActive(PluginCall call) {
        // Reports the service's static running flag rather than the stored enabled preference, so
        // the two values can differ.
        boolean running = FloatingVoiceService.isRunning();
        JSObject res = new JSObject();
        res.put("active", running);
        call.resolve(res);
    }

    /**
     * Sets the wake word listening switch. 
     */
    @PluginMethod
    public void setWakeWordEnabled(PluginCall call) {
        // This method does not switch to the UI thread because it shows no toast and starts no
        // activity.
        try {
            // When "enabled" is missing it defaults to false, so a call without the argument turns
            // wake-word listening off.
            boolean enabled = call.getBoolean("enabled", false);
            Context context = getContext();
            
            // Write setting to Shared Preferences
            SharedPreferences prefs = context.getSharedPreferences("genz_voice_overlay_prefs", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("pref_wake_word_enabled", enabled).apply();
            
            // Notify the running service instantly
            if (FloatingVoiceService.isRunning()) {
                // A running service receives the new value as an "enabled" extra on the update
                // action.
                Intent intent = new Intent(context, FloatingVoiceService.class);
                intent.setAction("in.privenix.app.ACTION_UPDATE_WAKE_WORD");
                intent.putExtra("enabled", enabled);
                context.startService(intent);
            } else {
                // If the service is not started and the user enabled it, start it
                if (enabled) {
                    // Check SYSTEM_ALERT_WINDOW ("Draw over other apps")
                    if (Settings.canDrawOverlays(context)) {
                        // When the service is stopped, it is started only if the flag is true and
                        // the overlay permission is already granted; otherwise the flag is just
                        // stored, no settings screen opens, and the result still reports success.
                        Intent serviceIntent = new Intent(context, FloatingVoiceService.class);
                        serviceIntent.setAction("in.privenix.app.ACTION_SHOW_FLOATING_VOICE");
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            context.startForegroundService(serviceIntent);
                        } else {
                            context.startService(serviceIntent);
                        }
                    }
                }
            }
            
            JSObject res = new JSObject();
            res.put("success", true);
            res.put("enabled", enabled);
            call.resolve(res);
            
        } catch (Exception e) {
            call.reject("Failed to set wake word setting: " + e.getMessage());
        }
    }

    /**
     * Checks whether the wake word listener is enabled.
     */
    @PluginMethod
    public void isWakeWordEnabled(PluginCall call) {
        try {
            Context context = getContext();
            SharedPreferences prefs = context.getSharedPreferences("genz_voice_overlay_prefs", Context.MODE_PRIVATE);
            // Reads only the stored preference, which defaults to false when it has never been
            // set.
            boolean enabled = prefs.getBoolean("pref_wake_word_enabled", false);
            
            JSObject res = new JSObject();
            res.put("enabled", enabled);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Failed to query wake word setting: " + e.getMessage());
        }
    }

    /**
     * Checks if services and permissions are granted
     */
    @PluginMethod
    public void getAssistantStatus(PluginCall call) {
        try {
            Context context = getContext();
            // Mixes live state (the service flag and the overlay and microphone grants) with the
            // two stored flags; for example, after enableAssistant without the overlay permission
            // this yields active false, enabled true and canDrawOverlays false.
            boolean active = FloatingVoiceService.isRunning();
            boolean canDraw = Settings.canDrawOverlays(context);
            boolean hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            
            SharedPreferences prefs = context.getSharedPreferences("genz_voice_overlay_prefs", Context.MODE_PRIVATE);
            boolean userEnabled = prefs.getBoolean("genz_floating_voice_enabled", false);
            boolean wakeWordEnabled = prefs.getBoolean("pref_wake_word_enabled", false);

            JSObject res = new JSObject();
            res.put("active", active);
            res.put("enabled", userEnabled);
            res.put("wakeWordEnabled", wakeWordEnabled);
            res.put("canDrawOverlays", canDraw);
            res.put("hasRecordAudio", hasMic);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Failed to get status: " + e.getMessage());
        }
    }

    /**
     * Redirects to overlay permission settings
     */
    @PluginMethod
    public void requestOverlayPermission(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // The pending flag goes to the separate "genz_floating_prefs" file, as in
                // enableAssistant, not to the overlay prefs file that the status methods read.
                Context context = getContext();
                
                // Set pending flag
                context.getSharedPreferences("genz_floating_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("requested_floating_voice", true).apply();
                    
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    getActivity().startActivity(intent);
                }
                // Resolves as soon as the settings screen is launched, with no result, so the web
                // layer must query canDrawOverlays again later to learn what the user chose.
                call.resolve();
            } catch (Exception e) {
                call.reject("Failed to request overlay permission: " + e.getMessage());
            }
        });
    }

    /**
     * Requests microphone permissions
     */
    @PluginMethod
    public void requestMicPermission(PluginCall call) {
        // Capacitor requests the RECORD_AUDIO permission mapped to this alias and then invokes the
        // callback named here by string, so the string must match the method name exactly.
        requestPermissionForAlias("microphone", call, "microphonePermsCallback");
    }

    @PermissionCallback
    private void microphonePermsCallback(PluginCall call) {
        // The grant is checked again directly instead of being read from the request result, so
        // granted is true both for a fresh grant and for one given earlier.
        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        JSObject res = new JSObject();
        res.put("granted", granted);
        call.resolve(res);
    }

    /**
     * Opens Settings app
     */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Context context = getContext();
                // Opens this app's system details page, where the user can change its permissions
                // by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                getActivity().startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                call.reject("Failed to open app settings: " + e.getMessage());
            }
        });
    }
}
