/*
 * Keeps the one game this client is showing or playing and turns server messages into listener
 * events. Each handler parses its JSON payload with Gson into the nested data classes, replaces or
 * edits currentGame, then calls a notify method that walks the listener list. Outgoing actions
 * (join, create, move, resign, timeout) are built from currentGame and the UserSession values and
 * handed to ServerConnection. Registering the first listener attaches this controller to
 * ServerConnection, and removing the last one detaches and releases it. Finished games are kept as
 * raw JSON in gameCache, so reopening one can skip the server.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameController implements ServerConnection.ConnectionListener
{
    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization makes that happen once even across threads.
     */
    private static class InstanceHolder
    {
        public static final GameController INSTANCE = new GameController();
    }

    /**
     * Every notify method that calls these is synchronized, so each callback runs on the
     * delivering thread while the controller's lock is held; a callback may call back into the
     * controller because the lock is reentrant.
     */
    public interface GameListener
    {
        void onNoGame(GameController game);
        void onBoardUpdated(GameController game);
        void onGameReady(GameController game);
        void onGameUpdated(GameController game);
        void onWatchersChanged(GameController game, int numWatchers);
        void onGameSetup(GameController game);
        void onGameEnded(GameController game);
        void onConnectionStatusChanged(GameController game, int status);
        void onMaintenance(GameController game);
        void onWaitingChanged(GameController game, String gtype, int waiting);
        void onPlayerLeft(Map<String, String> data);
        void onMoveReceived(GameController game, MoveResult move);
        void onExtraData(GameController game, Map<String, String> data);
        void onServerMessage(GameController game, String reason);
        void onErrorMessage(GameController game, String error);
        void onReconnected(GameController game);
    }

    /**
     * Body of the create-game request sent by createGame; auth is always set to 1 and avatarL to
     * 0.
     */
    class GameCreateRequest
    {
        public int auth;
        public String id;
        public String token;
        public String gtype;
        public String phrase;
        public int tcb;
        public int tci;
        public int tcs;
        public String handicap;
        public String rule;
        /**
         * Bit flags built in createGame: 1 hides opponent stats, 2 the opponent name and 4 the
         * watchers, so stats plus watchers gives 5.
         */
        public int hide;
        public int board;
        public int avatarL;

        public GameCreateRequest(String id, String token, String gtype, String phrase,
                                 int tcb, int tci, int tcs, String handicap, String rule, int hide, int board) {
            this.id = id;
            this.token = token;
            this.gtype = gtype;
            this.phrase = phrase;
            this.tcb = tcb;
            this.tci = tci;
            this.tcs = tcs;
            // An empty string becomes null, while null and any non-empty value pass through
            // unchanged.
            this.rule = (rule != null && rule.length() == 0) ? null : rule;
            this.handicap = (handicap != null && handicap.length() == 0) ? null : handicap;
            this.avatarL = 0;
            this.hide = hide;
            this.board = board;
            this.auth = 1;
        }
    }

    // field names are the JSON keys
    class Move
    {
        public boolean check;
        public int delay;
        public int t;
        /**
         * Null for the resignation entries that handleGameResult records.
         */
        public String m;
        /**
         * Status of the move; computeClocks treats null as an ordinary move that earns the
         * increment, and charges t plus delay as the time it used.
         */
        public String s;
        public String capture;

        public Move(String move, int time, String status)
        {
            this.m = move;
            this.t = time;
            this.s = status;
        }
    }

    /**
     * A new Position starts with an empty moves array, so addMove and the length checks work on a
     * freshly built Game.
     */
    class Position
    {
        public Move[] moves;
        public String rule;
        public String handicap;
        public String startPos;
        public Map<Integer, Move[]> illegal;

        public Position() {
            this.moves = new Move[0];
        }
    }

    class Player
    {
        public String id;
        public String name;
        public String avatar;
        public String description;
        public String message;
        public String winMessage;
        public String drawMessage;
        public String lossMessage;
        public Badge achieve;
        public float rating;
        public int dan;
        public float oldR;
        public int oldD;
        public int oldW;
        public float newR;
        public int newD;
        public int left;

        public Player(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public Player(String id, String name, String avatar, String description, String message,
                      String winMessage, String drawMessage, String lossMessage) {
            this.id = id;
            this.name = name;
            this.avatar = avatar;
            this.description = description;
            this.message = message;
            this.winMessage = winMessage;
            this.drawMessage = drawMessage;
            this.lossMessage = lossMessage;
        }
    }

    class Game
    {
        public Position position;
        public String gtype;
        public Player[] players;
        public String id;
        public int tcb;
        public int tci;
        public int tcs;
        public int delay;
        public int maxIllegal;
        public int[] remIllegal;
        public boolean finished;
        public String frozen;
        public String phrase;
        public String handicap;
        public String error;
        public boolean local;
        public int cpuNumber;
        public String cpuLevel;
        public long startTime;

        /**
         * Copies the moves into an array one slot longer and appends m, so each call costs time
         * proportional to the moves so far; position.moves must be non-null.
         */
        public void addMove(Move m)
        {
            int mlen = this.position.moves.length;
            Move[] newmoves = new Move[mlen + 1];

            for (int c = 0; c < mlen; ++c)
                newmoves[c] = this.position.moves[c];

            newmoves[mlen] = m;
            this.position.moves = newmoves;
        }

        /**
         * Returns 0 or 1 for the first player whose lowercased name equals playerName, or -1 if
         * none does. playerName is not lowercased here, so a mixed-case argument never matches;
         * players must have at least two entries.
         */
        public int tebanOfPlayer(String playerName)
        {
            for (int i = 0; i < 2; i++)
                if (this.players[i] != null && this.players[i].name.toLowerCase().equals(playerName))
                    return i;

            return -1;
        }

        /**
         * startTime is taken from GoUtils.now() when the object is built, and the position starts
         * with no moves.
         */
        public Game(String gtype, String id, int cpuNumber, String cpuLevel, Player[] players)
        {
            this.gtype = gtype;
            this.id = id;
            this.cpuNumber = cpuNumber;
            this.cpuLevel = cpuLevel;
            this.players = players;
            this.position = new Position();
            this.startTime = GoUtils.now();
        }
    }

    class Badge
    {
        public String avatar;
        public int v;
        public String key;
    }

    /**
     * Parsed by handleWatchersUpdate; num is forwarded only when id matches the current game.
     */
    class WatchersNotice
    {
        public String id;
        public int num;
    }

    /**
     * Sent by requestGame when no game id is given; hideStats is 1 or 0 from the user's setting.
     */
    class JoinRequest
    {
        public String gtype;
        public String userId;
        public String token;
        public String phrase;
        public int hideStats;

        public JoinRequest(String gtype, String userId, String token, String phrase, int hideStats)
        {
            this.gtype = gtype;
            this.userId = userId;
            this.token = token;
            this.phrase = phrase;
            this.hideStats = hideStats;
        }
    }

    /**
     * Parsed by handleMove and handed to listeners as-is; it never changes currentGame.
     */
    class MoveResult
    {
        String move;
        String checksum;
        int score;
    }

    // field names are the JSON keys
    class MoveReport
    {
        public String game_id;
        public String player_id;

        /**
         * Index of the reported move, which is the move count before it is added; playMove reads
         * it before the local append.
         */
        public int ply;
        public String m;
        public String s;
        public int t;

        public MoveReport(String game_id, String player_id, int ply, String move,
                          String status, int time) {
            this.game_id = game_id;
            this.player_id = player_id;
            this.ply = ply;
            this.m = move;
            this.s = status;
            this.t = time;
        }
    }

    /**
     * Used by playMove only when the opening analysis produced messages, which travel in attrs.
     */
    class MoveReportWithAttrs extends MoveReport
    {
        public List<String> attrs;

        public MoveReportWithAttrs(String game_id, String player_id, int ply, String move,
                                   String status, int time, List<String> attrs) {
            super(game_id, player_id, ply, move, status, time);
            this.attrs = attrs;
        }
    }

    /**
     * Parsed by handleGameError; a missing key leaves reason null, and null is forwarded.
     */
    class ErrorReason
    {
        String reason;
    }

    private synchronized void notifyWaiting(String gtype, int waiting)
    {
        // Walks from the last listener to the first, so listeners added later hear each event
        // first. A listener that removes itself during the callback does not make the loop skip
        // the ones before it. Every other notify method below loops the same way.
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onWaitingChanged(this, gtype, waiting);
        }
    }

    private synchronized void notifyErrorMessage(String error)
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onErrorMessage(this, error);
        }
    }

    private synchronized void notifyPlayerLeft(Map<String, String> jmap) {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onPlayerLeft(jmap);
        }
    }

    private synchronized void notifyMoveReceived(MoveResult move) {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onMoveReceived(this, move);
        }
    }

    private synchronized void notifyExtraData(Map<String, String> data) {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onExtraData(this, data);
        }
    }

    private synchronized void notifyMaintenance() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onMaintenance(this);
        }
    }

    /**
     * Delivered as onConnectionStatusChanged.
     */
    private synchronized void notifyStatusChanged(int status)
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onConnectionStatusChanged(this, status);
        }
    }

    /**
     * Delivered as onWatchersChanged.
     */
    private synchronized void notifyWatchersChanged(int numWatchers)
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onWatchersChanged(this, numWatchers);
        }
    }

    /**
     * Delivered as onGameUpdated.
     */
    private synchronized void notifyGameChanged()
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onGameUpdated(this);
        }
    }

    /**
     * Delivered as onGameSetup.
     */
    private synchronized void notifyGameStarted()
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onGameSetup(this);
        }
    }

    /**
     * Delivered as onGameEnded.
     */
    private synchronized void notifyGameRefreshed()
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onGameEnded(this);
        }
    }

    /**
     * Delivered as onBoardUpdated.
     */
    private synchronized void notifyGameUpdated()
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onBoardUpdated(this);
        }
    }

    private synchronized void notifyGameReady()
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onGameReady(this);
        }
    }

    private synchronized void notifyReconnected()
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onReconnected(this);
        }
    }

    private synchronized void notifyNoGame()
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onNoGame(this);
        }
    }

    /**
     * Delivered as onServerMessage.
     */
    private synchronized void notifyError(String reason)
    {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onServerMessage(this, reason);
        }
    }

    /**
     * Kept in registration order without duplicates; the size going from 0 to 1, or back to 0,
     * attaches or releases the server connection.
     */
    private ArrayList<GameListener> listeners = new ArrayList<>();

    /**
     * Null when no game is held; handlers replace it wholesale rather than merging fields.
     */
    public Game currentGame;

    private UserSession settings;

    /**
     * 0 or 1 when the logged-in user is one of the two players, -1 otherwise. Only applyGameState
     * sets it, so the other handlers that replace currentGame leave it at its previous value.
     */
    public int myTeban;

    /**
     * Maps a game id to the raw JSON of a finished game; filled by handleGameJson and read by
     * requestGame.
     */
    ExpiringCache gameCache;
    private Gson gson;

    /**
     * Appends to currentGame, which must be non-null, and marks the game local.
     */
    private void addLocalMove(String move, String status, int time)
    {
        Move m = new Move(move, time, status);
        this.currentGame.addMove(m);
        this.currentGame.local = true;
    }

    /**
     * True only when id names the valid current game and that game is finished; id must be
     * non-null.
     */
    private synchronized boolean isOwnFinishedGame(String id) {
        return hasValidGame() && id.equals(this.currentGame.id) && this.currentGame.finished;
    }

    public static GameController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private GameController()
    {
        settings = UserSession.getInstance();
        gson = new Gson();
        gameCache = new ExpiringCache(21600, 30);
    }

    /**
     * False when the user is not a player, when the game has a non-empty phrase, or when the
     * opponent's id starts with a colon. With myTeban at 0 or 1 it reads currentGame and the
     * opponent without null checks.
     */
    public boolean isOpponentAvailable() {
        if (this.myTeban < 0) {
            return false;
        }

        if (this.currentGame.phrase != null && this.currentGame.phrase.length() > 0) {
            return false;
        }

        // XOR with 1 flips 0 to 1 and 1 to 0, giving the other player's index.
        int oppositeTeban = 1 ^ this.myTeban;
        Player opponent = this.getPlayer(oppositeTeban);

        return !opponent.id.startsWith(":");
    }

    public void clearGame()
    {
        this.currentGame = null;
    }

    /**
     * Applies a result payload to currentGame, which must be non-null. Without finalStatus the
     * move is appended and onBoardUpdated fires while the game stays open. With a status the game
     * is marked finished and onGameUpdated fires; every move stored here gets time 0.
     */
    public void handleGameResult(String gr)
    {
        Map<String, String> playMap = gson.fromJson(gr, HashMap.class);
        String move = playMap.get("move");
        String status = playMap.get("finalStatus");

        // A final status that comes with a missing or empty move is turned into a resignation:
        // {move:"", finalStatus:"WIN"} is stored as a null move with status LOSE:RESIGN.
        if (status != null && (move == null || "".equals(move))) {
            status = "LOSE:RESIGN";
        }

        if ("LOSE:RESIGN".equals(status)) {
            this.currentGame.finished = true;
            addLocalMove(null, status, 0);
            notifyGameChanged();
        } else {
            addLocalMove(move, status, 0);
            if (status != null) {
                this.currentGame.finished = true;
                notifyGameChanged();
            } else {
                notifyGameUpdated();
            }
        }
    }

    /**
     * A game counts as valid only when its players array has exactly two entries; the entries
     * themselves may still be null.
     */
    public synchronized boolean hasValidGame()
    {
        return this.currentGame != null && this.currentGame.players != null && this.currentGame.players.length == 2;
    }

    /**
     * teban must be 0 or 1; returns null when no valid game is held.
     */
    public synchronized Player getPlayer(int teban)
    {
        if (!hasValidGame())
            return null;

        return this.currentGame.players[teban];
    }


    public synchronized void handleGameError(String data) {
        ErrorReason reason = gson.fromJson(data, ErrorReason.class);
        notifyError(reason.reason);
    }

    /**
     * An error reply only triggers onErrorMessage and leaves currentGame and myTeban untouched.
     * Otherwise the game is installed, myTeban is worked out, and then onGameSetup fires.
     */
    public void applyGameState(Game game)
    {
        String errormsg = game.error;

        if (errormsg != null) {
            notifyErrorMessage(errormsg);
        } else {
            this.currentGame = game;
            this.myTeban = -1;

            // Compares the player ids with the logged-in user's id; both players must be non-null,
            // and a watcher ends up with -1.
            if (this.currentGame.players[0].id.equals(settings.userId)) {
                this.myTeban = 0;
            } else if (this.currentGame.players[1].id.equals(settings.userId)) {
                this.myTeban = 1;
            }

            notifyGameStarted();
        }
    }

    public synchronized void handleGameJson(String gamestr)
    {
        Game game = gson.fromJson(gamestr, Game.class);
        applyGameState(game);
        // Only finished games are cached, keyed by id and stored as the raw JSON, so requestGame
        // can replay them without a server request. An error reply is neither installed nor cached.
        if (game.error == null && game.finished) {
            gameCache.put(game.id, gamestr);
        }
    }

    /**
     * The payload is ignored; only onGameReady fires.
     */
    public synchronized void handleReady(String data) {
        notifyGameReady();
    }

    /**
     * Not synchronized; the parsed move goes to listeners without touching currentGame.
     */
    public void handleMove(String data) {
        notifyMoveReceived(gson.fromJson(data, MoveResult.class));
    }

    public synchronized void handleUserUpdate(String data)
    {
        Map<String, String> jmap = gson.fromJson(data, HashMap.class);
        String upid = jmap.get("id");

        // Updates for other game ids are dropped. this.currentGame must be non-null here.
        if (upid != null && upid.equals(this.currentGame.id))
            notifyPlayerLeft(jmap);
    }

    /**
     * pendingGame.position must be non-null. A null moves array is replaced by an empty one so
     * later length reads and addMove work; myTeban is not recomputed, and onBoardUpdated fires.
     */
    public void setGameCurrent(Game pendingGame)
    {
        Position position = pendingGame.position;

        if (position.moves == null)
            position.moves = new Move[0];

        this.currentGame = pendingGame;
        notifyGameUpdated();
    }

    public synchronized void handleGameSetup(String data)
    {
        setGameCurrent(gson.fromJson(data, Game.class));
    }

    /**
     * Installs the game and fires onGameUpdated before evicting the cached data for each player
     * and game type in both repositories. Every player entry must be non-null, and myTeban is not
     * recomputed.
     */
    public synchronized void handleGameStart(String data)
    {
        Game newgame = gson.fromJson(data, Game.class);

        this.currentGame = newgame;
        notifyGameChanged();

        for (Player p : newgame.players) {
            GameRepository.instance().evictPlayer(p.id, newgame.gtype);
            GameListRepository.getInstance().evictCache(p.id, newgame.gtype);
        }
    }

    /**
     * Counts for another game, or ones arriving while no valid game is held, are dropped.
     */
    public synchronized void handleWatchersUpdate(String data) {
        WatchersNotice notice = gson.fromJson(data, WatchersNotice.class);

        if (!hasValidGame() || !this.currentGame.id.equals(notice.id)){
            return;
        }

        notifyWatchersChanged(notice.num);
    }

    /**
     * Not synchronized; installs the parsed game without normalizing moves or recomputing myTeban,
     * then fires onGameEnded.
     */
    public void handleGameStarted(String data) {
        this.currentGame = gson.fromJson(data, Game.class);
        notifyGameRefreshed();
    }

    /**
     * Ignores data and fires onMaintenance; handleGameData is the method that forwards the parsed
     * map.
     */
    public synchronized void handleMaintenance(String data) {
        notifyMaintenance();
    }

    /**
     * Forwards the payload, parsed as a map, through onExtraData.
     */
    public synchronized void handleGameData(String data) {
        notifyExtraData(gson.fromJson(data, HashMap.class));
    }

    /**
     * compute the clocks for the current game
     *
     * @param Nmoves the number of moves for which we want the clock values. -1 means use current move count.
     */
    public synchronized Countdown[] computeClocks(int Nmoves)
    {
        int[] clocks = new int[2];
        int[] spares = new int[2];
        Countdown[] result = new Countdown[2];

        // currentGame must be non-null here because these reads come before the validity check;
        // with an invalid game the result holds two nulls.
        clocks[0] = clocks[1] = this.currentGame.tcb;
        spares[0] = spares[1] = this.currentGame.tcs;

        if (!hasValidGame())
            return result;

        if (Nmoves == -1)
            Nmoves = this.currentGame.position.moves.length;

        // Move c belongs to side c & 1, so even-numbered moves count against side 0. An ordinary
        // move (null status) earns the increment, then the move's t plus delay is taken from a
        // freshly refilled spare, and any overrun comes off the main clock. Example with tcb 600,
        // tci 5, tcs 30 and a first move of 40: clock 0 becomes 605, the spare 30 - 40 = -10, so
        // clock 0 ends at 595 with spare 0.
        for (int c=0; c < Nmoves; ++c) {
            int clk = c & 1;

            if (this.currentGame.position.moves[c].s == null) {
                clocks[clk] += this.currentGame.tci;
            }

            long mtime = this.currentGame.position.moves[c].t + this.currentGame.position.moves[c].delay;

            // The spare is refilled for every move, so unused spare never carries over; the side
            // not to move keeps whatever was left after its last move.
            spares[clk] = this.currentGame.tcs;
            spares[clk] -= mtime; // subtract time for the move
            if (spares[clk] < 0) {
                clocks[clk] += spares[clk];
                spares[clk] = 0;
            }

            // A timeout zeroes both values for that side, whatever came before.
            if ("LOSE:TIMEUP".equals(this.currentGame.position.moves[c].s)) {
                clocks[clk] = 0;
                spares[clk] = 0;
            }
        }

        // Side to move after Nmoves moves; its spare shows a full tcs again.
        int playerClk = Nmoves & 1;

        spares[playerClk] = this.currentGame.tcs;
        // Only for the latest position is the game's pending delay charged: first against the
        // spare, with any excess off the main clock, or straight off the main clock when tcs is
        // not positive. Continuing the example with delay 0, side 1 shows 600 with spare 30.
        if (Nmoves == this.currentGame.position.moves.length) {
            if (spares[playerClk] > 0) {
                spares[playerClk] -= this.currentGame.delay;
                if (spares[playerClk] < 0) {
                    clocks[playerClk] += spares[playerClk];
                    spares[playerClk] = 0;
                }
            } else {
                clocks[playerClk] -= this.currentGame.delay;
            }
        }

        // wholeUnits carries the main clock and fractionUnits the spare for each side.
        for (int i=0; i < 2; i++) {
            Countdown clkres = new Countdown();
            clkres.wholeUnits = clocks[i];
            clkres.fractionUnits = spares[i];
            result[i] = clkres;
        }

        return result;
    }

    /**
     * Removing a listener that was never added leaves the list as it was. Only when the last
     * listener goes does the controller detach from ServerConnection and release it, undoing
     * addListener.
     */
    public synchronized void removeListener(GameListener l)
    {
        if (listeners.size() == 0) {
            return;
        }

        listeners.remove(l);

        if (listeners.size() == 0) {
            ServerConnection.clearControllerListener();
            ServerConnection.releaseInstance();
        }
    }

    /**
     * Encodes the result of the finished current game from the last move's status. 30000 means no
     * finished game or a null last status, draws map to 1000 through 4000 by kind, and WIN or LOSE
     * give 10000 or 20000 plus 1000 for resign, 2000 for timeup or 3000 for disconnect.
     */
    public synchronized int getGameResultCode()
    {
        int resultCode = 0;

        if (!hasValidGame() || this.currentGame.position == null || this.currentGame.position.moves == null || this.currentGame.position.moves.length == 0 || !this.currentGame.finished) {
            resultCode = 30000; // no finished game
        } else {
            Move[] moves = this.currentGame.position.moves;
            String status = moves[moves.length - 1].s;

            if (status == null) {
                resultCode = 30000; // nothing
            } else {
                // Pattern.matches must match the whole status, so ^DRAW:50 accepts only the exact
                // string DRAW:50, while ^DRAW.* accepts any status starting with DRAW; an unlisted
                // draw leaves 0.
                if (java.util.regex.Pattern.matches("^DRAW.*", status)) {
                    if (java.util.regex.Pattern.matches("^DRAW:REPETITION", status)) {
                        resultCode = 1000; // draw by repetition
                    } else if (java.util.regex.Pattern.matches("^DRAW:STALEMATE", status)) {
                        resultCode = 2000; // stalemate
                    } else if (java.util.regex.Pattern.matches("^DRAW:THEORETICAL", status)) {
                        resultCode = 3000; // theoretical draw
                    } else if (java.util.regex.Pattern.matches("^DRAW:50", status)) {
                        resultCode = 4000; // draw by 50-move rule
                    }
                } else {
                    // WIN with an odd move count or LOSE with an even one gives 10000, and the
                    // opposite cases give 20000. Example: 7 moves ending in LOSE:TIMEUP gives
                    // 20000 + 2000 = 22000.
                    if (java.util.regex.Pattern.matches("^WIN.*", status)) {
                        resultCode = 10000 * (((moves.length & 1) == 0) ? 2 : 1);
                    } else if (java.util.regex.Pattern.matches("^LOSE.*", status)) {
                        resultCode = 10000 * (((moves.length & 1) != 0) ? 2 : 1);
                    }
                    if (java.util.regex.Pattern.matches(".*:RESIGN.*", status)) {
                        resultCode += 1000;
                    } else if (java.util.regex.Pattern.matches(".*:TIMEUP.*", status)) {
                        resultCode += 2000;
                    } else if (java.util.regex.Pattern.matches(".*:DISCONNECT", status)) {
                        resultCode += 3000;
                    }
                }
            }
        }
        return resultCode;
    }

    /**
     * With a null id, a request carrying the user's id is sent only when no valid game is held.
     * With an id, the request is skipped only when that id is the current game and it is finished;
     * userId is added when non-null.
     */
    public synchronized void sendJoinRequest(String id, String userId, String token)
    {
        Map<String, String> jmap;

        if (id == null) {
            if (!hasValidGame()) {
                jmap = new HashMap<>();
                jmap.put("id", settings.userId);
                ServerConnection.sendMessage("MlDk9FklikAQ", jmap);
            }
        } else {
            if (!hasValidGame() || !this.currentGame.id.equals(id) || !hasValidGame() || !this.currentGame.finished) {
                jmap = new HashMap<>();

                jmap.put("id", id);

                if (userId != null) {
                    jmap.put("userId", userId);
                }

                ServerConnection.sendMessage("JlMAFwDIa", jmap);
            }
        }

    }

    /**
     * 0 after an even number of moves, 1 after an odd number, -1 without a valid game.
     */
    public synchronized int getSideToMove()
    {
        if (!hasValidGame())
            return -1;

        return (this.currentGame.position.moves.length & 1);
    }

    /**
     * Reports a timeout for the side to move while the game is open, with the current move count
     * as ply and a null move; local state is not changed here.
     */
    public synchronized void handleTimeout(int side, int timeUsed)
    {
        // side is compared with the side to move (0 or 1), not with a move index.
        if (side != getSideToMove()) {
            return;
        }

        if (this.currentGame != null && !this.currentGame.finished) {
            MoveReport m = new MoveReport(
                this.currentGame.id,
                settings.userId,
                this.currentGame.position.moves.length,
                null,
                "LOSE:TIMEUP",
                timeUsed
            );

            ServerConnection.sendMessage("MI0A", m);
        }
    }

    @Override
    public synchronized void onConnectionLost(int status) {
        notifyStatusChanged(status);
    }

    /**
     * Forwards the game type and waiting count from the notice to onWaitingChanged.
     */
    public synchronized void handleWaiting(String data)
    {
        WaitingNotice notice = gson.fromJson(data, WaitingNotice.class);
        notifyWaiting(notice.gtype, notice.waiting);
    }

    @Override
    public synchronized void onConnected()
    {
        notifyReconnected();
    }

    /**
     * Duplicates are ignored. Only the first listener, which takes the list from empty to one,
     * fetches the ServerConnection instance and installs this controller as its listener.
     */
    public synchronized void addListener(GameListener l) {

        if (listeners.contains(l)) {
            return;
        }

        listeners.add(l);

        if (listeners.size() != 1) {
            return;
        }

        ServerConnection.getInstance();
        ServerConnection.setControllerListener(this);
    }

    class WaitingNotice
    {
        public String gtype;
        public int waiting;
    }

    /**
     * If id names the finished current game, onGameSetup and onBoardUpdated are fired again from
     * memory and nothing is sent. Otherwise currentGame is cleared first. A null id seeks a game
     * through a JoinRequest, which needs a login; a given id is answered from gameCache when
     * possible and otherwise requested from the server.
     */
    public synchronized void requestGame(String gtype, String id, String phrase)
    {
        if (id != null && isOwnFinishedGame(id)) {
            this.notifyGameStarted();
            this.notifyGameUpdated();
            return;
        }

        Map<String, String> jmap = new HashMap<>();

        this.clearGame();

        if (id == null) {
            if (!settings.isLoggedIn()) {
                return;
            }

            this.clearGame();

            JoinRequest jreq = new JoinRequest(gtype, settings.userId, settings.token, phrase, settings.hideOpponentStats ? 1 : 0);
            ServerConnection.sendMessageFirst("MlDk9", jreq);
        } else {
            String cachedGame = gameCache.get(id);
            if (cachedGame != null) {
                // Replaying through handleGameJson installs the game, fires onGameSetup and stores
                // the JSON in the cache again.
                handleGameJson(cachedGame);
            } else {
                jmap.put("id", id);

                // Send my user id if I am logged in
                if (settings.isLoggedIn()) {
                    jmap.put("user_id", settings.userId);
                    jmap.put("token", settings.token);
                }

                ServerConnection.sendMessageFirst("JlMA", jmap);
            }
        }
    }

    /**
     * Does nothing without a login; otherwise clears the current game and sends the request with
     * the hide settings combined as bit flags.
     */
    public synchronized void createGame(String gtype, String phrase, int tmBase,
                                        int tmIncrement, int tmSpare, String handi, String rule)
    {
        if (!settings.isLoggedIn()) {
            return;
        }

        this.clearGame();

        GameCreateRequest jreq = new GameCreateRequest(settings.userId, settings.token, gtype,
            phrase, tmBase, tmIncrement, tmSpare, handi, rule,
            (settings.hideOpponentStats ? 1 : 0) + (settings.hideOpponentName ? 2 : 0) + (settings.hideWatchers ? 4 : 0),
            settings.boardAndStones);

        ServerConnection.sendMessageFirst("MlDk9", jreq);
    }

    public synchronized void playMove(String move, String status, int time)
    {
        // Without an open game only onNoGame fires, and nothing is sent.
        if (this.currentGame == null || this.currentGame.finished) {
            notifyNoGame();
            return;
        }

        // The move count is read before the local append, so the report's ply is the index of the
        // new move: with 4 moves played, ply is 4.
        int mnum = this.currentGame.position.moves.length;
        // The move is applied and announced locally before the report is sent.
        addLocalMove(move, status, time);
        notifyGameUpdated();
        GameBoard gb = new GameBoard();
        gb.analyzeMoves(this, -1, -1, null);
        GameBoard.OpeningInfo analysis = gb.openingInfo;

        // A non-null opening source from the analysis replaces the caller's status in the report.
        String s = (analysis != null) ? analysis.source : null;
        if (s == null) {
            s = status;
        }

        // Analysis messages, when present, go along as attrs; otherwise a plain report is sent.
        if (analysis != null && analysis.messages != null && analysis.messages.size() > 0) {
            MoveReportWithAttrs jreq = new MoveReportWithAttrs(this.currentGame.id, settings.userId, mnum, move, s, time, gb.openingInfo.messages);
            ServerConnection.sendMessage("MI0A", jreq);
        } else {
            MoveReport jreq = new MoveReport(this.currentGame.id, settings.userId, mnum, move, s, time);
            ServerConnection.sendMessage("MI0A", jreq);
        }
    }

    public synchronized Move getMove(int num)
    {
        // num is 1-based: -1 means the last move and 0 gives null. Values above the count are
        // clamped to the last move, so with no moves any of them gives null.
        if (num == -1) {
            num = getMoveCount();
        }

        if (num > getMoveCount()) {
            num = getMoveCount();
        }

        if (num == 0) {
            return null;
        }

        return this.currentGame.position.moves[num - 1];

    }

    /**
     * 0 without a valid game or with a null moves array.
     */
    public synchronized int getMoveCount()
    {
        if (!hasValidGame()) {
            return 0;
        }

        Move[] moves = this.currentGame.position.moves;
        if (moves == null) {
            return 0;
        } else {
            return moves.length;
        }
    }

    /**
     * False for finished games and for watchers (myTeban -1); otherwise compares the side to move
     * with the user's side.
     */
    public synchronized boolean isMyTurn()
    {
        if (!hasValidGame() || this.currentGame.finished) {
            return false;
        }

        if (this.myTeban == -1) {
            return false;
        }

        return (getSideToMove() == this.myTeban);
    }

    /**
     * Sends a resignation at the current move count while the game is open; local state is not
     * changed here.
     */
    public synchronized void resign(int timeUsed)
    {
        if (this.currentGame != null && !this.currentGame.finished) {
            MoveReport m = new MoveReport(
                this.currentGame.id,
                settings.userId,
                this.currentGame.position.moves.length,
                null,
                "LOSE:RESIGN",
                timeUsed);

            ServerConnection.sendMessage("MI0A", m);
        }
    }

}
