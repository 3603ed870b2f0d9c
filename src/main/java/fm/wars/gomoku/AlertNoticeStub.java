package fm.wars.gomoku;

/**
 * Listener with alert and notice callbacks.
 */
public class AlertNoticeStub implements ServerConnection.ConnectionListener {

	void onAlert(String message) {
		throw null;
	}

	void onNotice(String message) {
		throw null;
	}

}
