/*
 * AppCompat base activity locked to portrait that keeps a FirebaseAnalytics instance and a hidden,
 * cancellable spinner dialog, dismissing the dialog in onStop. startPolling runs a Timer that
 * fires a TimedToastTask at once and then every 4000 ms, and each task posts to a Handler that
 * calls back showToast with the same string id until stopPolling cancels the timer. The options
 * menu offers a go-to-top item that returns to MainActivity.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import fm.wars.chessquest.R;

import java.util.Timer;

public class TimedProgressActivity extends AppCompatActivity {

    protected FirebaseAnalytics analytics;
    protected ProgressDialog progressDialog;

    protected void showToast(int stringId) {
        Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Cancels any running timer first so only one polls at a time; the Handler binds to the
     * calling thread's Looper, so call this on the UI thread.
     */
    protected void startPolling(int stringId, long delayMillis) {
        stopPolling();
        Handler handler = new Handler();
        pollTimer = new Timer(false);
        pollTimer.scheduleAtFixedRate(new TimedToastTask(this, handler, stringId), 0, 4000);
    }

    /**
     * Safe to call repeatedly: with no timer it returns at once; toasts already posted still show.
     */
    protected void stopPolling() {
        if (pollTimer == null) {
            return;
        }
        pollTimer.cancel();
        pollTimer = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is built, so the activity stays portrait from creation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        analytics = FirebaseAnalytics.getInstance(this);

        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_go_to_top:
                // CLEAR_TOP finishes the activities above an existing MainActivity and brings it
                // forward.
                Intent intent = new Intent(this, MainActivity.class);
                // Clear the activities above MainActivity from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        // Dismissed on stop so the dialog does not stay attached to an activity that is no longer
        // visible.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    private Timer pollTimer;

}
