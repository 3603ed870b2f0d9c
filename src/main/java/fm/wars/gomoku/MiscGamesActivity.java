/*
 * Shows the player's overall score, rank and per-game ratings, and opens store pages or an info
 * alert for the related games. onStart fetches the shared GameRepository, registers as its
 * listener and draws the stats from its current game. onStop unregisters and drops the reference,
 * so refreshStats can only run between those two callbacks. onCreate sizes the banner ad and
 * requests an ad only when AdManager reports ads enabled.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import fm.wars.chessquest.R;

public class MiscGamesActivity extends TimedProgressActivity implements GameRepository.GameListener {
    private TextView titleView;
    private GameRepository statsLoader;
    private AdView adView;

    private void openStorePage(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        }
        catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders the repository's current game into the header views and seven per-game lines;
     * returns without touching any view when no game is loaded yet.
     */
    public void refreshStats() {
        GameRepository.GameInfo game = statsLoader.current;
        if(game == null) return;
        titleView.setText(getString(R.string.title_activity_misc_games_format, game.name));
        TextView scoreView = findViewById(R.id.score);
        TextView positionView = findViewById(R.id.position);
        scoreView.setText(getString(R.string.score_format, game.totalScore));
        positionView.setText(getString(R.string.position_among_format, game.totalRank,  game.totalNum));

        final TextView shogiRecord = findViewById(R.id.shogi_record);
        final TextView goRecord = findViewById(R.id.go_record);
        final TextView tsuitateRecord = findViewById(R.id.tsuitate_record);
        final TextView chessRecord = findViewById(R.id.chess_record);
        final TextView reversiRecord = findViewById(R.id.reversi_record);
        final TextView renjuRecord = findViewById(R.id.renju_record);
        final TextView gammonRecord = findViewById(R.id.gammon_record);

        // Each line starts empty and grows by one styled rating per matching entry, so a game with
        // no ratings ends up as a blank line rather than keeping old text.
        Spanned shogiText = Html.fromHtml("");
        Spanned goText = Html.fromHtml("");
        Spanned tsuitateText = Html.fromHtml("");
        Spanned chessText = Html.fromHtml("");
        Spanned reversiText = Html.fromHtml("");
        Spanned renjuText = Html.fromHtml("");
        Spanned gammonText = Html.fromHtml("");

        // Entries come in the order sortedRankings returns; each is routed by the first matching
        // name prefix, and an entry that matches none of the seven prefixes is not shown.
        for (GoUtils.RankEntry entry : GoUtils.sortedRankings(game.records)) {
            String gtype = entry.name;
            int rating = entry.value;
            String timeControl = GoUtils.getTimeControlName(this, gtype);
            // Wraps a non-empty time control in parentheses; an empty one adds nothing, so the
            // entry is just the number.
            if(timeControl.length() > 0) timeControl = "(" + timeControl + ")";
            // A rating of 1500 becomes '1500' in the color ratingToColor picks for 1500, followed
            // by the bracketed time control; concat keeps the HTML span, hence the cast back to
            // Spanned.
            Spanned text = (Spanned)TextUtils.concat(Html.fromHtml("<font color='" + GoUtils.getColorHex(GoUtils.ratingToColor(rating)) + "'>" + rating + "</font>"), timeControl);
            if (gtype.startsWith("shogi")) {
                // The trailing space separates consecutive ratings on the same line.
                shogiText = (Spanned)TextUtils.concat(shogiText, text, " ");
            }
            else if (gtype.startsWith("go")) {
                goText = (Spanned)TextUtils.concat(goText, text, " ");
            }
            else if (gtype.startsWith("tsuitate")) {
                tsuitateText = (Spanned)TextUtils.concat(tsuitateText, text, " ");
            }
            else if (gtype.startsWith("chess")) {
                chessText = (Spanned)TextUtils.concat(chessText, text, " ");
            }
            else if (gtype.startsWith("reversi")) {
                reversiText = (Spanned)TextUtils.concat(reversiText, text, " ");
            }
            else if (gtype.startsWith("renju")) {
                renjuText = (Spanned)TextUtils.concat(renjuText, text, " ");
            }
            else if (gtype.startsWith("gammon")) {
                gammonText = (Spanned)TextUtils.concat(gammonText, text, " ");
            }
        }

        shogiRecord.setText(shogiText);
        goRecord.setText(goText);
        tsuitateRecord.setText(tsuitateText);
        chessRecord.setText(chessText);
        reversiRecord.setText(reversiText);
        renjuRecord.setText(renjuText);
        gammonRecord.setText(gammonText);
    }


    public void onClickChess(android.view.View v) {
        openStorePage("fm.wars.chessquest");
    }


    public void onClickGammon(android.view.View v) {
        GoUtils.showAlert(this, R.string.about_gammon_quest);
    }

    public void onClickGo(android.view.View v) {
        openStorePage("fm.wars.goquest");
    }

    public void onClickPosition(android.view.View v) {
        Intent intent = new Intent(this, TotalRankingActivity.class);
        startActivity(intent);
    }

    public void onClickRenju(android.view.View v) {
        openStorePage("fm.wars.gomoku");
    }

    public void onClickReversi(android.view.View v) {
        openStorePage("fm.wars.reversi");
    }

    public void onClickShogi(android.view.View v) {
        openStorePage("fm.wars.shogiquest");
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_misc_games);

        titleView = findViewById(R.id.titleBar);

        // Sets the ad container to the standard banner height in pixels for this device before any
        // ad is requested, so the layout reserves that space even when ads are disabled.
        adView = findViewById(R.id.adView);
        ViewGroup.LayoutParams adParams = adView.getLayoutParams();
        adParams.height = com.google.android.gms.ads.AdSize.BANNER.getHeightInPixels(this);
        adView.setLayoutParams(adParams);
        AdManager adManager = new AdManager(this);
        if (adManager.isAdsEnabled()) {
            adView.loadAd(adManager.buildAdRequest());
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // The repository is fetched here rather than in onCreate because onStop clears it; the
        // refreshStats call right after registration draws whatever data is already loaded.
        statsLoader = GameRepository.instance();
        statsLoader.addListener(this);
        refreshStats();
    }

    @Override protected void onStop() {
        statsLoader.removeListener(this);
        statsLoader = null;
        super.onStop();
    }

    @Override
    public void onPlayerUpdated(GameRepository repo) {
    }
}
