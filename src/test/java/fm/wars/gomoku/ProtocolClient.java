package fm.wars.gomoku;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scripted player for tests: a plain socket client of the stand-in server speaking the game's
 * line protocol ("<command> <json>" lines), independent of the app's singletons.
 */
final class ProtocolClient implements AutoCloseable {
  private static final Gson gson = new Gson();
  private final Socket socket;
  private final PrintWriter out;
  // received messages not yet taken by await: {command, json}
  private final List<String[]> inbox = new ArrayList<>();

  /** Connects to the stand-in server (StandIn.server()) and sends the start request. */
  ProtocolClient() {
    try {
      socket = new Socket("127.0.0.1", StandIn.server().getPort());
      out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    Thread reader = new Thread(this::read, "protocol-client");
    reader.setDaemon(true);
    reader.start();
    send("start", Map.of("gtype", "chess", "vendor_id", "test", "env", "test", "handicapV", 0));
    await("start");
  }

  private void read() {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        int space = line.indexOf(' ');
        if (space > 0) {
          synchronized (inbox) {
            inbox.add(new String[] {line.substring(0, space), line.substring(space + 1)});
            inbox.notifyAll();
          }
        }
      }
    } catch (IOException e) {
      // closed
    }
  }

  /** Sends "command json"; json is a JSON string or an object Gson writes. */
  void send(String command, Object json) {
    out.println(command + " " + (json instanceof String ? json : gson.toJson(json)));
  }

  /** The oldest received message with this command not yet awaited (waits up to 15 s). */
  JsonObject await(String command) {
    long end = System.currentTimeMillis() + 15000;
    synchronized (inbox) {
      while (true) {
        for (String[] m : inbox) {
          if (m[0].equals(command)) {
            inbox.remove(m);
            return JsonParser.parseString(m[1]).getAsJsonObject();
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          throw new AssertionError("no " + command + " from the server");
        }
        try {
          inbox.wait(left);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    }
  }

  /** Registers a new user on this connection: {id, name, token}. */
  JsonObject register(String name) {
    send("w4Jifa", Map.of("gtype", "chess", "name", name, "checksum", sha1(name + "CHECKSUM_SALT"), "locale", "en"));
    JsonObject result = await("w4Jifa");
    if (result.has("error")) {
      throw new AssertionError(result.get("error").getAsString());
    }
    return await("fwAKvnAQADA");
  }

  /** Asks for a chess game for user u (registered on this client); a phrase makes it a friend match. */
  void seek(JsonObject u, String phrase) {
    Map<String, Object> req = new HashMap<>();
    req.put("id", u.get("id").getAsString());
    req.put("token", u.get("token").getAsString());
    req.put("gtype", "chess");
    req.put("phrase", phrase);
    send("MlDk9", req);
  }

  /**
   * Plays move m ("e2e4"; null with a status: resign) at ply for player u, with status s (null while
   * the game goes on) and the game's attrs ("opening:Key"), and waits for the server's answer.
   */
  void move(String gameId, JsonObject u, int ply, String m, String s, List<String> attrs) {
    Map<String, Object> req = new HashMap<>();
    req.put("game_id", gameId);
    req.put("player_id", u.get("id").getAsString());
    req.put("ply", ply);
    req.put("m", m);
    req.put("s", s);
    req.put("t", 1000);
    req.put("attrs", attrs);
    send("MI0A", req);
    await("Ml4iDAilikA");
  }

  /**
   * Matches user me of this client (white: it seeks first) with them of other and plays the moves
   * alternately, white first; the last move carries status s. Returns the finished game, or with
   * s null the game as it started (still going on).
   */
  JsonObject play(JsonObject me, ProtocolClient other, JsonObject them, List<String> attrs, String s, String... moves) {
    seek(me, null);
    await("nAi4An");
    other.seek(them, null);
    JsonObject game = await("JlMA");
    other.await("JlMA");
    String id = game.get("id").getAsString();
    for (int i = 0; i < moves.length; i++) {
      (i % 2 == 0 ? this : other).move(id, i % 2 == 0 ? me : them, i, moves[i], i == moves.length - 1 ? s : null, i == 0 ? attrs : null);
    }
    return s == null ? game : await("kafJlMAvKAaQH");
  }

  private static String sha1(String s) {
    try {
      byte[] data = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
      return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public void close() {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
