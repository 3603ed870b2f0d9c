/*
 * Robolectric tests for the ad consent button and the rate prompt, using ProfileScreensTest
 * helpers to open screens and destroying them after each test. One presses the settings'
 * personalized-ads button, checks the number of shown dialogs is unchanged and that the choice
 * reads back as personalized. The other has two ProtocolClients play 20 moves, opens that game
 * from white's home screen, makes black resign, checks the result banner's height and calls
 * maybeShowAd until the rate prompt shows.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.ProfileScreensTest.follow;
import static fm.wars.gomoku.ProfileScreensTest.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fm.wars.chessquest.R;

/** Ads and the rate-this-app prompt on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

  /** The consent button of the settings runs the consent flow to its end; the choice stays. */
  @Test
  public void consentButtonRunsTheConsentFlow() {
    MainActivity main = ProfileScreensTest.home(null);
    main.onClickSetup(null);
    SetupActivity setup = follow(main, SetupActivity.class);
    View button = setup.findViewById(R.id.set_personalized_button);
    assertEquals(View.VISIBLE, button.getVisibility());
    // Count before the click; the flow must leave it unchanged.
    int dialogs = ShadowDialog.getShownDialogs().size();
    button.performClick();
    assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    // A new AdManager reads the choice back, so it must have been stored, not just held in memory.
    assertTrue(new AdManager(setup).isAdPersonalized());
  }

  /**
   * After a won game of 20 moves or more the rate prompt can appear (at random); the interstitial
   * and the result screen's banner run on the stand-ins.
   */
  @Test
  public void ratePromptCanAppearAfterAWonGame() {
    JsonObject w, b;
    String id;
    // Try-with-resources closes both clients even when an assertion fails.
    try (ProtocolClient white = new ProtocolClient(); ProtocolClient black = new ProtocolClient()) {
      w = white.register(fresh("w"));
      b = black.register(fresh("b"));
      // Twenty moves, ten per side, which the wait below checks with getMoveCount() equal to 20.
      id = white.play(w, black, b, null, null, "e2e4", "e7e5", "g1f3", "b8c6", "f1b5", "a7a6", "b5a4", "g8f6", "e1g1",
          "f8e7", "f1e1", "b7b5", "a4b3", "d7d6", "c2c3", "e8g8", "h2h3", "c6b8", "d2d4", "b8d7").get("id").getAsString();
      MainActivity main = ProfileScreensTest.home(w);
      GameActivity game = ProfileScreensTest.start(Robolectric.buildActivity(GameActivity.class,
          new Intent(main, GameActivity.class).putExtra("id", id)));
      GameController controller = GameController.getInstance();
      // Polls until the controller holds this game with all 20 moves loaded.
      StandIn.waitFor(() -> controller.hasValidGame() && controller.currentGame.id.equals(id) && controller.getMoveCount() == 20);
      assertEquals(0, controller.myTeban);
      // Black resigns at move 20, so white, the viewer, wins.
      black.move(id, b, 20, null, "LOSE:RESIGN", null);
      StandIn.waitFor(() -> controller.currentGame.finished && game.findViewById(R.id.game_result_banner) != null);
      // The banner's height must equal a standard banner's height in pixels for this activity.
      assertEquals(AdSize.BANNER.getHeightInPixels(game), game.findViewById(R.id.game_result_banner).getLayoutParams().height);
      // The prompt appears at random, so up to 100 tries are made and the loop stops as soon as it
      // shows.
      for (int i = 0; i < 100 && !ratePromptShown(); i++) {
        game.maybeShowAd();
      }
      assertTrue(ratePromptShown());
    }
  }

  @After
  public void tearDown() {
    ProfileScreensTest.destroyAll();
  }

  private static boolean ratePromptShown() {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      // Matched by text anywhere in the dialog's view tree.
      if (MainActivityTest.texts(d.getWindow().getDecorView()).contains("would you take a moment to rate it?")) {
        return true;
      }
    }
    return false;
  }
}
