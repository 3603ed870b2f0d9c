/*
 * Shows one player's profile for a game type. onStart asks the shared GameRepository to fetch the
 * player named by the launching intent, with a spinner shown until onPlayerUpdated arrives.
 * updateView then fills ratings, win/loss counts, streaks, per-side records and per-game ratings
 * from repository.current. The repository is a singleton, so its current player can differ from
 * the one shown here; reloadIfChanged guards navigation to screens that read it by refetching
 * first. The listener is registered while the screen is started, and onStop removes it and nulls
 * userSource, which makes updateView return early.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import fm.wars.chessquest.R;

import java.util.Arrays;

public class UserActivity extends SessionActivity implements GameRepository.GameListener {

	ConstraintLayout content;
	TextView nameText;
	Button conditionButton;
	Button tournButton;

	TextView danText;
	TextView ratingText;
	TextView rankingText;
	TextView winLossText;
	TextView streakText;

	TextView blackRecordText;
	TextView whiteRecordText;
	TextView favCastleText;
	TextView favOpeningText;
	ImageView castleArrow;
	ImageView openingArrow;

	TextView shogiRecordText;
	TextView goRecordText;
	TextView tsuitateRecordText;
	TextView chessRecordText;
	TextView reversiRecordText;
	TextView renjuRecordText;
	TextView gammonRecordText;

	/**
	 * Shown by requestUser and dismissed by onPlayerUpdated or onStop; it is cancelable, so the
	 * user can close it before data arrives.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Null between onStop and the next onStart; updateView checks for that before reading current.
	 */
	private GameRepository userSource;

	private RadioGroup gtypeGroup;

	private ImageView profileImage;
	private Drawable personDrawable;
	private Drawable personOutlineDrawable;

	private AdView adView;

	/**
	 * Copies userSource.current into the views; it runs from onPlayerUpdated after a fetch
	 * completes.
	 */
	private void updateView() {
		if (userSource == null) return;
		GameRepository.GameInfo u = userSource.current;

		// The tournament button appears only for game types listed in GameText.typeSuffixes.
		if (Arrays.asList(GameText.typeSuffixes).contains(u.gtype)) {
			tournButton.setVisibility(View.VISIBLE);
		} else {
			tournButton.setVisibility(View.GONE);
		}

		// For other players the picture is hidden when no URL is known; for the signed-in user it
		// stays visible and shows the outline icon when no URL is set.
		if (!u.name.equals(session.name)) {
			if (u.url == null || u.url.length() == 0) {
				profileImage.setVisibility(View.GONE);
			} else {
				profileImage.setImageDrawable((u.url != null && u.url.length() > 0) ? personDrawable : personOutlineDrawable);
			}
		} else {
			profileImage.setImageDrawable((u.url != null && u.url.length() > 0) ? personDrawable : personOutlineDrawable);
		}
		nameText.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(u.rating)));
		nameText.setText(u.name);
		if (u.url != null && u.url.length() > 0) {
			// onClickName reads this tag to show the URL; it is set only when a non-empty URL
			// exists.
			nameText.setTag(R.id.USER_URL, u.url);
		}

		if (u.conditions != null) {
			// onClickCondition reads this tag; when conditions is null the tag is not set here and
			// the click shows nothing.
			String conds = buildPromoteConditions(this, u.conditions, u.rating, u.winSince, u.streakSince);
			conditionButton.setTag(R.id.USER_PROMOTE_CONDITIONS, conds);
		}

		danText.setText(GoUtils.getDanString(this, u.dan, true));
		String ratingNow = GoUtils.formatRating(this, u.rating, u.hiddenR, u.high) + " ";
		ratingText.setText(ratingNow);
		// upper is zero-based, so upper 0 reads as rank 1 of among; a negative value means the
		// player is not ranked.
		rankingText.setText(u.upper >= 0 ?
			getString(R.string.rankAmongFormat, u.upper + 1, u.among) :
			getString(R.string.not_ranked_inactive));
		winLossText.setText(getString(R.string.win_loss_format,
			u.win, u.loss, u.draw,
			GoUtils.formatWinRate(u.win, u.loss, u.draw)));
		// A negative streak counts losses and is shown by its absolute value, so -3 reads as a
		// three-loss streak.
		streakText.setText(
			(u.streak < 0 ?
				getString(R.string.streak_loss_format, -u.streak) :
				getString(R.string.streak_format, u.streak)
			) + "(" 
			+ getString(R.string.max_streak, u.maxStreak) + ")");

    String openingTeban;

		float highestOpeningRating;
		// Starts below any normal rating so the first opening record wins the comparison; a record
		// rated -1000 or lower is never picked.
		highestOpeningRating = -1000.0f;

		openingTeban = null;
		blackRecordText.setText("");
		whiteRecordText.setText("");

		// each record is "category/teban/rating/win/loss/draw"
		for (String srecord : u.srecords) {
			// The -1 limit keeps trailing empty fields instead of dropping them from the array.
			String[] s = srecord.split("/", -1);
			String name = s[0];
			String teban = s[1];
			int rating = Integer.parseInt(s[2]);
			int win = Integer.parseInt(s[3]);
			int loss = Integer.parseInt(s[4]);
			int draw = Integer.parseInt(s[5]);
			// sente maps to 0 and the black row, gote to 1 and the white row, any other side to
			// -1, which writes neither row; a later record for the same side overwrites earlier
			// text.
			int bw = teban.equals("sente") ? 0 : -1;
			bw = teban.equals("gote") ? 1 : bw;
			if (bw != -1) {
				StringBuilder recBuilder = new StringBuilder();
				recBuilder.append("R").append(rating).append(", ");
				recBuilder.append(getString(R.string.win_loss_format, win, loss, draw, GoUtils.formatWinRate(win, loss, draw)));
				String rec = recBuilder.toString();
				(bw == 0 ? blackRecordText : whiteRecordText).setText(rec);
			}
			// Among records whose category is opening, the highest-rated one decides the
			// favourite, shown by its side label and its rating as an int.
			if (name.equals("opening") && rating > highestOpeningRating) {
				openingTeban = teban;
				highestOpeningRating = rating;
			}
		}

    // The castle row is cleared on every update; onClickCastle returns early while this text is
    // empty.
    favCastleText.setText("");
    castleArrow.setVisibility(View.INVISIBLE);

    if (openingTeban != null) {
      StringBuilder openingBuilder = new StringBuilder();
      openingBuilder.append(GameText.resolveLabel(this, openingTeban)).append(" R").append((int) highestOpeningRating);
      favOpeningText.setText(openingBuilder.toString());
      openingArrow.setVisibility(View.VISIBLE);
    } else {
      favOpeningText.setText("");
      openingArrow.setVisibility(View.INVISIBLE);
    }

		Spanned shogiText = GoUtils.fromHtmlCompat("");
		Spanned goText = GoUtils.fromHtmlCompat("");
		Spanned tsuitateText = GoUtils.fromHtmlCompat("");
		Spanned chessText = GoUtils.fromHtmlCompat("");
		Spanned reversiText = GoUtils.fromHtmlCompat("");
		Spanned renjuText = GoUtils.fromHtmlCompat("");
		Spanned gammonText = GoUtils.fromHtmlCompat("");

		if (u.records != null) {
			// Entries come sorted from GoUtils and are routed by gtype prefix to one game's line:
			// a shogi entry rated 1500 with a time control appends the coloured 1500, the control
			// name in parentheses, then a space. Entries with no matching prefix are dropped.
			for (GoUtils.RankEntry entry : GoUtils.sortedRankings(u.records)) {
				String gtype = entry.name;
				int rating = entry.value;

				String suffix = GoUtils.getTimeControlName(this, gtype);
				if (suffix.length() > 0) {
					suffix = "(" + suffix + ")";
				}
				String colorNow = GoUtils.ratingToColor(rating);
				String ratingHtml = "<font color='" + GoUtils.getColorHex(colorNow) + "'>" + rating + "</font>";
				// TextUtils.concat returns a Spanned result when any piece is Spanned, which keeps
				// the font colour and makes the cast hold.
				Spanned ratingSpan = (Spanned)TextUtils.concat(GoUtils.fromHtmlCompat(ratingHtml), suffix);
				if (gtype.startsWith("shogi")) {
					shogiText = (Spanned)TextUtils.concat(shogiText, ratingSpan, " ");
				} else if (gtype.startsWith("go")) {
					goText = (Spanned)TextUtils.concat(goText, ratingSpan, " ");
				} else if (gtype.startsWith("tsuitate")) {
					tsuitateText = (Spanned)TextUtils.concat(tsuitateText, ratingSpan, " ");
				} else if (gtype.startsWith("chess")) {
					chessText = (Spanned)TextUtils.concat(chessText, ratingSpan, " ");
				} else if (gtype.startsWith("reversi")) {
					reversiText = (Spanned)TextUtils.concat(reversiText, ratingSpan, " ");
				} else if (gtype.startsWith("renju")) {
					renjuText = (Spanned)TextUtils.concat(renjuText, ratingSpan, " ");
				} else if (gtype.startsWith("gammon")) {
					gammonText = (Spanned)TextUtils.concat(gammonText, ratingSpan, " ");
				}
			}
		}

		shogiRecordText.setText(shogiText);
		goRecordText.setText(goText);
		tsuitateRecordText.setText(tsuitateText);
		chessRecordText.setText(chessText);
		reversiRecordText.setText(reversiText);
		renjuRecordText.setText(renjuText);
		gammonRecordText.setText(gammonText);

		// The content was hidden in onCreate, so nothing appears until the first player data has
		// been applied.
		content.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the game type at the checked radio button's index in the group; with fewer than two
	 * types, or none checked, the fallback is returned, which may be null.
	 */
	private String selectedGtype(String fallbackGtype) {
		if (GameText.typeNames.length < 2) {
			return fallbackGtype;
		}
		int count = gtypeGroup.getChildCount();
		for (int i = 0; i < count; ++i) {
			RadioButton btn = (RadioButton)gtypeGroup.getChildAt(i);
			if (btn.isChecked()) {
				return GameText.typeNameAt(i);
			}
		}
		return fallbackGtype;
	}

	private String getIntentId() {
	    Intent i = getIntent();
    	return i.getStringExtra("id");
	}

	private String getUserName() {
		return nameText.getText().toString();
	}

	/**
	 * The progress dialog shown here is dismissed by onPlayerUpdated or onStop. A null gtypeOpt
	 * falls back to the intent's gtype extra.
	 */
	private void requestUser(String gtypeOpt) {
		loadingDialog.show();

		Intent i = getIntent();
    	String id = getIntentId();
    	String token = i.getStringExtra("token");
    	String gtype;
    	if (gtypeOpt == null) {
	    	gtype = i.getStringExtra("gtype");
    	} else {
    		gtype = gtypeOpt;
    	}
    	userSource.fetchPlayer(gtype, id, token);
	}

	/**
	 * Refetches and alerts when the repository holds a player other than the displayed name;
	 * callers stop on true so the next screen does not open with another player's data.
	 */
	private boolean reloadIfChanged(String gtype) {
		if (!userSource.current.name.equals(getUserName())) {
			requestUser(gtype);
			GoUtils.showAlert(this, R.string.needs_reload);
			return true;
		}
		return false;
	}

	/**
	 * Joins one line per condition with newlines: the win condition only while winSince is below
	 * its target, the streak and rating conditions whenever their target is positive. For win 10,
	 * winSince 4, streak 0 and rating 1500 the result is the win line, a newline, then the rating
	 * line; a null set gives an empty string.
	 */
	private static String buildPromoteConditions(Context ctx, GameRepository.GameConditions c, float rating, int winSince, int streakSince) {
		if (c == null) return "";
		String conditions = "";
		if (c.win > 0 && winSince < c.win) {
			conditions += ctx.getString(R.string.condition_win, c.win, winSince);
		}
		if (c.streak > 0) {
			if (!conditions.equals("")) {
				conditions += "\n";
			}
			conditions += ctx.getString(R.string.condition_streak, c.streak, streakSince);
		}
		if (c.rating > 0) {
			if (!conditions.equals("")) {
				conditions += "\n";
			}
			conditions += ctx.getString(R.string.condition_rating, c.rating);
		}
		return conditions;
	}

  /**
   * Sizes the banner to the standard banner height and requests an ad only when AdManager reports
   * ads enabled; the listener overrides do nothing.
   */
  private void setupAds() {
    adView = findViewById(R.id.adView);

    ViewGroup.LayoutParams params = adView.getLayoutParams();
    params.height = com.google.android.gms.ads.AdSize.BANNER.getHeightInPixels(this);
    adView.setLayoutParams(params);

    adView.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
      }

      @Override
      public void onAdOpened() {
      }

      @Override
      public void onAdLoaded() {
      }

      @Override
      public void onAdClicked() {
      }
    });

    AdManager m = new AdManager(this);
    if (m.isAdsEnabled()) {
      adView.loadAd(m.buildAdRequest());
    }
  }

	/////////////////////////////////////////////////////////////////

	@Override
	public void onPlayerUpdated(GameRepository source) {
		// Dismissed before the error check so the spinner also closes when an auth error is
		// handled.
		if (loadingDialog != null) {
		  loadingDialog.dismiss();
    }
		String error = source.current.error;
		// An error for the signed-in user's own id goes to handleAuthError and leaves the view
		// unchanged; errors for other ids fall through to updateView.
		if (error != null && error.length() > 0 && source.current.id.equals(session.userId)) {
			handleAuthError();
			return;
		}
		updateView();
	}

	/////////////////////////////////////////////////////////////////

	public void onClickTourn(View view) {
		Intent intent = new Intent(this, CurrentTournActivity.class);
		intent.putExtra("gtype", selectedGtype("chess"));
		intent.putExtra("userName", userSource.current.name);
		startActivity(intent);
	}

	public void onClickAvatar(View view) {
		// The signed-in user's own avatar opens ListHostActivity; another player's opens
		// PlainActivity only when the view tag is a known icon key.
		if (getUserName().equals(session.name)) {
      startActivity(new Intent(this, ListHostActivity.class));
		} else if (IconResources.isIconKey((String)view.getTag())) {
			Intent intent = new Intent(this, PlainActivity.class);
			intent.putExtra("avatarId", (String)view.getTag());
			startActivity(intent);
		}
	}

	public void onClickName(View view) {
		// Shows the URL stored by updateView; without one, only the signed-in user gets a hint to
		// update the profile.
		String url = (String)nameText.getTag(R.id.USER_URL);
		if (url != null) {
			GoUtils.showAlertWithTitle(this, 0, url);
		} else {
			if (getUserName().equals(session.name)) {
				GoUtils.showAlert(this, R.string.update_your_profile);
			}
		}
	}

	public void onClickDetails(View view) {
		if (reloadIfChanged(selectedGtype("chess"))) return;
		Intent intent = new Intent(this, UserDetailActivity.class);
		startActivity(intent);
	}

	public void onClickCondition(View view) {
		String conditions = (String)conditionButton.getTag(R.id.USER_PROMOTE_CONDITIONS);
		if (conditions != null) {
			GoUtils.showAlertWithTitle(this, R.string.promotion_requirements, conditions);
		}
	}

	public void onClickReport(View view) {
	}

	public void onClickRanking(View view) {
		Intent intent = new Intent(this, RankingActivity.class);
		intent.putExtra("gtype", selectedGtype("chess"));
		startActivity(intent);
	}

	public void onClickRecentGames(View view) {
		Intent intent = new Intent(this, RecentGamesActivity.class);
    intent.putExtra("gtype", selectedGtype("chess"));
		intent.putExtra("id", getIntentId());
		intent.putExtra("name", getUserName());
		startActivity(intent);
	}

	public void onClickGtype(View view) {
    // A null result means no selectable type is checked, so no request is made.
    String gtype = selectedGtype(null);
		if (gtype != null) {
			requestUser(gtype);
		}
	}

  public void onClickStudy(View view) {
    startActivity(new Intent(this, PlainListActivity.class));
  }

	public void onClickMiscGames(View view) {
		if (reloadIfChanged(selectedGtype("chess"))) return;
		Intent intent = new Intent(this, MiscGamesActivity.class);
		startActivity(intent);
	}

	public void onClickCastle(View view) {
		if (favCastleText.getText().length() == 0) return;
		if (reloadIfChanged(selectedGtype("chess"))) return;
		Intent intent = new Intent(this, KakoiListActivity.class);
		intent.putExtra("category", "kakoi");
		startActivity(intent);
	}

	public void onClickOpening(View view) {
		if (favOpeningText.getText().length() == 0) return;
		if (reloadIfChanged(selectedGtype("chess"))) return;
		Intent intent = new Intent(this, KakoiListActivity.class);
		intent.putExtra("category", "opening");
		startActivity(intent);
	}

	/* ////////////////////////////////////////////////////////////////////////// */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_user);

		content = findViewById(R.id.content);
		// Hidden until updateView fills it, so empty fields are not shown before data arrives.
		content.setVisibility(View.INVISIBLE);

		nameText = findViewById(R.id.name);
		profileImage = findViewById(R.id.avatarImage);
		conditionButton = findViewById(R.id.button_condition);
		tournButton = findViewById(R.id.button_tourn);

		danText = findViewById(R.id.dan);
		ratingText = findViewById(R.id.rating);
		rankingText = findViewById(R.id.ranking);
		winLossText = findViewById(R.id.win_loss);
		streakText = findViewById(R.id.streak);

		blackRecordText = findViewById(R.id.black_record);
		whiteRecordText = findViewById(R.id.white_record);
		favCastleText = findViewById(R.id.fav_castle);
		castleArrow = findViewById(R.id.castle_arrow);
		favOpeningText = findViewById(R.id.fav_opening);
    openingArrow = findViewById(R.id.opening_arrow);

		shogiRecordText = findViewById(R.id.shogi_record);
		goRecordText = findViewById(R.id.go_record);
		tsuitateRecordText = findViewById(R.id.tsuitate_record);
		chessRecordText = findViewById(R.id.chess_record);
		reversiRecordText = findViewById(R.id.reversi_record);
		renjuRecordText = findViewById(R.id.renju_record);
		gammonRecordText = findViewById(R.id.gammon_record);

		loadingDialog = new ProgressDialog(this, R.style.MyTheme);
		loadingDialog.setCancelable(true);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setIndeterminate(true);

        gtypeGroup = findViewById(R.id.segmented_gtype);

		profileImage = findViewById(R.id.profImage);
		Resources res = getResources();

		personDrawable = ResourcesCompat.getDrawable(res, R.drawable.person, null);
		personOutlineDrawable = ResourcesCompat.getDrawable(res, R.drawable.person_outline, null);

		// Registered here for the first start; onStart registers again only after onStop has
		// cleared userSource.
		userSource = GameRepository.instance();
		userSource.addListener(this);

		setupAds();

		// The type selector is hidden; selectedGtype still reads its children's checked state.
		gtypeGroup.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			// Nulled so onPause and onResume skip the destroyed view.
			adView = null;
		}
    super.onDestroy();
  }

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (userSource == null) {
			userSource = GameRepository.instance();
			userSource.addListener(this);
		}
		// With no checked type this passes null, and requestUser then uses the intent's gtype
		// extra.
		requestUser(selectedGtype(null));
	}

	@Override
	protected void onStop() {
		// The listener is removed before userSource is nulled, so the next onStart sees it as
		// released and registers again.
		userSource.removeListener(this);
		userSource = null;
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onStop();
	}
}
