package fm.wars.gomoku;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import fm.wars.chessquest.R;

/**
 * Shows the activity_tourn layout and has no other behavior.
 */
public class TournActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourn);
    }
}
