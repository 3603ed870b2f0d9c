/*
 * A connection listener with empty lost and connected callbacks and a public notifyMessage method.
 */
package fm.wars.gomoku;

public class PlayerNotifierPublic implements ServerConnection.ConnectionListener {

    @Override
    public void onConnectionLost(int status) {
    }

    @Override
    public void onConnected() {

    }

    public void notifyMessage(String jsonData) {
        throw null;
    }
}
