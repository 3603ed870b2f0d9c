/*
 * Routes server report replies to attached listeners and sends report messages to the server.
 * notifyError and notifyLevel parse the JSON body with Gson and call every listener in the order
 * they were added. All listener-list access runs under the instance lock. Attaching and detaching
 * listeners also binds and unbinds the shared ServerConnection.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that is the connection's report listener while at least one ReportListener is attached.
 */
public class ReportManager implements ServerConnection.ConnectionListener {

    /**
     * The holder class delays creating the instance until getInstance is first called, and class
     * initialization makes that creation happen once.
     */
    private static class ReportManagerHolder {
        public static final ReportManager INSTANCE = new ReportManager();
    }

    public static ReportManager getInstance() {
        return ReportManagerHolder.INSTANCE;
    }

    public interface ReportListener {
        void onError(String error);
        void onLevel(int level);
    }

    private ArrayList<ReportListener> listeners = new ArrayList<>();
    private Gson gson = new Gson();

    @Override
    public synchronized void onConnectionLost(int status) {

    }

    @Override
    public synchronized void onConnected() {

    }

    /**
     * Duplicates are ignored. The first listener acquires the connection and registers this
     * manager as its report listener.
     */
    public synchronized void addListener(ReportListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (1 == listeners.size()) {
            // The return value is discarded. This call pairs with the releaseInstance in
            // removeListener, one of each per stretch in which listeners are attached.
            ServerConnection.getInstance();
            ServerConnection.setReportListener(this);
        }
    }

    public synchronized void notifyError(String errorResp) {
        // The body is read as a generic map and its "error" value is cast to String, so a
        // non-string value throws ClassCastException before any listener runs.
        Map response = gson.fromJson(errorResp, HashMap.class);
        for(ReportListener l : listeners) {
            l.onError((String) response.get("error"));
        }
    }

    public synchronized void notifyLevel(String content) {
        GameInfo info = gson.fromJson(content, GameInfo.class);
        for(ReportListener l : listeners) {
            l.onLevel(info.n);
        }
    }

    public synchronized void removeListener(ReportListener listener) {
        // Returning early on an empty list keeps a stray remove from clearing and releasing the
        // connection a second time.
        if (listeners.size() == 0) {
            return;
        }
        listeners.remove(listener);
        // Only the transition to zero listeners unbinds, so removing an unknown listener while
        // others remain changes nothing.
        if (listeners.size() == 0) {
            ServerConnection.clearReportListener();
            ServerConnection.releaseInstance();
        }
    }


    /**
     * Sends one message whose keys differ from some parameter names: opponentId goes as "opponent"
     * and comment as "detail".
     */
    void reportGame(String userId, String token, String opponentId, String gtype, String gameId, String reason, String comment) {
        Map<String, Object> postData = new HashMap<>();
        postData.put("userId", userId);
        postData.put("token", token);
        postData.put("opponent", opponentId);
        postData.put("gtype", gtype);
        postData.put("gameId", gameId);
        postData.put("reason", reason);
        postData.put("detail", comment);
        ServerConnection.sendMessage("KAaIKD", postData);
    }

    /**
     * Carries only identity and game type, with no target game.
     */
    void reportUserAction(String userId, String token, String gtype) {
        Map<String, Object> postData = new HashMap<>();
        postData.put("userId", userId);
        postData.put("token", token);
        postData.put("gtype", gtype);
        ServerConnection.sendMessage("KAaIKDvPfIDl", postData);
    }

    class GameInfo {
        public String userId;
        public String gtype;
        // Field name matches the JSON key used by the server.
        public int n;
    }

    private ReportManager() {}

}
