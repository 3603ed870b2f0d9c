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

import fm.wars.chessquest.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Job 1: the launcher connects, restores stored credentials and scrolls the server's news. */
  @Test
  public void startsConnectsAndShowsTheNews() {
    StandIn.server().setNews("en", "Welcome to the stand-in");
    MainActivity.storeCredentials(RuntimeEnvironment.getApplication(), "alice", "alice", "t0");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertEquals("alice", UserSession.getInstance().userId);
    ViewGroup ticker = activity.findViewById(R.id.news_ticker);
    StandIn.waitFor(() -> texts(ticker).contains("Welcome to the stand-in"));
    System.out.println("home screen: " + texts(activity.getWindow().getDecorView()));
    controller.pause().stop().destroy();
  }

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
