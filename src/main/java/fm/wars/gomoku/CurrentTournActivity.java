/*
 * Shows the activity_current_tourn layout and nothing else; it holds no state and handles no
 * events.
 */
package fm.wars.gomoku;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import fm.wars.chessquest.R;

public class CurrentTournActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_tourn);
    }
}
