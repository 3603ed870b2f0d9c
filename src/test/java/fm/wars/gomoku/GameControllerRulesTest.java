package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Clocks and result codes GameController derives from a game's moves. */
public class GameControllerRulesTest {
  /** Installs, as the server's setup message does, a game with these fields and moves (JSON). */
  static GameController install(String fields, String moves) {
    GameController gc = GameController.getInstance();
    gc.handleGameSetup("{" + fields + "\"players\":[{\"id\":\"w\",\"name\":\"w\"},{\"id\":\"b\",\"name\":\"b\"}],"
        + "\"position\":{\"moves\":[" + moves + "]}}");
    return gc;
  }

  @Test
  public void computeClocks() {
    GameController gc = install("\"tcb\":60000,\"tci\":1000,\"tcs\":5000,\"delay\":2000,",
        "{\"m\":\"e2e4\",\"t\":3000},{\"m\":\"e7e5\",\"t\":9000},{\"m\":\"g1f3\",\"t\":4000}");
    Countdown[] c = gc.computeClocks(-1);
    assertEquals(62000, c[0].wholeUnits); // two increments, both moves inside the spare
    assertEquals(57000, c[1].wholeUnits); // 4000 past the spare came off the clock
    assertEquals(3000, c[1].fractionUnits); // to move: the delay so far comes off a fresh spare
    c = gc.computeClocks(2); // an earlier move: no delay charged
    assertEquals(61000, c[0].wholeUnits);
    assertEquals(5000, c[0].fractionUnits);
    gc.currentGame.tcs = 0; // no spare: the delay comes off the clock
    assertEquals(61000 - 9000 - 2000, gc.computeClocks(-1)[1].wholeUnits);
    gc.currentGame.position.moves[2].s = "LOSE:TIMEUP";
    assertEquals(0, gc.computeClocks(-1)[0].wholeUnits);
  }

  /** An error reply, as for a game id the server doesn't know, installs and caches nothing. */
  @Test
  public void errorReplies() {
    GameController gc = GameController.getInstance();
    gc.clearGame();
    gc.handleGameJson("{\"error\":\"no game\"}"); // nothing held
    assertNull(gc.getMove(1));
    String done = "{\"id\":\"g7\",\"finished\":true,\"players\":[{\"id\":\"w\"},{\"id\":\"b\"}],\"position\":{}}";
    gc.handleGameJson(done);
    assertNull(gc.getMove(1)); // held, no moves
    gc.handleGameJson("{\"error\":\"no game\"}");
    assertEquals("g7", gc.currentGame.id);
    assertEquals(done, gc.gameCache.get("g7"));
  }

  @Test
  public void gameResultCode() {
    GameController gc = install("", "{\"m\":\"f2f3\"},{\"m\":\"e7e5\"},{\"m\":\"g2g4\"}");
    assertEquals(30000, gc.getGameResultCode()); // not finished
    gc.handleGameResult("{\"move\":\"d8h4\",\"finalStatus\":\"WIN:MATE\"}");
    assertEquals(20000, gc.getGameResultCode()); // black (side 1) mated
    gc = install("", "{\"m\":\"e2e4\"},{\"m\":\"e7e5\"},{\"m\":\"g1f3\"},{\"m\":\"b8c6\"}");
    gc.handleGameResult("{\"finalStatus\":\"LOSE:RESIGN\"}");
    assertEquals(21000, gc.getGameResultCode()); // white, to move, resigned
    String[] status = {"LOSE:TIMEUP", "WIN:DISCONNECT", "DRAW:REPETITION", "DRAW:STALEMATE",
        "DRAW:THEORETICAL", "DRAW:50"};
    int[] code = {22000, 13000, 1000, 2000, 3000, 4000};
    for (int i = 0; i < status.length; i++) {
      gc.currentGame.position.moves[4].s = status[i]; // on white's move
      assertEquals(status[i], code[i], gc.getGameResultCode());
    }
  }
}
