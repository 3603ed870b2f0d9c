package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fm.wars.chessquest.R;

/** Jobs 7 and 9: profiles and recent games; the helpers serve the other screen tests. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
  private static final List<ActivityController<?>> started = new ArrayList<>();

  /** My page shows the record and opens its screens; the opening's rows open its ranking and games. */
  @Test
  public void myPageShowsTheRecordAndOpensItsScreens() {
    String opening = fresh("Op");
    JsonObject[] g = wonGame(opening);
    String name = g[0].get("name").getAsString();
    UserActivity user = myPage(g[0]);
    assertTrue(texts(user), texts(user).matches(".*\\| " + name + " \\| 2k \\| 1516 \\(Highest:1516\\)  \\| Rank \\d+ of \\d+ \\| 1W 0L 0D \\(1.000\\) \\| 1 wins in a row\\(best 1\\)"
        + " \\| R1516, 1W 0L 0D \\(1.000\\) \\|  \\|  \\| " + opening + " R1516 \\| 1516  \\| .*"));
    user.onClickCondition(null);
    assertTrue(dialogText().contains("Rating 1600 or more"));

    user.onClickDetails(null);
    UserDetailActivity detail = follow(user, UserDetailActivity.class);
    assertTrue(texts(detail).startsWith(name + " (Chess) | "));
    assertEquals(3, detail.getListAdapter().getCount());
    assertEquals("Total | 1516 | 1W 0L 0D (1.000) | As white | 1516 | 1W 0L 0D (1.000) | ", texts(row(detail, 0)) + texts(row(detail, 1)));

    user.onClickMiscGames(null);
    MiscGamesActivity misc = follow(user, MiscGamesActivity.class);
    assertTrue(texts(misc), texts(misc).matches(name + ": all games \\| Score: 1516 \\| Rank \\d+ of \\d+ \\| .*"));

    user.onClickOpening(null);
    KakoiListActivity openings = follow(user, KakoiListActivity.class);
    assertTrue(texts(openings).startsWith(name + " (1) | "));
    assertTrue(texts(row(openings, 0)).startsWith(opening + " | R1516, 1W 0L 0D (1.000) | "));
    // the row's buttons: the opening's ranking and its recent games
    row(openings, 0).findViewById(R.id.ranking_button).performClick();
    RankingActivity ranking = follow(openings, RankingActivity.class);
    StandIn.waitFor(() -> ranking.getListAdapter().getCount() == 2);
    assertEquals("1. | " + name + " | 1516 | ", texts(row(ranking, 0)));
    assertTrue(texts(ranking).contains("Chess " + opening + " Ranking:1-2"));
    row(openings, 0).findViewById(R.id.games_button).performClick();
    RecentGamesActivity games = follow(openings, RecentGamesActivity.class);
    StandIn.waitFor(() -> games.getListAdapter().getCount() == 1);
    assertTrue(texts(games).contains("Recent games: " + opening));

    // the tournament and (own) avatar buttons open their screens
    user.onClickTourn(null);
    follow(user, CurrentTournActivity.class);
    user.onClickAvatar(user.findViewById(R.id.profImage));
    follow(user, ListHostActivity.class);
  }

  /** An error for the signed-in user's own profile signs out with the authorization alert. */
  @Test
  public void ownProfileErrorSignsOut() {
    JsonObject u;
    try (ProtocolClient c = new ProtocolClient()) {
      u = c.register(fresh("e"));
    }
    u.addProperty("token", "stale");
    MainActivity main = home(u);
    main.onClickMyPage(null);
    follow(main, UserActivity.class);
    StandIn.waitFor(() -> UserSession.getInstance().userId == null);
    assertTrue(dialogText().contains("Sign-in failed. Please sign in again."));
    assertNull(PreferenceHolder.get().getString("token", null));
  }

  /** A player's recent games, marked won or lost for that player; one opens to replay. */
  @Test
  public void recentGamesMarkTheResultAndOpenOne() {
    JsonObject[] g = wonGame(fresh("Op"));
    UserActivity user = myPage(g[1]);
    user.onClickRecentGames(null);
    RecentGamesActivity games = follow(user, RecentGamesActivity.class);
    StandIn.waitFor(() -> games.getListAdapter().getCount() == 1);
    assertTrue(texts(games).startsWith("Recent games of " + g[1].get("name").getAsString() + " (Chess)"));
    View row = row(games, 0);
    assertTrue(texts(row), texts(row).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d \\|  \\| 7 moves  \\| "
        + g[0].get("name").getAsString() + " \\| 1500\\(2k\\) \\| \u25cb \\| " + g[1].get("name").getAsString() + " \\| 1500\\(2k\\) \\| \u00d7 \\| .*"));
    // the signed-in player lost: light blue
    assertEquals(0xffcce6ff, ((ColorDrawable) row.getBackground()).getColor());
    row.findViewById(R.id.button_watch).performClick();
    follow(games, GameActivity.class);
    String id = g[2].get("id").getAsString();
    StandIn.waitFor(() -> GameController.getInstance().hasValidGame() && GameController.getInstance().currentGame.id.equals(id));
    assertTrue(GameController.getInstance().currentGame.finished);
  }

  @After
  public void tearDown() {
    destroyAll();
  }

  // ---- helpers for the screen tests

  static void destroyAll() {
    for (int i = started.size() - 1; i >= 0; i--) {
      started.get(i).pause().stop().destroy();
    }
    started.clear();
  }

  static String fresh(String prefix) {
    return prefix + Long.toString(System.nanoTime(), 36);
  }

  /** Two fresh users play a short game that white wins by mate in the given opening: {white, black, game}. */
  static JsonObject[] wonGame(String opening) {
    try (ProtocolClient w = new ProtocolClient(); ProtocolClient b = new ProtocolClient()) {
      JsonObject uw = w.register(fresh("w")), ub = b.register(fresh("b"));
      JsonObject game = w.play(uw, b, ub, List.of("opening:" + opening), "WIN:MATE",
          "e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6", "h5f7");
      return new JsonObject[] {uw, ub, game};
    }
  }

  /**
   * Starts the app as a user does, signed in as u (null: signed out). The session gets this
   * test's preferences, as a fresh start of the app would.
   */
  static MainActivity home(JsonObject u) {
    StandIn.server();
    Application app = RuntimeEnvironment.getApplication();
    UserSession session = UserSession.getInstance();
    PreferenceHolder.reset(session, app);
    session.clearCredentials();
    if (u != null) {
      MainActivity.storeCredentials(app, u.get("id").getAsString(), u.get("name").getAsString(), u.get("token").getAsString());
    }
    return start(Robolectric.buildActivity(MainActivity.class));
  }

  static UserActivity myPage(JsonObject u) {
    MainActivity main = home(u);
    main.onClickMyPage(null);
    UserActivity user = follow(main, UserActivity.class);
    StandIn.waitFor(() -> user.findViewById(R.id.content).getVisibility() == View.VISIBLE);
    return user;
  }

  /** Starts the activity that from started last, with its intent; the activities are destroyed after the test. */
  static <T extends Activity> T follow(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return start(Robolectric.buildActivity(type, intent));
  }

  static <T extends Activity> T start(ActivityController<T> controller) {
    started.add(controller);
    return controller.setup().get();
  }

  /** The controller of an activity that start or follow began. */
  static ActivityController<?> controller(Activity activity) {
    for (ActivityController<?> c : started) {
      if (c.get() == activity) {
        return c;
      }
    }
    throw new AssertionError(activity + " was not started here");
  }

  static View row(ListActivity activity, int position) {
    return activity.getListAdapter().getView(position, null, activity.getListView());
  }

  static String texts(Activity activity) {
    return MainActivityTest.texts(activity.getWindow().getDecorView());
  }

  static String texts(View view) {
    return MainActivityTest.texts(view);
  }

  static String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog == null ? "" : MainActivityTest.texts(dialog.getWindow().getDecorView());
  }

  /** Taps the dialog's positive button; the click reaches its listener through the main looper. */
  static void clickOk(Dialog dialog) {
    ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** UserSession keeps the preferences of the JVM's first app; each test gives it its own. */
  static final class PreferenceHolder {
    static void reset(UserSession session, Application app) {
      try {
        Field prefs = UserSession.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(session, null);
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
      session.initPreferences(app);
    }

    static SharedPreferences get() {
      return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
  }
}
