/*
 * Replays a chess game's moves on an 8x8 integer board and tracks castling rights, en passant, a
 * per-ply hash of piece placement and the last pawn move or capture. It also names the openings
 * whose square patterns match the position. analyzeMoves must run first: it resets the state
 * through initBoard and applies each move string with applyMove, leaving the state that makeMove,
 * hasNoSafeMove and leavesInCheck read. makeMove and leavesInCheck test a move by applying it,
 * inspecting the result and restoring it with undoMove, so the board and ply are unchanged
 * afterwards. A piece is an int whose low three bits hold the type and whose bit 3 holds the
 * color; rows run from y = 0 (rank 8) to y = 7 (rank 1).
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class GameBoard {
    /**
     * Code of an empty square; pieceCode returns it for unknown letters and colorOf maps it to
     * NO_COLOR.
     */
    private static final int EMPTY = 0;

    /**
     * Piece type codes fill the low three bits of a square's value and black pieces add 8, so a
     * black pawn is 9 and a black king is 14.
     */
    public static final int PAWN = 1;

    public static final int KNIGHT = 2;

    public static final int BISHOP = 3;

    public static final int ROOK = 4;

    public static final int QUEEN = 5;

    public static final int KING = 6;

    /**
     * Colors index the per-color arrays and become bit 3 of a piece through makePiece; white
     * starts on rows 6 and 7 and advances toward row 0.
     */
    public static final int WHITE = 0;

    public static final int BLACK = 1;

    /**
     * Returned by colorOf for an empty square, so an empty square never compares equal to either
     * color.
     */
    public static final int NO_COLOR = 2;

    /**
     * Offsets of the eight knight jumps, paired by index with KNIGHT_DY.
     */
    private static final int[] KNIGHT_DX = new int[]{2,2,1,1,-2,-2,-1,-1};

    private static final int[] KNIGHT_DY = new int[]{1,-1,2,-2,1,-1,2,-2};

    /**
     * The four diagonal directions, paired by index with DIAG_DY.
     */
    private static final int[] DIAG_DX = new int[]{1,1,-1,-1};

    private static final int[] DIAG_DY = new int[]{1,-1,1,-1};

    /**
     * The four orthogonal directions, paired by index with ROOK_DY.
     */
    private static final int[] ROOK_DX = new int[]{1,0,-1,0};

    private static final int[] ROOK_DY = new int[]{0,1,0,-1};

    /**
     * All eight neighbouring directions, used both for the queen's rays and for the king's single
     * steps.
     */
    private static final int[] ALL_DX = new int[]{1,1,1,0,0,-1,-1,-1};

    private static final int[] ALL_DY = new int[]{1,0,-1,1,-1,1,0,-1};

    /**
     * Indexed board[y][x]: x 0..7 is file a..h, and y 0 is rank 8, so white's back rank is row 7.
     */
    public int[][] board;

    /**
     * Number of half-moves applied so far and also the index of the current slot in hashes, so it
     * must stay below 600 even during the extra applyMove calls made by makeMove and
     * leavesInCheck.
     */
    public int ply;

    /**
     * Target square of the last move replayed by analyzeMoves.
     */
    public Point lastTo;

    /**
     * Hash of the piece placement after each ply, kept current by setPiece; castling rights and
     * the en passant fields are not folded into it.
     */
    public long[] hashes;

    /**
     * Per color, nonzero while castling on that side is still allowed; analyzeMoves clears it when
     * the king or that rook leaves its starting square.
     */
    public int[] kingSideRights;

    public int[] queenSideRights;

    /**
     * Move index of the last pawn move or capture seen by analyzeMoves, or -1 before any; makeMove
     * measures the fifty-move distance from it.
     */
    public int lastResetPly;

    /**
     * File and row of a pawn that just advanced two squares, or -1 when the last move was anything
     * else; pieceMoveKind reads them for en passant.
     */
    public int enPassantFile;

    public int enPassantRank;

    /**
     * Gson target for the opening book, mapping each opening name to its square pattern.
     */
    class JMiscData {
        public Map<String, OpeningEntry> openingLogic;
    }

    /**
     * One book entry: a list of square conditions that must all hold, plus the latest ply count at
     * which the entry may be reported.
     */
    public class OpeningEntry {
        // Named after the JSON key of the opening book
        public String[] b;

        /**
         * Highest number of plies played at which this entry can still match; matchingOpenings
         * skips the entry once plies exceeds it.
         */
        public int limit;
    }


    /**
     * Result of analyzeMoves: the opening messages for the final position and the opening name
     * treated as primary.
     */
    final class OpeningInfo {
        /**
         * analyzeMoves passes null here.
         */
        public final String source;

        /**
         * One "opening:<name>" string per matching opening, empty when the final move matched
         * nothing.
         */
        public final List<String> messages;

        /**
         * First name in the most recent non-empty match, or "" if no opening ever matched.
         */
        public final String openingName;

        public OpeningInfo(final String source, final List<String> messages, final String openingName) {
            this.source = source;
            this.messages = messages;
            this.openingName = openingName;
        }
    }


    /**
     * Replaced on every analyzeMoves call.
     */
    public OpeningInfo openingInfo;

    /**
     * Parsed once when the class loads. Each step is a piece letter, a file and a rank: uppercase
     * letters are white pieces and lowercase are black. Any other first character, such as '_' or
     * 'o', maps to 0 in pieceCodeOf and so requires an empty square. For example, "pc5" requires a
     * black pawn (9) on board[3][2].
     */
    protected static final JMiscData openingBook = new Gson().fromJson("{\"openingLogic\":{\"KingsPawn\":{\"b\":[\"Pe4\"],\"limit\":1},\"Sicilian\":{\"b\":[\"Pe4\",\"pc5\"],\"limit\":2},\"OpenSicilian\":{\"b\":[\"Pe4\",\"pc5\",\"Nf3\",\"Pd4\"],\"limit\":5},\"SicilianNajdorf\":{\"b\":[\"Pe4\",\"_c7\",\"_g1\",\"pd6\",\"_d2\",\"_c5\",\"Nd4\",\"nf6\",\"Nc3\",\"pa6\"],\"limit\":10},\"SicilianDragon\":{\"b\":[\"Pe4\",\"_c7\",\"_g1\",\"pd6\",\"_d2\",\"_d3\",\"_c5\",\"Nd4\",\"nf6\",\"Nc3\",\"pg6\"],\"limit\":10},\"SicilianClassical\":{\"b\":[\"Pe4\",\"_c7\",\"_g1\",\"pd6\",\"_d2\",\"_d3\",\"_c5\",\"Nd4\",\"nf6\",\"Nc3\",\"nc6\"],\"limit\":10},\"SicilianScheveningen\":{\"b\":[\"Pe4\",\"_c7\",\"_g1\",\"pd6\",\"_d2\",\"_c5\",\"Nd4\",\"nf6\",\"Nc3\",\"pe6\"],\"limit\":10},\"SicilianSveshnikov\":{\"b\":[\"Pe4\",\"pe5\",\"Nd4\",\"Nc3\",\"nf6\",\"nc6\",\"_c7\",\"_d2\",\"_d3\"],\"limit\":10},\"SicilianAcceleratedDragon\":{\"b\":[\"Pe4\",\"nc6\",\"Nd4\",\"pg6\",\"_c7\",\"_c5\",\"_d2\",\"_d3\"],\"limit\":8},\"SicilianTaimanov\":{\"b\":[\"Pe4\",\"nc6\",\"Nd4\",\"pe6\",\"_c7\",\"_c5\",\"_d2\",\"_d3\"],\"limit\":8},\"OpenGame\":{\"b\":[\"Pe4\",\"pe5\"],\"limit\":2},\"RuyLopez\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bb5\"],\"limit\":5},\"RuyLopezMorphy\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bb5\",\"pa6\"],\"limit\":6},\"RuyLopezExchange\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"ob8\",\"of1\",\"pa6\",\"Bc6\"],\"limit\":7},\"RuyLopezBirds\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"ob8\",\"Bb5\",\"nd4\"],\"limit\":6},\"RuyLopezClassical\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bb5\",\"bc5\"],\"limit\":6},\"RuyLopezSchliemann\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bb5\",\"pf5\"],\"limit\":6},\"RuyLopezBerlin\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bb5\",\"nf6\"],\"limit\":6},\"RuyLopezFianchetto\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bb5\",\"pg6\"],\"limit\":6},\"Philidor\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"pd6\"],\"limit\":4},\"Petrov\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nf6\"],\"limit\":4},\"Vienna\":{\"b\":[\"Pe4\",\"pe5\",\"Nc3\"],\"limit\":3},\"BishopOpening\":{\"b\":[\"Pe4\",\"pe5\",\"Bc4\"],\"limit\":3},\"Scotch\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Pd4\"],\"limit\":5},\"ScotchClassical\":{\"b\":[\"Pe4\",\"_e7\",\"_g1\",\"nc6\",\"_d2\",\"_e5\",\"Nd4\",\"bc5\"],\"limit\":8},\"ScotchSchmidt\":{\"b\":[\"Pe4\",\"_e7\",\"_g1\",\"nc6\",\"_d2\",\"_e5\",\"Nd4\",\"nf6\"],\"limit\":8},\"ScotchMieses\":{\"b\":[\"_e2\",\"_e7\",\"_g1\",\"_b8\",\"_d2\",\"_f3\",\"_g8\",\"_d4\",\"_b7\",\"pc6\",\"Pe5\"],\"limit\":11},\"ItalianGame\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bc4\"],\"limit\":5},\"Hungarian\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bc4\",\"be7\"],\"limit\":6},\"GiuocoPiano\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bc4\",\"bc5\"],\"limit\":6},\"GiuocoPianoGreco\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bc4\",\"bc5\",\"Pc3\"],\"limit\":7},\"GiuocoPianissimo\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bc4\",\"bc5\",\"Pd3\"],\"limit\":7},\"EvansGambit\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bc4\",\"bc5\",\"Pb4\"],\"limit\":7},\"ItalianGambit\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Bc4\",\"bc5\",\"Pd4\"],\"limit\":7},\"MaxLangeAttack\":{\"b\":[\"_e2\",\"_e7\",\"Nf3\",\"nc6\",\"Bc4\",\"bc5\",\"_d2\",\"pd4\",\"Pe5\",\"Rf1\",\"Kg1\"],\"limit\":11},\"FourKnightsGame\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Nc3\",\"nf6\"],\"limit\":6},\"Ponziani\":{\"b\":[\"Pe4\",\"pe5\",\"Nf3\",\"nc6\",\"Pc3\"],\"limit\":5},\"DanishGambit\":{\"b\":[\"Pe4\",\"_e7\",\"_d2\",\"pd4\",\"Pc3\"],\"limit\":5},\"French\":{\"b\":[\"Pe4\",\"pe6\"],\"limit\":2},\"FrenchRubinstein\":{\"b\":[\"_e2\",\"pe6\",\"Pd4\",\"_d7\",\"Nc3\",\"pe4\"],\"limit\":6},\"FrenchWinawer\":{\"b\":[\"Pe4\",\"pe6\",\"Pd4\",\"pd5\",\"Nc3\",\"bb4\"],\"limit\":6},\"FrenchClassical\":{\"b\":[\"Pe4\",\"pe6\",\"Pd4\",\"pd5\",\"Nc3\",\"nf6\"],\"limit\":6},\"FrenchTarrasch\":{\"b\":[\"Pe4\",\"pe6\",\"Pd4\",\"pd5\",\"Nd2\"],\"limit\":5},\"FrenchExchange\":{\"b\":[\"_e2\",\"pe6\",\"Pd4\",\"_d7\",\"Pd5\"],\"limit\":5},\"FrenchAdvance\":{\"b\":[\"_e2\",\"pe6\",\"Pd4\",\"pd5\",\"Pe5\"],\"limit\":5},\"FrenchKIA\":{\"b\":[\"Pe4\",\"pe6\",\"Pd3\"],\"limit\":3},\"FrenchChigorin\":{\"b\":[\"Pe4\",\"pe6\",\"Qe2\"],\"limit\":3},\"CaroKann\":{\"b\":[\"Pe4\",\"pc6\"],\"limit\":2},\"CaroKannCapablanca\":{\"b\":[\"_e2\",\"pc6\",\"Pd4\",\"_d7\",\"_b1\",\"_d5\",\"Ne4\",\"bf5\"],\"limit\":8},\"CaroKannModern\":{\"b\":[\"_e2\",\"pc6\",\"Pd4\",\"_d6\",\"_d5\",\"_b1\",\"_d5\",\"Ne4\",\"nd7\"],\"limit\":8},\"CaroKannBronstein\":{\"b\":[\"_e2\",\"pc6\",\"Pd4\",\"_d7\",\"_b1\",\"_d5\",\"_c3\",\"_g8\",\"_g7\",\"pf6\"],\"limit\":10},\"CaroKannKorchinoi\":{\"b\":[\"_e2\",\"pc6\",\"Pd4\",\"_d7\",\"_b1\",\"_d5\",\"_c3\",\"_e7\",\"pf6\"],\"limit\":10},\"CaroKannAdvanced\":{\"b\":[\"_e2\",\"pc6\",\"Pd4\",\"pd5\",\"Pe5\"],\"limit\":5},\"CaroKannExchange\":{\"b\":[\"_e2\",\"_c7\",\"Pd4\",\"_d7\",\"Pd5\"],\"limit\":5},\"CaroKannPanovBotvinnik\":{\"b\":[\"_e2\",\"_e3\",\"_c7\",\"_c6\",\"Pd4\",\"pd5\",\"Pc4\"],\"limit\":7},\"Pirc\":{\"b\":[\"Pe4\",\"pd6\"],\"limit\":2},\"Modern\":{\"b\":[\"Pe4\",\"pg6\"],\"limit\":2},\"Scandinavian\":{\"b\":[\"Pe4\",\"pd5\"],\"limit\":2},\"Alekhine\":{\"b\":[\"Pe4\",\"nf6\"],\"limit\":2},\"Nimzowitsch\":{\"b\":[\"Pe4\",\"nc6\"],\"limit\":2},\"KingsGambit\":{\"b\":[\"Pe4\",\"pe5\",\"Pf4\"],\"limit\":3},\"QueensPawn\":{\"b\":[\"Pd4\"],\"limit\":1},\"Indian\":{\"b\":[\"Pd4\",\"nf6\"],\"limit\":2},\"NimzoIndian\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pe6\",\"Nc3\",\"bb4\"],\"limit\":6},\"NimzoIndianRubinstein\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pe6\",\"Nc3\",\"bb4\",\"Pe3\"],\"limit\":7},\"NimzoIndianCapablanca\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pe6\",\"Nc3\",\"bb4\",\"Qc2\"],\"limit\":7},\"NimzoIndianKasparov\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pe6\",\"Nc3\",\"bb4\",\"Nf3\"],\"limit\":7},\"BogoIndian\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pe6\",\"Nf3\",\"bb4\"],\"limit\":6},\"QueensIndian\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pe6\",\"Nf3\",\"pb6\"],\"limit\":6},\"KingsIndian\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pg6\"],\"limit\":4},\"KingsIndianClassical\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pg6\",\"Nc3\",\"bg7\",\"Pe4\",\"pd6\",\"Nf3\",\"kg8\",\"rf8\",\"Be2\",\"pe5\"],\"limit\":12},\"KingsIndianSamisch\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pg6\",\"Nc3\",\"bg7\",\"Pe4\",\"pd6\",\"Pf3\"],\"limit\":9},\"KingsIndianAverbakh\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pg6\",\"Nc3\",\"bg7\",\"Pe4\",\"pd6\",\"Be2\",\"kg8\",\"rf8\",\"Bg5\"],\"limit\":11},\"KingsIndianFourPawns\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pg6\",\"Nc3\",\"bg7\",\"Pe4\",\"pd6\",\"Pf4\"],\"limit\":9},\"KingsIndianFianchetto\":{\"b\":[\"Pd4\",\"nf6\",\"Pc4\",\"pg6\",\"Nf3\",\"bg7\",\"Pg3\",\"kg8\",\"rf8\",\"Bg2\"],\"limit\":9},\"Benoni\":{\"b\":[\"_d2\",\"nf6\",\"Pc4\",\"pc5\"],\"limit\":4},\"BenkoGambit\":{\"b\":[\"_d2\",\"nf6\",\"Pc4\",\"pc5\",\"Pd5\",\"pb5\"],\"limit\":6},\"ClosedGame\":{\"b\":[\"Pd4\",\"pd5\"],\"limit\":2},\"QueensGambit\":{\"b\":[\"Pd4\",\"pd5\",\"Pc4\"],\"limit\":3},\"QueensGambitDeclined\":{\"b\":[\"Pd4\",\"pd5\",\"Pc4\",\"pe6\"],\"limit\":4},\"QueensGambitAccepted\":{\"b\":[\"Pd4\",\"od7\",\"oc2\",\"pc4\"],\"limit\":4},\"Slav\":{\"b\":[\"Pd4\",\"pd5\",\"Pc4\",\"pc6\"],\"limit\":4},\"AlbinCounterGambit\":{\"b\":[\"Pd4\",\"pd5\",\"Pc4\",\"pe5\"],\"limit\":4},\"Chigorin\":{\"b\":[\"Pd4\",\"pd5\",\"Pc4\",\"nc6\"],\"limit\":4},\"Dutch\":{\"b\":[\"Pd4\",\"pf5\"],\"limit\":2},\"OldBenoni\":{\"b\":[\"Pd4\",\"pc5\"],\"limit\":2},\"Larsen\":{\"b\":[\"Pb3\"],\"limit\":1},\"Sokolsky\":{\"b\":[\"Pb4\"],\"limit\":1},\"English\":{\"b\":[\"Pc4\"],\"limit\":1},\"EnglishSymmetrical\":{\"b\":[\"Pc4\",\"pc5\"],\"limit\":2},\"EnglishReversedSicilian\":{\"b\":[\"Pc4\",\"pe5\"],\"limit\":2},\"Reti\":{\"b\":[\"Nf3\"],\"limit\":1},\"Benko\":{\"b\":[\"Pg3\"],\"limit\":1},\"Bird\":{\"b\":[\"Pf4\"],\"limit\":1},\"Mieses\":{\"b\":[\"Pd3\"],\"limit\":1}}}",
            JMiscData.class);

    /**
     * Checks one pattern step against the current board. For "Pe4", fileIndex('e') is 4 and
     * rankIndex('4') is 4, so the step holds when board[4][4] is 1, a white pawn.
     */
    private boolean matchesOpeningMove(final String move) {
        final char pieceChar = move.charAt(0);
        final char fileChar = move.charAt(1);
        final char rankChar = move.charAt(2);
        final int x = fileIndex(fileChar);
        final int y = rankIndex(rankChar);
        final int expectedPiece = pieceCodeOf(pieceChar);
        return pieceAt(x, y) == expectedPiece;
    }

    /**
     * Writes a square and keeps hashes[ply] in step by XORing out the key of the old occupant and
     * XORing in the new one. Every board change must go through here for the repetition check in
     * makeMove to work.
     */
    private void setPiece(final int x, final int y, final int piece) {
        final int old = this.board[y][x];
        this.board[y][x] = piece;
        this.hashes[this.ply] ^= ZobristKeys.getKey(x, y, old);
        this.hashes[this.ply] ^= ZobristKeys.getKey(x, y, piece);
    }

    /**
     * Builds coordinate notation such as "e2e4": the file letter is 'a' plus x, and the rank is 8
     * minus y. A nonzero promotion is a piece type from KNIGHT (2) to QUEEN (5) and indexes
     * promoChar at promotion - 2, so QUEEN appends 'q'.
     */
    public static String moveToString(final Point from, final Point to, final int promotion) {
        final int fx = from.x;
        final int fy = from.y;
        final int tx = to.x;
        final int ty = to.y;
        final StringBuilder sb = new StringBuilder();
        sb.append((char)(fx + 97)).append(8 - fy);
        sb.append((char)(tx + 97)).append(8 - ty);
        final char[] promoChar = new char[]{'n','b','r','q'};
        if (promotion != 0) {
            sb.append(promoChar[promotion - 2]);
        }
        return new String(sb);
    }

    /**
     * Puts back what applyMove changed: a castled rook returns to its corner and a pawn taken en
     * passant to its square.
     */
    private void undoMove(final int fx, final int fy, final int tx, final int ty, final int movedPiece, final int capturedPiece) {
        // The target gets its captured piece back and the mover returns to its source. For a
        // promotion this puts the pawn back, because movedPiece is the piece read before applyMove
        // ran.
        this.setPiece(tx, ty, capturedPiece);
        this.setPiece(fx, fy, movedPiece);
        // Castling is recognised by a king leaving file 4 for file 6 or 2. The rook is cleared
        // from file 5 or 3, which is (fx + tx) / 2, and put back on file 7 or 0.
        if (typeOf(movedPiece) == KING && fx == 4 && (tx == 6 || tx == 2)) {
            this.setPiece((fx + tx) / 2, fy, 0);
            this.setPiece(tx == 6 ? 7 : 0, fy, makePiece(ROOK, colorOf(movedPiece)));
        }
        // A pawn that changed file onto an empty square captured en passant, so the enemy pawn is
        // restored beside the source, on row fy of the target file.
        if (typeOf(movedPiece) == PAWN && tx != fx && capturedPiece == 0) {
            this.setPiece(tx, fy, makePiece(PAWN, 1 - colorOf(movedPiece)));
        }
        // Decremented last so the XORs above land in the undone ply's slot; applyMove overwrites
        // that slot from the previous one on its next call.
        this.ply--;
    }

    /**
     * First two characters of a coordinate move, e.g. "e2" from "e2e4".
     */
    public static String fromSquare(final String move) {
        return move.substring(0, 2);
    }

    /**
     * The fifth character when present, such as "q" in "e7e8q", otherwise the empty string.
     */
    public static String promotionChar(final String move) {
        return move.length() > 4 ? move.substring(4, 5) : "";
    }

    /**
     * Characters 2 and 3 of the move, e.g. "e4" from "e2e4".
     */
    public static String toSquare(final String move) {
        return move.substring(2, 4);
    }

    /**
     * Returns the names of all book entries whose limit is at least plies and whose steps all hold
     * on the current board, in the map's iteration order. After 1.e4 (plies 1), KingsPawn matches
     * because its only step is Pe4, while entries that also need a black pawn on c5 or e5 fail on
     * that square.
     */
    private List<String> matchingOpenings(int plies) {
        List<String> result = new ArrayList<>();

        // No entry has a limit above 12, so beyond that nothing can match and the scan is skipped.
        if (plies > 12) return result;

        for (Map.Entry<String, OpeningEntry> entry : openingBook.openingLogic.entrySet()) {
            String opening = entry.getKey();
            OpeningEntry op = entry.getValue();

            // A short pattern such as KingsPawn (limit 1) is not returned for later plies even if
            // its square still holds.
            if (plies > op.limit) continue;

            boolean match = true;

            for (String step : op.b) {
                if (!matchesOpeningMove(step)) {
                    match = false;
                    break;
                }
            }

            if (match) {
                result.add(opening);
            }
        }

        return result;
    }

    /**
     * Resets all game state to the start position and builds hashes[0] by XORing in the key of
     * every square's initial contents, empty squares included.
     */
    private void initBoard() {
        // Row 0 holds black's pieces (type + 8, so 0xC is a black rook) and row 7 holds white's,
        // matching colorOf and makePiece.
        final int[][] initialBoard = new int[][]{
                {0xC,0xA,0xB,0xD,0xE,0xB,0xA,0xC},
                {0x9,0x9,0x9,0x9,0x9,0x9,0x9,0x9},
                {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0},
                {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0},
                {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0},
                {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0},
                {0x1,0x1,0x1,0x1,0x1,0x1,0x1,0x1},
                {0x4,0x2,0x3,0x5,0x6,0x3,0x2,0x4}
        };

        this.ply = 0;
        this.board = new int[8][8];
        this.kingSideRights = new int[]{1, 1};
        this.queenSideRights = new int[]{1, 1};
        this.enPassantFile = this.enPassantRank = -1;
        this.lastResetPly = -1;
        // One hash slot per ply, indexed directly by ply.
        this.hashes = new long[600];

        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                this.board[y][x] = initialBoard[y][x];
                this.hashes[0] ^= ZobristKeys.getKey(x, y, initialBoard[y][x]);
            }
        }
    }

    /**
     * Takes x (the file) first and y (the row) second and reads board[y][x]; indices outside 0..7
     * throw ArrayIndexOutOfBoundsException.
     */
    public int pieceAt(final int x, final int y) {
        return this.board[y][x];
    }

    /**
     * Finds the king of the given color by scanning the board, then asks whether the other color
     * attacks its square. If no such king is on the board, it returns false.
     */
    private boolean isInCheck(final int color) {
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                if (this.pieceAt(x, y) == makePiece(KING, color)) {
                    return this.isAttacked(1 - color, x, y);
                }
            }
        }
        return false;
    }

    /**
     * Reports whether any piece of color by could strike square (x, y). Non-pawns go through
     * moveKindChecked, which for those pieces ignores what stands on the target. A square held by
     * the attacker's own piece therefore still counts as attacked.
     */
    private boolean isAttacked(final int by, final int x, final int y) {
        for (int sy = 0; sy < 8; ++sy) {
            for (int sx = 0; sx < 8; ++sx) {
                final int piece = this.pieceAt(sx, sy);
                // A pawn attacks the two squares diagonally ahead, empty or not, and not the one
                // straight ahead.
                if (piece != 0 && colorOf(piece) == by
                        && (typeOf(piece) == PAWN
                        ? Math.abs(sx - x) == 1 && y == sy + by * 2 - 1
                        : this.moveKindChecked(by, piece, sx, sy, x, y) != 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any pawn, rook or queen ends the check with false. Otherwise only kings, knights and bishops
     * remain, and each color records whether it has bishops on light squares ((x + y) even, like
     * a8 at (0, 0)) or on dark squares.
     */
    private boolean isInsufficientMaterial() {
        final int[] knights = new int[2];
        final int[] bishopsOnLight = new int[2];
        final int[] bishopsOnDark = new int[2];
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                final int piece = this.pieceAt(x, y);
                if (piece == 0) {
                    continue;
                }
                switch (typeOf(piece)) {
                    case KING -> {
                    }
                    case KNIGHT -> {
                        knights[colorOf(piece)]++;
                    }
                    case BISHOP -> {
                        if (((x + y) & 1) == 0) {
                            bishopsOnLight[colorOf(piece)] |= 1 << 0;
                        } else {
                            bishopsOnDark[colorOf(piece)] |= 1 << 0;
                        }
                    }
                    default -> {
                        return false;
                    }
                }
            }
        }
        final int knightsCount = knights[WHITE] + knights[BLACK];
        final int lightBishops = bishopsOnLight[WHITE] | bishopsOnLight[BLACK];
        final int darkBishops = bishopsOnDark[WHITE] | bishopsOnDark[BLACK];
        // Draw when there is no knight and the bishops, if any, all stand on one square color.
        // Example: K+B on c8 against K+B on f1 sets only light bits, and 1 & 0 is 0.
        if (knightsCount == 0 && (lightBishops & darkBishops) == 0) {
            return true;
        }
        // Also a draw with exactly one knight and no bishops; two knights, or a knight together
        // with a bishop, give false.
        return knightsCount == 1 && lightBishops + lightBishops + darkBishops + darkBishops == 0;
    }

    /**
     * True when (x2, y2) lies on a diagonal from (x1, y1) and every square strictly between them
     * is empty; the target's own contents are not checked. Stepping stops as soon as x reaches x2,
     * which on a diagonal means y has reached y2 too.
     */
    private boolean isDiagonalClear(int x1, int y1, final int x2, final int y2) {
        if (Math.abs(x1 - x2) != Math.abs(y1 - y2)) {
            return false;
        }
        final int dx = this.sign(x2 - x1);
        final int dy = this.sign(y2 - y1);
        do {
            x1 += dx;
            y1 += dy;
            if (x1 == x2) {
                return true;
            }
        } while (this.pieceAt(x1, y1) == 0);
        return false;
    }

    /**
     * True when both squares share a row or a column and every square between them is empty. From
     * (7, 7) to (4, 7) it walks files 6 and 5, needs both empty, and succeeds on reaching 4.
     */
    private boolean isStraightClear(int x1, int y1, final int x2, final int y2) {
        if (x1 != x2 && y1 != y2) {
            return false;
        }
        final int dx = this.sign(x2 - x1);
        final int dy = this.sign(y2 - y1);
        do {
            x1 += dx;
            y1 += dy;
            if (x1 == x2 && y1 == y2) {
                return true;
            }
        } while (this.pieceAt(x1, y1) == 0);
        return false;
    }

    /**
     * Classifies a move by geometry alone, without checking whether the mover's king is left in
     * check. It returns 0 for impossible, 1 for ordinary, 2 for a pawn reaching the last row, and
     * 10 and 11 for king-side and queen-side castling. For knights, sliders and the king, the
     * target's occupant is not examined.
     */
    private int pieceMoveKind(final int color, final int piece,
                              final int fx, final int fy,
                              final int tx, final int ty) {
        // -1 for WHITE, which advances toward row 0, and +1 for BLACK.
        final int forward = color * 2 - 1;
        if (piece == 0) {
            return 0;
        }
        if (fx < 0 || fx >= 8 || fy < 0 || fy >= 8
                || tx < 0 || tx >= 8 || ty < 0 || ty >= 8) {
            return 0;
        }
        switch (typeOf(piece)) {
            case PAWN -> {
                if (fx == tx) {
                    final int oneAhead = fy + forward;
                    // A double step must land on row (7 - forward) / 2, which is row 4 for white
                    // and row 3 for black. That is only two squares from the starting row, and
                    // both squares must be empty.
                    if (this.pieceAt(fx, oneAhead) == 0
                            && (ty == oneAhead || (ty == fy + 2 * forward
                            && ty == (7 - forward) / 2
                            && this.pieceAt(tx, ty) == 0))) {
                        // ty == 7 * color is row 0 for white and row 7 for black, the promotion
                        // row.
                        return ty == 7 * color ? 2 : 1;
                    }
                }
                final int dx = tx - fx;
                // A diagonal step needs an enemy piece on the target. Empty squares have colorOf
                // NO_COLOR and fail here.
                if (Math.abs(dx) == 1 && ty == fy + forward
                        && colorOf(this.pieceAt(tx, ty)) == 1 - color) {
                    return ty == 7 * color ? 2 : 1;
                }
                // enPassantRank is the row where the enemy pawn landed after its double step, so
                // the capturer must stand on that row on an adjacent file and move one row forward
                // onto the pawn's file. After ...d7-d5 (file 3, row 3), a white pawn on e5 (4, 3)
                // may go to (3, 2).
                if (this.enPassantFile == tx
                        && this.enPassantRank + forward == ty
                        && fy == this.enPassantRank && Math.abs(dx) == 1) {
                    return 1;
                }
                return 0;
            }
            case KNIGHT -> {
                final int dx = fx - tx;
                if ((Math.abs(dx) == 2 && Math.abs(fy - ty) == 1)
                        || (Math.abs(dx) == 1 && Math.abs(fy - ty) == 2)) {
                    return 1;
                }
                return 0;
            }
            case BISHOP -> {
                if (this.isDiagonalClear(fx, fy, tx, ty)) {
                    return 1;
                }
                return 0;
            }
            case ROOK -> {
                if (this.isStraightClear(fx, fy, tx, ty)) {
                    return 1;
                }
                return 0;
            }
            case QUEEN -> {
                if (this.isDiagonalClear(fx, fy, tx, ty)
                        || this.isStraightClear(fx, fy, tx, ty)) {
                    return 1;
                }
                return 0;
            }
            case KING -> {
                if (Math.abs(fx - tx) <= 1 && Math.abs(fy - ty) <= 1) {
                    return 1;
                }
                // Castling needs the king on file 4 of its home row (row 7 for white, row 0 for
                // black) and a target on that same row. One-square steps to files 3 and 5 have
                // already returned 1 above.
                if (fx == 4 && ((color == WHITE && fy == 7)
                        || (color == BLACK && fy == 0))
                        && ty == fy) {
                    // The rook's own slide to file 4 being clear means the squares between are
                    // empty: files 5 and 6 king-side, and files 1 to 3 queen-side.
                    if (this.kingSideRights[color] != 0 && tx == 6
                            && this.pieceAt(7, fy) == makePiece(ROOK, color)) {
                        return this.pieceMoveKind(color, ROOK, 7, fy, 4, fy) != 0 ? 10 : 0;
                    }
                    if (this.queenSideRights[color] != 0 && tx == 2
                            && this.pieceAt(0, fy) == makePiece(ROOK, color)) {
                        return this.pieceMoveKind(color, ROOK, 0, fy, 4, fy) != 0 ? 11 : 0;
                    }
                }
                return 0;
            }
            default -> {
                return 0;
            }
        }
    }

    /**
     * Advances ply and copies the previous hash into the new slot, then edits the board through
     * setPiece so the slot ends up describing the new position. A nonzero promote is a piece type
     * that replaces the mover on the target. Castling rights and the en passant fields are left to
     * the caller.
     */
    private void applyMove(final int color,
                           final int fx, final int fy,
                           final int tx, final int ty,
                           final int promote) {
        ++this.ply;
        this.hashes[this.ply] = this.hashes[this.ply - 1];
        final int moving = this.pieceAt(fx, fy);
        final int captured = this.pieceAt(tx, ty);
        final int landing = promote != 0 ? makePiece(promote, color) : moving;
        this.setPiece(tx, ty, landing);
        this.setPiece(fx, fy, 0);
        // A king going from file 4 to file 6 or 2 is castling, so the rook jumps from file 7 to
        // file 5, or from file 0 to file 3.
        if (typeOf(moving) == KING) {
            if (fx == 4 && tx == 6) {
                this.setPiece(5, fy, makePiece(ROOK, color));
                this.setPiece(7, fy, 0);
            } else if (fx == 4 && tx == 2) {
                this.setPiece(3, fy, makePiece(ROOK, color));
                this.setPiece(0, fy, 0);
            }
        }
        // A pawn that changes file onto an empty square is capturing en passant; the captured pawn
        // sits beside the source square at (tx, fy).
        if (typeOf(moving) == PAWN && tx != fx && captured == 0) {
            this.setPiece(tx, fy, 0);
        }
    }

    /**
     * Maps a piece letter to its full code, with black letters adding 8; anything else, including
     * the empty promotion string, gives EMPTY. analyzeMoves passes the uppercased promotion
     * letter, so "q" becomes "Q" and yields QUEEN (5).
     */
    private static int pieceCode(final String letter) {
        switch (letter) {
            case "P" -> {
                return 1;
            }
            case "N" -> {
                return 2;
            }
            case "B" -> {
                return 3;
            }
            case "R" -> {
                return 4;
            }
            case "Q" -> {
                return 5;
            }
            case "K" -> {
                return 6;
            }
            case "p" -> {
                return 9;
            }
            case "n" -> {
                return 10;
            }
            case "b" -> {
                return 11;
            }
            case "r" -> {
                return 12;
            }
            case "q" -> {
                return 13;
            }
            case "k" -> {
                return 14;
            }
            default -> {
                return EMPTY;
            }
        }
    }

    /**
     * File index of a square string: "e4" gives 4.
     */
    private static int squareFile(final String square) {
        return fileIndex(square.charAt(0));
    }

    /**
     * Row index of a square string: "e4" gives row 4 and "e8" gives row 0.
     */
    private static int squareRank(final String square) {
        return rankIndex(square.charAt(1));
    }

    /**
     * Tries a move for color, classifies the outcome and takes it back, so the position is
     * unchanged afterwards. Status 1 or 2 means the mover's king is in check afterwards, 1 if it
     * already was before the move. Otherwise 4 is a third occurrence, 5 insufficient material, 6
     * the fifty-move limit, 3 the opponent has no safe move while in check, 7 the same without
     * check, and 0 anything else.
     */
    public int makeMove(final int color,
                        final Point from,
                        final Point to,
                        final int promote) {
        final int fx = from.x;
        final int fy = from.y;
        final int tx = to.x;
        final int ty = to.y;
        final int captured = this.pieceAt(tx, ty);
        final int moving = this.pieceAt(fx, fy);
        // Taken before applyMove, because afterwards the board shows the new position.
        final boolean wasCheck = this.isInCheck(color);
        this.applyMove(color, fx, fy, tx, ty, promote);
        int status = 0;
        if (this.isInCheck(color)) {
            status = wasCheck ? 1 : 2;
        } else {
            int rep = 0;
            // Only earlier plies with the same parity as ply have the same side to move; for ply 8
            // this compares slots 0, 2, 4 and 6. Two earlier matches make the current position the
            // third occurrence.
            for (int p = this.ply & 1; p < this.ply; p += 2) {
                if (this.hashes[p] == this.hashes[this.ply]) {
                    rep++;
                }
            }
            if (rep >= 2) {
                status = 4;
            } else if (this.isInsufficientMaterial()) {
                status = 5;
            } else if (this.ply - this.lastResetPly >= 100 * 1 + 1
                    && typeOf(moving) != PAWN && captured == 0) {
                status = 6;
            } else {
                // Runs with this move still on the board, so the opponent's replies are tested
                // against the new position; from and to let hasNoSafeMove spot an en passant
                // reply.
                final int opp = 1 - color;
                if (this.hasNoSafeMove(opp, from, to)) {
                    status = this.isInCheck(opp) ? 3 : 7;
                }
            }
        }
        // Restores the board using the pieces that were read before applyMove.
        this.undoMove(fx, fy, tx, ty, moving, captured);
        return status;
    }

    /**
     * Returns false at the first move of color that does not leave its own king in check, and true
     * if every candidate fails. Candidates come directly from the piece rules rather than from
     * pieceMoveKind, and castling is not among them. last_from and last_to describe the opponent's
     * previous move and serve only for en passant.
     */
    public boolean hasNoSafeMove(final int color, Point last_from, Point last_to) {
        final int forward = color * 2 - 1;
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                final int piece = this.pieceAt(x, y);
                if (piece == 0
                        || colorOf(piece) != color) {
                    continue;
                }
                switch (typeOf(piece)) {
                    case PAWN -> {
                        final int oneAhead = y + forward;
                        if (this.pieceAt(x, oneAhead) == 0
                                && !this.leavesInCheck(color, x, y, x, oneAhead)) {
                            return false;
                        }
                        final int twoAhead = y + 2 * forward;
                        // (7 - 5 * forward) / 2 is row 6 for white (forward -1) and row 1 for
                        // black, the pawns' starting rows.
                        if (y == (7 - 5 * forward) / 2
                                && this.pieceAt(x, oneAhead) == 0
                                && this.pieceAt(x, twoAhead) == 0
                                && !this.leavesInCheck(color, x, y, x, twoAhead)) {
                            return false;
                        }
                        // tx takes only the values x - 1 and x + 1. A diagonal step needs an enemy
                        // piece, since empty squares have colorOf NO_COLOR.
                        for (int tx = x - 1; tx <= x + 1; tx += 2) {
                            if (tx >= 0 && tx < 8
                                    && colorOf(
                                    this.pieceAt(tx, oneAhead)) == 1 - color
                                    && !this.leavesInCheck(color, x, y, tx, oneAhead)) {
                                return false;
                            }
                        }
                        // The rows an enemy pawn leaves and reaches with a double step: 1 and 3
                        // when color is WHITE, 6 and 4 when BLACK.
                        int start_row = 1;
                        int next_row = 3;
                        if (color == BLACK) {
                            start_row = 6;
                            next_row = 4;
                        }
                        // En passant applies when the last move was an enemy pawn advancing two
                        // rows on one file and landing beside this pawn on its row. The test move
                        // goes diagonally onto the empty square behind it, so applyMove removes
                        // the passed pawn.
                        if (this.pieceAt(last_to.x, last_to.y) == this.makePiece(PAWN, 1 - color)
                                && (Math.abs(last_from.x - x) == 1)
                                && last_to.y == next_row
                                && last_to.y == y
                                && last_to.x == last_from.x
                                && last_from.y == start_row
                                && !this.leavesInCheck(color, x, y, last_to.x, oneAhead)) {
                            return false;
                        }
                    }
                    case QUEEN -> {
                        for (int dir = 0; dir < 8; ++dir) {
                            int tx = x + ALL_DX[dir];
                            int ty = y + ALL_DY[dir];
                            while (tx >= 0 && tx < 8 && ty >= 0 && ty < 8) {
                                final int c = this.pieceAt(tx, ty);
                                // colorOf gives NO_COLOR for an empty square, so empty and enemy
                                // squares both qualify. The ray stops after the first occupied
                                // square.
                                if (colorOf(c) != color
                                        && !this.leavesInCheck(color, x, y, tx, ty)) {
                                    return false;
                                }
                                if (c != 0) {
                                    break;
                                }
                                tx += ALL_DX[dir];
                                ty += ALL_DY[dir];
                            }
                        }
                    }
                    // Same ray walk as the queen, along the four orthogonal directions only.
                    case ROOK -> {
                        for (int dir = 0; dir < 4; ++dir) {
                            int tx = x + ROOK_DX[dir];
                            int ty = y + ROOK_DY[dir];
                            while (tx >= 0 && tx < 8 && ty >= 0 && ty < 8) {
                                final int c = this.pieceAt(tx, ty);
                                if (colorOf(c) != color
                                        && !this.leavesInCheck(color, x, y, tx, ty)) {
                                    return false;
                                }
                                if (c != 0) {
                                    break;
                                }
                                tx += ROOK_DX[dir];
                                ty += ROOK_DY[dir];
                            }
                        }
                    }
                    // A jump qualifies if it stays on the board and lands on an empty or enemy
                    // square.
                    case KNIGHT -> {
                        for (int dir = 0; dir < 8; ++dir) {
                            final int tx = x + KNIGHT_DX[dir];
                            final int ty = y + KNIGHT_DY[dir];
                            if (tx >= 0 && tx < 8 && ty >= 0 && ty < 8) {
                                final int c = this.pieceAt(tx, ty);
                                if (c == 0
                                        || colorOf(c) == 1 - color) {
                                    if (!this.leavesInCheck(color, x, y, tx, ty)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    // Same ray walk as the queen, along the four diagonals only.
                    case BISHOP -> {
                        for (int dir = 0; dir < 4; ++dir) {
                            int tx = x + DIAG_DX[dir];
                            int ty = y + DIAG_DY[dir];
                            while (tx >= 0 && tx < 8 && ty >= 0 && ty < 8) {
                                final int c = this.pieceAt(tx, ty);
                                if (colorOf(c) != color
                                        && !this.leavesInCheck(color, x, y, tx, ty)) {
                                    return false;
                                }
                                if (c != 0) {
                                    break;
                                }
                                tx += DIAG_DX[dir];
                                ty += DIAG_DY[dir];
                            }
                        }
                    }
                    // Single steps onto any square on the board not held by an own piece.
                    case KING -> {
                        for (int dir = 0; dir < 8; ++dir) {
                            final int tx = x + ALL_DX[dir];
                            final int ty = y + ALL_DY[dir];
                            if (tx >= 0 && tx < 8 && ty >= 0 && ty < 8
                                    && colorOf(this.pieceAt(
                                    tx, ty)) != color
                                    && !this.leavesInCheck(color, x, y, tx, ty)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no candidate for any piece of color escapes check.
        return true;
    }

    /**
     * Plays the move with no promotion, tests the mover's king and undoes it, leaving the board,
     * ply and earlier hash slots as they were. hasNoSafeMove calls it for every candidate move.
     */
    public boolean leavesInCheck(final int color,
                                 final int fx,
                                 final int fy,
                                 final int tx,
                                 final int ty) {
        final int moving = this.pieceAt(fx, fy);
        final int captured = this.pieceAt(tx, ty);
        this.applyMove(color, fx, fy, tx, ty, 0);
        final boolean inCheck = this.isInCheck(color);
        this.undoMove(fx, fy, tx, ty, moving, captured);
        return inCheck;
    }

    /**
     * Filters pieceMoveKind: 0, 1 and 2 pass straight through, and any other value except a
     * castling kind becomes 0. A castling kind becomes 1 only if the king is not attacked now and
     * no square it crosses or lands on is attacked. Callers therefore see 1, not 10 or 11, for a
     * permitted castle.
     */
    int moveKindChecked(final int color,
                        final int piece,
                        final int fx, final int fy,
                        final int tx, final int ty) {
        final int kind = this.pieceMoveKind(color, piece,
                fx, fy, tx, ty);
        if (kind <= 2) {
            return kind;
        }
        if (kind == 10 || kind == 11) {
            if (this.isAttacked(1 - color, fx, fy)) {
                return 0;
            }
        } else {
            return 0;
        }
        // The squares the king passes over must not be attacked
        if (kind == 10) {
            // King-side, this checks files 5 and 6 for a king on file 4; the queen-side loop below
            // checks files 3 and 2 but not file 1.
            for (int x = fx + 1; x <= tx; ++x) {
                if (this.isAttacked(1 - color, x, fy)) {
                    return 0;
                }
            }
            return 1;
        }
        if (kind == 11) {
            for (int x = fx - 1; x >= tx; --x) {
                if (this.isAttacked(1 - color, x, fy)) {
                    return 0;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Rebuilds the position from scratch by replaying moves and records the matching openings. Up
     * to cut moves are played, or all stored moves when cut is -1. When offset is not negative,
     * moves from index offset on come from extra instead of the game, so extra can replace or
     * extend the stored line. Replay stops early at the end of extra, at a null entry or at a null
     * move string.
     */
    public void analyzeMoves(final GameController game, final int cut,
                             final int offset, final ArrayList<String> extra) {

        List<String> lastOpenings = new ArrayList<>();

        this.initBoard();
        final GameController.Move[] moves =
                game.currentGame.position.moves;
        // A null moves array counts as zero stored moves.
        final int size = moves == null ? 0 : moves.length;
        int limit = size;
        if (cut != -1) limit = cut;
        int lastOpeningsMove = -1;
        for (int i = 0; i < limit; ++i) {
            String move = "";
            if (offset >= 0
                    && i >= offset) {
                final int idx = i - offset;
                if (idx >= extra.size()) {
                    break;
                }
                move = extra.get(idx);
            } else {
                if (moves[i] == null) {
                    break;
                }
                move = moves[i].m;
            }
            if (move == null) {
                break;
            }
            final String f = GameBoard.fromSquare(move);
            final String t = GameBoard.toSquare(move);
            final String p = GameBoard.promotionChar(move);
            final int fx = GameBoard.squareFile(f);
            final int fy = GameBoard.squareRank(f);
            final int tx = GameBoard.squareFile(t);
            final int ty = GameBoard.squareRank(t);
            // An empty promotion string maps to EMPTY, meaning no promotion.
            final int promote = GameBoard.pieceCode(
                    p.toUpperCase());
            final int piece = this.pieceAt(fx, fy);
            // A pawn move or a move onto an occupied square resets the fifty-move count; i is the
            // index of that move.
            if (typeOf(piece) == PAWN
                    || this.pieceAt(tx, ty) != 0) {
                this.lastResetPly = i;
            }
            // Set from the move itself before applyMove, so after the loop these fields describe
            // the last move played: a double pawn step records its landing file and row, and
            // anything else clears them.
            if (typeOf(piece) == PAWN
                    && Math.abs(ty - fy) == 2) {
                this.enPassantFile = tx;
                this.enPassantRank = ty;
            } else {
                this.enPassantFile = this.enPassantRank = -1;
            }
            // Even indices are white's moves and odd indices black's.
            this.applyMove(i & 1, fx, fy, tx, ty, promote);
            this.lastTo = new Point(tx, ty);
            // Any move leaving e1 (4, 7) or e8 (4, 0) ends both castling rights of that color, and
            // a move from a corner ends the right on that side. pieceMoveKind also requires the
            // rook to be on its corner.
            if (fx == 4 && fy == 7) {
                this.kingSideRights[WHITE]
                        = this.queenSideRights[WHITE] = 0;
            }
            if (fx == 4 && fy == 0) {
                this.kingSideRights[BLACK]
                        = this.queenSideRights[BLACK] = 0;
            }
            if (fx == 0 && fy == 7) {
                this.queenSideRights[WHITE] = 0;
            }
            if (fx == 0 && fy == 0) {
                this.queenSideRights[BLACK] = 0;
            }
            if (fx == 7 && fy == 7) {
                this.kingSideRights[WHITE] = 0;
            }
            if (fx == 7 && fy == 0) {
                this.kingSideRights[BLACK] = 0;
            }

            // Equals ply after this move has been applied.
            int moveCount = i + 1;
            List<String> currentOpenings = matchingOpenings(moveCount);
            // lastOpenings keeps the most recent non-empty match, so a name found early survives
            // later moves that match nothing.
            if (currentOpenings.size() > 0) {
                lastOpenings.clear();
                for(String op : currentOpenings) {
                    lastOpenings.add(op);
                }
                lastOpeningsMove = i;
            }

        }

        List<String> openingMessages = new ArrayList<>();
        String primary = "";

        // ply - 1 is the index of the last move played, so messages appear only when the final
        // move itself matched; the primary name is kept either way.
        if (lastOpenings.size() > 0) {
            if (lastOpeningsMove == this.ply - 1) {
                for (String op : lastOpenings) {
                    openingMessages.add("opening:" + op);
                }
            }
            primary = lastOpenings.get(0);
        }

        this.openingInfo = new OpeningInfo(null, openingMessages, primary); // full list for current move
    }

    /**
     * The low three bits hold the type: 0xE (14) gives 6, KING.
     */
    public static int typeOf(final int piece) {
        return piece & 0x7;
    }

    /**
     * Empty squares get NO_COLOR, so they never equal WHITE, BLACK or 1 - color.
     */
    public static int colorOf(final int piece) {
        if (piece == EMPTY) {
            return NO_COLOR;
        }
        // Bit 3 is the color: 14 >> 3 & 1 is 1, BLACK, because the shift binds tighter than &.
        return piece >> 3 & 1;
    }

    /**
     * Char form of pieceCode for book steps; characters not listed give 0, which matches only an
     * empty square.
     */
    private int pieceCodeOf(final char c) {

        switch (c) {
            case 'K':
                return 6;
            case 'Q':
                return 5;
            case 'R':
                return 4;
            case 'B':
                return 3;
            case 'N':
                return 2;
            case 'P':
                return 1;
            case 'k':
                return 14;
            case 'q':
                return 13;
            case 'r':
                return 12;
            case 'b':
                return 11;
            case 'n':
                return 10;
            case 'p':
                return 9;
        }
        return 0;
    }

    /**
     * ORing with 32 lowercases an ASCII letter, so 'E' and 'e' both give 4.
     */
    private static int fileIndex(final char c) {
        return (c | 32) - 97;
    }

    /**
     * 49 is '1', so '1' maps to row 7 and '8' maps to row 0.
     */
    private static int rankIndex(final char c) {
        return 7 - (c - 49);
    }

    /**
     * Gives -1, 0 or 1; isDiagonalClear and isStraightClear use it as the step toward the target.
     */
    int sign(final int v) {
        if (v == 0) {
            return 0;
        }
        return v < 0 ? -1 : 1;
    }

    /**
     * makePiece(ROOK, BLACK) is 4 | 8 = 12 (0xC), the black rook in the start position.
     */
    int makePiece(final int type, final int color) {
        return type & 0x7 | color * 8;
    }
}
