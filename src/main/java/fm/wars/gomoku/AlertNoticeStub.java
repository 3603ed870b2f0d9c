/*
 * Connection listener whose connect and connection-lost callbacks both do nothing.
 */
package fm.wars.gomoku;

public class AlertNoticeStub implements ServerConnection.ConnectionListener {
	@Override
	public void onConnectionLost(int status) {
	}

	@Override
	public void onConnected() {
	}


	void onAlert(String message) {
		throw null;
	}

	void onNotice(String message) {
		throw null;
	}

}
