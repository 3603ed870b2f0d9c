/*
 * Implements the connection callbacks and the status, data and result handlers that
 * ServerConnection dispatches to; each method throws when called.
 */
package fm.wars.gomoku;

public class StubGameListener implements ServerConnection.ConnectionListener {
  @Override
  public void onConnectionLost(int err) {
    throw null;
  }

  @Override
  public void onConnected() {
    throw null;
  }

  public void onStatus(String s) {
    throw null;
  }

  public void onData(String s) {
    throw null;
  }

  public void onResult(String s) {
    throw null;
  }
}
