/*
 * Drives the app against the shared test server. Protocol clients register users and play games,
 * then the app watches and replays them. The first test creates 26 games, one more than a list
 * page holds, and pages to the end of the live list. It opens the game added last, then pushes
 * moves and watcher joins and leaves, and checks the watch screen follows them. The second test
 * opens a resigned game from the recent-games screen. It checks the result, steps through the
 * moves, and plays an edit line that ends in a promotion. Afterwards it checks that leaving edit
 * mode restores the recorded position.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.GameJobsTest.board;
import static fm.wars.gomoku.GameJobsTest.home;
import static fm.wars.gomoku.GameJobsTest.name;
import static fm.wars.gomoku.GameJobsTest.pieceOn;
import static fm.wars.gomoku.GameJobsTest.tap;
import static fm.wars.gomoku.GameJobsTest.text;
import static fm.wars.gomoku.ProfileScreensTest.follow;
import static fm.wars.gomoku.ProfileScreensTest.fresh;
import static fm.wars.gomoku.ProfileScreensTest.row;
import static fm.wars.gomoku.ProfileScreensTest.start;
import static fm.wars.gomoku.ProfileScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import fm.wars.chessquest.R;

/** Jobs 5 and 6: watching a live game from the games list, replaying and studying a finished one. */
@RunWith(RobolectricTestRunner.class)
public class WatchReplayTest {
  /** The live games come by page; one opens in the watch layout and follows moves and watchers. */
  @Test
  public void watchesALiveGameFromTheListPages() {
    // All three clients close when the try block ends. The games they made stay on the server,
    // which is shared by every test in the JVM.
    try (ProtocolClient w = new ProtocolClient(); ProtocolClient b = new ProtocolClient(); ProtocolClient other = new ProtocolClient()) {
      // more live games than a page holds (25); the one started last comes last, still without a move
      String[] opening = {"e2e4", "e7e5", "g1f3", "b8c6", "f1c4"};
      JsonObject uw = null, ub = null;
      String id = null;
      // Each pass registers a new pair of users, so every game has its own players. After the
      // loop, uw, ub and id hold the pair and game from the last pass.
      for (int i = 0; i < 26; i++) {
        uw = w.register(fresh("w"));
        ub = b.register(fresh("b"));
        id = w.play(uw, b, ub, null, null, i < 25 ? opening : new String[0]).get("id").getAsString();
      }
      MainActivity main = home(null);
      main.onClickWatch(null);
      GamesListActivity list = follow(main, GamesListActivity.class);
      StandIn.waitFor(() -> list.getListAdapter().getCount() == 25);
      // The first number on num_playing is halved to get the live game count, so it counts two per
      // game. Games left unfinished by other tests add to it, which is why the count is read
      // rather than assumed to be 26.
      int live = Integer.parseInt(text(list, R.id.num_playing).split(" ")[0]) / 2;
      // Ceiling division by the page size. For example, live = 26 gives (26 + 24) / 25 = 2 pages,
      // and the last page holds 26 - 25 = 1 row.
      int pages = (live + 24) / 25;
      assertTrue(list.findViewById(R.id.next_button).isEnabled());
      list.onClickLastPage(null);
      StandIn.waitFor(() -> list.getListAdapter().getCount() == live - 25 * (pages - 1));
      assertEquals("" + pages, text(list, R.id.page));
      // The last row of the last page is the game started last, because the live list keeps games
      // in the order they were created.
      View last = row(list, live - 25 * (pages - 1) - 1);
      assertTrue(texts(last), texts(last).contains("| 0 moves | " + name(uw) + " | 1500(2k) | " + name(ub) + " | "));
      last.findViewById(R.id.button_watch).performClick();

      // the board shows under the start dialog
      GameActivity a = follow(list, GameActivity.class);
      // board(a) is called for what it checks, before any move arrives; its result is not kept.
      board(a);
      assertTrue(text(a, R.id.player0_name).startsWith(name(uw)));
      // `other` has signed in as nobody, so it counts as a watcher alongside the app. That makes
      // two.
      other.send("JlMA", Map.of("id", id));
      StandIn.waitFor(() -> text(a, R.id.status).equals("2 watching"));
      // Even plies go to white's client with white's user, odd plies to black's. The loop index is
      // passed as the ply number.
      for (int i = 0; i < opening.length; i++) {
        (i % 2 == 0 ? w : b).move(id, i % 2 == 0 ? uw : ub, i, opening[i], null, null);
      }
      // The notation shows the count of moves made and the last move. After five plies it reads
      // "5. f1c4".
      StandIn.waitFor(() -> text(a, R.id.move_notation).equals("5. f1c4"));
      other.send("JlMAFwDIa", Map.of("id", id));
      StandIn.waitFor(() -> text(a, R.id.status).equals("1 watching"));
      // Ply 5 falls to black, so b sends it.
      b.move(id, ub, 5, "g8f6", null, null);
      StandIn.waitFor(() -> text(a, R.id.move_notation).equals("6. g8f6"));
      // The board, not only the notation, takes black's sixth move.
      assertEquals(10, pieceOn(board(a), "f6"));
    }
  }

  /**
   * A finished game from a player's recent games: the result, then move navigation, the
   * opening, and the edit mode, where a pawn reaching the last rank asks for the promotion.
   */
  @Test
  public void replaysAFinishedGameWithNavigationOpeningAndEdits() {
    // uw and ub are declared outside the try so they stay usable after both clients close.
    JsonObject uw, ub;
    try (ProtocolClient w = new ProtocolClient(); ProtocolClient b = new ProtocolClient()) {
      uw = w.register(fresh("w"));
      ub = b.register(fresh("b"));
      String id = w.play(uw, b, ub, null, null, "e2e4", "d7d5", "e4d5", "c7c6", "d5c6", "g8f6", "c6b7").get("id").getAsString();
      // After seven plies, ply 7 is black's turn. A LOSE status from the side to move ends the
      // game for the other side, so white wins.
      b.move(id, ub, 7, null, "LOSE:RESIGN", null);
    }
    home(null);
    Intent recent = new Intent(RuntimeEnvironment.getApplication(), RecentGamesActivity.class)
        .putExtra("gtype", "chess").putExtra("id", uw.get("id").getAsString()).putExtra("name", name(uw));
    RecentGamesActivity games = start(Robolectric.buildActivity(RecentGamesActivity.class, recent));
    StandIn.waitFor(() -> games.getListAdapter().getCount() == 1);
    row(games, 0).findViewById(R.id.button_watch).performClick();
    GameActivity a = follow(games, GameActivity.class);
    // result_str is looked up until it exists, since it appears only once the finished game has
    // loaded.
    StandIn.waitFor(() -> a.findViewById(R.id.result_str) != null);
    assertEquals("White wins by resignation", text(a, R.id.result_str));

    a.onClickCloseResult(null);
    BoardView board = board(a);
    // There are eight records, the last being the resignation, which has no move and so shows as
    // "--".
    assertEquals("8. --", text(a, R.id.move_notation));
    a.kifGoFirst(null);
    assertEquals("0. --", text(a, R.id.move_notation));
    // At ply 0 there is nothing before, so the previous-move button is disabled.
    assertFalse(a.findViewById(R.id.kif_prev).isEnabled());
    assertEquals(1, pieceOn(board, "e2"));
    a.kifGoNext(null);
    assertEquals("1. e2e4", text(a, R.id.move_notation));
    assertEquals(1, pieceOn(board, "e4"));
    a.kifGoLast(null);
    assertFalse(a.findViewById(R.id.kif_next).isEnabled());
    // Going back one step from the end lands on white's last real move, c6b7, with the pawn on b7.
    a.kifGoPrev(null);
    assertEquals("7. c6b7", text(a, R.id.move_notation));
    assertEquals(1, pieceOn(board, "b7"));
    assertEquals("Scandinavian", text(a, R.id.opening_label));

    // the edit mode plays from here for either side
    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_kif));
    // Editing starts from ply 7, where black is to move, so black's e7e6 becomes move 8 in place
    // of the resignation.
    tap(board, "e7");
    tap(board, "e6");
    assertEquals("8. e7e6", text(a, R.id.move_notation));
    // b7a8 puts a white pawn on the last rank, so the promotion dialog opens. The queen button
    // then completes the move as b7a8q.
    tap(board, "b7");
    tap(board, "a8");
    ShadowDialog.getLatestDialog().findViewById(R.id.queen_button).performClick();
    assertEquals("9. b7a8q", text(a, R.id.move_notation));
    assertEquals(5, pieceOn(board, "a8"));
    // Leaving edit mode drops the edited moves and returns to the recorded position at move 7. a8
    // holds its piece from before the capture again.
    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_edit_kif));
    assertEquals("7. c6b7", text(a, R.id.move_notation));
    assertEquals(12, pieceOn(board, "a8"));
  }

  @After
  public void tearDown() {
    ProfileScreensTest.destroyAll();
  }
}
