package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import fm.wars.chessquest.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The launcher connects, restores stored credentials and scrolls the server's news, on a
   * screen narrower than the news line (the test host measures one pixel a character).
   */
  @Test
  @Config(qualifiers = "w100dp")
  public void startsConnectsAndShowsTheNews() {
    StandIn.server().setNews("en", "Welcome to the stand-in", "Round one pairings are out for the Spring Cup",
        "Blitz final tonight at eight");
    // The credentials are stored before the activity is built, because the launcher restores them
    // at startup.
    MainActivity.storeCredentials(RuntimeEnvironment.getApplication(), "alice", "alice", "t0");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertEquals("alice", UserSession.getInstance().userId);
    ViewGroup ticker = activity.findViewById(R.id.news_ticker);
    StandIn.waitFor(() -> texts(ticker).contains("Welcome to the stand-in"));
    // the news line is measured whole, wider than the screen, so its tail scrolls by too
    View label = ticker.getChildAt(0);
    // The width is zero until layout has run.
    StandIn.waitFor(() -> label.getWidth() > 0);
    assertTrue(label.getWidth() + " of " + ticker.getWidth(), label.getWidth() > ticker.getWidth());
    // the tournament's last minutes count down: 300 s before its end is 5 min
    UserSession.getInstance().updateStatus("{\"tourn\": \"1/Spring Cup/Spring Cup/url/0/300\"}");
    assertEquals("The tournament ends in 5 min.", ((TextView) activity.findViewById(R.id.tourn_status)).getText().toString());
    // Prints the whole screen's text for reading in the test output.
    System.out.println("home screen: " + texts(activity.getWindow().getDecorView()));
    // Ending the activity's lifecycle lets it leave the singleton session before the next test.
    controller.pause().stop().destroy();
  }

  /** A screen that leaves the session inside its news callback keeps the others from missing it. */
  @Test
  public void aListenerMayLeaveOnTheNews() {
    StandIn.server();
    UserSession session = UserSession.getInstance();
    NewsListener leaving = new NewsListener(true);
    NewsListener staying = new NewsListener(false);
    // The leaving listener is added first, so its removal during dispatch comes before the staying
    // listener's turn.
    session.addListener(leaving);
    session.addListener(staying);
    session.updateNews("{\"articles\":[{\"m\":\"Blitz final tonight\"}]}");
    assertEquals(1, leaving.heard);
    assertEquals(1, staying.heard);
    // Only the staying listener needs removing; the other already removed itself.
    session.removeListener(staying);
  }

  /**
   * Counts news callbacks, and when leave is set removes itself from the session inside the
   * callback.
   */
  static class NewsListener implements UserSession.SessionListener {
    final boolean leave;
    int heard;

    NewsListener(boolean leave) {
      this.leave = leave;
    }

    @Override
    public void onNewsChanged(UserSession session) {
      heard++;
      if (leave) {
        session.removeListener(this);
      }
    }

    /**
     * The other callbacks do nothing, because only the news path is under test.
     */
    @Override public void onStatusChanged(UserSession session) {}
    @Override public void onWarning(UserSession session, String message) {}
    @Override public void onConfigChanged(UserSession session) {}
    @Override public void onFailure(UserSession session, String message) {}
    @Override public void onProfileUpdated(UserSession session) {}
    @Override public void onError(UserSession session, String message) {}
    @Override public void onAccountChanged(UserSession session) {}
    @Override public void onPlayedNumChanged(UserSession session) {}
  }

  /**
   * Walks the tree depth first, adding each TextView's text before its children's, each followed
   * by " | ".
   */
  static String texts(View view) {
    StringBuilder sb = new StringBuilder();
    if (view instanceof TextView) {
      sb.append(((TextView) view).getText()).append(" | ");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
        sb.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return sb.toString();
  }
}
