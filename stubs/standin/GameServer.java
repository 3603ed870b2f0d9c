// A stand-in for the game's server, not the real one: a plain in-memory server that speaks the game's line protocol over TCP on 127.0.0.1, one "<command> <json>" message a line.
package standin;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class GameServer {
  // Every command name the client's code looks up in the start reply's map; each maps to itself.
  private static final String NAMES = "wAK0AKvwDlDfw iAsw sl4D4iJ JlMA JlMAvaIw4D4Ii JlMAvKAwfQD JlMAvQAgD QIJ4i w4Jifa fwAK"
      + " JlMAw nAi4An fwAKvnAQADA JlMAvslDk9AKw JlMAvAKKIK Ml4iDAilikA fwAKw fwAKvwADD4iJw fwAKvfanlDA DIfKi DIfKivkfK"
      + " DIfKivwkIKA DIfKivalKDlmA DIfKiw JlMAv4QQAJlQ JlMAv94iD wIQ04iJvJlMA wIQ04iJvnAi4An wIQ04iJvJlMAvKAwfQD"
      + " wIQ04iJvfwAK wIQ04iJv94wDIKH wIQ04iJFKfivJlMA wIQ04iJFKfivnAi4An wIQ04iJFKfivJlMAvKAwfQD KAaIKD KAaIKDvPfIDl"
      + " AiJ4iAvKAaQH Ml4QxIYvfiKAln kafJlMAvKAaQH iAswvwfxwkK4xA iAswvfiwfxwkK4xA KAkIKnvfanlDA MlDk9 MlDk9FklikAQ"
      + " JlMAFwDIa JlMAwFwDIa MI0A";
  private static final int LIST_PAGE = 25, RANK_PAGE = 20, SEARCH_MAX = 10, REPORTS = 3;
  private static final Gson gson = new Gson();

  // The union of the fields of every request the client sends.
  static class Req {
    String id, token, user_id, userId, gtype, name, checksum, locale, pass, url, phrase, prefix, category, attr;
    String opponent, gameId, game_id, player_id, m, s;
    Integer page;
    int ply, t, tcb, tci, tcs, botpref;
    String[] gtypes;
    List<String> attrs;
  }

  static class User {
    String id, name, token, pass, url = "", lastGame = "";
    float rating = 1500, high = 1500;
    int win, loss, draw, streak, maxStreak, reportsLeft = REPORTS;
    Map<String, Integer> botprefs = new HashMap<>();
    // "category/key" -> rating, win, loss, draw
    Map<String, float[]> srecords = new TreeMap<>();

    int games() {
      return win + loss + draw;
    }
  }

  // Player, Move, Position and Game carry GameController's Gson field names.
  static class Player {
    String id, name, avatar = "";
    float rating, oldR, newR;
    int dan, left, oldD, newD, oldW;
  }

  static class Move {
    String m, s;
    int t;

    Move(String m, String s, int t) {
      this.m = m;
      this.s = s;
      this.t = t;
    }
  }

  static class Position {
    List<Move> moves = new ArrayList<>();
  }

  static class Game {
    String id, gtype, phrase;
    int tcb, tci, tcs, delay;
    boolean finished;
    Player[] players;
    Position position = new Position();
    transient long lastMoveAt, finishedAt;
    transient Set<Conn> subscribers = new LinkedHashSet<>();
    transient Set<String> attrs = new LinkedHashSet<>();
  }

  static class Seek {
    Conn conn;
    User user;
    String gtype, phrase;
    int tcb, tci, tcs;
  }

  class Conn implements Runnable {
    final Socket socket;
    final PrintWriter out;
    boolean started;
    String userId, listGtype;
    int listPage;

    Conn(Socket socket) throws IOException {
      this.socket = socket;
      out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    public void run() {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = in.readLine()) != null) {
          handle(this, line);
        }
      } catch (IOException e) {
        // the connection ended
      } finally {
        close();
        closed(this);
      }
    }

    void send(String command, Object payload) {
      sendLine(command + " " + (payload instanceof String ? payload : gson.toJson(payload)));
    }

    void sendLine(String line) {
      synchronized (out) {
        out.println(line);
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }

  private final int requestedPort;
  private ServerSocket serverSocket;
  private Timer keepAlive;
  private final SecureRandom random = new SecureRandom();
  private final List<Conn> conns = new ArrayList<>();
  private final Map<String, User> users = new LinkedHashMap<>();
  // user id -> the connection that last signed in as that user
  private final Map<String, Conn> online = new HashMap<>();
  private final Map<String, Game> games = new LinkedHashMap<>();
  private final List<Game> finishedGames = new ArrayList<>();
  private final List<Seek> queue = new ArrayList<>();
  private final List<Req> reports = new ArrayList<>();
  private final Map<String, List<String>> news = new HashMap<>();
  private int nextGameId = 1;

  public GameServer(int port) {
    requestedPort = port;
  }

  public synchronized void start() throws IOException {
    serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::acceptLoop, "standin-accept");
    acceptor.setDaemon(true);
    acceptor.start();
    // The client drops a connection that reads nothing for 12 s; an empty line keeps it open and
    // the client ignores it.
    keepAlive = new Timer("standin-keepalive", true);
    keepAlive.schedule(new TimerTask() {
      public void run() {
        for (Conn c : snapshot()) {
          if (c.started) {
            c.sendLine("");
          }
        }
      }
    }, 5000, 5000);
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  public void stop() throws IOException {
    keepAlive.cancel();
    serverSocket.close();
    dropConnections();
  }

  /** Closes every client connection; the server keeps listening. */
  public void dropConnections() {
    for (Conn c : snapshot()) {
      c.close();
    }
  }

  /** Sends "<command> <json>" to the connection the user last signed in on; false if none. */
  public synchronized boolean push(String userId, String command, String json) {
    Conn c = online.get(userId);
    if (c != null) {
      c.send(command, json);
    }
    return c != null;
  }

  /** News for a locale; without it the news are computed from the locale and the server's counts. */
  public synchronized void setNews(String locale, String... articles) {
    news.put(locale, List.of(articles));
  }

  public static void main(String[] args) throws Exception {
    GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 4000);
    server.start();
    System.out.println("stand-in game server listening on 127.0.0.1:" + server.getPort());
    Thread.currentThread().join();
  }

  private synchronized List<Conn> snapshot() {
    return new ArrayList<>(conns);
  }

  private void acceptLoop() {
    try {
      while (true) {
        Conn c = new Conn(serverSocket.accept());
        synchronized (this) {
          conns.add(c);
        }
        Thread t = new Thread(c, "standin-conn");
        t.setDaemon(true);
        t.start();
      }
    } catch (IOException e) {
      // the server socket was closed
    }
  }

  private synchronized void handle(Conn c, String line) {
    int space = line.indexOf(' ');
    if (space < 0) {
      return;
    }
    String cmd = line.substring(0, space);
    Req r = gson.fromJson(line.substring(space + 1), Req.class);
    User u;
    switch (cmd) {
      case "start":
        c.started = true;
        Map<String, Object> api = new LinkedHashMap<>();
        for (String name : NAMES.split(" ")) {
          api.put(name, name);
        }
        c.send("start", map("api", api));
        c.send("wAK0AKvwDlDfw", map("connected", conns.size(), "games", liveGames(null).size(), "solving", 0,
            "run", queue.size(), "down", map("chess", 0), "tourn", "", "maintenance", false));
        break;
      case "iAswvwfxwkK4xA":
      case "iAswvfiwfxwkK4xA":
        List<String> lines = news.get(r.locale);
        if (lines == null) {
          lines = List.of("[" + r.locale + "] " + users.size() + " players, " + liveGames(null).size() + " games in play");
        }
        List<Object> articles = new ArrayList<>();
        for (String m : lines) {
          articles.add(map("m", m));
        }
        c.send("iAsw", map("articles", articles));
        break;
      case "w4Jifa":
        register(c, r);
        break;
      case "QIJ4i":
        u = null;
        for (User each : users.values()) {
          if (each.pass.equals(r.pass)) {
            u = each;
          }
        }
        if (u == null) {
          c.send(cmd, map("error", "wrong password"));
        } else {
          bind(c, u);
          c.send(cmd, map("id", u.id, "name", u.name, "token", u.token, "pass", u.pass));
        }
        break;
      case "fwAKvwADD4iJw":
        if ((u = signedIn(c, r.id, r.token)) != null) {
          List<Object> records = new ArrayList<>();
          for (String gtype : r.gtypes) {
            records.add(map("gtype", gtype, "botpref", u.botprefs.getOrDefault(gtype, 0), "handiPref", 0));
          }
          c.send(cmd, map("id", u.id, "pass", u.pass, "url", u.url, "records", records));
        }
        break;
      case "fwAKvfanlDA":
        if ((u = signedIn(c, r.id, r.token)) != null) {
          u.url = r.url;
          c.send(cmd, map());
        }
        break;
      case "KAkIKnvfanlDA":
        if ((u = signedIn(c, r.userId, r.token)) != null) {
          u.botprefs.put(r.gtype, r.botpref);
        }
        break;
      case "fwAK":
        c.send(cmd, userInfo(r));
        break;
      case "fwAKw":
        c.send(cmd, ranking(r));
        break;
      case "JlMAw":
        gameList(c, r);
        break;
      case "JlMAwFwDIa":
        c.listGtype = null;
        break;
      case "MlDk9":
        seek(c, r);
        break;
      case "MlDk9FklikAQ":
        queue.removeIf(s -> s.user.id.equals(r.id));
        sendWaiting(null);
        break;
      case "JlMA":
        fetchGame(c, r);
        break;
      case "JlMAFwDIa":
        Game g = games.get(r.id);
        if (g != null && g.subscribers.remove(c) && player(g, c.userId) == null) {
          sendWatchers(g);
        }
        break;
      case "MI0A":
        move(c, r);
        break;
      case "KAaIKD":
        report(c, r);
        break;
      case "KAaIKDvPfIDl":
        u = user(r.userId, r.token);
        c.send(cmd, map("userId", r.userId, "gtype", r.gtype, "n", u == null ? 0 : u.reportsLeft));
        break;
      default:
        break;
    }
  }

  private synchronized void closed(Conn c) {
    conns.remove(c);
    boolean current = c.userId != null && online.get(c.userId) == c;
    if (current) {
      online.remove(c.userId);
    }
    queue.removeIf(s -> s.conn == c);
    for (Game g : games.values()) {
      boolean subscribed = g.subscribers.remove(c);
      Player p = player(g, c.userId);
      if (g.finished) {
        continue;
      }
      if (p != null && current) {
        p.left = 1;
        for (Conn o : g.subscribers) {
          o.send("JlMAvQAgD", map("id", g.id, "userId", p.id, "left", "1"));
        }
      } else if (subscribed && p == null) {
        sendWatchers(g);
      }
    }
  }

  // ---- users

  private void register(Conn c, Req r) {
    if (!sha1(r.name + "CHECKSUM_SALT").equals(r.checksum)) {
      c.send("w4Jifa", map("error", "bad checksum"));
    } else if (users.containsKey(r.name.toLowerCase())) {
      c.send("w4Jifa", map("error", "the name " + r.name + " is taken"));
    } else {
      User u = new User();
      u.id = r.name.toLowerCase();
      u.name = r.name;
      u.token = hex(16);
      u.pass = hex(5);
      users.put(u.id, u);
      bind(c, u);
      c.send("w4Jifa", map());
      c.send("fwAKvnAQADA", map("id", u.id, "name", u.name, "token", u.token));
    }
  }

  // The same check as UserSession.checksum: upper-case hex SHA-1 of the name and a fixed suffix.
  private static String sha1(String s) {
    try {
      byte[] data = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
      return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private String hex(int bytes) {
    byte[] b = new byte[bytes];
    random.nextBytes(b);
    return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
  }

  private User user(String id, String token) {
    User u = id == null ? null : users.get(id.toLowerCase());
    return u != null && u.token.equals(token) ? u : null;
  }

  private void bind(Conn c, User u) {
    c.userId = u.id;
    online.put(u.id, c);
  }

  // A bad token on a profile request answers with the user error that UserSession.handlePlayerInfo reads.
  private User signedIn(Conn c, String id, String token) {
    User u = user(id, token);
    if (u == null) {
      c.send("fwAK", map("id", id, "error", "user"));
    } else {
      bind(c, u);
    }
    return u;
  }

  private static int dan(float rating) {
    return (int) Math.floor((rating - 1700) / 100);
  }

  private List<User> ranked() {
    List<User> list = new ArrayList<>();
    for (User u : users.values()) {
      if (u.games() > 0) {
        list.add(u);
      }
    }
    list.sort((a, b) -> Float.compare(b.rating, a.rating));
    return list;
  }

  private Map<String, Object> userInfo(Req r) {
    User u = r.id == null ? null : users.get(r.id.toLowerCase());
    if (u == null || r.token != null && !r.token.equals(u.token)) {
      return map("id", r.id, "gtype", r.gtype, "error", u == null ? "no such user" : "user");
    }
    List<User> ranked = ranked();
    int upper = ranked.indexOf(u);
    List<String> srecords = new ArrayList<>();
    for (Map.Entry<String, float[]> e : u.srecords.entrySet()) {
      float[] v = e.getValue();
      srecords.add(e.getKey() + "/" + (int) v[0] + "/" + (int) v[1] + "/" + (int) v[2] + "/" + (int) v[3]);
    }
    int dan = dan(u.rating);
    Map<String, Object> info = map("id", u.id, "name", u.name, "gtype", r.gtype, "rating", u.rating, "high", u.high,
        "dan", dan, "win", u.win, "loss", u.loss, "draw", u.draw, "streak", u.streak, "maxStreak", u.maxStreak,
        "among", ranked.size(), "upper", upper, "url", u.url, "lastGame", u.lastGame,
        "records", List.of("chess/" + (int) u.rating), "srecords", srecords,
        "conditions", map("rating", 1700 + (dan + 1) * 100, "streak", 0, "win", 0),
        "totalScore", (int) u.rating, "totalRank", upper + 1, "totalNum", ranked.size());
    if (r.token != null) {
      info.put("pass", u.pass);
    }
    return info;
  }

  // A prefix search, a per-category ranking (category, name), or the ranking of a game type
  // ("total" ranks by the total score, which is the rating here).
  private Map<String, Object> ranking(Req r) {
    String key = r.category == null ? null : r.category + "/" + r.name;
    List<User> list = new ArrayList<>();
    for (User u : r.prefix == null && key == null ? ranked() : users.values()) {
      if (r.prefix != null ? u.id.startsWith(r.prefix.toLowerCase()) : key == null || u.srecords.containsKey(key)) {
        list.add(u);
      }
    }
    if (key != null) {
      list.sort((a, b) -> Float.compare(b.srecords.get(key)[0], a.srecords.get(key)[0]));
    }
    int page = r.page == null ? 0 : r.page;
    int size = r.prefix != null ? SEARCH_MAX : RANK_PAGE;
    int start = Math.min(page * size, list.size());
    List<Object> rows = new ArrayList<>();
    for (User u : list.subList(start, Math.min(start + size, list.size()))) {
      rows.add(map("name", u.name, "rating", key == null ? u.rating : u.srecords.get(key)[0], "score", (int) u.rating));
    }
    return map("users", rows, "total", list.size(), "gtype", r.gtype == null ? "chess" : r.gtype, "start", start, "page", page);
  }

  // ---- game lists

  private List<Game> liveGames(String gtype) {
    List<Game> list = new ArrayList<>();
    for (Game g : games.values()) {
      if (!g.finished && (gtype == null || g.gtype.equals(gtype))) {
        list.add(g);
      }
    }
    return list;
  }

  // The "/"-joined fields GameWatcher.GameSummary reads; recent games add gtype, status and age
  // (GameListRepository.GameDetails).
  private static String summary(Game g, boolean details) {
    StringBuilder s = new StringBuilder(g.id + "/" + g.position.moves.size() + "/" + g.gtype + "/"
        + (g.phrase == null ? "" : g.phrase) + "/");
    for (Player p : g.players) {
      s.append("/").append(p.name).append("/").append(p.id).append("/").append(p.dan).append("/")
          .append((int) p.rating).append("//").append(p.avatar);
    }
    if (details) {
      s.append("/").append(g.gtype).append("/").append(g.position.moves.get(g.position.moves.size() - 1).s)
          .append("/").append((System.currentTimeMillis() - g.finishedAt) / 1000);
    }
    return s.toString();
  }

  private void gameList(Conn c, Req r) {
    if (r.page != null) {
      c.listGtype = r.gtype;
      c.listPage = r.page;
      sendList(c);
      return;
    }
    List<String> list = new ArrayList<>();
    for (int i = finishedGames.size() - 1; i >= 0; i--) {
      Game g = finishedGames.get(i);
      boolean match = r.attr != null ? g.attrs.contains(r.attr)
          : g.gtype.equals(r.gtype) && r.userId != null && player(g, r.userId.toLowerCase()) != null;
      if (match) {
        list.add(summary(g, true));
      }
    }
    c.send("JlMAw", r.attr != null ? map("attr", r.attr, "games", list)
        : map("gtype", r.gtype, "userId", r.userId, "games", list));
  }

  private void sendList(Conn c) {
    List<Game> live = liveGames(c.listGtype);
    int from = Math.min(c.listPage * LIST_PAGE, live.size());
    int to = Math.min(from + LIST_PAGE, live.size());
    List<String> rows = new ArrayList<>();
    for (Game g : live.subList(from, to)) {
      rows.add(summary(g, false));
    }
    c.send("JlMAw", map("gtype", c.listGtype, "page", c.listPage, "length", live.size(), "range", from + "-" + to, "games", rows));
  }

  private void sendLists(String gtype) {
    for (Conn c : conns) {
      if (gtype.equals(c.listGtype)) {
        sendList(c);
      }
    }
  }

  // ---- games

  private static Player player(Game g, String userId) {
    for (Player p : g.players) {
      if (p.id.equals(userId)) {
        return p;
      }
    }
    return null;
  }

  private static String json(Game g) {
    g.delay = g.finished ? 0 : (int) (System.currentTimeMillis() - g.lastMoveAt);
    return gson.toJson(g);
  }

  private void sendWaiting(String gtype) {
    for (Seek s : queue) {
      if (gtype == null || s.gtype.equals(gtype)) {
        s.conn.send("nAi4An", map("gtype", s.gtype, "waiting", queue.stream().filter(o -> o.gtype.equals(s.gtype)).count()));
      }
    }
  }

  private void sendWatchers(Game g) {
    int num = 0;
    for (Conn o : g.subscribers) {
      num += player(g, o.userId) == null ? 1 : 0;
    }
    for (Conn o : g.subscribers) {
      o.send("JlMAvaIw4D4Ii", map("id", g.id, "num", num));
    }
  }

  // A join request (userId) or a create request (id, tcb and tci in seconds); players meet on the
  // same game type and phrase.
  private void seek(Conn c, Req r) {
    User u = user(r.id != null ? r.id : r.userId, r.token);
    if (u == null) {
      c.send("sl4D4iJ", map("reason", "user"));
      return;
    }
    bind(c, u);
    Seek me = new Seek();
    me.conn = c;
    me.user = u;
    me.gtype = r.gtype;
    me.phrase = r.phrase == null || r.phrase.isEmpty() ? null : r.phrase;
    me.tcb = r.tcb;
    me.tci = r.tci;
    me.tcs = r.tcs;
    queue.removeIf(s -> s.user == u);
    Seek other = null;
    for (Seek s : queue) {
      if (s.gtype.equals(me.gtype) && Objects.equals(s.phrase, me.phrase)) {
        other = s;
        break;
      }
    }
    if (other == null) {
      queue.add(me);
      sendWaiting(me.gtype);
      return;
    }
    queue.remove(other);
    sendWaiting(me.gtype);
    startGame(other, me);
  }

  private void startGame(Seek a, Seek b) {
    Game g = new Game();
    g.id = "g" + nextGameId++;
    g.gtype = a.gtype;
    g.phrase = a.phrase;
    // Without a custom time control a game gets 5 minutes each.
    boolean custom = a.tcb > 0 || a.tci > 0;
    g.tcb = (custom ? a.tcb : 300) * 1000;
    g.tci = custom ? a.tci * 1000 : 0;
    g.tcs = a.tcs * 1000;
    g.players = new Player[2];
    Seek[] seeks = {a, b};
    for (int i = 0; i < 2; i++) {
      User u = seeks[i].user;
      Player p = new Player();
      p.id = u.id;
      p.name = u.name;
      p.rating = u.rating;
      p.dan = dan(u.rating);
      g.players[i] = p;
      u.lastGame = g.id;
      g.subscribers.add(seeks[i].conn);
    }
    g.lastMoveAt = System.currentTimeMillis();
    games.put(g.id, g);
    for (Conn c : g.subscribers) {
      c.send("JlMA", json(g));
    }
    sendState(g);
    sendLists(g.gtype);
  }

  // The game as recorded (move times, a fresh delay) replaces each subscriber's copy of it.
  private void sendState(Game g) {
    for (Conn c : g.subscribers) {
      c.send("JlMAvslDk9AKw", json(g));
    }
  }

  private void fetchGame(Conn c, Req r) {
    Game g = games.get(r.id);
    if (g == null) {
      c.send("JlMA", map("error", "no such game"));
      return;
    }
    Player p = null;
    if (r.user_id != null) {
      User u = user(r.user_id, r.token);
      if (u == null) {
        c.send("JlMA", map("error", "user"));
        return;
      }
      bind(c, u);
      p = player(g, u.id);
      if (p != null) {
        p.left = 0;
      }
    }
    boolean added = g.subscribers.add(c);
    c.send("JlMA", json(g));
    // As at a match, an unfinished game's state follows: it shows the board under the start dialog.
    if (!g.finished) {
      c.send("JlMAvslDk9AKw", json(g));
    }
    if (added && p == null && !g.finished) {
      sendWatchers(g);
    }
  }

  // A status s is read from the point of view of the side at that ply (ply & 1), as
  // GameController.getGameResultCode reads it. A resign (m null) may come from the player not to
  // move: it is recorded at the ply as the side to move's "WIN:RESIGN".
  private void move(Conn c, Req r) {
    Game g = games.get(r.game_id);
    if (g == null || g.finished) {
      c.send("sl4D4iJ", map("reason", "no game"));
      return;
    }
    int ply = g.position.moves.size();
    int side = ply & 1;
    int sender = g.players[0].id.equals(r.player_id) ? 0 : g.players[1].id.equals(r.player_id) ? 1 : -1;
    if (r.ply != ply || sender < 0 || sender != side && (r.m != null || r.s == null)) {
      c.send("sl4D4iJ", map("reason", "not your turn"));
      return;
    }
    String s = r.s;
    if (sender != side && s.endsWith(":RESIGN")) {
      s = "WIN:RESIGN";
    }
    g.position.moves.add(new Move(r.m, s, r.t));
    g.lastMoveAt = System.currentTimeMillis();
    if (r.attrs != null) {
      g.attrs.addAll(r.attrs);
    }
    c.send("Ml4iDAilikA", map("move", r.m));
    if (s == null) {
      for (Conn o : g.subscribers) {
        if (o != c) {
          o.send("JlMAvKAwfQD", map("move", r.m, "finalStatus", null));
        }
      }
      sendState(g);
    } else {
      finish(g, s.startsWith("WIN") ? side : s.startsWith("LOSE") ? 1 - side : -1);
    }
  }

  // winner: 0 or 1, -1 for a draw. Games with a phrase (friend matches) leave ratings and records
  // as they are.
  private void finish(Game g, int winner) {
    g.finished = true;
    g.finishedAt = System.currentTimeMillis();
    finishedGames.add(g);
    User[] us = new User[2];
    for (int i = 0; i < 2; i++) {
      Player p = g.players[i];
      us[i] = users.get(p.id);
      p.oldR = us[i].rating;
      p.oldD = dan(p.oldR);
      p.oldW = us[i].win;
    }
    for (int i = 0; i < 2; i++) {
      Player p = g.players[i];
      if (g.phrase == null) {
        List<String> keys = new ArrayList<>(List.of(i == 0 ? "teban/sente" : "teban/gote", "opp/human"));
        for (String attr : g.attrs) {
          keys.add(attr.replaceFirst(":", "/"));
        }
        record(us[i], g.players[1 - i].oldR, winner < 0 ? 0.5f : winner == i ? 1 : 0, keys);
      }
      p.newR = us[i].rating;
      p.newD = dan(p.newR);
    }
    Set<Conn> audience = new LinkedHashSet<>(g.subscribers);
    for (Player p : g.players) {
      audience.add(online.get(p.id));
    }
    audience.remove(null);
    String json = json(g);
    for (Conn o : audience) {
      o.send("kafJlMAvKAaQH", json);
    }
    sendLists(g.gtype);
  }

  // Elo with K = 32, for the user's rating and each of the game's record categories.
  private static void record(User u, float opponent, float score, List<String> keys) {
    u.rating += 32 * (score - expected(u.rating, opponent));
    u.high = Math.max(u.high, u.rating);
    if (score == 1) {
      u.win++;
      u.streak = u.streak > 0 ? u.streak + 1 : 1;
    } else if (score == 0) {
      u.loss++;
      u.streak = u.streak < 0 ? u.streak - 1 : -1;
    } else {
      u.draw++;
      u.streak = 0;
    }
    u.maxStreak = Math.max(u.maxStreak, u.streak);
    for (String key : keys) {
      float[] rec = u.srecords.computeIfAbsent(key, k -> new float[] {1500, 0, 0, 0});
      rec[0] += 32 * (score - expected(rec[0], opponent));
      rec[score == 1 ? 1 : score == 0 ? 2 : 3]++;
    }
  }

  private static float expected(float rating, float opponent) {
    return (float) (1 / (1 + Math.pow(10, (opponent - rating) / 400)));
  }

  private void report(Conn c, Req r) {
    User u = user(r.userId, r.token);
    Game g = games.get(r.gameId);
    String error = u == null ? "user" : u.reportsLeft <= 0 ? "no reports left"
        : g == null || r.opponent == null || player(g, r.opponent.toLowerCase()) == null ? "no such game" : null;
    if (error == null) {
      u.reportsLeft--;
      reports.add(r);
    }
    c.send("KAaIKD", error == null ? map() : map("error", error));
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      m.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return m;
  }
}
