/*
 * Checks the report screen for the opponent of a finished game. The winner of a game made by
 * wonGame opens it through GameActivity. Dialogs are read with dialogText and answered with
 * clickOk, which also idles the main looper. One test goes through validation, confirmation and
 * the server's thank-you, then reads the count of reports left over a ProtocolClient; the other
 * spends the reports first and expects the screen to close.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.ProfileScreensTest.dialogText;
import static fm.wars.gomoku.ProfileScreensTest.follow;
import static fm.wars.gomoku.ProfileScreensTest.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fm.wars.chessquest.R;

/** Reporting the opponent of a finished game. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

  /** The report needs a detail for "etc", is confirmed, sent and recorded by the server. */
  @Test
  public void reportIsConfirmedSentAndRecorded() {
    JsonObject[] g = ProfileScreensTest.wonGame(fresh("Op"));
    ReportActivity report = reportScreen(g);
    // The screen stays open once its progress dialog closes, which shows that reports remain.
    StandIn.waitFor(() -> !report.progressDialog.isShowing());
    assertFalse(report.isFinishing());
    // With reason 4 selected and the detail empty, submitting brings the alert asking for a
    // description.
    report.reasonSpinner.setSelection(4);
    report.onClickSubmit(null);
    assertTrue(dialogText().contains("Please describe what happened."));
    report.detailEdit.setText("left at once");
    // The counter shows characters left: "left at once" has 12 characters, and 140 - 12 = 128.
    assertEquals("128", ((TextView) report.findViewById(R.id.detail_count_view)).getText().toString());
    report.onClickSubmit(null);
    android.app.Dialog confirm = ShadowDialog.getLatestDialog();
    // The confirm text names g[1], the black player whom the winner g[0] reports.
    assertTrue(dialogText().contains("Report " + g[1].get("name").getAsString() + " for: "));
    ProfileScreensTest.clickOk(confirm);
    assertFalse(report.isFinishing()); // it stays for the server's answer
    StandIn.waitFor(() -> dialogText().contains("Thank you. Your report was received."));
    ProfileScreensTest.clickOk(ShadowDialog.getLatestDialog());
    assertTrue(report.isFinishing());
    // One accepted report leaves 2; the other test sends three directly and then has none left.
    assertEquals(2, reportsLeft(g[0]));
  }

  /** With no reports left, the alert closes the screen. */
  @Test
  public void noReportsLeftClosesTheScreen() {
    JsonObject[] g = ProfileScreensTest.wonGame(fresh("Op"));
    // Three reports are sent with the winner's credentials, each answered with an empty object,
    // before the screen opens.
    try (ProtocolClient c = new ProtocolClient()) {
      for (int i = 0; i < 3; i++) {
        c.send("KAaIKD", Map.of("userId", g[0].get("id").getAsString(), "token", g[0].get("token").getAsString(),
            "gameId", g[2].get("id").getAsString(), "opponent", g[1].get("id").getAsString(), "reason", "left"));
        assertEquals("{}", c.await("KAaIKD").toString());
      }
    }
    ReportActivity report = reportScreen(g);
    StandIn.waitFor(() -> dialogText().contains("You have no reports left for now."));
    ProfileScreensTest.clickOk(ShadowDialog.getLatestDialog());
    assertTrue(report.isFinishing());
  }

  @After
  public void tearDown() {
    ProfileScreensTest.destroyAll();
  }

  /** The winner opens the finished game (as a recent games row does) and taps report. */
  private static ReportActivity reportScreen(JsonObject[] g) {
    // Signs in as the winner, starts GameActivity with the game id in an extra and taps report
    // only after that game is loaded.
    MainActivity main = ProfileScreensTest.home(g[0]);
    String id = g[2].get("id").getAsString();
    GameActivity game = ProfileScreensTest.start(org.robolectric.Robolectric.buildActivity(GameActivity.class,
        new Intent(main, GameActivity.class).putExtra("id", id)));
    StandIn.waitFor(() -> GameController.getInstance().hasValidGame() && GameController.getInstance().currentGame.id.equals(id));
    game.onClickReport(null);
    return follow(game, ReportActivity.class);
  }

  /**
   * Asks on its own connection for the user's count for chess and returns the answer's n field.
   */
  private static int reportsLeft(JsonObject u) {
    try (ProtocolClient c = new ProtocolClient()) {
      c.send("KAaIKDvPfIDl", Map.of("userId", u.get("id").getAsString(), "token", u.get("token").getAsString(), "gtype", "chess"));
      return c.await("KAaIKDvPfIDl").get("n").getAsInt();
    }
  }
}
