/*
 * Drives the chess ranking, total ranking and player search screens under Robolectric against the
 * StandIn server, with users and games created over ProtocolClient connections. Each test starts
 * the app through ProfileScreensTest helpers that record every ActivityController in one shared
 * list. follow reads the intent the previous screen fired and starts that screen, so each screen
 * step needs the click that launches it first. Server answers arrive asynchronously and are polled
 * with StandIn.waitFor, and the paging state is read from RankingRepository.instance().current.
 * tearDown destroys every recorded screen, so the next test starts with none open.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.ProfileScreensTest.controller;
import static fm.wars.gomoku.ProfileScreensTest.dialogText;
import static fm.wars.gomoku.ProfileScreensTest.follow;
import static fm.wars.gomoku.ProfileScreensTest.fresh;
import static fm.wars.gomoku.ProfileScreensTest.row;
import static fm.wars.gomoku.ProfileScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fm.wars.chessquest.R;

/** Jobs 8 and 11: rankings and the player search. */
@RunWith(RobolectricTestRunner.class)
public class RankingSearchTest {

  /** The game type's ranking and the total ranking page forward and back and open a player. */
  @Test
  public void rankingsPageAndOpenAPlayer() {
    // Each round adds a won game between two fresh users and repeats until rankedPlayers exceeds
    // 20, so a full first page of 20 rows and a second page both exist for the paging checks.
    JsonObject[] g;
    do {
      g = ProfileScreensTest.wonGame(fresh("Op"));
    } while (rankedPlayers() <= 20);
    UserActivity user = ProfileScreensTest.myPage(g[0]);
    user.onClickRanking(null);
    RankingActivity ranking = follow(user, RankingActivity.class);
    // On page 0 the first and prev buttons are disabled, and next is enabled because more than 20
    // players are ranked.
    StandIn.waitFor(() -> ranking.getListAdapter().getCount() == 20);
    assertTrue(texts(ranking).contains("Chess Ranking:1-20"));
    assertFalse(enabled(ranking, R.id.first_button) || enabled(ranking, R.id.prev_button));
    assertTrue(enabled(ranking, R.id.next_button));
    ranking.onClickNext(null);
    // Paging is answered asynchronously, so the test waits on the repository's page number before
    // reading rows.
    StandIn.waitFor(() -> RankingRepository.instance().current.page == 1);
    // Ranks run on across pages: with 20 rows per page, page 1 starts at rank 20 + 1 = 21.
    assertTrue(texts(row(ranking, 0)).startsWith("21. | "));
    assertTrue(enabled(ranking, R.id.first_button) && enabled(ranking, R.id.prev_button));
    ranking.onClickFirst(null);
    StandIn.waitFor(() -> RankingRepository.instance().current.page == 0);
    // The top row's name is kept; tapping its name view opens that player's UserActivity, which
    // must show the same name.
    View first = row(ranking, 0);
    String name = ((TextView) first.findViewById(R.id.name)).getText().toString();
    first.findViewById(R.id.name).performClick();
    UserActivity top = follow(ranking, UserActivity.class);
    StandIn.waitFor(() -> top.findViewById(R.id.content).getVisibility() == View.VISIBLE);
    assertEquals(name, ((TextView) top.findViewById(R.id.name)).getText().toString());

    // user is still the own profile from myPage; its misc games screen reaches the total ranking
    // through the position button.
    user.onClickMiscGames(null);
    MiscGamesActivity misc = follow(user, MiscGamesActivity.class);
    misc.onClickPosition(null);
    TotalRankingActivity total = follow(misc, TotalRankingActivity.class);
    // Both ranking screens read RankingRepository, so the wait also requires gtype "total" to rule
    // out the chess list left from the first screen.
    StandIn.waitFor(() -> total.getListAdapter().getCount() == 20 && "total".equals(RankingRepository.instance().current.gtype));
    assertTrue(texts(row(total, 0)).startsWith("1. | " + name + " | "));
    total.onClickNext(null);
    StandIn.waitFor(() -> RankingRepository.instance().current.page == 1);
    assertTrue(texts(row(total, 0)).startsWith("21. | ") && enabled(total, R.id.prev_button));
    total.onClickPrev(null);
    ActivityController<?> totalScreen = controller(total);
    totalScreen.pause().stop(); // the first page comes while the screen is away
    StandIn.waitFor(() -> RankingRepository.instance().current.page == 0);
    // After restart and resume, next must still reach the server and move the list to page 1.
    totalScreen.restart().resume();
    total.onClickNext(null); // and its buttons still work on return
    StandIn.waitFor(() -> RankingRepository.instance().current.page == 1);
    View row = row(total, 0);
    row.performClick();
    // The profile opened from a row gets the row's player name in lower case as its id extra.
    String id = follow(total, UserActivity.class).getIntent().getStringExtra("id");
    assertEquals(((TextView) row.findViewById(R.id.player_name)).getText().toString().toLowerCase(), id);
  }

  /** Players found by name prefix, with the alerts, the counts and the search history. */
  @Test
  public void searchFindsPlayersByPrefixAndKeepsTheHistory() {
    // two ranked players for the ranking opened from a result
    ProfileScreensTest.wonGame(fresh("Op"));
    // The prefix is new on each run, so the ten names prefix + "Q0" to "Q9" are the only players
    // that match it.
    String prefix = fresh("s");
    try (ProtocolClient c = new ProtocolClient()) {
      for (int i = 0; i < 10; i++) {
        c.register(prefix + "Q" + i);
      }
    }
    MainActivity main = ProfileScreensTest.home(null);
    main.onClickSearch(null);
    SearchActivity search = follow(main, SearchActivity.class);
    EditText input = search.findViewById(R.id.name_input);
    TextView label = search.findViewById(R.id.toomany_label);
    for (String bad : new String[] {" ", "a b"}) {
      input.setText(bad);
      search.onClickSearch(input);
      assertTrue(dialogText().contains("Type the start of a name"));
    }
    // prefix + "z" matches none of the ten names, which gives the no-players label.
    input.setText(prefix + "z");
    search.onClickSearch(input);
    StandIn.waitFor(() -> label.getText().toString().equals("No players found."));
    // The bare prefix matches all ten names and gives the many-players label.
    input.setText(prefix);
    search.onClickSearch(input);
    StandIn.waitFor(() -> label.getText().toString().equals("Many players found. Type more letters."));
    // The spaces around the name are trimmed and the case differs from the registered names, yet
    // exactly one row, prefix + "Q3", is found and the label clears.
    input.setText(" " + prefix + "q3 ");
    search.onClickSearch(input);
    StandIn.waitFor(() -> search.getListAdapter().getCount() == 1);
    assertEquals("", label.getText().toString());
    row(search, 0).findViewById(R.id.player_name).performClick();
    UserActivity user = follow(search, UserActivity.class);
    // The id extra is the lower-case name, while the history at the end keeps prefix + "Q3" as
    // registered.
    assertEquals(prefix + "q3", user.getIntent().getStringExtra("id"));
    // the ranking opened from there leaves the stopped search's results as they were
    ActivityController<?> searchScreen = controller(search);
    searchScreen.pause().stop();
    user.onClickRanking(null);
    RankingActivity ranking = follow(user, RankingActivity.class);
    // At least two rows come from the two players of the won game made at the start.
    StandIn.waitFor(() -> ranking.getListAdapter().getCount() >= 2);
    searchScreen.restart().resume();
    assertEquals(1, search.getListAdapter().getCount());
    assertEquals("", label.getText().toString());
    input.setText(prefix);
    search.onClickSearch(input);
    StandIn.waitFor(() -> search.getListAdapter().getCount() == 10);
    // Four searches were typed, yet the history lists one entry: the player opened from the
    // results.
    search.onClickHistory(null);
    assertEquals(1, search.getListAdapter().getCount());
    assertEquals(prefix + "Q3", search.getListAdapter().getItem(0));
  }

  @After
  public void tearDown() {
    // destroyAll pauses, stops and destroys the recorded controllers, newest first, and empties
    // the shared list.
    ProfileScreensTest.destroyAll();
  }

  private static boolean enabled(android.app.Activity activity, int id) {
    return activity.findViewById(id).isEnabled();
  }

  /**
   * Opens its own connection, asks for page 0 of the chess list and returns the answer's total
   * field; the connection closes when the try block ends.
   */
  private static int rankedPlayers() {
    try (ProtocolClient c = new ProtocolClient()) {
      c.send("fwAKw", Map.of("gtype", "chess", "page", 0));
      return c.await("fwAKw").get("total").getAsInt();
    }
  }
}
