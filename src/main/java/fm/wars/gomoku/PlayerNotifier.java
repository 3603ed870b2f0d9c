/*
 * A connection listener whose lost and connected callbacks both do nothing when invoked.
 */
package fm.wars.gomoku;

public class PlayerNotifier implements ServerConnection.ConnectionListener {

    @Override
    public void onConnectionLost(int status) {

    }

    @Override
    public void onConnected() {

    }

    void notifyMessage(String jsonData) {
        throw null;
    }
}
