/*
 * Shows a native, modal loading overlay on top of the Capacitor web view and hides it again,
 * either when JavaScript calls hide, the user cancels it, or a 1.5-second safety timeout fires.
 * The overlay and the pending timeout are static, so there is at most one overlay at a time,
 * shared by every plugin instance. A show call while the overlay is visible only swaps its text
 * and restarts the timeout. All dialog state is touched on the main thread, through runOnUiThread
 * or the main-looper handler.
 */
package in.privenix.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 🖼️ Native Android Loader Plugin
 * Shows a native loading overlay with a message, guarded by a safety timeout.
 */
@CapacitorPlugin(name = "NativeLoader")
public class NativeLoaderPlugin extends Plugin {

    private static final String TAG = "NativeLoaderPlugin";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread; null whenever no overlay is known to be up, which
     * tells show to build a new one.
     */
    private static Dialog sActiveDialog = null;
    /**
     * Kept so that the next show, or dismissActiveDialog, can cancel the pending auto-dismiss
     * before it fires.
     */
    private static Runnable sSafetyTimeoutRunnable = null;
    /**
     * An instance field, unlike the dialog, so it holds the text view built by this plugin
     * instance; null until the first overlay is built.
     */
    private TextView messageTextView = null;

    /**
     * Dismisses and clears the overlay on the main thread, cancelling any pending safety timeout.
     */
    public static void dismissActiveDialog() {
        // Posting to the main looper lets callers on any thread use this method. The timeout is
        // cancelled first so that a stale timeout does not fire after this dismissal.
        sMainHandler.post(() -> {
            try {
                if (sSafetyTimeoutRunnable != null) {
                    sMainHandler.removeCallbacks(sSafetyTimeoutRunnable);
                    sSafetyTimeoutRunnable = null;
                }
                if (sActiveDialog != null && sActiveDialog.isShowing()) {
                    sActiveDialog.dismiss();
                    Log.i(TAG, "Active native loader dialog dismissed via dismissActiveDialog.");
                }
            } catch (Exception e) {
                Log.w(TAG, "Error in dismissActiveDialog: " + e.getMessage());
            } finally {
                // Cleared in finally, so the next show builds a fresh overlay even if dismiss
                // threw.
                sActiveDialog = null;
            }
        });
    }

    @PluginMethod
    public void show(PluginCall call) {
        // Falls back to "Loading..." when the caller passes no message.
        String message = call.getString("message", "Loading...");
        
        getActivity().runOnUiThread(() -> {
            try {
                // If a dialog is already showing, just update its text and reset the safety timeout
                if (sActiveDialog != null && sActiveDialog.isShowing()) {
                    if (messageTextView != null) {
                        messageTextView.setText(message);
                    }
                    resetSafetyTimer();
                    call.resolve();
                    return;
                }

                final AppCompatActivity activity = getActivity();
                // With no live activity there is nothing to attach the dialog to, so the call
                // resolves without showing anything rather than rejecting.
                if (activity == null || getActivity().isFinishing()) {
                    call.resolve();
                    return;
                }

                final Dialog loadingDialog = new Dialog(activity);
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A back press or a touch outside dismisses the overlay, which runs the dismiss
                // listener below.
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(true);

                // Build white capsule layout (24dp horizontal, 20dp vertical padding)
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                // With a display density of 2.75, 24 dp gives 66 px and 20 dp gives 55 px.
                int padH = dpToPx(activity, 24);
                int padV = dpToPx(activity, 20);
                layout.setPadding(padH, padV, padH, padV);

                // Style rounded capsule background (white with soft corner radius)
                GradientDrawable capsuleBackground = new GradientDrawable();
                capsuleBackground.setShape(GradientDrawable.RECTANGLE);
                capsuleBackground.setColor(Color.WHITE);
                capsuleBackground.setCornerRadius(dpToPx(activity, 18));
                layout.setBackground(capsuleBackground);
                layout.setElevation(dpToPx(activity, 16));
                layout.setMinimumWidth(dpToPx(activity, 240));

                // Circular indeterminate progress bar
                ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
                int pbSize = dpToPx(activity, 38);
                LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(pbSize, pbSize);
                progressBar.setLayoutParams(pbParams);
                progressBar.setIndeterminate(true);
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#2563EB"))); // Blue

                layout.addView(progressBar);

                // Message text
                messageTextView = new TextView(activity);
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                tvParams.setMargins(dpToPx(activity, 18), 0, 0, 0);
                messageTextView.setLayoutParams(tvParams);
                messageTextView.setText(message);
                messageTextView.setTextColor(Color.parseColor("#0F172A")); // Slate grayish-black
                messageTextView.setTextSize(15.0f);
                messageTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                layout.addView(messageTextView);

                loadingDialog.setContentView(layout);

                // Clear references once the dialog goes away
                loadingDialog.setOnDismissListener(d -> {
                    // The identity check keeps a late dismissal of an older dialog from clearing
                    // the references of a newer one.
                    if (sActiveDialog == loadingDialog) {
                        sActiveDialog = null;
                        messageTextView = null;
                    }
                });

                Window window = loadingDialog.getWindow();
                if (window != null) {
                    // The transparent window background leaves only the rounded white capsule
                    // visible over the 40% dim.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setDimAmount(0.4f); // Dim background to 40% black
                }

                loadingDialog.show();
                // Assigned after show() and before resetSafetyTimer, because the timeout task
                // dismisses whatever sActiveDialog holds when it fires.
                sActiveDialog = loadingDialog;
                resetSafetyTimer();

                call.resolve();
            } catch (Exception e) {
                call.reject("Error presenting native loader: " + e.getMessage());
            }
        });
    }

    /**
     * Resets / starts the 1.5-second safety timeout.
     * When it fires, the dialog is dismissed automatically.
     */
    private void resetSafetyTimer() {
        // Removing the old task makes repeated show calls push the deadline back. Calls at 0 ms
        // and at 1000 ms dismiss the overlay at 2500 ms, not at 1500 ms.
        if (sSafetyTimeoutRunnable != null) {
            sMainHandler.removeCallbacks(sSafetyTimeoutRunnable);
        }
        sSafetyTimeoutRunnable = () -> {
            try {
                if (sActiveDialog != null && sActiveDialog.isShowing()) {
                    sActiveDialog.dismiss();
                    Log.w(TAG, "Native loader 1.5-second safety timeout fired. Auto-dismissed dialog.");
                }
            } catch (Exception ignored) {}
            // Cleared even when the dialog was already gone, so the next show starts from a clean
            // state.
            sActiveDialog = null;
            sSafetyTimeoutRunnable = null;
        };
        sMainHandler.postDelayed(sSafetyTimeoutRunnable, 1500);
    }

    @PluginMethod
    public void hide(PluginCall call) {
        // Resolves without waiting for the posted dismissal to run on the main thread.
        dismissActiveDialog();
        call.resolve();
    }

    private int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. At density 2.75, 18 dp is 49.5 and becomes 50 px.
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
