/*
 * Shows a web survey in a WebView and receives the user's answer back from the page through a
 * JavaScript bridge. The page URL carries the session's user id, token and a fixed game type as
 * query parameters. When the page calls the bridge with a JSON string, the handler moves to the
 * main thread, reads the "val" field as an integer and stores it in the session. The session's
 * played-game counter is reset as soon as loading starts.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import fm.wars.chessquest.R;

import java.util.HashMap;
import java.util.Map;

public class SurveyActivity extends AppCompatActivity {
    WebView webView;

    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        gson = new Gson();

        String surveyUrl = String.format("%s/#/survey?userId=%s&token=%s&gtype=%s", "https://survey.example", UserSession.getInstance().userId, UserSession.getInstance().token, "chess");

        webView = findViewById(R.id.webview);

        // Disabling the cache makes each visit fetch the survey page again rather than show a
        // stored copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {
            // Console output from the page is discarded.
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts, including links, is loaded in this same
                // WebView.
                view.loadUrl(url);
                return false;
            }
        });

        // JavaScript has to be on for the page to reach the bridge object registered on the next
        // line under the name "webViewBridge".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "webViewBridge");
        webView.loadUrl(surveyUrl);

        UserSession.getInstance().resetPlayedNum();
    }

    class JsBridge {
        @JavascriptInterface
        public void callbackHandler(final String json) {
            // Methods marked @JavascriptInterface are called on a WebView background thread, so
            // the work is posted to the main looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> map = gson.fromJson(json, HashMap.class);
                    // The JSON must hold "val" as a string, such as {"val":"3"}, which gives 3;
                    // Gson reads a bare number as a Double, so the String cast would throw.
                    int val = Integer.parseInt((String) map.get("val"));
                    UserSession.getInstance().saveSurveyResult(val);
                }
            });
        }
    }
}
