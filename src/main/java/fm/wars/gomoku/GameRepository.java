/*
 * Singleton that loads player profiles from the server, keeps the raw JSON in an ExpiringCache
 * keyed by game type and id, and publishes the parsed GameInfo in current. fetchPlayer either
 * replays a cached reply through parsePlayer at once or sends a "fwAK" request, and parsePlayer
 * then stores the result and notifies every registered GameListener. Registering the first
 * listener hooks the repository into ServerConnection as its player listener, and removing the
 * last one unhooks it and releases the connection, so addListener and removeListener calls must be
 * paired. getRecordsFor reads "/"-separated record strings from the current profile.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GameRepository implements ServerConnection.ConnectionListener {

    /**
     * Called after every parsePlayer, whether the reply came from the cache or the server.
     */
    public interface GameListener {
        void onPlayerUpdated(GameRepository repository);
    }

    /**
     * Most recently parsed profile, including replies that carry an error; null until the first
     * parse.
     */
    public GameInfo current;

    /**
     * The holder class is initialized on the first call, so the single instance is created lazily
     * and only once.
     */
    public static GameRepository instance() {
        return GameRepositoryHolder.INSTANCE;
    }

    /**
     * Walks from the last listener to the first, so a listener that removes itself inside its
     * callback (allowed, since the lock is reentrant) does not cause another to be skipped.
     */
    private synchronized void notifyListeners() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            GameListener listener = listeners.get(i);
            listener.onPlayerUpdated(this);
        }
    }

    /**
     * A listener already present is ignored, so it is never notified twice; only the transition
     * from zero to one listener registers with ServerConnection.
     */
    public synchronized void addListener(GameListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            ServerConnection.getInstance();
            ServerConnection.setPlayerListener(this);
        }
    }

    /**
     * Keeps the entries of current.srecords whose first "/" field equals gtype and orders them by
     * the integer third field, largest first, e.g. "chess/a/1200" and "chess/b/1500" come back as
     * b then a; returns an empty array when no profile is loaded.
     */
    public String[] getRecordsFor(String gtype) {
        List<String> records = new ArrayList<>();
        if (current != null) {
            String[] sameGtypeRecords = Arrays.stream(current.srecords)
                    .filter(r -> {
                        return gtype.equals(r.split("/")[0]);
                    })
                    .collect(Collectors.toList()).toArray(new String[]{});
            for (String r : sameGtypeRecords) {
                records.add(r);
            }
            if (records.size() > 1) {
                // Sort by the third "/"-separated field, largest first
                for (int i = 0; i < records.size(); ++i) {
                    for (int j = i + 1; j < records.size(); ++j) {
                        String[] first = records.get(i).split("/");
                        String[] second = records.get(j).split("/");
                        // Each kept record needs an integer third field, or parseInt throws; after
                        // pass i, position i holds the largest remaining value.
                        if (Integer.parseInt(first[2]) < Integer.parseInt(second[2])) {
                            String t = records.get(j);
                            records.set(j, records.get(i));
                            records.set(i, t);
                        }
                    }
                }
            }
        }
        return records.toArray(new String[records.size()]);
    }

    /**
     * Null or empty id does nothing; on a cache hit listeners are notified before this method
     * returns, otherwise only after the server reply reaches parsePlayer.
     */
    public void fetchPlayer(String gtype, String id, String token) {
        if (id == null || id.length() == 0) {
            return;
        }
        String key = ExpiringCache.key(gtype, id);
        String json = cache.get(key);
        if (json != null) {
            parsePlayer(json);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("gtype", gtype);
        params.put("id", id);
        params.put("token", token);
        // The reply is expected to arrive through parsePlayer, which notifies listeners.
        ServerConnection.sendMessage("fwAK", params);
    }

    public void evictPlayer(String id, String gtype) {
        // The parameters are (id, gtype), but the key is built as (gtype, id), matching fetchPlayer.
        String key = ExpiringCache.key(gtype, id);
        cache.remove(key);
    }

    /**
     * Replies without an error are cached under the same gtype/id key fetchPlayer looks up, so a
     * repeat fetch skips the server; error replies still replace current but are never cached, so
     * the next fetch asks again.
     */
    void parsePlayer(final String jsonStr) {
        GameInfo g = gson.fromJson(jsonStr, GameInfo.class);
        if (g.error == null) {
            String key = ExpiringCache.key(g.gtype, g.id);
            cache.put(key, jsonStr);
        }
        current = g;
        notifyListeners();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectionLost(int newStatus) {

    }

    /**
     * Removing a listener that was never added leaves the count unchanged; dropping to zero clears
     * the player listener and releases the connection taken in addListener.
     */
    public synchronized void removeListener(GameListener listener) {
        if (listeners.size() == 0) {
            return;
        }
        listeners.remove(listener);
        if (listeners.size() == 0) {
            ServerConnection.clearPlayerListener();
            ServerConnection.releaseInstance();
        }
    }

    private ArrayList<GameListener> listeners = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Holds raw reply strings, not parsed objects, so each hit is parsed afresh into a new
     * GameInfo.
     */
    ExpiringCache cache = new ExpiringCache(60, 20);

    // Singleton pattern
    private GameRepository() {}
    private static class GameRepositoryHolder { // Singleton pattern
        public static final GameRepository INSTANCE = new GameRepository();
    }

    /**
     * Gson target for a profile reply; JSON fields are matched by name and any field the reply
     * omits keeps its Java default (null or zero).
     */
    class GameInfo {
        public String id;
        public float rating;
        public int win, loss, draw, among;
        public int streak;
        public String pass;
        public String[] avatars;
        public String[] records;
        public String[] srecords;
        public String avatar;
        public String url;
        public float high;
        public int upper;
        public String lastGame;

        // streak info
        public int maxStreak;
        public int streakSince;

        // total info
        public int totalRank;
        public int totalNum;
        public int totalScore;
        public int winSince;

        public float hiddenR;
        public float solvingHiddenR;
        public float solvingR;

        public int dan;
        public String gtype; // game type

        public String name;
        public String token;

        /**
         * Nested JSON object with rating, streak and win thresholds.
         */
        public GameConditions conditions;

        public String error;
    }

    /**
     * Parsed from the conditions object of a profile reply.
     */
    class GameConditions {
        public int rating;
        public int streak;
        public int win;
    }
}
