/*
 * Keeps one process-wide TCP connection to the game server, started by the first getInstance call
 * and stopped when releaseInstance drops the count to zero. connect runs a background task that
 * opens the socket, writes a "start" line and reads lines until runningStatus leaves -1. Each line
 * goes to dispatchMessage on the UI thread, which splits it into a command and a JSON body. The
 * start reply fills apiMap, which maps tags to command names for both directions; until then
 * isConnected is false and outgoing messages wait in pendingMessages. On failure onSocketDead
 * notifies listeners, disconnects and schedules a reconnect while references remain.
 */
package fm.wars.gomoku;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerConnection {
  /**
   * onConnectionLost gets the nonzero code returned by the read task: 1 when the server closed the
   * stream, 2 interrupted, 3 other I/O errors, 4 unknown host, 5 read timeout, 6 any other
   * exception, or a positive runningStatus set by disconnect. onConnected fires on the first line
   * read after each attempt.
   */
  public interface ConnectionListener {
    void onConnectionLost(int err);
    void onConnected();
  }

  /**
   * Every registered listener, notified from the last entry to the first. A setter called twice
   * without its clear method leaves the earlier listener in this list.
   */
  private static ArrayList<ServerConnection.ConnectionListener> listeners = new ArrayList<>();

  private static final String vendorId = "1gqj0alkw8";

  // left -> method, right -> json string
  private static ArrayList<Pair<String, String>> pendingMessages;
  /**
   * Count of getInstance calls not yet released. The first call brings the connection up, and
   * onSocketDead only reconnects while it is above zero.
   */
  private static int refCount;
  private static GameController controllerListener;
  private static GameRepository playerListener;
  private static GameWatcher roomListener;
  private static GameListRepository gameListListener;
  private static UserSession sessionListener;
  private static ReportManager reportListener;
  private static RankingRepository rankingListener;
  /**
   * Tag-to-command table from the server's start reply. It is null before that reply and after
   * disconnect, which makes isConnected false and makes dispatchMessage ignore everything but
   * "start".
   */
  private static Map<String, String> apiMap;
  /**
   * -1 means the read loop keeps reading; any other value is the reason last passed to disconnect.
   * A positive value becomes the read task's error code.
   */
  private static int runningStatus = 0;
  /**
   * Time connect last started, or -1 once a line has been read on the current connection; the -1
   * also shows that onConnected has already fired for it.
   */
  private static long lastConnectAttemptTime = 0;
  private static boolean connectScheduled = false;
  private static Gson gson;
  private static Socket socket;

  /**
   * Set from a system property in the constructor and replaced when the server sends a reconnect
   * host.
   */
  private static String serverHost;
  private static int serverPort;

  private static StubGameListener errorListener;
  private static PlayerNotifier chatListener;
  private static StubGameListener gameEndListener;

  private static StubGameListener stubListener;

  private static StubGameListener userModelListener;

  private static StubGameListener solverListener;

  private static PlayerNotifierPublic statusListener;

  /**
   * Gson target for the reconnect command's body; only a non-empty reconnect value triggers a host
   * switch.
   */
  class ReconnectInfo {
    String reconnect;
  }

  /**
   * Each setter both adds the listener to the notification list and makes it the target for its
   * commands in dispatchMessage.
   */
  public static void setRoomListener(GameWatcher l) {
    listeners.add(l);
    roomListener = l;
  }

  public static void setGameListListener(GameListRepository l) {
    listeners.add(l);
    gameListListener = l;
  }

  public static void setSessionListener(UserSession l) {
    listeners.add(l);
    sessionListener = l;
  }

  public static void setReportListener(ReportManager l) {
    listeners.add(l);
    reportListener = l;
  }

  public static void setPlayerListener(GameRepository l) {
    listeners.add(l);
    playerListener = l;
  }

  public static void setRankingListener(RankingRepository l) {
    listeners.add(l);
    rankingListener = l;
  }

  /**
   * Setting -1 means only the first read after an attempt calls notifyConnected, and the next
   * scheduleConnect waits just 1 ms.
   */
  private static void resetAttemptTime() {
    if (lastConnectAttemptTime >= 0) {
      notifyConnected();
    }
    lastConnectAttemptTime = -1;
  }

  /**
   * Listeners hear of the loss before disconnect clears apiMap and the socket. disconnect sets
   * runningStatus to err, which is not -1, so scheduleReconnect is not skipped.
   */
  private static synchronized void onSocketDead(int err) {
    notifySocketDead(err);
    disconnect(err);
    if (refCount > 0) {
      scheduleReconnect();
    }
  }

  /**
   * Entering the running state (-1) is what lets the read loop in connect keep going. The check
   * means a reconnect that is already pending or running is not scheduled a second time.
   */
  public static synchronized void scheduleReconnect() {
    if (runningStatus != -1) {
      runningStatus = -1;
      scheduleConnect();
    }
  }

  /**
   * A reason other than -1 stops the read loop at its next check. Closing the socket also makes a
   * blocked readLine in the read task throw instead of waiting out the 12000 ms timeout.
   */
  public static synchronized void disconnect(int reason) {
    runningStatus = reason;
    apiMap = null;
    try {
      if (socket != null) {
        socket.close();
        socket = null;
      }
    } catch (IOException e) {
    }
  }

  /**
   * Removing from the list stops connection callbacks, and nulling the field makes dispatchMessage
   * skip this listener's commands.
   */
  public static void clearControllerListener() {
    listeners.remove(controllerListener);
    controllerListener = null;
  }

  public static void clearRoomListener() {
    listeners.remove(roomListener);
    roomListener = null;
  }

  public static void clearGameListListener() {
    listeners.remove(gameListListener);
    gameListListener = null;
  }

  public static void clearSessionListener() {
    listeners.remove(sessionListener);
    sessionListener = null;
  }

  public static void clearReportListener() {
    listeners.remove(reportListener);
    reportListener = null;
  }

  public static void clearPlayerListener() {
    listeners.remove(playerListener);
    playerListener = null;
  }

  public static void clearRankingListener() {
    listeners.remove(rankingListener);
    rankingListener = null;
  }

  static void retryConnect(String comment) {
    connect(comment);
  }

  static String getServerHost() {
    return serverHost;
  }

  static void sendStartRequest() {
    sendStartMessage();
  }

  static void onReadActivity() {
    resetAttemptTime();
  }

  /**
   * The data is serialized now and queued at the end; it is sent at once only when connected,
   * otherwise after the start reply arrives. The result is true whether or not anything was sent.
   */
  public static boolean sendMessage(String method, Object data) {
    pendingMessages.add(new Pair<>(method, gson.toJson(data)));
    flushPendingMessages();
    return true;
  }

  /**
   * Same as sendMessage, but the message goes to the head of the queue so it is sent before
   * anything already waiting.
   */
  public static boolean sendMessageFirst(String method, Object data) {
    pendingMessages.add(0, new Pair<>(method, gson.toJson(data)));
    flushPendingMessages();
    return true;
  }

  /**
   * Writes on the thread-pool executor so network I/O stays off the calling thread. A failure
   * returns 7 when the socket is gone, 207 for a NullPointerException and 307 for an IOException,
   * and onPostExecute then calls disconnect with that code.
   */
  private static void sendRaw(final String message) {
    String debug = "#### emitRaw:" + message + " socket = " + socket.toString();
    new AsyncTask<Void, Object, Integer>() {
      protected Integer doInBackground(Void... path) {
        PrintWriter writer;
        try {
          if (socket == null) {
            return 7;
          }
          publishProgress("debug", "emitRaw socket = " + socket.toString());
          writer = new PrintWriter(socket.getOutputStream(), true);
          writer.println(message);
          writer.flush();
        } catch (NullPointerException e1) {
          return 207;
        } catch (IOException e) {
          return 307;
        }
        return 0;
      }

      protected void onPostExecute(Integer err) {
        if (err != 0) {
          ServerConnection.disconnect(err);
        }
      }

      protected void onProgressUpdate(Object ... args) {
        String command = (String) args[0];
        String text = (String) args[1];
        if (command.equals("debug")) {
          String debug = "emitRaw(AsyncTask) debug message:" + text;
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Writes on the calling thread, unlike sendRaw; connect uses it from its background task for the
   * start line. Any failure disconnects with reason 7.
   */
  private static void writeLine(String message) {
    try {
      PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
      writer.println(message);
      writer.flush();
    } catch(NullPointerException e1) {
      disconnect(7);
    } catch (IOException e) {
      disconnect(7);
    }
  }

  /**
   * Returns null for a tag the server did not list; in dispatchMessage that branch then never
   * matches. apiMap must be non-null, which isConnected and dispatchMessage check first.
   */
  private static String resolveKey(String tag) {
    return apiMap.get(tag);
  }

  /**
   * The guard keeps extra releases from driving the count below zero. The last release disconnects
   * with reason 0, and with the count at zero onSocketDead will not schedule another connect.
   */
  public static void releaseInstance() {
    if (refCount >= 1 && --refCount == 0) {
      disconnect(0);
    }
  }

  /**
   * scheduleReconnect only posts a delayed Handler callback, so the holder creates the instance
   * here, filling gson, pendingMessages and the host, before connect runs. new Handler() needs a
   * Looper on the calling thread.
   */
  public static ServerConnection getInstance() {
    refCount += 1;

    if (refCount == 1) {
      scheduleReconnect();
    }
    return SingletonHolder.INSTANCE;
  }

  /**
   * Limits connection attempts to one per 3000 ms. Example: the last attempt was 1000 ms ago, so
   * the wait is 2000 ms. After a message has been read the attempt time is -1, so the wait is 1
   * ms. connectScheduled drops duplicate requests until connect runs.
   */
  private static void scheduleConnect() {
    if (connectScheduled) return;
    connectScheduled = true;

    long now = GoUtils.now();
    // Example: the clock moved back so now - last is -500; the wait becomes 3500 and the cap below
    // brings it to 3000.
    long waitIn = (lastConnectAttemptTime >= 0 && now - lastConnectAttemptTime < 3000) ? (3000 - (now - lastConnectAttemptTime)) : 1;
    if (waitIn > 3000) {
      waitIn = 3000;
    }

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        retryConnect("From invoke()");
      }
    }, waitIn);
  }

  /**
   * connectScheduled is cleared before the task starts so a failure in this attempt can schedule
   * the next one. The task uses a 7000 ms connect timeout and sends lines back through
   * publishProgress to the UI thread in order.
   */
  private static void connect(String debugMessage) {
    lastConnectAttemptTime = GoUtils.now();
    connectScheduled = false;
    new AsyncTask<Void, Object, Integer>() {
      protected Integer doInBackground(Void... path) {
        int err = 1;
        BufferedReader reader = null;
        socket = null;
        try {
          publishProgress("debug", "Before socket host=" + getServerHost());

          socket = new Socket();
          InetSocketAddress address = new InetSocketAddress(getServerHost(), serverPort);
          socket.connect(address, 7000);
          publishProgress("debug", "invoke_ socket = " + socket.toString());

          socket.setTcpNoDelay(true);
          // Any 12000 ms without a line ends the read with SocketTimeoutException, code 5, and a
          // reconnect.
          socket.setSoTimeout(12000);

          // The start line must be written before reading, because the server's start reply is
          // what fills apiMap.
          sendStartRequest();
          publishProgress("debug", "Socket acquired");

          reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

          publishProgress("debug", "Socket reader ready:runningStatus=" + runningStatus);

          // Read while the connection is marked as running (-1)
          for (; ; ) {
            // runningStatus is only checked after readLine returns, so a change waits for the next
            // line unless the socket is closed.
            if (runningStatus != -1) {
              err = 0;
              break;
            }
            String message = reader.readLine();
            // readLine returns null when the server closes the stream, which is reported as code
            // 1.
            if (message == null) {
              publishProgress("debug", "null message");
              err = 1;
              break;
            }
            publishProgress("message", message);
          }
          // Example: disconnect(99) sets runningStatus to 99, the loop breaks with err 0 and this
          // step makes it 99; disconnect(0) keeps err 0.
          if (runningStatus > 0) {
            publishProgress("debug", "runningStatus = " + runningStatus);
            err = runningStatus;
          }
        } catch (SocketTimeoutException e1) {
          // SocketTimeoutException extends InterruptedIOException, so this catch must precede the
          // one for code 2; UnknownHostException likewise precedes the general IOException.
          err = 5;
          publishProgress("debug", "Socket timed out");
        } catch (InterruptedIOException e1) {
          err = 2;
        } catch (UnknownHostException e2) {
          err = 4;
          publishProgress("debug", "Host not found");
        } catch (IOException e) {
          err = 3;
        } catch (Exception e) {
          err = 6;
          publishProgress("debug", "some error");
          e.printStackTrace();
        }
        finally {
          publishProgress("debug", "releasing sockets..");
          // Nulling the shared field makes isConnected false once the task ends.
          try {
            if (socket != null) {
              socket.close();
              socket = null;
            }
            if (reader != null) {
              reader.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        publishProgress("debug", "invoke_(AsyncTask) going to return:" + err);
        return err;
      }

      // Code 0 means the loop was stopped by disconnect with a reason of 0 or below, and no loss
      // is reported.
      protected void onPostExecute(Integer err) {
        if (err != 0) {
          ServerConnection.onSocketDead(err);
        }
      }

      // onReadActivity runs before dispatch, so onConnected fires before the first message of a
      // connection is handled.
      protected void onProgressUpdate(Object ... args) {
        String command = (String) args[0];
        String message = (String) args[1];
        if (command.equals("message")) {
          ServerConnection.onReadActivity();
          ServerConnection.dispatchMessage(message);
        } else if (command.equals("debug")) {
          String debug = "invoke_(AsyncTask) debug message:" + message;
        }
      }
    }.execute();
  }

  /**
   * Walking backwards lets a listener remove its own entry during the callback without skipping
   * the rest.
   */
  private static synchronized void notifySocketDead(int err) {
    for (int i = listeners.size() - 1; i >= 0; i--) {
      ConnectionListener listener = listeners.get(i);
      listener.onConnectionLost(err);
    }
  }

  private static synchronized void notifyConnected() {
    for (int i = listeners.size() - 1; i >= 0; i--) {
      ConnectionListener listener = listeners.get(i);
      listener.onConnected();
    }
  }

  /**
   * Queued messages stay put while disconnected. Each one is taken from the head and sent as the
   * resolved command name, a space, then the JSON; a data map {"a":1} for a tag resolving to "x"
   * becomes the line x {"a":1}.
   */
  private static void flushPendingMessages() {
    if (!isConnected()) {
      return;
    }
    while (pendingMessages.size() > 0) {
      Pair<String, String> pair = pendingMessages.remove(0);
      sendRaw(resolveKey(pair.first) + " " + pair.second);
    }
  }

  /**
   * The pattern splits at the first space: "start {...}" gives command "start" and the JSON body,
   * while a line with no space fails to match and is dropped.
   */
  private static void dispatchMessage(String message) {
    if (message == null) {
      return;
    }

    Pattern p = Pattern.compile("([^\\s]*) (.*)");
    Matcher m = p.matcher(message);
    if (!m.find()) {
      return;
    }

    String command = m.group(1);
    message = m.group(2);
    // A new start reply replaces the whole table and then releases the queued messages.
    if (command.equals("start")) {
      ApiResponse response = gson.fromJson(message, ApiResponse.class);
      apiMap = response.api;

      flushPendingMessages();
      return;
    }

    if (apiMap == null) {
      return;
    }

    // A non-empty reconnect host switches servers: disconnect closes the socket and clears apiMap
    // before scheduleReconnect queues a connect to the new host. Without one, the body is passed
    // on as a status update.
    if (command.equals(resolveKey("wAK0AKvwDlDfw"))) {
      ReconnectInfo info = gson.fromJson(message, ReconnectInfo.class);
      if (info.reconnect != null && info.reconnect.length() > 0) {
        serverHost = info.reconnect;
        disconnect(99);
        scheduleReconnect();
      } else {
        if (sessionListener != null) {
          sessionListener.updateStatus(message);
        }
        if (roomListener != null) {
          roomListener.handleMaintenanceJson(message);
        }
      }
    } else if (command.equals(resolveKey("iAsw"))) {
      if (sessionListener != null) {
        sessionListener.updateNews(message);
      }
    } else if (command.equals(resolveKey("sl4D4iJ"))) {
      if (controllerListener != null) {
        controllerListener.handleGameError(message);
      }
    } else if (command.equals(resolveKey("JlMA"))) {
      if (controllerListener != null) {
        controllerListener.handleGameJson(message);
      }
    } else if (command.equals(resolveKey("JlMAvaIw4D4Ii"))) {
      if (controllerListener != null) {
        controllerListener.handleWatchersUpdate(message);
      }
    } else if (command.equals(resolveKey("JlMAvKAwfQD"))) {
      if (controllerListener != null) {
        controllerListener.handleGameResult(message);
      }
    } else if (command.equals(resolveKey("JlMAvQAgD"))) {
      if (controllerListener != null) {
        controllerListener.handleUserUpdate(message);
      }
    } else if (command.equals(resolveKey("QIJ4i"))) {
      if (sessionListener != null) {
        sessionListener.handlePassLogin(message);
      }
    } else if (command.equals(resolveKey("w4Jifa"))) {
      if (sessionListener != null) {
        sessionListener.handleRegisterResult(message);
      }
    } else if (command.equals(resolveKey("fwAK"))) {
      if (playerListener != null) {
        playerListener.parsePlayer(message);
      }
      if (sessionListener != null) {
        sessionListener.handlePlayerInfo(message);
      }
    } else if (command.equals(resolveKey("JlMAw"))) {
      // Bodies containing a "range" key go to the room listener; all others go to the game-list
      // listener.
      if (message.indexOf("\"range\":") != -1) {
        if (roomListener != null) {
          roomListener.handleGameJson(message);
        }
      } else {
        if (gameListListener != null) {
          gameListListener.handleResponse(message);
        }
      }
    } else if (command.equals(resolveKey("nAi4An"))) {
      if (controllerListener != null) {
        controllerListener.handleWaiting(message);
      }
    } else if (command.equals(resolveKey("fwAKvnAQADA"))) {
      if (sessionListener != null) {
        sessionListener.handleLogin(message);
      }
    } else if (command.equals(resolveKey("JlMAvslDk9AKw"))) {
      if (controllerListener != null) {
        controllerListener.handleGameSetup(message);
      }
    } else if (command.equals(resolveKey("JlMAvAKKIK"))) {
      if (controllerListener != null) {
        controllerListener.handleMaintenance(message);
      }
    } else if (command.equals(resolveKey("Ml4iDAilikA"))) {
      if (controllerListener != null) {
        controllerListener.handleMove(message);
      }
    } else if (command.equals(resolveKey("fwAKw"))) {
      if (rankingListener != null) {
        rankingListener.parseRanking(message);
      }
    } else if (command.equals(resolveKey("fwAKvwADD4iJw"))) {
      if (sessionListener != null) {
        sessionListener.handleConfigResult(message);
      }
    } else if (command.equals(resolveKey("fwAKvfanlDA"))) {
      if (sessionListener != null) {
        sessionListener.notifyProfileUpdated(message);
      }
    } else if (command.equals(resolveKey("DIfKi"))) {
      if (errorListener != null) {
        errorListener.onData(message);
      }
    } else if (command.equals(resolveKey("DIfKivkfK"))) {
      if (chatListener != null) {
        chatListener.notifyMessage(message);
      }
    } else if (command.equals(resolveKey("DIfKivwkIKA"))) {
      if (controllerListener != null) {
        controllerListener.handleGameData(message);
      }
    } else if (command.equals(resolveKey("DIfKivalKDlmA"))) {
      if (errorListener != null) {
        errorListener.onStatus(message);
      }
    } else if (command.equals(resolveKey("DIfKiw"))) {
      if (gameEndListener != null) {
        gameEndListener.onData(message);
      }
    } else if (command.equals(resolveKey("JlMAv4QQAJlQ"))) {
      if (controllerListener != null) {
        controllerListener.handleReady(message);
      }
    } else if (command.equals(resolveKey("JlMAv94iD"))) {
      if (controllerListener != null) {
        controllerListener.handleGameStarted(message);
      }
    } else if (command.equals(resolveKey("wIQ04iJvJlMA"))) {
      if (stubListener != null) {
        stubListener.onData(message);
      }
    } else if (command.equals(resolveKey("wIQ04iJvnAi4An"))) {
      if (stubListener != null) {
        stubListener.onStatus(message);
      }
    } else if (command.equals(resolveKey("wIQ04iJvJlMAvKAwfQD"))) {
      if (stubListener != null) {
        stubListener.onResult(message);
      }
    } else if (command.equals(resolveKey("wIQ04iJvfwAK"))) {
      if (userModelListener != null) {
        userModelListener.onData(message);
      }
    } else if (command.equals(resolveKey("wIQ04iJv94wDIKH"))) {
      if (userModelListener != null) {
        userModelListener.onStatus(message);
      }
    } else if (command.equals(resolveKey("wIQ04iJFKfivJlMA"))) {
      if (solverListener != null) {
        solverListener.onData(message);
      }
    } else if (command.equals(resolveKey("wIQ04iJFKfivnAi4An"))) {
      if (solverListener != null) {
        solverListener.onStatus(message);
      }
    } else if (command.equals(resolveKey("wIQ04iJFKfivJlMAvKAwfQD"))) {
      if (solverListener != null) {
        solverListener.onResult(message);
      }
    } else if (command.equals(resolveKey("KAaIKD"))) {
      if (reportListener != null) {
        reportListener.notifyError(message);
      }
    } else if (command.equals(resolveKey("KAaIKDvPfIDl"))) {
      if (reportListener != null) {
        reportListener.notifyLevel(message);
      }
    } else if (command.equals(resolveKey("AiJ4iAvKAaQH"))) {
      if (statusListener != null) {
        statusListener.notifyMessage(message);
      }
    } else if (command.equals(resolveKey("Ml4QxIYvfiKAln"))) {
      // This command goes through UserSession.getInstance() directly, so it is handled even when
      // no session listener is registered.
      UserSession.getInstance().updatePlayedNum(message);
    } else if (command.equals(resolveKey("kafJlMAvKAaQH"))) {
      if (controllerListener != null) {
        controllerListener.handleGameStart(message);
      }
    }
  }

  /**
   * The env value has the form android:<versionName>:<manufacturer>/<model>:<OS release>. It is
   * written synchronously with writeLine from connect's background task.
   */
  private static void sendStartMessage() {
    Map<String, String> map = new HashMap<>();
    String versionName = "";
    String ua = "";
    String info = "";

    info = Build.MANUFACTURER + "/" + Build.MODEL;
    versionName = "1.2.6";

    ua = "android:" + versionName + ":"
            + info + ":"
            + Build.VERSION.RELEASE;
    map.put("gtype", "chess");
    map.put("vendor_id", vendorId);
    map.put("env", ua);
    map.put("handicapV", "1");

    writeLine("start " + gson.toJson(map));
  }

  /**
   * A socket alone is not enough, because commands cannot be named until the start reply has
   * filled apiMap.
   */
  public static boolean isConnected() {
    return socket != null && apiMap != null;
  }

  /**
   * Runs once, through SingletonHolder, and sets the shared static state; host and port come from
   * system properties with built-in defaults.
   */
  private ServerConnection() {
    gson = new Gson();
    pendingMessages = new ArrayList<>();

    serverHost = System.getProperty("server.host", "203.0.113.10");
    serverPort = Integer.getInteger("server.port", 4000);
  }

  /**
   * Gson target for the start reply; only its api map is used.
   */
  private class ApiResponse {
    public Map<String, String> api;
  }

  /**
   * The class is initialized on first access, so the constructor runs exactly once.
   */
  private static class SingletonHolder {
    public static final ServerConnection INSTANCE = new ServerConnection();
  }

  public static void setControllerListener(GameController newListener) {
    listeners.add(newListener);
    controllerListener = newListener;
  }
}
