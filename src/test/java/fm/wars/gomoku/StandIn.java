package fm.wars.gomoku;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * One stand-in game server for the test JVM. The app reaches it through the server.host and
 * server.port properties, which must be set before the first ServerConnection.getInstance().
 */
final class StandIn {
  private static GameServer server;

  static synchronized GameServer server() {
    if (server == null) {
      try {
        server = new GameServer(0);
        server.start();
      } catch (IOException e) {
        throw new AssertionError(e);
      }
      System.setProperty("server.host", "127.0.0.1");
      System.setProperty("server.port", String.valueOf(server.getPort()));
      // One connection for the test JVM too, made here: the test host drops queued main-looper
      // messages between tests, and a connect scheduled but not yet run would be lost.
      ServerConnection.getInstance();
      waitFor(ServerConnection::isConnected);
    }
    return server;
  }

  /**
   * Server replies reach the listeners through the main looper: run it until the condition
   * holds.
   */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for the server");
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private StandIn() {
  }
}
