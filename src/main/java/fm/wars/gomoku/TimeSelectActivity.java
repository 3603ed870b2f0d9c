/*
 * Lets the player start a chess game, optionally with a passphrase typed behind a checkbox. On
 * start it registers as a session listener, fills the phrase field from preferences and sets each
 * play button from the session's per-game-type "down" counts; later status changes redraw the
 * buttons. Two maps keyed by game type pair each maintenance marker with its play button. Play
 * first checks the phrase, then saves game type and phrase to preferences and opens the game
 * screen with both as extras. The listener is removed in onStop.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import fm.wars.chessquest.R;

import java.util.HashMap;
import java.util.Map;

public class TimeSelectActivity extends Activity implements UserSession.SessionListener {

    private UserSession session;

    private SharedPreferences prefs;

    private CheckBox phraseCheckBox;
    private Button advancedButton;
    private Button button5min;

    /**
     * Both maps must share the same keys, because refreshButtons walks the maintenance map and
     * looks up the play button by that key; a missing key would give a null button.
     */
    private Map<String, Button> buttonsByType, maintenanceButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_time_select);

        phraseCheckBox = findViewById(R.id.phrase_checkbox);
        advancedButton = findViewById(R.id.advanced_button);
        button5min = findViewById(R.id.button_5min);

        // The maps are filled after the findViewById calls, so they hold the inflated buttons
        // rather than null.
        buttonsByType = new HashMap<String, Button>() {{
            put("chess", button5min);
        }};

        maintenanceButtons = new HashMap<String, Button>() {{
            put("chess", (Button) findViewById(R.id.maintenance_5m));
        }};
    }

    @Override
    protected void onStart() {
        super.onStart();
        session = UserSession.getInstance();
        // Registering in onStart and removing in onStop means status callbacks only arrive while
        // the screen is visible.
        session.addListener(this);

        // prefs is first set here, so saveGameType depends on onStart having run.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String phrase = prefs.getString("phrase", "");
        EditText phraseEdit = findViewById(R.id.phrase_input);
        if (phraseEdit != null) {
            phraseEdit.setText(phrase);
        }

        refreshButtons();
    }

    @Override
    protected void onStop() {
        session.removeListener(this);
        super.onStop();
    }

    @Override
    public void onProfileUpdated(UserSession session) {}

    @Override
    public void onWarning(UserSession session, String message) {}

    @Override
    public void onError(UserSession session, String message) {}

    @Override
    public void onFailure(UserSession session, String message) {}

    @Override
    public void onAccountChanged(UserSession session) {}

    /**
     * Only status changes matter here, since they can take a game type down or bring it back.
     */
    @Override
    public void onStatusChanged(UserSession session) {
        refreshButtons();
    }

    @Override
    public void onConfigChanged(UserSession session) {}

    @Override
    public void onNewsChanged(UserSession session) {}

    @Override
    public void onPlayedNumChanged(UserSession session) {}


    public void onClickPlay(View v) {
        startGame("chess");
    }

    public void onClickMaintenance(View v) {
        GoUtils.showAlert(this, R.string.maintenance);
    }

    /**
     * A missing map, a missing entry and a zero count all mean the type is available; for example
     * down = {"chess": 1} gives true.
     */
    private boolean isGameTypeDown(String gameType) {
        Map<String, Integer> downByType = session.down;
        Integer down = downByType == null ? null : downByType.get(gameType);
        return down != null && down > 0;
    }

    private void refreshButtons() {
        for (Map.Entry<String, Button> entry : maintenanceButtons.entrySet()) {
            String gameType = entry.getKey();
            Button maintenanceButton = entry.getValue();
            boolean down = isGameTypeDown(gameType);
            maintenanceButton.setVisibility(down ? View.VISIBLE : View.INVISIBLE);
            // A down type gets 0, dimmed and disabled, and an available one gets 2, fully opaque
            // and enabled.
            updateButtonState(buttonsByType.get(gameType), down ? 0 : 2);
        }
    }

    /**
     * Counts of 1 or less dim the button and only 0 disables it, so 1 would leave it dim but still
     * clickable.
     */
    private void updateButtonState(Button button, int count) {
        if (count <= 1) {
            button.setAlpha(0.25f);
        } else {
            button.setAlpha(1.0f);
        }

        if (count == 0) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    private void startGame(String gameType) {
        // With an invalid phrase only the alert is shown and no game starts.
        if (!isPhraseValid()) {
            showPhraseRequirements();
        } else {
            saveGameType(gameType);
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("gtype", gameType);
            // savePhrase returns an empty string when the checkbox is off, so the game gets an
            // empty phrase.
            intent.putExtra("phrase", savePhrase());
            startActivity(intent);
        }
    }

    public void onClickAdvanced(View v) {
        Intent intent = new Intent(this, FriendMatchSetting.class);
        intent.putExtra("phrase", savePhrase());
        startActivity(intent);
    }

    private void showPhraseRequirements() {
        GoUtils.showAlert(this, R.string.phrase_requirements);
    }

    /**
     * With the checkbox off any text counts as valid; with it on, the trimmed text must pass
     * GoUtils.isValidName.
     */
    private boolean isPhraseValid() {
        EditText phraseEdit = findViewById(R.id.phrase_input);
        boolean isValid = true;
        if (phraseCheckBox.isChecked()) {
            String phrase = phraseEdit.getText().toString().trim();
            isValid = GoUtils.isValidName(phrase);
        }
        return isValid;
    }

    private void saveGameType(String gameType) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gtype", gameType);
        // commit writes synchronously before the game screen is launched.
        editor.commit();
    }

    private String savePhrase() {
        EditText phraseEdit = findViewById(R.id.phrase_input);
        String phrase = "";
        if (phraseCheckBox.isChecked()) {
            phrase = phraseEdit.getText().toString().trim();
            // Only a non-empty trimmed phrase is stored, so a blank entry leaves the previously
            // saved phrase in preferences.
            if (phrase != null && phrase.length() > 0) {
                // save it!
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("phrase", phrase);
                editor.commit();
            }
        }
        return phrase;
    }

    public void onClickPhraseCheckbox(View v) {
        CheckBox checkBox = (CheckBox) v;
        EditText phraseInput = findViewById(R.id.phrase_input);
        // INVISIBLE keeps the input and the advanced button's layout space, so the rest of the
        // screen does not shift when the box is toggled.
        int phraseVis = checkBox.isChecked() ? View.VISIBLE : View.INVISIBLE;
        phraseInput.setVisibility(phraseVis);
        advancedButton.setVisibility(phraseVis);
        refreshButtons();
    }
}
