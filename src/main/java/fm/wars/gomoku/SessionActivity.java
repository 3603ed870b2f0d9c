/*
 * Activity base that keeps the UserSession singleton and the default SharedPreferences at hand for
 * subclasses. onCreate fetches the session and initialises its preferences, and onStart refreshes
 * both references. clearCredentials removes the stored user id, name and token from preferences
 * and then from the session, and handleAuthError does this before showing an authorisation alert.
 */
package fm.wars.gomoku;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import fm.wars.chessquest.R;

public class SessionActivity extends TimedProgressActivity {

    /**
     * prefs is only set in onStart, so this must not run before the activity has started.
     */
    protected void clearCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("userId");
        editor.remove("userName");
        editor.remove("token");
        // commit writes synchronously, so the keys are gone before the session is cleared.
        editor.commit();
        session.clearCredentials();
    }

    /**
     * Credentials are cleared first, so the alert is shown with no stored login left.
     */
    protected void handleAuthError() {
        clearCredentials();
        GoUtils.showAlert(this, R.string.user_authorization_error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = UserSession.getInstance();
        session.initPreferences(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        session = UserSession.getInstance();
    }

    protected SharedPreferences prefs;
    protected UserSession session;
}
