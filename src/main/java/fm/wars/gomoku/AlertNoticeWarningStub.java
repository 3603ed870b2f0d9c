/*
 * Implements the server connection listener with empty callbacks for connecting and for losing the
 * connection, ignoring the status code.
 */
package fm.wars.gomoku;

public class AlertNoticeWarningStub implements ServerConnection.ConnectionListener {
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

	public void onWarning(String message) {
		throw null;
	}
}
