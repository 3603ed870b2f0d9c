/*
 * Checks the forum, survey and web sign-in screens through their web views and JavaScript bridges.
 * The forum and survey tests compare the URL each screen loads against the signed-in user's id and
 * token. They then feed the survey bridge an answer and read it back from the preferences. The
 * sign-in test opens the web login from the login screen and calls the bridge with credentials
 * twice. The first call comes from a page outside the sign-in site and must be ignored. The second
 * comes from the sign-in site and must store the credentials and open the start screen.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.ProfileScreensTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fm.wars.chessquest.R;

/** The forum and survey pages, and the web sign-in's bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

  /** Both pages carry the signed-in user's id and token; the survey's bridge saves the answer. */
  @Test
  public void forumAndSurveyCarryTheSessionAndTheSurveySavesTheAnswer() {
    // The user handed to the home screen. Its id and token must appear in both page addresses
    // below.
    JsonObject u = new JsonObject();
    u.addProperty("id", "webber");
    u.addProperty("name", "Webber");
    u.addProperty("token", "tok42");
    MainActivity main = ProfileScreensTest.home(u);
    main.onClickForum(null);
    assertEquals("https://community.example/#/forums/chess/threads?userId=webber&token=tok42&locale=en&os=android",
        page(follow(main, ForumActivity.class).findViewById(R.id.webview)));
    main.onClickSurvey(null);
    WebView survey = follow(main, SurveyActivity.class).findViewById(R.id.webview);
    assertEquals("https://survey.example/#/survey?userId=webber&token=tok42&gtype=chess", page(survey));
    ((SurveyActivity.JsBridge) shadowOf(survey).getJavascriptInterface("webViewBridge")).callbackHandler("{\"val\":\"4\"}");
    // The preference is read only after the main looper idles, so any work the bridge posted has
    // run.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, ProfileScreensTest.PreferenceHolder.get().getInt("survey_result", 0));
  }

  /** The sign-in page's bridge stores the credentials it is handed and opens the start screen. */
  @Test
  public void webSignInStoresTheCredentialsAndOpensMain() {
    MainActivity main = ProfileScreensTest.home(null);
    main.onClickMyPage(null);
    LoginActivity login = follow(main, LoginActivity.class);
    login.onClickWebLogin(null);
    QuestAuth auth = follow(login, QuestAuth.class);
    WebView web = auth.findViewById(R.id.webview);
    assertEquals("https://quest-auth.example/#/quest_auth?locale=en&gtype=chess&os=android", page(web));
    QuestAuth.AuthBridge bridge = (QuestAuth.AuthBridge) shadowOf(web).getJavascriptInterface("webViewBridge");
    String json = "{\"userId\":\"webin\",\"name\":\"WebIn\",\"token\":\"t9\"}";
    // a page away from the sign-in origin is not trusted
    web.loadUrl("https://elsewhere.example/#/quest_auth");
    bridge.authenticated(json);
    shadowOf(Looper.getMainLooper()).idle();
    // The ignored call leaves the session with no user id.
    assertNull(UserSession.getInstance().userId);
    // Back on the sign-in origin, a different fragment still passes the origin check.
    web.loadUrl("https://quest-auth.example/#/done");
    bridge.authenticated(json);
    shadowOf(Looper.getMainLooper()).idle();
    // Id, name and token are joined into one string so a single assertion shows all three.
    assertEquals("webin WebIn t9", UserSession.getInstance().userId + " " + UserSession.getInstance().name + " " + UserSession.getInstance().token);
    assertEquals("t9", ProfileScreensTest.PreferenceHolder.get().getString("token", null));
    assertTrue(follow(auth, MainActivity.class) != null);
  }

  @After
  public void tearDown() {
    ProfileScreensTest.destroyAll();
  }

  /**
   * The last URL the web view was asked to load, as recorded by Robolectric's shadow. No page is
   * fetched.
   */
  private static String page(WebView web) {
    return shadowOf(web).getLastLoadedUrl();
  }
}
