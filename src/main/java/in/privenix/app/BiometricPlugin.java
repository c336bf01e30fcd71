package in.privenix.app;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Biometric unlock for Capacitor pages. Availability comes from the activity's own
 * NativeBiometricBridge; the prompt is the bridge's, answered through the PluginCall instead of
 * window callbacks.
 */
@CapacitorPlugin(name = "Biometric")
public class BiometricPlugin extends Plugin {

    @PluginMethod
    public void isBiometricAvailable(PluginCall call) {
        // Only MainActivity registers this plugin, so the bridge's activity is always one.
        MainActivity.NativeBiometricBridge bridge = ((MainActivity) getActivity()).new NativeBiometricBridge();
        JSObject res = new JSObject();
        res.put("available", bridge.isBiometricAvailable());
        res.put("status", bridge.isBiometricSupported());
        call.resolve(res);
    }

    /**
     * Resolves on success and rejects with the error text on an error, "Use PIN" included. A
     * single failed attempt keeps the prompt open and settles nothing.
     */
    @PluginMethod
    public void authenticate(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                BiometricPrompt biometricPrompt = new BiometricPrompt(getActivity(), ContextCompat.getMainExecutor(getContext()),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                call.reject(errString.toString());
                            }

                            @Override
                            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                JSObject res = new JSObject();
                                res.put("success", true);
                                call.resolve(res);
                            }
                        });

                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Unlock GenZ Portal")
                        .setSubtitle("Use Fingerprint or Face Recognition")
                        .setNegativeButtonText("Use PIN")
                        .build();

                biometricPrompt.authenticate(promptInfo);
            } catch (Exception e) {
                call.reject("Failed to show biometric prompt: " + e.getMessage());
            }
        });
    }
}
