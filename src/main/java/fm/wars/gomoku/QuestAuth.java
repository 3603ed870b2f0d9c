/*
 * Signs the user in through a web page shown in a WebView and hands the resulting credentials back
 * to the app. onCreate builds the page URL, enables JavaScript and DOM storage, and exposes an
 * AuthBridge object to the page as webViewBridge. The URL includes the user id and token when a
 * session is already logged in. When the page calls authenticated with a JSON payload, the bridge
 * saves the credentials in UserSession and through MainActivity.storeCredentials, then starts
 * MainActivity.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import fm.wars.chessquest.R;

import java.util.HashMap;
import java.util.Map;

public class QuestAuth extends androidx.appcompat.app.AppCompatActivity {

    private static final String AUTH_BASE_URL = "https://quest-auth.example";

    WebView webView;
    final Context context = this;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest_auth);
        gson = new Gson();

        final String userId = UserSession.getInstance().userId;
        final String token = UserSession.getInstance().token;
        final String locale = getString(R.string.locale);

        // Both variants fix gtype to chess and os to android; only the logged-in variant carries
        // the existing userId and token as parameters after the # fragment marker.
        String auth_url = null;
        if (UserSession.getInstance().isLoggedIn()) {
            auth_url = String.format("%s/#/quest_auth?userId=%s&token=%s&locale=%s&gtype=%s&os=%s",
                    AUTH_BASE_URL, userId, token, locale, "chess", "android");
        }
        else {
            auth_url = String.format("%s/#/quest_auth?locale=%s&gtype=%s&os=%s",
                    AUTH_BASE_URL, locale, "chess", "android");
        }

        webView = findViewById(R.id.webview);
        // Caching is off, so every visit fetches the auth page fresh.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AuthBridge(), "webViewBridge");

        webView.loadUrl(auth_url);

    }

    /**
     * Compares the scheme, host and port of the given URL with AUTH_BASE_URL and ignores path and
     * fragment; a null URL counts as not the auth page.
     */
    private static boolean isAuthPage(String url) {
        if (url == null) return false;
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(AUTH_BASE_URL);
        return base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }

    // Called from the page's JavaScript once the user has signed in
    class AuthBridge {
        @JavascriptInterface
        public void authenticated(final String json) {
            // JavascriptInterface methods run on a WebView background thread, so the work is
            // posted to the main looper, where reading the WebView's URL and starting an activity
            // are allowed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Drops the callback unless the WebView is currently showing a page on the
                    // same scheme, host and port as AUTH_BASE_URL.
                    if (!isAuthPage(QuestAuth.this.webView.getUrl())) return;
                    // The JSON is read as a generic map and its userId, name and token fields are
                    // taken from it. The session is updated first, then the credentials are
                    // persisted, and only then is MainActivity started.
                    Map<String, String> m = gson.fromJson(json, HashMap.class);
                    final Context ctx = QuestAuth.this.context;
                    final Intent i = new Intent(ctx, MainActivity.class);
                    final String userId = m.get("userId");
                    final String userName = m.get("name");
                    final String token = m.get("token");
                    UserSession.getInstance().setCredentials(userId, userName, token, true);
                    MainActivity.storeCredentials(ctx, userId, userName, token);
                    QuestAuth.this.startActivity(i);
                }
            });
        }
    }

}
