/*
 * Singleton that requests ranking pages from the server with "fwAKw" messages, either by name
 * prefix or by game type, category, name and page, and stores each parsed reply in current.
 * parseRanking replaces current with the decoded RankingPage and notifies every registered
 * RankingListener. The first listener added registers the repository with ServerConnection as its
 * ranking listener, and removing the last one clears that and releases the connection. Unlike the
 * player repository there is no cache, so every request goes to the server.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RankingRepository implements ServerConnection.ConnectionListener {

    public interface RankingListener {
        void onRankingUpdated(RankingRepository repository);
    }

    /**
     * Latest parsed page; null until the first reply arrives.
     */
    public RankingPage current;

    public static RankingRepository instance() {
        return RankingRepositoryHolder.INSTANCE;
    }

    /**
     * Last to first, so a listener removing itself from its callback does not make another one be
     * skipped.
     */
    private synchronized void notifyListeners() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            RankingListener listener = listeners.get(i);
            listener.onRankingUpdated(this);
        }
    }

    @Override
    public synchronized void onConnectionLost(int newStatus) {

    }

    @Override
    public synchronized void onConnected() {

    }

    /**
     * Duplicates are not filtered: a listener added twice is notified twice and must be removed
     * twice before the connection is released.
     */
    public synchronized void addListener(RankingListener listener) {
        listeners.add(listener);
        if (listeners.size() == 1) {
            ServerConnection.getInstance();
            ServerConnection.setRankingListener(this);
        }
    }

    /**
     * Sends only the prefix, with no game type or page.
     */
    public void requestPrefix(String prefix) {
        Map<String, String> params = new HashMap<>();
        params.put("prefix", prefix);
        ServerConnection.sendMessage("fwAKw", params);
    }

    /**
     * Category and name are omitted from the message when null, while game type and page are
     * always sent.
     */
    public void requestPage(String gtype, String category, String name, int page) {
        Map<String, String> params = new HashMap<>();
        params.put("gtype", gtype);
        if (category != null) {
            params.put("category", category);
        }
        if (name != null) {
            params.put("name", name);
        }
        // page is sent as a decimal string, so 3 becomes "3".
        params.put("page", page + "");
        ServerConnection.sendMessage("fwAKw", params);
    }

    /**
     * Every reply replaces current, even when the decode yields empty fields, and listeners see it
     * straight away.
     */
    public void parseRanking(final String jsonStr) {
        current = gson.fromJson(jsonStr, RankingPage.class);
        notifyListeners();
    }

    /**
     * ArrayList.remove drops only the first matching entry; reaching zero clears the ranking
     * listener and releases the connection.
     */
    public synchronized void removeListener(RankingListener listener) {
        if (listeners.size() == 0) {
            return;
        }
        listeners.remove(listener);
        if (listeners.size() == 0) {
            ServerConnection.clearRankingListener();
            ServerConnection.releaseInstance();
        }
    }

    private ArrayList<RankingListener> listeners = new ArrayList<>();
    private Gson gson = new Gson();

    private RankingRepository() {}

    /**
     * Singleton pattern: enforces lazy single instance creation.
     */
    private static class RankingRepositoryHolder {
        /**
         * Created once, on the first call to instance().
         */
        public static final RankingRepository INSTANCE = new RankingRepository();
    }

    /**
     * Gson target for one page of rankings; fields absent from the JSON keep Java defaults.
     */
    class RankingPage {
        public RankedUser[] users;
        public int total;
        public String gtype;
        public int start;
        public int page;
    }

    class RankedUser {
        public String name;
        public float rating;
        public int score;
    }
}
