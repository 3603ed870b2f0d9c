/*
 * Settings screen for the shared UserSession, covering the bot preference, privacy checkboxes, a
 * profile text and a password hint. onCreate registers as a session listener, asks for the profile
 * and shows a spinner; onConfigChanged then closes it and fills in the bot choice, hint and
 * profile. Each tap on a control sends the change through the session at once, and profile saves
 * are confirmed by onProfileUpdated. Checkbox states are read back from the session on every
 * start.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;

import fm.wars.chessquest.R;

public class SetupActivity extends TimedProgressActivity
	implements UserSession.SessionListener, ConsentManager.ConsentCallback
{
	private ProgressDialog loadingDialog;
	private RadioGroup botPrefGroup;
    private CheckBox hideStatsBox;
    private CheckBox hideWatchingBox;
	private EditText profileEdit;
	private TextView passHintView;
    private TextView numLettersView;
	
    private UserSession playerSession;

	/**
	 * Nulling the field makes later calls no-ops, so the spinner from onCreate is closed once and
	 * never shown again.
	 */
	private void dismissProgress() {
		if (loadingDialog != null)
			loadingDialog.dismiss();
		loadingDialog = null;
	}

   /**
    * A botPrefs[0] of 1, 0 or -2 selects the matching button, the same values onClickBotPref
    * sends; any other value leaves the group unchanged. The counter is 200 minus the profile
    * length, so a 50-letter profile leaves 150. With no profile, the edit box keeps its text and
    * the counter shows 200.
    */
   @Override
   public void onConfigChanged(UserSession session) {
		this.dismissProgress();

		int[] botPrefs = session.botPrefs;

		if      (botPrefs[0] ==  1)  botPrefGroup.check(R.id.radiobutton_go9_bot_like);
		else if (botPrefs[0] ==  0)  botPrefGroup.check(R.id.radiobutton_go9_bot_default);
		else if (botPrefs[0] == -2)  botPrefGroup.check(R.id.radiobutton_go9_bot_no);

		passHintView.setText(session.pass);

        int avail = 200;

        // show profile
        if (session.url != null && session.url.length() > 0) {
            avail -= session.url.length();
			profileEdit.setText(session.url);
		}

        numLettersView.setText("" + avail);
    }

	/**
	 * Only the config and profile callbacks act on this screen; the other callbacks are ignored.
	 */
	@Override
	public void onPlayedNumChanged(UserSession session) {
	}

	@Override
	public void onStatusChanged(UserSession session) {
	}

	@Override
	public void onResult() {
		// ignore
	}

	@Override
	public void onProfileUpdated(UserSession session) {
		this.dismissProgress();
		GoUtils.showAlert(this, R.string.profile_updated);
	}

    @Override
    public void onNewsChanged(UserSession session) {
		// ignore
	}

   @Override
   public void onWarning(UserSession session, String msg) {
	}

	@Override
	public void onFailure(UserSession session, String errormsg)
	{
	}

	@Override
	public void onError(UserSession session, String errormsg)
	{
	}

	@Override
	public void onAccountChanged(UserSession session)
	{
	}
	
	/**
	 * Only the newly checked button sends a change, and each choice is sent for the "chess" game
	 * type.
	 */
	public void onClickBotPref(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
		
	    if (!checked)
	        return;
		
	    // Check which radio button was clicked
	    switch(view.getId()) {
	    case R.id.radiobutton_go9_bot_default:
            this.playerSession.sendBotPref("chess", 0);
	        break;
	    case R.id.radiobutton_go9_bot_like:
            this.playerSession.sendBotPref("chess", 1);
	        break;
	    case R.id.radiobutton_go9_bot_no:
            this.playerSession.sendBotPref("chess", -2);
	        break;
	    }
	}

	/**
	 * Hiding the opponent's name requires hidden stats first: checking it without that unchecks
	 * the box again and shows an alert, while unchecking always goes through.
	 */
	public void onClickHideOpponentName(View view) {
        CheckBox b = ((CheckBox)view);
		if (b.isChecked() && !playerSession.hideOpponentStats) {
			b.setChecked(false);
			GoUtils.showAlert(this, R.string.you_can_set_hidename_after_hidestats);
			return;
		}
        playerSession.setHideOpponentName(b.isChecked());
    }

	public void onClickHideOpponentStats(View view) {
        CheckBox b = ((CheckBox)view);
        playerSession.setHideOpponentStats(b.isChecked());
    }

	public void onClickHideWatchers(View view) {
        CheckBox b = ((CheckBox)view);
        playerSession.setHideWatchers(b.isChecked());
    }

	public void onClickSendPassword(View view) {
		Intent intent = new Intent(this, QuestAuth.class);
		startActivity(intent);
	}
	
	public void onClickSetPersonalized(View view) {
		ConsentManager.getInstance().requestConsent(this, this);
	}
	
	/**
	 * The trimmed text is sent only when it has at most 200 letters; longer text is dropped
	 * without a message.
	 */
	public void onClickUpdateProfile(View view) {
		String newprofile = profileEdit.getText().toString().trim();
		if (newprofile.length() <= 200) {
			this.playerSession.updateProfile(newprofile);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

		playerSession = UserSession.getInstance();
		playerSession.initPreferences(this);
        playerSession.addListener(this);
		playerSession.sendProfileRequest();

		loadingDialog = new ProgressDialog(this, R.style.MyTheme); 
		loadingDialog.setCancelable(true);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setIndeterminate(true);
        loadingDialog.show();

		botPrefGroup = findViewById(R.id.bot_pref_select_go9);
        hideStatsBox = findViewById(R.id.hide_opponent_stats_checkbox);
        hideWatchingBox = findViewById(R.id.hide_watching_checkbox);
        passHintView = findViewById(R.id.pass);
		profileEdit = findViewById(R.id.profileEditText);
        numLettersView = findViewById(R.id.numLettersView);

        // The counter uses the untrimmed length while onClickUpdateProfile checks the trimmed one,
        // so 198 letters plus three trailing spaces show -1 yet are still accepted.
        final int LIMIT = 200;
        profileEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) { 
                    int len = s.length();
                    numLettersView.setText(Integer.toString(LIMIT-len));
                }
            });

        // for Personalized Ads
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            TextView tv = findViewById(R.id.set_personalized_label);
            Button b = findViewById(R.id.set_personalized_button);
            tv.setVisibility(View.VISIBLE);
            b.setVisibility(View.VISIBLE);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();

        if (playerSession == null) {
            playerSession = UserSession.getInstance();
        }
        // The checkboxes are refreshed from the session on each start, so changes made elsewhere
        // show when the screen returns.
        playerSession.addListener(this);
        this.hideStatsBox.setChecked(playerSession.hideOpponentStats);
        ((CheckBox) findViewById(R.id.hide_opponent_name_checkbox)).setChecked(playerSession.hideOpponentName);
        this.hideWatchingBox.setChecked(playerSession.hideWatchers);
    }
	
    @Override
    protected void onStop() {
		// The spinner closes and the listener is removed so that no session callback reaches a
		// stopped screen.
		this.dismissProgress();

		playerSession.removeListener(this);
	
		super.onStop();
    }
}
