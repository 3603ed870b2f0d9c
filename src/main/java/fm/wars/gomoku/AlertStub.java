package fm.wars.gomoku;

/**
 * Listener with an alert callback.
 */
public class AlertStub implements ServerConnection.ConnectionListener {
    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void onDisconnected() {
    }


    void onAlert(String message) {
        throw null;
    }
}
