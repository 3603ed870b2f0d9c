/*
 * Reads a name or password and passes it to the shared session, listening to it only while the
 * screen is started. The session answers through the listener methods: a changed account is stored
 * as credentials and closes the screen, while failure, warning and error messages appear in alerts
 * titled with the app name. The other session events are ignored.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import fm.wars.chessquest.R;

/**
 * Sign up with a name, log in with a password, or open the web sign-in. A new account closes
 * this screen.
 */
public class LoginActivity extends SessionActivity implements UserSession.SessionListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with removeListener in onStop, so session answers only reach a visible screen.
    session.addListener(this);
  }

  @Override
  protected void onStop() {
    // Removed before super.onStop so no callback arrives while the activity is stopping.
    session.removeListener(this);
    super.onStop();
  }

  public void onClickRegister(View view) {
    // Leading and trailing spaces are dropped before the name is checked.
    String name = ((EditText) findViewById(R.id.name_input)).getText().toString().trim();
    if (GoUtils.isValidName(name)) {
      // The locale comes from a string resource, so it follows the app's language resources.
      session.register(name, getString(R.string.locale));
    } else {
      GoUtils.showAlert(this, R.string.name_requirements);
    }
  }

  public void onClickLogin(View view) {
    String pass = ((EditText) findViewById(R.id.pass_input)).getText().toString().trim();
    session.loginWithPass(pass);
  }

  public void onClickWebLogin(View view) {
    startActivity(new Intent(this, QuestAuth.class));
  }

  @Override
  public void onAccountChanged(UserSession session) {
    // Stored before finish so the next MainActivity.onCreate restores this account from the same
    // keys.
    MainActivity.storeCredentials(this, session.userId, session.name, session.token);
    finish();
  }

  /**
   * A register result with no error also arrives here, with a null message.
   */
  @Override
  public void onFailure(UserSession session, String message) {
    // A null message means no error, so no alert is shown.
    if (message != null) {
      GoUtils.showAlertWithTitle(this, R.string.app_name, message);
    }
  }

  @Override
  public void onWarning(UserSession session, String message) {
    GoUtils.showAlertWithTitle(this, R.string.app_name, message);
  }

  @Override
  public void onError(UserSession session, String message) {
    GoUtils.showAlertWithTitle(this, R.string.app_name, message);
  }

  @Override
  public void onStatusChanged(UserSession session) {}

  @Override
  public void onNewsChanged(UserSession session) {}

  @Override
  public void onConfigChanged(UserSession session) {}

  @Override
  public void onProfileUpdated(UserSession session) {}

  @Override
  public void onPlayedNumChanged(UserSession session) {}
}
