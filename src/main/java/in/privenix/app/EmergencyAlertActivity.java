package in.privenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen alert for urgent pushes, started by MyFirebaseMessagingService with the extras
 * "title", "body" and, when the message has one, "targetUrl". Both buttons silence the siren.
 */
public class EmergencyAlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_alert);
        showAlert(getIntent());

        findViewById(R.id.btnDismissAlert).setOnClickListener(v -> {
            SirenAudioPlayer.stopAlarm(this);
            finish();
        });

        findViewById(R.id.btnOpenDashboard).setOnClickListener(v -> {
            SirenAudioPlayer.stopAlarm(this);
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Without a targetUrl the app opens as it starts.
            String targetUrl = getIntent().getStringExtra("targetUrl");
            if (targetUrl != null && !targetUrl.isEmpty()) {
                mainIntent.putExtra("targetUrl", targetUrl);
            }
            startActivity(mainIntent);
            finish();
        });
    }

    /**
     * SINGLE_TOP hands later alerts to the screen that is already open.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showAlert(intent);
    }

    private void showAlert(Intent intent) {
        ((TextView) findViewById(R.id.tvAlertTitle)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.tvAlertBody)).setText(intent.getStringExtra("body"));
    }
}
