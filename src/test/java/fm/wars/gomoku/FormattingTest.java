package fm.wars.gomoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the screens rest on: GoUtils and GameText formatting, the repositories' caches and listeners. */
@RunWith(RobolectricTestRunner.class)
public class FormattingTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Test
  public void goUtilsFormatsRatesColoursRanksAndTimes() {
    // Zero counts give .000 and do not fail; below one the leading zero is dropped, but 1.000
    // keeps it.
    assertEquals(".000 1.000 .583", GoUtils.formatWinRate(0, 0, 0) + " " + GoUtils.formatWinRate(5, 0, 0) + " " + GoUtils.formatWinRate(3, 2, 1));
    String colours = "";
    // The values sit on each side of the band edges: 2000 is red but 1999.9 is yellow, 1500 is
    // blue but 1499 is green, and 1200 is green but 1199 is gray, so each band includes its lower
    // bound.
    for (float r : new float[] {2000, 1999.9f, 1700, 1500, 1499, 1200, 1199}) {
      colours += GoUtils.ratingToColor(r) + " ";
    }
    assertEquals("red yellow yellow blue green green gray ", colours);
    // Negative values become kyu (-3 gives 3k); zero and up become dan one above the value (0
    // gives 1d, 12 gives 13d).
    assertEquals("3k 1d 2d 13d", GoUtils.getDanString(ctx, -3, true) + " " + GoUtils.getDanString(ctx, 0, true) + " "
        + GoUtils.getDanString(ctx, 1, true) + " " + GoUtils.getDanString(ctx, 12, true));
    // The ratings are cut, not rounded: 1523.7 shows 1523 and 1600.2 shows 1600. A second argument
    // of 40 adds "(?)", and 0 adds nothing.
    assertEquals("1523(?) (Highest:1600)", GoUtils.formatRating(ctx, 1523.7f, 40, 1600.2f));
    assertEquals("1523 (Highest:1523)", GoUtils.formatRating(ctx, 1523.7f, 0, 1523.9f));
    // 3725 s is 1 h, 2 min and 5 s.
    assertEquals("1:02:05", GoUtils.formatTime(3725));
    List<String> order = new ArrayList<>();
    // Each "name/rating" entry sorts by rating, highest first; shogi and go9 tie at 1700 and keep
    // their input order.
    for (GoUtils.RankEntry e : GoUtils.sortedRankings(new String[] {"chess/1500", "shogi/1700", "go9/1700"})) {
      order.add(e.name);
    }
    assertEquals("[shogi, go9, chess]", order.toString());
    assertTrue(GoUtils.sortedRankings(null).isEmpty());
    // null gives an empty string and "freefree" gives [unrated]; any other id here is marked as a
    // friend.
    assertEquals(" [unrated] [friend]", GoUtils.getFriendMarkText(ctx, null) + " " + GoUtils.getFriendMarkText(ctx, "freefree")
        + " " + GoUtils.getFriendMarkText(ctx, "abc"));
  }

  @Test
  public void gameTextDescribesResultsAndLabels() {
    List<String> results = new ArrayList<>();
    // null and WIN:MATE describe as empty. A SCORE shows its absolute value with one decimal, so
    // -3 becomes 3.0.
    for (String s : new String[] {null, "SCORE:-3", "SCORE:2.5", "LOSE:RESIGN", "WIN:TIMEUP", "LOSE:DISCONNECT", "WIN:TKO", "WIN:MATE"}) {
      results.add(GameText.describeResult(ctx, s));
    }
    assertEquals("[, 3.0, 2.5, resign, time, disconnect, TKO, ]", results.toString());
    assertEquals("vs As white", GameText.resolveLabel(ctx, "vs-teban_sente"));
    // A key with no resource comes back unchanged.
    assertEquals("NoSuchOpening", GameText.resolveLabel(ctx, "NoSuchOpening"));
    // Only the "opening" category is localized; "kakoi" returns the key as given.
    assertEquals("As white teban_sente", GameText.localizeTitle(ctx, "opening", "teban_sente") + " " + GameText.localizeTitle(ctx, "kakoi", "teban_sente"));
    assertEquals("Al (3)", GameText.formatOpeningTitle(ctx, "opening", "Al", 3));
    assertEquals("", GameText.formatOpeningTitle(ctx, "kakoi", "Al", 3));
    assertArrayEquals(new String[] {"Disconnected on purpose", "Left the game", "Lost on purpose", "Used a chess program", "Other"},
        GameText.getReportReasons(ctx));
  }

  /** Cached replies notify at once; misses and error replies go to the server; listener counts. */
  @Test
  public void repositoriesServeCachedRepliesAndCountListeners() {
    StandIn.server();
    int[] n = {0, 0, 0};
    String id = ProfileScreensTest.fresh("c");
    GameRepository users = GameRepository.instance();
    GameRepository.GameListener profile = r -> n[0]++;
    users.addListener(profile);
    // Adding the same listener twice counts once here: the parse and the cached fetch give two
    // calls, not four.
    users.addListener(profile);
    users.parsePlayer("{\"id\":\"" + id + "\",\"gtype\":\"chess\",\"name\":\"" + id + "\"}");
    users.fetchPlayer("chess", id, null);
    assertEquals("once per update, the second from the cache", 2, n[0]);
    users.evictPlayer(id, "chess");
    // The evicted player must come from the server, so the count only moves once the asynchronous
    // reply arrives.
    users.fetchPlayer("chess", id, null);
    assertEquals(2, n[0]);
    StandIn.waitFor(() -> n[0] == 3);
    assertEquals("no such user", users.current.error);
    // The fresh id is unknown to the server, and the error reply was not cached, so this fetch
    // goes to the server again.
    users.fetchPlayer("chess", id, null);
    assertEquals("an error reply is not cached", 3, n[0]);
    StandIn.waitFor(() -> n[0] == 4);
    users.removeListener(profile);

    RankingRepository ranking = RankingRepository.instance();
    RankingRepository.RankingListener page = r -> n[1]++;
    ranking.addListener(page);
    // Unlike GameRepository, this repository keeps duplicates, so it needs the two removals below.
    ranking.addListener(page);
    ranking.parseRanking("{\"users\":[]}");
    assertEquals("added twice, notified twice", 2, n[1]);
    ranking.removeListener(page);
    ranking.removeListener(page);

    GameListRepository games = GameListRepository.getInstance();
    GameListRepository.GameRepositoryListener recent = r -> n[2]++;
    games.addListener(recent);
    games.handleResponse("{\"gtype\":\"chess\",\"userId\":\"" + id + "\",\"games\":[]}");
    // handleResponse cached the reply for this gtype and user, so the fetch notifies at once
    // without a request.
    games.fetchGames("chess", id);
    assertEquals("served from the cache", 2, n[2]);
    games.removeListener(recent);
  }

  @Test
  public void expiringCacheDropsTheOldestAndTheExpired() throws InterruptedException {
    // Judging by the asserts, the second argument caps the cache at two entries, so the third put
    // drops "a".
    ExpiringCache cache = new ExpiringCache(60, 2);
    for (String k : new String[] {"a", "b", "c"}) {
      cache.put(k, k + "1");
      // Spaces out the insertion times so that "a" is clearly the oldest.
      Thread.sleep(2);
    }
    assertNull(cache.get("a"));
    assertEquals("b1c1", cache.get("b") + cache.get("c"));
    // A first argument of zero makes an entry expire at once.
    ExpiringCache expired = new ExpiringCache(0, 2);
    expired.put("a", "x");
    assertNull(expired.get("a"));
  }
}
