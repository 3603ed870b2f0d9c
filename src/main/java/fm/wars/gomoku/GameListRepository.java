/*
 * Keeps the latest game-list query result for a game type and user, shared app-wide through a
 * lazily created singleton. The first GameRepositoryListener to register hooks this object into
 * ServerConnection as the game-list listener, and removing the last one unhooks it and releases
 * the connection. fetchGames either replays a cached JSON reply through handleResponse or sends a
 * request. Server replies also arrive at handleResponse, which parses the reply, caches plain
 * queries and then notifies every listener, so listeners should read response inside onUpdate.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameListRepository implements ServerConnection.ConnectionListener {

    private ArrayList<GameRepositoryListener> listeners = new ArrayList<GameRepositoryListener>();
    public interface GameRepositoryListener {
        void onUpdate(GameListRepository sender);
    }

    /**
     * One game row decoded from a slash-separated string of at least 20 fields; fields 2, 6, 9, 12
     * and 15 are not read here.
     */
    public static class GameDetails {
        public String id;
        public int length;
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

        public String gtype;
        public String finalStatus;
        public int ago;

        public GameDetails(String serialized) {
            // The -1 limit keeps trailing empty fields, so a row ending in empty values still
            // yields indexes up to 19 instead of a shorter array that would throw on access.
            String[] ss = serialized.split("/", -1);

            id = ss[0];
            // A non-numeric field makes parseInt or parseFloat throw NumberFormatException, so the
            // whole row fails.
            length = Integer.parseInt(ss[1]);
            phrase = ss[3];
            handicap = ss[4];

            name0 = ss[5];
            // The id comes from the display name in field 5 lower-cased, so id0 and name0 differ
            // only in case; id1 is derived the same way from field 11.
            id0 = ss[5].toLowerCase();
            dan0 = Integer.parseInt(ss[7]);
            rating0 = Float.parseFloat(ss[8]);
            avatar0 = ss[10];

            name1 = ss[11];
            id1 = ss[11].toLowerCase();
            dan1 = Integer.parseInt(ss[13]);
            rating1 = Float.parseFloat(ss[14]);
            avatar1 = ss[16];

            gtype = ss[17];
            finalStatus = ss[18];
            ago = Integer.parseInt(ss[19]);
        }

        /**
         * Field-by-field form for rows built without a serialized string; unlike the parsing
         * constructor, id0 and id1 are stored exactly as passed.
         */
        public GameDetails(
                String id,
                int length,
                String phrase,
                String handicap,
                String gtype,
                String name0,
                String id0,
                int dan0,
                float rating0,
                String avatar0,
                String name1,
                String id1,
                int dan1,
                float rating1,
                String avatar1,
                String finalStatus,
                int ago) {
            this.id = id;
            this.length = length;
            this.phrase = phrase;
            this.handicap = handicap;
            this.gtype = gtype;
            this.name0 = name0;
            this.id0 = id0;
            this.dan0 = dan0;
            this.rating0 = rating0;
            this.avatar0 = avatar0;
            this.name1 = name1;
            this.id1 = id1;
            this.dan1 = dan1;
            this.rating1 = rating1;
            this.avatar1 = avatar1;
            this.finalStatus = finalStatus;
            this.ago = ago;
        }
    }

    /**
     * Shape of the JSON reply parsed by Gson; attr is set only for attribute lookups, and games
     * holds serialized rows in the GameDetails layout.
     */
    class GameQuery {
        public String gtype;
        public String userId;
        public String attr;
        public String[] games;
    }

    /**
     * Replaced on every handleResponse, whether the JSON came from the cache or from the server.
     */
    public GameQuery response;
    private Gson gson = new Gson();
    ExpiringCache cache = new ExpiringCache(180L, 10);

    GameListRepository() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees that happens once.
     */
    private static class Holder {
        public static final GameListRepository instance = new GameListRepository();
    }

    @Override
    public synchronized void onConnectionLost(int err) {
    }

    @Override
    public synchronized void onConnected() {
    }

    private synchronized void notifyListeners() {
        // Walking from the end lets a listener remove itself inside onUpdate without an unvisited
        // entry being skipped.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onUpdate(this);
        }
    }

    public static GameListRepository getInstance() {
        return Holder.instance;
    }

    /**
     * Unlike GameWatcher, the same listener can be added twice and would then be notified twice.
     * The first listener registers this object as the game list listener.
     */
    public synchronized void addListener(GameRepositoryListener listener) {
        listeners.add(listener);
        // Only the change from zero to one listener wires up the connection; later adds just
        // append.
        if (listeners.size() == 1) {
            ServerConnection.getInstance();
            ServerConnection.setGameListListener(this);
        }
    }

    public void fetchGames(String gtype, String userId) {
        // On a cache hit, handleResponse runs synchronously, so listeners are notified before
        // fetchGames returns and no request is sent.
        String cached = cache.get(ExpiringCache.key(gtype, userId));
        if (cached != null) {
            handleResponse(cached);
            return;
        }

        Map<String, String> request = new HashMap<String, String>();
        request.put("gtype", gtype);
        request.put("userId", userId);
        ServerConnection.sendMessage("JlMAw", request);
    }

    /**
     * Attribute queries bypass the cache at both ends: there is no lookup here, and handleResponse
     * does not store replies whose attr is set.
     */
    public void fetchByAttr(String attr) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("attr", attr);
        ServerConnection.sendMessage("JlMAw", request);
    }

    /**
     * Arguments come as userId then gtype, but the key is built as gtype then userId, the same
     * order fetchGames and handleResponse use.
     */
    public void evictCache(String userId, String gtype) {
        cache.remove(ExpiringCache.key(gtype, userId));
    }

    public void handleResponse(String json) {
        response = gson.fromJson(json, GameQuery.class);
        // The key uses the gtype and userId echoed in the reply, so a later fetchGames with the
        // same pair hits this entry.
        if (response.attr == null) {
            cache.put(ExpiringCache.key(response.gtype, response.userId), json);
        }
        notifyListeners();
    }

    public synchronized void removeListener(GameRepositoryListener listener) {
        // This guard keeps an extra remove on an empty list from clearing and releasing the
        // connection a second time.
        if (listeners.size() == 0) return;

        listeners.remove(listener);
        // Removing an unknown listener leaves the size unchanged; only the change from one
        // listener to none unhooks and releases.
        if (listeners.size() == 0) {
            ServerConnection.clearGameListListener();
            ServerConnection.releaseInstance();
        }
    }

}
