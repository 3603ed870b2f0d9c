/*
 * Exercises SetupActivity with the app started through SignUpLoginTest.home. One test signs up a
 * fresh user, changes the bot preference and the profile text, sends them, and checks that a
 * second SetupActivity loads them back. The other checks that names can be hidden only after stats
 * are, and that all three hide checkboxes come back checked in a new activity. Messages are read
 * with SignUpLoginTest.message, and each test destroys its own controllers, newest first.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fm.wars.chessquest.R;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
  /** The profile fills the screen; the bot preference and profile text reach the server. */
  @Test
  public void loadsTheProfileAndSendsTheSettings() {
    ActivityController<MainActivity> home = SignUpLoginTest.home();
    SignUpLoginTest.signUp(SignUpLoginTest.newName());
    ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
    SetupActivity a = c.get();
    // The pass field fills only once the profile has come from the server.
    StandIn.waitFor(() -> ((TextView) a.findViewById(R.id.pass)).getText().length() > 0);
    assertTrue(((RadioButton) a.findViewById(R.id.radiobutton_go9_bot_default)).isChecked());
    // With an empty profile text, 200 characters are left.
    assertEquals("200", ((TextView) a.findViewById(R.id.numLettersView)).getText().toString());
    a.findViewById(R.id.radiobutton_go9_bot_like).performClick();
    ((EditText) a.findViewById(R.id.profileEditText)).setText("Plays the Sicilian");
    // the screen still hears the server after it was stopped and started again
    c.pause().stop().restart().resume();
    a.onClickUpdateProfile(null);
    StandIn.waitFor(() -> SignUpLoginTest.message().equals(a.getString(R.string.profile_updated)));
    c.pause().stop().destroy();

    // A new activity has to load the saved settings back from the server.
    c = Robolectric.buildActivity(SetupActivity.class).setup();
    SetupActivity b = c.get();
    EditText profile = b.findViewById(R.id.profileEditText);
    StandIn.waitFor(() -> profile.getText().toString().equals("Plays the Sicilian"));
    assertTrue(((RadioButton) b.findViewById(R.id.radiobutton_go9_bot_like)).isChecked());
    // "Plays the Sicilian" has 18 characters, so 200 - 18 = 182 are left.
    assertEquals("182", ((TextView) b.findViewById(R.id.numLettersView)).getText().toString());
    c.pause().stop().destroy();
    home.pause().stop().destroy();
  }

  /** Names can be hidden only once stats are; the hide options come back after a restart. */
  @Test
  public void hideOptionsSurviveARestart() {
    ActivityController<MainActivity> home = SignUpLoginTest.home();
    UserSession session = UserSession.getInstance();
    // All three flags are cleared first because UserSession is shared across tests; with stats
    // shown, the click on the name box is refused and a message explains why.
    session.setHideOpponentStats(false);
    session.setHideOpponentName(false);
    session.setHideWatchers(false);
    ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
    SetupActivity a = c.get();
    CheckBox name = a.findViewById(R.id.hide_opponent_name_checkbox);
    name.performClick();
    assertFalse(name.isChecked() || session.hideOpponentName);
    assertEquals(a.getString(R.string.you_can_set_hidename_after_hidestats), SignUpLoginTest.message());
    // Once stats are hidden, the same click on the name box is accepted, and watchers are hidden
    // too.
    a.findViewById(R.id.hide_opponent_stats_checkbox).performClick();
    name.performClick();
    a.findViewById(R.id.hide_watching_checkbox).performClick();
    c.pause().stop().destroy();

    // The new activity reads the flags back, and all three boxes are checked.
    c = Robolectric.buildActivity(SetupActivity.class).setup();
    for (int id : new int[] {R.id.hide_opponent_stats_checkbox, R.id.hide_opponent_name_checkbox, R.id.hide_watching_checkbox}) {
      assertTrue(((CheckBox) c.get().findViewById(id)).isChecked());
    }
    c.pause().stop().destroy();
    home.pause().stop().destroy();
  }
}
