/*
 * Watches one page of the live game list for a game type and passes updates to registered
 * GameListener callbacks. The first watchGame call registers this object as ServerConnection's
 * room listener and requests the page, while later calls only add listeners. Replies enter through
 * handleGameJson, which keeps the parsed list but notifies only when the reply matches the latest
 * requestGame. A reconnect triggers onRefresh and repeats that request. Removing the last listener
 * sends a stop message, clears the room listener and releases the connection.
 */
package fm.wars.gomoku;

import android.content.Context;

import com.google.gson.Gson;

import fm.wars.chessquest.R;

import java.util.ArrayList;

public class GameWatcher implements ServerConnection.ConnectionListener {

    private ArrayList<GameListener> listeners = new ArrayList<GameListener>();
    public interface GameListener {
        void onGameUpdated(GameWatcher sender);
        void onRefresh(GameWatcher sender);
        void onConnectionLost(GameWatcher sender);
        void onMaintenance(GameWatcher sender);
    }

    private Gson gson = new Gson();
    private String gtype;
    /**
     * Together with gtype, this records the latest request; both are used to filter replies and to
     * resend after a reconnect.
     */
    private int page;

    /**
     * Request body for both the watch message and the stop message.
     */
    class GameKey {
        public String gtype;
        public int page;
        public GameKey(String gtype, int page) {
            this.gtype = gtype;
            this.page = page;
        }
    }

    /**
     * Uses the same row layout as GameListRepository.GameDetails, but also reads field 2 as gtype
     * and stops at field 16, so a row needs at least 17 fields.
     */
    public static class GameSummary {
        public String id;
        public int length;
        public String gtype;
        public String phrase;

        public String handicap;

        public String name0;
        public String id0;
        public int dan0;
        public float rating0;
        public String avatar0;

        public String name1;
        public String id1;
        public int dan1;
        public float rating1;
        public String avatar1;

        public GameSummary(String serialized) {
            String[] ss = serialized.split("/", -1);

            id = ss[0];
            length = Integer.parseInt(ss[1]);
            gtype = ss[2];
            phrase = ss[3];
            handicap = ss[4];

            name0 = ss[5];
            id0 = ss[5].toLowerCase();
            dan0 = Integer.parseInt(ss[7]);
            rating0 = Float.parseFloat(ss[8]);
            avatar0 = ss[10];

            name1 = ss[11];
            id1 = ss[11].toLowerCase();
            dan1 = Integer.parseInt(ss[13]);
            rating1 = Float.parseFloat(ss[14]);
            avatar1 = ss[16];
        }

        public String makeLengthString(Context context) {
            // The result is moves_played filled with length, followed by a space and the friend or
            // non-rated mark when phrase is non-empty.
            String s = context.getString(R.string.moves_played, length);
            if (phrase != null && phrase.length() > 0) {
                s += " " + GoUtils.getFriendMarkText(context, phrase);
            }
            return s;
        }

        /**
         * Returns 0 for the first player, 1 for the second and -1 otherwise; both ids are
         * lower-cased names, so a mixed-case argument never matches.
         */
        public int tebanOfPlayer(String id) {
            if (id.equals(id0)) return 0;
            if (id.equals(id1)) return 1;
            return -1;
        }

    }

    class GameListResponse {
        public String gtype;
        public int page;
        public int length;
        public String range;
        public String[] games;
    }

    public GameListResponse game;

    private synchronized void notifyGameUpdated() {
        // The reverse walk lets a listener remove itself during the callback without another
        // listener being skipped.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onGameUpdated(this);
        }
    }

    private synchronized void notifyMaintenance() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onMaintenance(this);
        }
    }

    /**
     * status is not forwarded; every listener gets the same onConnectionLost call.
     */
    private synchronized void notifyConnectionLost(int status) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onConnectionLost(this);
        }
    }

    private synchronized void notifyRefresh() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onRefresh(this);
        }
    }


    @Override
    public synchronized void onConnectionLost(int status) {
        notifyConnectionLost(status);
    }

    @Override
    public synchronized void onConnected() {
        // Listeners hear onRefresh first; then the last gtype and page are requested again so the
        // list is rebuilt on the new connection.
        notifyRefresh();
        if (listeners.size() > 0) {
            requestGame(gtype, page);
        }
	}

    public synchronized void watchGame(String gtype, int page, GameListener listener) {
        // A listener that is already watching is ignored and never notified twice; its gtype and
        // page arguments are ignored too.
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
        // Only the first listener starts the request; later listeners share whatever page is
        // already being watched, whatever they asked for.
        if (listeners.size() == 1) {
            ServerConnection.getInstance();
            ServerConnection.setRoomListener(this);
            requestGame(gtype, page);
        }
    }

    public void requestGame(String gtype, int page) {
        // The values are stored before sending so handleGameJson can reject replies for an earlier
        // type or page.
        this.gtype = gtype;
        this.page = page;
        ServerConnection.sendMessage("JlMAw", new GameKey(gtype, page));
    }

    public boolean isPlayerInGame(String name, String gameId) {
        if (game == null || game.games == null) return false;
        for (int i = 0; i < game.games.length; i++) {
            // Each stored row is parsed again on every call, and a malformed row throws from the
            // GameSummary constructor.
            GameSummary match = new GameSummary(game.games[i]);
            if (!match.id.equals(gameId)) continue;
            if (match.tebanOfPlayer(name) >= 0) {
                return true;
            }
        }
        return false;
    }

    public void handleGameJson(String json) {
        game = gson.fromJson(json, GameListResponse.class);
        // game is replaced even when the reply is stale; only the notification is skipped. After
        // stopWatching, gtype is null, so equals fails and nothing is notified.
        if (!game.gtype.equals(gtype) || game.page != page) {
            return;
        }
        notifyGameUpdated();
    }

    public void handleMaintenanceJson(String json) {
        UserSession.StatusResponse status = gson.fromJson(json, UserSession.StatusResponse.class);
        // Only a status with maintenance set notifies listeners; other status replies are dropped.
        if (status.maintenance) {
            notifyMaintenance();
        }
    }

    public synchronized void removeListener(GameListener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            // The stop message goes out while the room listener is still set, before the
            // connection is released.
            stopWatching();
            ServerConnection.clearRoomListener();
            ServerConnection.releaseInstance();
        }
    }

    public void stopWatching() {
        if (gtype != null) {
            ServerConnection.sendMessage("JlMAwFwDIa", new GameKey(gtype, page));
        }
        // Clearing gtype means a second stopWatching call sends nothing.
        gtype = null;
    }
}
