package fm.wars.gomoku;

import static fm.wars.gomoku.GameBoard.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** The chess rules as GameActivity uses them: replay the game, then judge the next move. */
public class GameBoardTest {
  /** Installs a game with these moves as the current one and replays its first cut moves (-1: all). */
  static GameBoard play(String moves, int cut) {
    GameController gc = GameController.getInstance();
    gc.handleGameSetup("{\"players\":[{\"id\":\"w\",\"name\":\"w\"},{\"id\":\"b\",\"name\":\"b\"}],"
        + "\"position\":{\"moves\":[{\"m\":\"" + moves.replace(" ", "\"},{\"m\":\"") + "\"}]}}");
    GameBoard b = new GameBoard();
    b.analyzeMoves(gc, cut, -1, null);
    return b;
  }

  static Point sq(String s) {
    return new Point(s.charAt(0) - 'a', '8' - s.charAt(1));
  }

  static int kind(GameBoard b, int side, String m) {
    Point f = sq(m.substring(0, 2)), t = sq(m.substring(2, 4));
    return b.moveKindChecked(side, typeOf(b.pieceAt(f.x, f.y)), f.x, f.y, t.x, t.y);
  }

  static int status(GameBoard b, int side, String m) {
    int promote = m.length() > 4 ? "nbrq".indexOf(m.charAt(4)) + 2 : 0;
    return b.makeMove(side, sq(m.substring(0, 2)), sq(m.substring(2, 4)), promote);
  }

  @Test
  public void checkAndMate() {
    assertEquals(2, status(play("d2d4 e7e5 c2c3 f8b4", -1), WHITE, "c3c4")); // unpins onto own king
    assertEquals(0, status(play("e2e4 f7f5", -1), WHITE, "d1h5")); // check, g6 still answers it
    GameBoard b = play("e2e4 f7f5 d1h5", -1);
    assertEquals(1, status(b, BLACK, "a7a6"));
    assertEquals(0, status(b, BLACK, "g7g6"));
    assertEquals(3, status(play("f2f3 e7e5 g2g4", -1), BLACK, "d8h4"));
  }

  @Test
  public void stalemate() {
    GameBoard b = play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3"
        + " b7b8 d3h7 b8c8 f7g6", -1);
    assertEquals(7, status(b, WHITE, "c8e6"));
  }

  @Test
  public void castling() {
    String p = "d2d4 e7e6 g1f3 a7a6 g2g3 a6a5 f1g2";
    assertEquals(1, kind(play(p + " a5a4", -1), WHITE, "e1g1"));
    assertEquals(0, kind(play(p + " a5a4 e1f1 a4a3 f1e1 b7b6", -1), WHITE, "e1g1")); // king moved
    assertEquals(0, kind(play(p + " a5a4 h1g1 a4a3 g1h1 b7b6", -1), WHITE, "e1g1")); // rook moved
    assertEquals(0, kind(play(p + " f8b4", -1), WHITE, "e1g1")); // out of check
    // through f1, attacked by the bishop on a6
    assertEquals(0, kind(play("e2e4 b7b6 g2g3 c8a6 g1f3 e7e6 f1h3 g8f6", -1), WHITE, "e1g1"));
    assertEquals(0, kind(only("Ke1 Rh1 ke8 pe2"), WHITE, "e1g1")); // through f1, covered by a pawn
    GameBoard b = play(p + " a5a4 e1g1", -1);
    assertEquals(ROOK, b.pieceAt(5, 7));
    assertEquals(0, b.pieceAt(7, 7));
    b = play(p + " a5a4", -1);
    assertEquals(0, status(b, WHITE, "e1g1")); // judged, then taken back whole
    assertEquals(ROOK, b.pieceAt(7, 7));
    assertEquals(0, b.pieceAt(5, 7));
  }

  @Test
  public void enPassant() {
    assertEquals(1, kind(play("e2e4 a7a6 e4e5 d7d5", -1), WHITE, "e5d6"));
    assertEquals(0, kind(play("e2e4 a7a6 e4e5 d7d5 a2a3 a6a5", -1), WHITE, "e5d6")); // too late
    GameBoard b = play("e2e4 a7a6 e4e5 d7d5 e5d6", -1);
    assertEquals(PAWN, b.pieceAt(3, 2));
    assertEquals(0, b.pieceAt(3, 3));
    b = play("e2e4 a7a6 e4e5 d7d5", -1);
    assertEquals(0, status(b, WHITE, "e5d6")); // judged, then taken back whole
    assertEquals(PAWN + 8, b.pieceAt(3, 3));
  }

  @Test
  public void promotion() {
    String p = "h2h4 g7g5 h4g5 h7h6 g5h6 a7a6 h6h7 a6a5";
    assertEquals(2, kind(play(p, -1), WHITE, "h7g8"));
    String m = moveToString(sq("h7"), sq("g8"), QUEEN);
    assertEquals(QUEEN, play(p + " " + m, -1).pieceAt(6, 0));
  }

  @Test
  public void repetition() {
    String r = "e2e4 e7e5 g1f3 d7d6 f1b5 b8c6 b1c3 g8f6 c3b1 f6g8 b1c3 g8f6 c3b1";
    assertEquals(0, status(play(r, 9), BLACK, "f6g8")); // second time
    GameBoard b = play(r, -1);
    assertEquals(2, status(b, BLACK, "c6e7")); // refused: the same board judges the next try
    assertEquals(4, status(b, BLACK, "f6g8")); // third time
  }

  @Test
  public void hundredPlies() {
    String[] w = {"b1a3", "a3b5", "b5d4", "d4f5", "f5g3", "g3e2", "e2c3", "c3b1"};
    String[] k = {"d8e7", "e7e6", "e6f6", "f6g6", "g6g5", "g5h4", "h4d8"};
    StringBuilder s = new StringBuilder("e2e4 e7e5"); // no position comes a third time below
    for (int i = 0; i < 50; i++) s.append(' ').append(w[i % 8]).append(' ').append(k[i % 7]);
    assertEquals(0, status(play(s.toString(), 100), WHITE, w[49 % 8]));
    GameBoard b = play(s.toString(), 101);
    assertEquals(6, status(b, BLACK, k[49 % 7]));
    assertEquals(0, status(b, BLACK, "a7a6")); // a pawn move
  }

  @Test
  public void insufficientMaterial() {
    assertEquals(5, status(only("Ke1 Nb1 ke8 ra3"), WHITE, "b1a3"));
    assertEquals(5, status(only("Ke1 Bc1 ke8 bf8 rd2"), WHITE, "e1d2")); // bishops on dark squares
    assertEquals(0, status(only("Ke1 Bc1 ke8 bc8 rd2"), WHITE, "e1d2"));
  }

  /** A board holding only these pieces (upper case white), e.g. "Ke1 ke8". */
  static GameBoard only(String pieces) {
    GameBoard b = play("g1f3", -1);
    for (int[] row : b.board) Arrays.fill(row, 0);
    for (String p : pieces.split(" ")) {
      Point q = sq(p.substring(1));
      char c = p.charAt(0);
      b.board[q.y][q.x] = "PNBRQK".indexOf(Character.toUpperCase(c)) + 1 + (Character.isLowerCase(c) ? 8 : 0);
    }
    return b;
  }

  @Test
  public void openings() {
    GameBoard b = play("e2e4 c7c5 a2a3", 2);
    assertEquals("Sicilian", b.openingInfo.openingName);
    assertEquals(Arrays.asList("opening:Sicilian"), b.openingInfo.messages);
    b = play("e2e4 c7c5 a2a3", -1); // out of the book: the name stays, the list is empty
    assertEquals("Sicilian", b.openingInfo.openingName);
    assertTrue(b.openingInfo.messages.isEmpty());
    assertEquals("NimzoIndian", play("c2c4 e7e6 b1c3 g8f6 d2d4 f8b4", -1).openingInfo.openingName); // transposed
    b = play("e2e4 e7e5", -1); // edit mode: from index 1 on the moves come from the edit list
    b.analyzeMoves(GameController.getInstance(), 2, 1, new ArrayList<>(Arrays.asList("c7c5")));
    assertEquals("Sicilian", b.openingInfo.openingName);
  }
}
