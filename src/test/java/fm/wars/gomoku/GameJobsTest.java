package fm.wars.gomoku;

import static fm.wars.gomoku.ProfileScreensTest.dialogText;
import static fm.wars.gomoku.ProfileScreensTest.follow;
import static fm.wars.gomoku.ProfileScreensTest.fresh;
import static fm.wars.gomoku.ProfileScreensTest.row;
import static fm.wars.gomoku.ProfileScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fm.wars.chessquest.R;

/** Jobs 3, 4 and 10: rated and friend games against a second client, and stored CPU games. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
  /** Queue, match, select and move on the board, the reply, the clock, resign, result. */
  @Test
  public void ratedGameFromTimeSelectToResult() {
    JsonObject me = newUser();
    try (ProtocolClient opp = new ProtocolClient()) {
      JsonObject o = opp.register(fresh("o"));
      GameActivity a = play(me);
      // the game menu offers nothing while waiting, and no result while the game goes on
      assertEquals("", visibleMenu(a));
      String id = match(a, opp, o);
      StandIn.waitFor(() -> dialogText().contains(name(o)));
      assertTrue(dialogText(), dialogText().startsWith(name(me)));
      BoardView board = board(a);
      assertEquals(a.getString(R.string.action_turn_off_sfx), visibleMenu(a));
      GameController game = GameController.getInstance();
      TextView mine = a.findViewById(R.id.clock0), theirs = a.findViewById(R.id.clock1);
      // "Play 5 min" gives each side 5 minutes
      int full = seconds(theirs);
      assertEquals(300, full);

      // only the side to move selects; a move the piece cannot make only drops the selection
      tap(board, "e7");
      assertFalse(board.hasSelection());
      tap(board, "e2");
      assertTrue(board.hasSelection());
      tap(board, "e5");
      assertFalse(board.hasSelection());
      assertEquals(0, game.getMoveCount());
      tap(board, "e2");
      tap(board, "e4");
      assertEquals("e2e4", opp.await("JlMAvKAwfQD").get("move").getAsString());
      assertEquals(0, pieceOn(board, "e2"));
      assertEquals(1, pieceOn(board, "e4"));
      // the server's record of the move replaces the local copy, and the opponent's clock starts
      StandIn.waitFor(() -> !game.currentGame.local);

      opp.move(id, o, 1, "e7e5", null, null);
      StandIn.waitFor(() -> pieceOn(board, "e5") == 9);
      String before = mine.getText().toString();
      StandIn.waitFor(() -> !mine.getText().toString().equals(before));
      assertTrue(before + " " + mine.getText(), mine.getText().toString().compareTo(before) < 0);
      // the opponent's clock is charged the second its move reported, and stands while the player thinks
      assertEquals(full - 1, seconds(theirs));

      // a move that leaves the own king in check is refused, and the player's clock keeps running
      tap(board, "a2");
      tap(board, "a3");
      opp.await("JlMAvKAwfQD");
      opp.move(id, o, 3, "f8b4", null, null);
      StandIn.waitFor(() -> game.getMoveCount() == 4);
      int running = seconds(mine);
      StandIn.waitFor(() -> seconds(mine) < running);
      tap(board, "d2");
      tap(board, "d3");
      assertEquals(a.getString(R.string.suicide), ShadowToast.getTextOfLatestToast());
      assertEquals(4, game.getMoveCount());
      int refused = seconds(mine);
      StandIn.waitFor(() -> seconds(mine) < refused);

      a.findViewById(R.id.resign_button).performClick();
      ProfileScreensTest.clickOk(ShadowAlertDialog.getLatestAlertDialog());
      StandIn.waitFor(() -> a.findViewById(R.id.result_str) != null);
      assertEquals("You lose by resignation", text(a, R.id.result_str));
      assertEquals("1484(-16.0)", text(a, R.id.sente_rating));
      assertEquals("1516(+16.0)", text(a, R.id.gote_rating));
      assertTrue(opp.await("kafJlMAvKAaQH").get("finished").getAsBoolean());
    }
  }

  /**
   * A win that lifts the player's dan shows CongratsDialog; "play now" starts the next game,
   * which the player's own clock ends.
   */
  @Test
  public void promotionIsCongratulatedAndTheNextGameEndsOnTime() {
    JsonObject me = newUser();
    try (ProtocolClient mine = new ProtocolClient(); ProtocolClient opp = new ProtocolClient()) {
      // seven wins over fresh players take 1500 to 1597.9 (2 kyu); the eighth passes 1600 (1 kyu)
      for (int i = 0; i < 7; i++) {
        JsonObject o = opp.register(fresh("o"));
        opp.move(mine.play(me, opp, o, null, null).get("id").getAsString(), o, 0, null, "LOSE:RESIGN", null);
      }
      JsonObject o = opp.register(fresh("o"));
      GameActivity a = play(me);
      opp.move(match(a, opp, o), o, 0, null, "LOSE:RESIGN", null);
      StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CongratsDialog);
      assertEquals("You win by resignation", text(a, R.id.result_str));
      assertTrue(dialogText(), dialogText().startsWith("1 kyu | You achieved this in Chess: | " + name(me)));

      // the opponent asks first for a game of one second each, so the player is black
      opp.send("MlDk9", Map.of("id", o.get("id").getAsString(), "token", o.get("token").getAsString(), "gtype", "chess", "tcb", 1));
      opp.await("nAi4An");
      a.onClickPlayNow(null);
      String id = opp.await("JlMA").get("id").getAsString();
      opp.move(id, o, 0, "e2e4", null, null);
      StandIn.waitFor(() -> a.findViewById(R.id.result_str) != null);
      assertEquals("You lose on time", text(a, R.id.result_str));
    }
  }

  /** The phrase and the custom time reach the create request; only the same phrase matches. */
  @Test
  public void friendMatchCarriesThePhraseAndTheTime() {
    String t = fresh("");
    String phrase = "f" + t.substring(t.length() - 6);
    try (ProtocolClient opp = new ProtocolClient(); ProtocolClient stranger = new ProtocolClient()) {
      JsonObject o = opp.register(fresh("o"));
      MainActivity main = home(newUser());
      main.onClickPlay(null);
      TimeSelectActivity select = follow(main, TimeSelectActivity.class);
      select.findViewById(R.id.phrase_checkbox).performClick();
      ((EditText) select.findViewById(R.id.phrase_input)).setText(phrase);
      select.findViewById(R.id.advanced_button).performClick();
      FriendMatchSetting setting = follow(select, FriendMatchSetting.class);
      assertEquals(phrase, text(setting, R.id.phrase_input));
      ((SeekBar) setting.findViewById(R.id.mochi_bar)).setProgress(2);
      ((SeekBar) setting.findViewById(R.id.fischer_bar)).setProgress(5);
      setting.onClickPlay(null);
      GameActivity a = follow(setting, GameActivity.class);
      assertEquals("3 min+5 sec", text(a, R.id.gtype_label));
      assertEquals("Friend match: " + phrase, text(a, R.id.phrase_label));
      TextView waiting = a.findViewById(R.id.waiting_num);
      StandIn.waitFor(() -> waiting.getText().toString().equals("1 waiting"));
      stranger.seek(stranger.register(fresh("s")), null);
      StandIn.waitFor(() -> waiting.getText().toString().equals("2 waiting"));

      opp.seek(o, phrase);
      JsonObject g = opp.await("JlMA");
      assertEquals(phrase, g.get("phrase").getAsString());
      assertEquals(180000, g.get("tcb").getAsInt());
      assertEquals(5000, g.get("tci").getAsInt());
      board(a);
      StandIn.waitFor(() -> text(a, R.id.clock1).equals("03:00"));
      assertEquals(phrase, GameController.getInstance().currentGame.phrase);
    }
  }

  /** The stored CPU games are listed and one opens as a local game. */
  @Test
  public void storedCpuGameOpensAsALocalGame() {
    GameActivity a = openCpuGame();
    GameController.Game game = GameController.getInstance().currentGame;
    assertEquals("cpu2", game.id);
    assertTrue(game.local);
    assertEquals(-1, GameController.getInstance().myTeban);
    assertEquals("4. b8c6", text(a, R.id.move_notation));
    assertEquals(10, pieceOn(board(a), "c6"));
    assertTrue(texts(a), texts(a).startsWith("You 1 dan [0 ] | 00:00 | CPU Lv3 1 dan [0 ] | 00:00 | OpenGame"));
  }

  /** The game menu's sound toggle, flip board, share and go to top. */
  @Test
  public void gameMenuTogglesSoundFlipsSharesAndGoesToTop() {
    GameActivity a = openCpuGame();
    String bottom = text(a, R.id.player0_name);
    assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.action_turn_off_sfx)));
    ProfileScreensTest.clickOk(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(ProfileScreensTest.PreferenceHolder.get().getBoolean("gameSFX", true));
    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_turn_on_sfx));
    ProfileScreensTest.clickOk(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(ProfileScreensTest.PreferenceHolder.get().getBoolean("gameSFX", false));

    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_flip_board));
    assertEquals(bottom, text(a, R.id.player1_name));
    assertTrue(board(a).flipped);

    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_tweet));
    Intent share = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    assertEquals("CPU Lv3 (0) vs You (0) http://play.example/chess/game/cpu2",
        share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_to_top));
    Intent top = shadowOf(a).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
    assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @After
  public void tearDown() {
    ProfileScreensTest.destroyAll();
  }

  // ---- helpers, also for WatchReplayTest

  private static final String CPU_GAMES = "[{'id':'cpu1','gtype':'chess','finished':true,'startTime':1700000000000,"
      + "'players':[{'id':'[you]','name':'You'},{'id':':cpu5','name':'CPU Lv5'}],'position':{'moves':[{'m':'e2e4'},"
      + "{'m':'e7e5'},{'m':'f1c4'},{'m':'b8c6'},{'m':'d1h5'},{'m':'g8f6'},{'m':'h5f7','s':'WIN:MATE'}]}},"
      + "{'id':'cpu2','gtype':'chess','startTime':1700000000000,'players':[{'id':':cpu3','name':'CPU Lv3'},"
      + "{'id':'[you]','name':'You'}],'position':{'moves':[{'m':'e2e4'},{'m':'e7e5'},{'m':'g1f3'},{'m':'b8c6'}]}}]";

  /** Lists the two stored CPU games (the first won by the player) and opens the second. */
  private static GameActivity openCpuGame() {
    ProfileScreensTest.PreferenceHolder.get().edit().putString("cpuGames", CPU_GAMES.replace('\'', '"')).commit();
    MainActivity main = home(null);
    main.onClickCpuGames(null);
    RecentCpuGamesActivity list = follow(main, RecentCpuGamesActivity.class);
    assertEquals(2, list.getListAdapter().getCount());
    View won = row(list, 0);
    assertTrue(texts(won), texts(won).contains("| 7 moves  | CPU Lv5 |"));
    assertEquals(0xffffffcc, ((ColorDrawable) won.getBackground()).getColor());
    row(list, 1).findViewById(R.id.button_watch).performClick();
    GameActivity a = follow(list, GameActivity.class);
    board(a);
    return a;
  }

  /** A fresh user: {id, name, token}. */
  static JsonObject newUser() {
    try (ProtocolClient c = new ProtocolClient()) {
      return c.register(fresh("p"));
    }
  }

  /** A fresh start of the app, u signed in (null: nobody), once it is connected. */
  static MainActivity home(JsonObject u) {
    MainActivity main = ProfileScreensTest.home(u);
    StandIn.waitFor(ServerConnection::isConnected);
    return main;
  }

  /** Home, play, the 5-minute button: the game screen. */
  static GameActivity play(JsonObject me) {
    MainActivity main = home(me);
    main.onClickPlay(null);
    TimeSelectActivity select = follow(main, TimeSelectActivity.class);
    select.findViewById(R.id.button_5min).performClick();
    return follow(select, GameActivity.class);
  }

  /** Waits until the app queues as the only waiting player, then lets o join: o plays black. */
  static String match(GameActivity a, ProtocolClient opp, JsonObject o) {
    StandIn.waitFor(() -> text(a, R.id.waiting_num).equals("1 waiting"));
    opp.seek(o, null);
    return opp.await("JlMA").get("id").getAsString();
  }

  static String name(JsonObject u) {
    return u.get("name").getAsString();
  }

  static String text(android.app.Activity a, int id) {
    View v = a.findViewById(id);
    return v instanceof TextView ? ((TextView) v).getText().toString() : "";
  }

  /** The titles of the game menu's visible items, as the action bar shows them. */
  static String visibleMenu(GameActivity a) {
    Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
    a.onCreateOptionsMenu(menu);
    a.onPrepareOptionsMenu(menu);
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).isVisible()) {
        titles.append(titles.length() > 0 ? " | " : "").append(menu.getItem(i).getTitle());
      }
    }
    return titles.toString();
  }

  /** A clock's "mm:ss" in seconds. */
  static int seconds(TextView clock) {
    String[] mmss = clock.getText().toString().split(":");
    return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
  }

  /** The game's board once it is laid out and drawn. */
  static BoardView board(GameActivity a) {
    StandIn.waitFor(() -> a.findViewById(R.id.board) instanceof BoardView
        && ((BoardView) a.findViewById(R.id.board)).isSized() && ((BoardView) a.findViewById(R.id.board)).getChildCount() > 0);
    return a.findViewById(R.id.board);
  }

  /** A finger down and up on a square ("e2"), as BoardView.onTouchEvent reads them. */
  static void tap(BoardView v, String square) {
    int[] cell = cell(v, square);
    float x = v.getWidth() * (cell[0] + 0.6f) / 8.2f, y = v.getHeight() * (cell[1] + 0.6f) / 8.2f;
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
      v.dispatchTouchEvent(e);
      e.recycle();
    }
  }

  /** The piece code BoardView draws on a square (GameBoard's codes), 0 for none. */
  static int pieceOn(BoardView v, String square) {
    int[] cell = cell(v, square);
    float w = v.getWidth() / 8.2f, h = v.getHeight() / 8.2f;
    for (int i = 0; i < v.getChildCount(); i++) {
      View c = v.getChildAt(i);
      RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) c.getLayoutParams();
      if (c instanceof ImageView && Math.round(p.leftMargin / w - 0.1f) == cell[0] && Math.round(p.topMargin / h - 0.1f) == cell[1]) {
        return (Integer) c.getTag();
      }
    }
    return 0;
  }

  private static int[] cell(BoardView v, String square) {
    int x = square.charAt(0) - 'a', y = '8' - square.charAt(1);
    return v.flipped ? new int[] {7 - x, 7 - y} : new int[] {x, y};
  }
}
