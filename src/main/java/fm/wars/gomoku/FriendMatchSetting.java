/*
 * Shows the friend-match setup screen, where the user enters a shared phrase and picks a starting
 * time and a per-move increment on two seek bars. onStart loads the saved phrase and slider
 * positions from the default shared preferences, clamps them, and fills in the labels. The seek
 * bar listeners then keep each label in step with its table. When Play is pressed, startGame
 * checks the phrase, saves the phrase and both slider indexes, and opens GameActivity with the
 * time control converted to seconds. The session listener is registered in onStart and removed in
 * onStop, and none of its callbacks changes this screen.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fm.wars.chessquest.R;
import fm.wars.gomoku.UserSession.SessionListener;

/** 
 * The activity to show friend match choices
 * It uses the following preferences:
 * gtype       string
 * phrase : string
 * advancedMochi : int
 * advancedFischer : int
 */
public class FriendMatchSetting extends AppCompatActivity implements SessionListener {
    /**
     * Each seek bar's progress is an index into one of these tables, not the value itself: index
     * 10 of the minutes table is 15 minutes, while the increments table maps each index to the
     * same number.
     */
    static int[] MOCHI_MINUTES = { 1,2,3,4,5,6,7,8,9,10,15,20 };
    static int[] FISCHER_INCREMENTS = { 0,1,2,3,4,5,6,7,8,9,10 };

    /**
     * Assigned in onStart, so onClickPlay can only use it after the activity has started.
     */
    SharedPreferences prefs;    
    EditText phraseInput;
    SeekBar mochiBar;
    SeekBar fischerBar;
    TextView mochiLabel;
    TextView fischerLabel;
    /**
     * Kept so that onStop removes the same listener registration that onStart added.
     */
    UserSession session;    
    
    private void showPhraseRequirements() {
        GoUtils.showAlert(this, R.string.phrase_requirements);        
    }    
    
    /**
     * Trims the text, then requires ASCII letters and digits only, with a length of 2 to 8. For
     * example, "ab12" passes, while "a", "abc-1" and "abcdefghi" fail. An empty field fails the
     * pattern, because "+" needs at least one character.
     */
    private boolean isPhraseValid() {
        String phrase = phraseInput.getText().toString().trim();
        
        if (!phrase.matches("[0-9a-zA-Z]+") || phrase.length() < 2 || phrase.length() > 8) {
            return false;
        }
        return true;
    }
    
    private void startGame(String gtype, String rule) {
        String phraseError = getPhraseError(gtype);
        if (phraseError.length() > 0) {
            GoUtils.showAlertWithTitle(this, 0, phraseError);
            return;            
        }
        // An invalid phrase shows the requirements alert and returns before anything is saved or
        // started.
        if (!isPhraseValid()) {
            showPhraseRequirements();
            return;
        }
        else {
            // Save the phrase and the time settings
            String phrase = phraseInput.getText().toString().trim();            
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("phrase", phrase);
            
            // Progress is always a valid index, because onCreate sets each bar's maximum to its
            // table length minus one.
            int mochiMinutes = MOCHI_MINUTES[mochiBar.getProgress()];
            int fischerIncrement = FISCHER_INCREMENTS[fischerBar.getProgress()];            
            // Stores the indexes, not the minutes or seconds, because onStart reads them back as
            // slider positions.
            editor.putInt("advancedMochi", mochiBar.getProgress());
            editor.putInt("advancedFischer", fischerBar.getProgress());            
            // commit writes synchronously, so the new values are stored before the game screen is
            // opened.
            editor.commit();
            
            // Start the friend match with the chosen time control
            Intent intent = new Intent(this, fm.wars.gomoku.GameActivity.class);
            intent.putExtra("gtype", gtype);
            intent.putExtra("rule", rule);
            intent.putExtra("phrase", phrase);
            // Converts minutes to seconds: slider index 10 gives 15 minutes, which is sent as 900.
            intent.putExtra("customTcb", mochiMinutes*60);
            intent.putExtra("customTci", fischerIncrement);
            startActivity(intent);            
            return;
        }
    }

    public void onClickHelp(View v) {
        GoUtils.showAlert(this, R.string.about_friend_match_advanced_settings);        
    }
    
    /**
     * Records "chess" as the game type in the preferences, then starts the match with an empty
     * rule string.
     */
    public void onClickPlay(View v) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gtype", "chess");
        editor.commit();
        startGame("chess", "");        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_match_setting);
        phraseInput = findViewById(R.id.phrase_input);
        mochiBar = findViewById(R.id.mochi_bar);
        fischerBar = findViewById(R.id.fischer_bar);
        mochiLabel = findViewById(R.id.mochi_label);
        fischerLabel = findViewById(R.id.fischer_label);        
        
        // This phrase is only temporary, because onStart runs next and replaces the field's text
        // with the saved preference.
        Intent intent = getIntent();
        String phrase = intent.getStringExtra("phrase");
        phraseInput.setText(phrase);
        

        // Limits the progress range to 0 through 11, so every value the listener receives is a
        // valid index into MOCHI_MINUTES.
        mochiBar.setMax(MOCHI_MINUTES.length-1);        
        mochiBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the label on every change, including changes made by setProgress. For
                // example, progress 11 shows 20 minutes.
                mochiLabel.setText(String.format(getString(R.string.mochi_format), MOCHI_MINUTES[progress]));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        fischerBar.setMax(FISCHER_INCREMENTS.length-1);
        fischerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fischerLabel.setText(String.format(getString(R.string.fischer_format), FISCHER_INCREMENTS[progress]));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener added here stays registered until onStop removes it.
        session = UserSession.getInstance();
        session.addListener(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Runs after onCreate on every start, so the saved phrase replaces whatever text the field
        // holds. An empty string is used when no phrase has been saved.
        String phrase = prefs.getString("phrase", "");
        phraseInput.setText(phrase);
        
        // Defaults to index 10, which is 15 minutes, and is then clamped into the table range: a
        // stored 14 becomes 11 (20 minutes), and a stored -1 becomes 0.
        int mochi = prefs.getInt("advancedMochi", 10);
        mochi = Math.max(0, mochi);
        mochi = Math.min(MOCHI_MINUTES.length-1,  mochi);
        
        int fischer = prefs.getInt("advancedFischer", 0);
        fischer = Math.max(0,  fischer);
        fischer = Math.min(FISCHER_INCREMENTS.length-1, fischer);
        
        mochiBar.setProgress(mochi);
        fischerBar.setProgress(fischer);
        // The labels are set directly because setProgress does not call the listener when the
        // position is already at that value.
        mochiLabel.setText(String.format(getString(R.string.mochi_format), MOCHI_MINUTES[mochi]));
        fischerLabel.setText(String.format(getString(R.string.fischer_format), FISCHER_INCREMENTS[fischer]));        
    }

    @Override
    protected void onStop() {
        session.removeListener(this);
        super.onStop();
    }
    
    private String getPhraseError(String gtype) {
        return "";
    }

    /**
     * Session events arrive between onStart and onStop, but every one of these handlers is empty.
     */
    @Override
    public void onPlayedNumChanged(UserSession session) { }

    @Override
    public void onStatusChanged(UserSession session) { }

    @Override
    public void onNewsChanged(UserSession session) { }

    @Override
    public void onWarning(UserSession session, String error) { }

    @Override
    public void onConfigChanged(UserSession session) { }

    @Override
    public void onFailure(UserSession session, String error) { }

    @Override
    public void onProfileUpdated(UserSession session) { }
    
    @Override
    public void onError(UserSession session, String error) { }
    
    @Override
    public void onAccountChanged(UserSession session) { }
}
