package fm.wars.gomoku;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fm.wars.chessquest.R;

@RunWith(RobolectricTestRunner.class)
public class ReconnectionTest {
  /** The server drops the line; the client connects again and the games list says so. */
  @Test
  public void reconnectsAndShowsTheNotices() {
    StandIn.server();
    ActivityController<GamesListActivity> c = Robolectric.buildActivity(GamesListActivity.class).setup();
    String disconnected = c.get().getString(R.string.disconnected);
    String reconnected = c.get().getString(R.string.reconnected);
    StandIn.waitFor(ServerConnection::isConnected);
    // Twice: the second disconnected notice cancels the first one's toast.
    for (int drop = 0; drop < 2; drop++) {
      ShadowToast.reset();
      StandIn.server().dropConnections();
      StandIn.waitFor(() -> ShadowToast.showedToast(reconnected));
      assertTrue(ShadowToast.showedToast(disconnected));
      StandIn.waitFor(ServerConnection::isConnected);
    }
    c.pause().stop().destroy();
  }
}
