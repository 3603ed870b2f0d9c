/*
 * Extends the empty Base class and implements the connection listener, with connect and
 * connection-lost callbacks that do nothing.
 */
package fm.wars.gomoku;

public class BaseAlertNoticeStub extends Base implements ServerConnection.ConnectionListener {
	@Override
	public void onConnectionLost(int status) {
	}

	@Override
	public void onConnected() {
	}


	public void onAlert(String message) {
		throw null;
	}

	public void onNotice(String message) {
		throw null;
	}
}
