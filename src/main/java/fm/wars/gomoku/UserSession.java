/*
 * Holds the player's session in one lazily created instance: credentials, server status, news,
 * configuration and locally saved preferences. Handler methods parse JSON bodies from the server
 * with Gson, update fields and then call the listeners from the last added to the first. Send
 * methods build request objects or maps and pass them to ServerConnection. initPreferences must
 * run before any method that uses preferences, because prefs stays null until then. The first
 * added listener binds this session to the connection, and removing the last one unbinds it.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fm.wars.chessquest.R;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSession implements ServerConnection.ConnectionListener {

    private static class SessionHolder {
        public static final UserSession INSTANCE = new UserSession();
    }

    public static UserSession getInstance() {
        return SessionHolder.INSTANCE;
    }

    public interface SessionListener {
        void onStatusChanged(UserSession session);
        void onNewsChanged(UserSession session);
        void onWarning(UserSession session, String message);
        void onConfigChanged(UserSession session);
        void onFailure(UserSession session, String message);
        void onProfileUpdated(UserSession session);
        void onError(UserSession session, String message);
        void onAccountChanged(UserSession session);
        void onPlayedNumChanged(UserSession session);
    }

    public class NewsResponse {
        public class Article {
            // Field name matches the JSON key used by the server.
            String m;
        }

        public Article[] articles;

    }

    class ErrorResponse {
        String error;
    }

    class StatusResponse {
        int connected;
        Map<String,Integer> sq;
        int games;
        int solving;
        int run;
        boolean maintenance;
        Map<String, Integer> down;
        String tourn;
        String mode;
    }

    class AuthResponse {
        String error;
        String id;
        String name;
        String token;
        String pass;
    }

    public class ConfigResponse {
        public String id;
        public String pass;
        public GameRecord[] records;
        public String url;
    }

    public class GameRecord {
        public String gtype;
        public int botpref;
        public int handiPref;
    }

    public class CpuGameRecord {
        public String userId;
        public String os;
        public String gtype;
        public int num;
    }

    public String userId;
    public String name;
    public String token;
    public String pass;
    public List<String> searchHistory;
    public boolean hideOpponentStats;
    public boolean hideOpponentName;
    public boolean hideWatchers;
    public String watchGtype;
    /**
     * Every notify loop walks this list by index from the end, so a listener that removes itself
     * inside its callback does not cause the others still attached to be skipped.
     */
    private ArrayList<SessionListener> listeners = new ArrayList<>();
    /**
     * Set only by the first addListener. isConnected returns false while it is null.
     */
    private ServerConnection connection;
    private Gson gson = new Gson();
    private SharedPreferences prefs;
    public long lastCheckTime = 0;
    public NewsResponse news;
    public Map<String, Integer> down;
    public String tourn;
    public int connected;
    public int games;
    public int solving;
    public int run;
    public String url;
    /**
     * Replaced by handleConfigResult with a one-slot array, and null until the first config result
     * arrives.
     */
    public int[] botPrefs;
    public int boardAndStones;
    public List<GameController.Game> cpuGames;
    /**
     * Changed only from server records in updatePlayedNum. resetPlayedNum does not touch it.
     */
    public int playedNum = 0;

    @Override
    public void onConnectionLost(int status) {

    }

    @Override
    public void onConnected() {

    }

    public void updatePlayedNum(String body) {
        CpuGameRecord record = gson.fromJson(body, CpuGameRecord.class);
        // Replaced outright by the server's num rather than incremented.
        playedNum = record.num;
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onPlayedNumChanged(this);
        }

    }

    public void updateNews(String body) {
        news = gson.fromJson(body, NewsResponse.class);
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onNewsChanged(this);
        }
    }

    public void updateStatus(String body) {
        // Only the counts, the down map and the tournament string are copied into fields before
        // listeners hear of the change.
        StatusResponse resp = gson.fromJson(body, StatusResponse.class);
        connected = resp.connected;
        games = resp.games;
        solving = resp.solving;
        run = resp.run;
        down = resp.down;
        tourn = resp.tourn;
        notifyStatusChanged();
    }

    public void handleLogin(String body) {
        AuthResponse resp = gson.fromJson(body, AuthResponse.class);
        // A non-null error goes to onError and leaves the credentials as they were. Otherwise the
        // credentials are replaced and onAccountChanged fires.
        if (null != resp.error) {
            notifyError(resp.error);
            return;
        }
        setCredentials(resp.id, resp.name, resp.token, false);
    }

    public void handlePlayerInfo(String body) {
        GameRepository.GameInfo info = gson.fromJson(body, GameRepository.GameInfo.class);
        // Only a reply about the current user counts. An error for that id logs out by setting
        // empty strings, which isLoggedIn treats as logged out, and listeners are notified.
        if (info.id.equals(userId)) {
            if (info.error != null) {
                setCredentials("", "", "", false);
            }
        }
    }

    public void handleRegisterResult(String body) {
        ErrorResponse resp = gson.fromJson(body, ErrorResponse.class);
        // onFailure runs for every result, with a null message when registration succeeded.
        // Success then empties the credentials without onAccountChanged.
        notifyRegisterFailed(resp.error);
        if (null == resp.error) {
            setCredentials("","","", true);
        }
    }

    public void handleConfigResult(String body) {
        ConfigResponse config = gson.fromJson(body, ConfigResponse.class);
        pass = config.pass;
        url = config.url;
        // A fresh array each time. It ends up holding the botpref of the last "chess" record, or 0
        // if no such record exists.
        botPrefs = new int[1];
        for (GameRecord record : config.records) {
            if (record.gtype.equals("chess")) {
                botPrefs[0] = record.botpref;
            }

        }
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onConfigChanged(this);
        }
    }

    public void notifyProfileUpdated(String body) {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onProfileUpdated(this);
        }
    }

    public synchronized void removeListener(SessionListener listener) {
        if (listeners.size() == 0) {
            return;
        }
        listeners.remove(listener);
        if (listeners.size() == 0) {
            ServerConnection.clearSessionListener();
            ServerConnection.releaseInstance();
        }
    }

    public void resetLastCheckTime() {
        lastCheckTime = 0;
    }

    public void addSearchHistory(String word) {
        int foundIndex = -1;
        // Moves the word to the front, keeping at most 50 entries. With [a,b,c], adding "b" finds
        // index 1, shifts to [a,a,c] and then sets [b,a,c]. Adding "d" appends a blank, shifts to
        // [a,a,b,c] and sets [d,a,b,c]. At 50 entries no blank is added, so the last entry drops
        // off.
        for (int i = 0; i < searchHistory.size(); ++i) {
            if (word.equals(searchHistory.get(i))) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex >= 0) {
            for(int i = foundIndex; i > 0; --i) {
                searchHistory.set(i, searchHistory.get(i-1));
            }
        } else {
            if (searchHistory.size() < 50) {
                searchHistory.add("");
            }
            for (int i = searchHistory.size() - 1; i > 0; --i) {
                searchHistory.set(i,searchHistory.get(i-1));
            }
        }
        searchHistory.set(0, word);

        // Entries are joined with "+" because loadPreferences splits the saved string on that
        // character, most recent first.
        StringBuilder sb=new StringBuilder();
        for(int i=0; i< searchHistory.size(); ++i) {
            if (i > 0) {
                sb.append("+");
            }
            sb.append(searchHistory.get(i));
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("searchHistory", sb.toString());
        editor.apply();
    }

    public void setCredentials(String userId, String name, String token, boolean noNotification) {
        // A null argument keeps the current value, so callers can update some fields only. Empty
        // strings are how this class logs out, since isLoggedIn then returns false.
        if (userId != null) {
            this.userId = new String(userId);
        }
        if (name != null) {
            this.name = new String(name);
        }
        if (token != null) {
            this.token = new String(token);
        }
        // handleRegisterResult passes true here, so that reset reaches no listener.
        if (!noNotification) {
            notifyAccountChanged();
        }
    }

    public void sendLocaleInfo(String locale) {
        Map<String, Object> info = new HashMap<>();
        info.put("locale", locale);
        info.put("os", "android");
        ServerConnection.sendMessage("iAswvwfxwkK4xA", info);
    }

    /**
     * Sends the same locale and os payload as sendLocaleInfo, under a different message type.
     */
    public void sendLocaleInfoOs(String locale) {
        Map<String, Object> info = new HashMap<>();
        info.put("locale", locale);
        info.put("os", "android");
        ServerConnection.sendMessage("iAswvfiwfxwkK4xA", info);
    }

    class BotPrefRequest {
        public String gtype;
        public String userId;
        public String token;
        public int botpref;

        public BotPrefRequest(String gtype, String userId, String token, int botpref) {
            this.gtype = gtype;
            this.userId = userId;
            this.token = token;
            this.botpref = botpref;
        }
    }

    /**
     * Dropped without a message when not logged in. The same holds for updateProfile and
     * sendProfileRequest.
     */
    public void sendBotPref(String gtype, int botPref) {
        if (isLoggedIn()) {
            ServerConnection.sendMessage("KAkIKnvfanlDA", new BotPrefRequest(gtype, userId, token, botPref));
        }
    }

    public void setHideOpponentName(boolean hide) {
        hideOpponentName = hide;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hideOpponentName", hide);
        editor.apply();
    }

    public void setHideOpponentStats(boolean hide) {
        hideOpponentStats = hide;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hideOpponentStats", hide);
        editor.apply();
    }

    public void setHideWatchers(boolean hide) {
        hideWatchers = hide;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hideWatchers", hide);
        editor.apply();
    }

    class ReportRequest {
        public String id;
        public String token;
        public String url;

        public ReportRequest(String id, String token, String url) {
            this.id = id;
            this.token = token;
            this.url = url;
        }
    }

    public void updateProfile(String profile) {
        if (isLoggedIn()) {
            // The profile text travels in the request's url field.
            ServerConnection.sendMessage("fwAKvfanlDA", new ReportRequest(userId, token, profile));
        }
    }

    public void setWatchGtype(String gtype) {
        watchGtype = gtype;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("watchGtype", watchGtype);
        editor.apply();
    }

    public void initPreferences(Context ctx) {
        // Only the first call loads anything, and later calls do nothing. The application context
        // is used, so the preferences do not hold on to the caller's context.
        if (null == prefs) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            loadPreferences();
        }
    }

    private void loadPreferences() {
        // Defaults when a key is unset: opponent stats hidden, names and watchers shown, watch
        // type "chess", empty history and no CPU games.
        boardAndStones = prefs.getInt("boardAndStones", 0);
        int komaoto = prefs.getInt("komaoto", 0);
        hideOpponentStats = prefs.getBoolean("hideOpponentStats", true);
        hideOpponentName = prefs.getBoolean("hideOpponentName", false);
        hideWatchers = prefs.getBoolean("hideWatchers", false);
        watchGtype = prefs.getString("watchGtype", "chess");
        String searchHistoryCsv = prefs.getString("searchHistory", "");
        if (0 == searchHistoryCsv.length()) {
            searchHistory = new ArrayList<>();
        } else {
            // The result is copied into a new ArrayList because Arrays.asList is fixed-size and
            // addSearchHistory may add to the list.
            searchHistory = new ArrayList<>(Arrays.asList(searchHistoryCsv.split("\\+")));
        }
        String cpuGamesJson = prefs.getString("cpuGames", "");
        if (cpuGamesJson.equals("")) {
            cpuGames = new ArrayList<>();
        } else {
            // The TypeToken keeps the generic element type, so Gson builds Game objects instead of
            // maps.
            Type type = new TypeToken<Collection<GameController.Game>>() {
            }.getType();
            cpuGames = gson.fromJson(cpuGamesJson, type);
        }
    }

    public void saveSurveyResult(int result) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_answered_survey_time", GoUtils.now());
        editor.putInt("survey_result", result);
        editor.apply();
    }

    private static String sha1(String str) {
        MessageDigest mdSha1 = null;
        try {
            mdSha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mdSha1.reset();
        byte[] data;
        // getBytes uses the platform default charset, so non-ASCII names hash according to that
        // encoding.
        data = mdSha1.digest(str.getBytes());
        // Prints uppercase hex zero-padded to twice the digest length, which is 40 characters for
        // SHA-1. Signum 1 keeps a set high bit from making the number negative.
        return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    }

    private static String checksum(String name) {
        // The fixed suffix is appended before hashing, and register sends the result next to the
        // name.
        return sha1(name + "CHECKSUM_SALT");
    }

    private UserSession() {
    }

    private synchronized void notifyAccountChanged() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onAccountChanged(this);
        }
    }

    private synchronized void notifyFailure(String message)
    {
        // Failures reach listeners through onWarning, not onFailure.
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onWarning(this, message);
        }
    }
    
    private synchronized void notifyStatusChanged() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onStatusChanged(this);
        }
    }

    private synchronized void notifyError(String error) {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onError(this, error);
        }
    }

    private synchronized void notifyRegisterFailed(String error) {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onFailure(this, error);
        }
    }

    /**
     * Duplicate registrations are ignored. The first listener acquires the connection and makes
     * this session the connection's session listener.
     */
    public synchronized void addListener(SessionListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // Only the first registration fetches the connection, so later listeners reuse the stored
        // one.
        if (listeners.size() == 1) {
            connection = ServerConnection.getInstance();
            ServerConnection.setSessionListener(this);
        }
    }

    public void saveLastReportTime() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_report_time", GoUtils.now());
        editor.apply();
    }


    public boolean isLoggedIn() {
        // Both null, after clearCredentials, and "", after a logout or a failed check, count as
        // logged out.
        return null != userId && !userId.equals("");
    }

    public long getLastReportTime() {
        return prefs.getLong("last_report_time", 0L);
    }

    public boolean checkAccount(String name) {
        // Returns false for every name.
        return false;
    }

    class TokenRequest {
        public String id;
        public String token;
        public String[] gtypes;

        public TokenRequest(String id, String token) {
            this.id = id;
            this.token = token;
            // Cloning gives each request its own array, separate from GameText.typeNames.
            this.gtypes = GameText.typeNames.clone();
        }
    }

    public void sendProfileRequest() {
        if (isLoggedIn()) {
            ServerConnection.sendMessage("fwAKvwADD4iJw", new TokenRequest(userId, token));
        }
    }

    public boolean isFrozen() {
        // Nothing in this class sets the flag back to false once freeze has stored it.
        return prefs.getBoolean("frz", false);
    }

    public void freeze() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("frz", true);
        editor.apply();
    }

    public boolean isConnected() {
        // Needs both a connection obtained through addListener and ServerConnection reporting a
        // live link.
        return null != connection && ServerConnection.isConnected();
    }

    public void register(String name, String locale) {
        Map<String, Object> req = new HashMap<>();
        req.put("gtype", "chess");
        req.put("name", name);
        req.put("checksum", checksum(name));
        req.put("locale", locale);
        ServerConnection.sendMessage("w4Jifa", req);
    }

    public String getTournamentId() {
        // tourn holds slash-separated fields: id, name, English name, URL, seconds until start and
        // seconds until end. null or empty means no tournament.
        if (null == tourn || tourn.equals("")) {
            return null;
        }
        // A limit of -1 keeps trailing empty fields, so field positions do not shift.
        String[] tokens = tourn.split("/", -1);
        return tokens[0];
    }

    public String getTournamentStatus(Context context) {
        if (null == tourn || tourn.equals("")) { return null; }
        String []tokens = tourn.split("/", -1);
        String tournName = tokens[1];
        String tournNameEng = tokens[2];
        String tournUrl = tokens[3];
        int untilStart = Integer.parseInt(tokens[4]);
        int untilEnd = Integer.parseInt(tokens[5]);
        // Minutes to start round up and minutes to end round down: 61 s to start shows 2 minutes,
        // and 659 s to end shows 10.
        int minUntilStart = (untilStart + 59) / 60;
        int minUntilEnd = untilEnd / 60;
        String status;
        // With start passed, 660 s left gives 11 minutes and reads as underway. 600 s gives "ends
        // in 10". 59 s gives "ends in 0". 0 or less reads as ended.
        if (untilStart > 0) {
            status = String.format(context.getString(R.string.official_tournament_starts_in_format), minUntilStart);
        } else if (minUntilEnd > 10) {
            status = context.getString(R.string.official_tournament_underway);
        } else if (untilEnd > 0) {
            status = String.format(context.getString(R.string.official_tournament_ends_in_format), minUntilEnd);
        } else {
            status = context.getString(R.string.official_tournament_ended);
        }
        return status;
    }

    public void resetPlayedNum() {
        SharedPreferences.Editor editor = prefs.edit();
        // Only the saved value is reset. The in-memory playedNum keeps its value until the next
        // server record.
        editor.putInt("played_num", 0);
        editor.apply();
    }

    public List<GameController.Game> getCpuGames() {
        return cpuGames;
    }

    public List<String> getSearchHistory() {
        return searchHistory;
    }

    public void loginWithPass(String pass) {
        Map<String, Object> req = new HashMap<>();
        req.put("gtype", "chess");
        req.put("pass", pass);
        ServerConnection.sendMessage("QIJ4i", req);
    }

    public void clearCredentials() {
        // No listener is notified, unlike setCredentials.
        userId = null;
        name = null;
        token = null;
    }

    public void handlePassLogin(String body) {
        AuthResponse resp = gson.fromJson(body, AuthResponse.class);
        // An error goes to onWarning through notifyFailure, not to onError as in handleLogin.
        if (null != resp.error) {
            notifyFailure(resp.error);
            return;
        }
        // Listeners get onAccountChanged before pass is updated, so during that callback pass
        // still holds the earlier value.
        setCredentials(resp.id, resp.name, resp.token, false);
        pass = resp.pass;
    }
}
