package fm.wars.gomoku;

/**
 * Listener with an alert callback.
 */
public class AlertStub implements ServerConnection.ConnectionListener {

    void onAlert(String message) {
        throw null;
    }
}
