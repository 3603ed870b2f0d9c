package fm.wars.gomoku;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReconnectionTest {
  /** Job 4: the server drops the line; the client connects again and the games list says so. */
  @Test
  public void reconnectsAndShowsTheNotices() {
    StandIn.server();
    ActivityController<GamesListActivity> c = Robolectric.buildActivity(GamesListActivity.class).setup();
    StandIn.waitFor(ServerConnection::isConnected);
    for (int drop = 0; drop < 2; drop++) {
      ShadowToast.reset();
      StandIn.server().dropConnections();
      StandIn.waitFor(() -> ShadowToast.showedToast("Reconnected"));
      assertTrue(ShadowToast.showedToast("Disconnected"));
      StandIn.waitFor(ServerConnection::isConnected);
    }
    c.pause().stop().destroy();
  }
}
