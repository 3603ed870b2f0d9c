/*
 * Serves as the base activity for game screens and handles three things. It turns server error
 * strings into alerts, after a game it decides between a store-rating prompt and a delayed
 * interstitial ad, and it confirms before the user leaves a game still in progress. Ad display
 * follows a small state machine held in adState. loadInterstitial fills interstitialAd,
 * maybeShowAd may call scheduleAd, and scheduleAd marks the state pending and shows the ad on the
 * main thread after a delay. The ad is shown only if the state is still pending, the screen layout
 * is a watch or result screen, and an ad has been loaded. resetAdState returns to idle and cancels
 * any pending timer.
 */
package fm.wars.gomoku;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fm.wars.chessquest.R;
import fm.wars.gomoku.GameController.Player;

public class GameBaseActivity extends SessionActivity {
    /// 0: idle, 1: pending, 2: shown
    private int adState;    
    /**
     * Holds the pending delay timer, so that resetAdState can cancel it before it fires.
     */
    private Timer adTimer;
    protected int screenLayout;
    /**
     * Set when a load succeeds and cleared once the ad is shown, dismissed or fails to show; null
     * means there is nothing to display.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

    private int getPresentChance() {
        return 30;
    }
    
    private int getWatcherPresentChance() {
        return 30 * 4;
    }
    
    /**
     * Used as odds: Math.random() * 30 < 1 gives a 1 in 30 chance for a player, and the value of
     * 120 gives a 1 in 120 chance for a watcher.
     */
    private final int presentChance = getPresentChance();
    private final int watcherPresentChance = getWatcherPresentChance();
        
    /**
     * The pattern is matched anywhere in the text, so a message such as "frozen:120" shows the
     * formatted 120 seconds and freezes the session. Digits beyond int range make parseInt throw
     * NumberFormatException.
     */
    private boolean handleFrozen(String error) {
        Pattern p = Pattern.compile("frozen:([0-9]+)");
        Matcher m = p.matcher(error);
        if (m.find()) {
            String seconds = m.group(1);
            String msg = getString(R.string.frozen_for_format, GoUtils.formatTime(Integer.parseInt(seconds)));            
            GoUtils.showAlertWithTitle(this, 0, msg);
            UserSession.getInstance().freeze();
            return true;            
        }
        return false;
    }
    
    /**
     * Both numbers must be present: "require_solving_win:3:10" fills the message with 3 and 10,
     * while "require_solving_win:3" does not match and returns false.
     */
    private boolean handleSolvingWin(String error) {
        Pattern p = Pattern.compile("require_solving_win:([0-9]+):([0-9]+)");
        Matcher m = p.matcher(error);
        if (m.find()) {
            String numWins = m.group(1);
            String numPuzzles = m.group(2);
            int iNumWins = Integer.parseInt(numWins);
            int iNumPuzzles = Integer.parseInt(numPuzzles);
            String msg = getString(R.string.require_solving_win_format, iNumWins, iNumPuzzles);
            GoUtils.showAlertWithTitle(this, 0, msg);
            return true;            
        }
        return false;        
    }
    
    /**
     * For example, "require_solving_rating:1200" shows the message with 1200 and reports the error
     * as handled.
     */
    private boolean handleSolvingRating(String error) {
        Pattern p = Pattern.compile("require_solving_rating:([0-9]+)");
        Matcher m = p.matcher(error);
        if (m.find()) {
            String puzzleRating = m.group(1);
            int iPuzzleRating = Integer.parseInt(puzzleRating);
            String msg = getString(R.string.require_solving_rating_format, iPuzzleRating);
            GoUtils.showAlertWithTitle(this, 0, msg);
            return true;            
        }
        return false;                
    }
    
    private boolean isAdPending() {
        return adState == 1;
    }
    
    /**
     * onBackPressed uses this to decide whether leaving needs confirmation; any of the three
     * conditions lets the user leave without the dialog.
     */
    private boolean isGameOver() {        
        if (!GameController.getInstance().hasValidGame()) {
            // No game has begun
            return true;
        }
        if (GameController.getInstance().myTeban < 0) {
            // The user was only watching
            return true;
        }
        if (GameController.getInstance().currentGame.finished) {
            // The game was over already
            return true;
        }
        return false;
    }
        
    /**
     * Returns true only when the session is not frozen, no report has been made in the last week,
     * the user played (did not just watch) a game of at least 20 moves, and the result is not a
     * timeout. A random roll weighted by the rating change must also pass.
     */
    private boolean shouldShowRating(String locale) {
        if (!UserSession.getInstance().isFrozen()) {
            long time = UserSession.getInstance().getLastReportTime();
            // At most once a week
            if (time <= 0 || GoUtils.now() - time >= DateUtils.WEEK_IN_MILLIS) {
                int nSelf = GameController.getInstance().myTeban;                
                if (GameController.getInstance().hasValidGame() && nSelf >= 0) {
                    int n = GameController.getInstance().getMoveCount();
                    if (n >= 20) {                                
                        Player self = GameController.getInstance().currentGame.players[nSelf];
                        int code = GameController.getInstance().getGameResultCode();
                        // Keeps only the thousands digit of the result code: for example, 23456
                        // becomes 3456 and then 3, which skips the prompt.
                        code = code % 10000 / 1000;
                        if (code == 3) {
                            // You can't rate timeout games
                        }                        
                        else {                            
                            float oldR = self.oldR;
                            float newR = self.newR;
                            int oldD = self.oldD;
                            int newD = self.newD;
                            int oldW = self.oldW;
                            int rate = 0;
                            // The prompt is considered only when the rating rose. For example,
                            // oldR 1500, newR 1510 and oldW 37 with an unchanged newD give a rate
                            // of 20. A rise in newD to -5 or above raises the rate to 50, and an
                            // oldW that is a nonzero multiple of 100, such as 200, raises it to
                            // 100.
                            if (newR > oldR) {
                                if (newR > 1505.0 || (oldW >= 100 && oldW % 100 == 0) || (newD > oldD && newD >= -15)) {
                                    rate = 20;
                                    if (newD > oldD && newD >= -5) {
                                        rate = 50;
                                    }
                                    if (oldW >= 100 && oldW % 100 == 0) {
                                        rate = 100;
                                    }
                                }
                            }
                            if (rate > 0) {
                                // r is an integer from 0 to 99, so a rate of 20 succeeds about one
                                // time in five, and a rate of 100 always succeeds.
                                int r = (int)(Math.random() * 100);
                                return r < rate;
                            }
                        }                        
                    }                    
                }
            }
        }
        return false;
    }
    
    /**
     * Marks the state as pending at once, so a later resetAdState can stop the display, then waits
     * delay milliseconds on a non-daemon Timer thread.
     */
    private void scheduleAd(long delay) {
        setAdPending();

        // A Handler with no arguments binds to the calling thread's Looper, so the ad is shown
        // back on the thread that called scheduleAd, not on the Timer thread.
        final Handler handler = new Handler();
        adTimer = new Timer(false);
        adTimer.schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Checks the state again when the timer fires, because resetAdState or a
                        // layout change during the delay must prevent the display.
                        if (isAdPending()) {
                            if (screenLayout == R.layout.game_watch || screenLayout == R.layout.game_result) {
                                if (interstitialAd != null) {
                                    setAdReady();
                                    interstitialAd.show(GameBaseActivity.this);
                                }
                            }
                        }
                    }
                });
            }
        }, delay);
    }
    
    private void setAdReady() {
        adState = 2;        
    }
    
    private void setAdPending() {
        adState = 1;
    }
    
    /**
     * Returns to idle and cancels the timer, so a scheduled ad that is still waiting will not be
     * shown.
     */
    protected void resetAdState() {
        adState = 0;        
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }        
    }
    
    /**
     * The exact keywords are checked first, then the frozen, solving-win and solving-rating
     * patterns in that order; the first match handles the error. Anything unmatched goes to
     * handleOtherError.
     */
    protected void handleServerMessage(String error) {
        if (error.equals("life")) {
            GoUtils.showAlert(this, R.string.no_life);
        }
        else if (error.equals("user")) {
            handleAuthError();
        }
        else if (error.equals("version")) {
            String msg = getString(R.string.need_upgrade);
            GoUtils.showAlertWithTitle(this, 0, msg);
        }
        else if (error.equals("need_authentication")) {
            String msg = getString(R.string.game_need_authentication);
            GoUtils.showAlertWithTitle(this, 0, msg);            
        }
        else {
            if (handleFrozen(error)) {
                return;
            }
            if (handleSolvingWin(error)) {
                return;
            }
            if (handleSolvingRating(error)) {
                return;
            }
            handleOtherError(error);
        }
    }
    
    /**
     * Does nothing here; subclasses can override it to handle errors that none of the cases above
     * recognise.
     */
    protected void handleOtherError(String error) {
    }
    
    public boolean isAdReady() {
        return adState == 2;
    }
    
    /**
     * The load is asynchronous: success stores the ad, and failure clears both the ad and the
     * state.
     */
    protected void loadInterstitial() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adRequest.isTestDevice(this);
        com.google.android.gms.ads.interstitial.InterstitialAd.load(GameBaseActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                String message = "##### loadInterstitial:" + loadAdError.getMessage();
                interstitialAd = null;
                adState = 0;
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        adState = 0;
                        // After each dismissal the next ad is loaded, so a later scheduleAd can
                        // find an ad ready.
                        loadInterstitial();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                        interstitialAd = null;
                        adState = 0;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The reference is dropped as soon as the ad appears, so one loaded ad is
                        // shown only once; adState stays 2 until the ad is dismissed.
                        interstitialAd = null;
                    }
                });
            }
        });
        
    }
    
    /**
     * The rating prompt takes priority. When it is not shown, players get a 1 in 30 chance of an
     * ad and watchers a 1 in 120 chance.
     */
    protected void maybeShowAd() {
        String locale = getString(R.string.locale);
      
        boolean showAd = false;
        
        if (shouldShowRating(locale)) {
          String gtype = GameController.getInstance().currentGame.gtype;
          rateprompt.RatePrompt.show(this, 0, 0, 0, 0);

          Bundle bundle = new Bundle();
          bundle.putString("userId", UserSession.getInstance().userId);
          bundle.putString("gtype", gtype);
          // Records that the rating prompt was shown, with the user id and game type, when the
          // prompt takes the place of an ad.
          analytics.logEvent("show_appirater", bundle);
        }
        else if (GameController.getInstance().myTeban >= 0 && Math.random() * presentChance < 1.0) {
          showAd = true;  
        }
        else if (GameController.getInstance().myTeban < 0 && Math.random() * watcherPresentChance < 1.0) {
          showAd = true;  
        }
        
        if (showAd) {
            // The ad appears 3000 ms later, and only if the screen is then showing the watch or
            // result layout.
            scheduleAd(3000);
        }
    }
    
    @Override
    public void onBackPressed() {
        // A finished game, a watched game or no game at all closes the screen immediately;
        // otherwise a dialog asks first, and only OK finishes the activity.
        if (isGameOver()) {
            super.onBackPressed();
            return;
        }
        GameBaseActivity activity = this;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(R.string.really_leave_game);
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { activity.finish(); }});
        dlg.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { }});
        dlg.create();
        dlg.show();                

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
