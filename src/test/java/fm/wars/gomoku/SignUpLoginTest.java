package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fm.wars.chessquest.R;

@RunWith(RobolectricTestRunner.class)
public class SignUpLoginTest {
  /** Sign up, read the password in the settings, log in with it on a second install. */
  @Test
  public void signsUpAndLogsInWithThePasswordOnASecondInstall() {
    String name = newName();
    ActivityController<MainActivity> home = home();
    signUp(name);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    assertEquals(name.toLowerCase(), sp.getString("userId", null));
    assertEquals(name, sp.getString("userName", null));
    String token = sp.getString("token", "");
    assertTrue(token.length() > 0);

    ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
    TextView hint = setup.get().findViewById(R.id.pass);
    StandIn.waitFor(() -> hint.getText().length() > 0);
    String pass = hint.getText().toString();
    setup.pause().stop().destroy();

    // A second install: nothing stored, nobody signed in.
    sp.edit().clear().commit();
    UserSession.getInstance().clearCredentials();
    ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
    ((EditText) login.get().findViewById(R.id.pass_input)).setText(pass);
    login.get().onClickLogin(null);
    StandIn.waitFor(login.get()::isFinishing);
    assertEquals(name.toLowerCase(), sp.getString("userId", null));
    assertEquals(token, sp.getString("token", null));
    login.pause().stop().destroy();
    home.pause().stop().destroy();
  }

  /**
   * An invalid or taken name and a wrong password are refused with a message; a profile request
   * refused for the signed-in user signs the user out.
   */
  @Test
  public void refusesBadNamesAndPasswordsAndSignsOutOnARefusedToken() {
    String taken = newName();
    ActivityController<MainActivity> home = home();
    signUp(taken);
    ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
    LoginActivity a = c.get();
    EditText nameInput = a.findViewById(R.id.name_input);
    nameInput.setText("bad name");
    a.onClickRegister(null);
    assertEquals(a.getString(R.string.name_requirements), message());
    nameInput.setText(taken);
    a.onClickRegister(null);
    StandIn.waitFor(() -> message().contains(taken));
    ((EditText) a.findViewById(R.id.pass_input)).setText("wrong");
    a.onClickLogin(null);
    StandIn.waitFor(() -> message().equals("wrong password"));
    assertFalse(a.isFinishing());

    UserSession session = UserSession.getInstance();
    // The server no longer accepts the token the app holds.
    session.setCredentials(null, null, "stale", true);
    session.sendProfileRequest();
    StandIn.waitFor(() -> !session.isLoggedIn());
    c.pause().stop().destroy();
    home.pause().stop().destroy();
  }

  /**
   * The home screen stays open under the others, as in the app, and holds the connection while
   * they come and go.
   */
  static ActivityController<MainActivity> home() {
    StandIn.server();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static String newName() {
    String s = Long.toString(System.nanoTime(), 36);
    return "U" + s.substring(s.length() - 7);
  }

  /** Signs up through the login screen, which stores the credentials and closes. */
  static void signUp(String name) {
    ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
    ((EditText) c.get().findViewById(R.id.name_input)).setText(name);
    c.get().onClickRegister(null);
    StandIn.waitFor(c.get()::isFinishing);
    c.pause().stop().destroy();
  }

  static String message() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
  }
}
