package fm.wars.gomoku;

/**
 * Status and disconnect callbacks are accepted and ignored.
 */
public class PlayerNotifier implements ServerConnection.ConnectionListener {

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onDisconnected() {

    }

    void notifyMessage(String jsonData) {
        throw null;
    }
}
