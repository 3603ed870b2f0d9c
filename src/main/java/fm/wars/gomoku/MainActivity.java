/*
 * Reads userId, userName and token from default shared preferences into the session when created,
 * then listens to the session until destroyed, showing tournament status text and feeding news to
 * a scrolling ticker. Button handlers open the other screens, the user page only when logged in.
 * Static helpers give the display width and write the credentials that onCreate reads.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.wars.chessquest.R;

/**
 * The launcher: restores the stored credentials, joins the session, scrolls the news and opens
 * the other screens.
 */
public class MainActivity extends SessionActivity implements UserSession.SessionListener {

  private ScrollingTicker ticker;
  private TextView statusText;

  /**
   * Display width in dp.
   */
  public static float getDisplayWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Pixels divided by density; for example 1080 pixels at density 3.0 gives 360.
    return metrics.widthPixels / metrics.density;
  }

  public static int getScreenWidth(Context context) {
    // Raw pixels, unlike getDisplayWidth.
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  /**
   * The same three keys SessionActivity.clearCredentials removes.
   */
  public static void storeCredentials(Context context, String userId, String userName, String token) {
    // The application context keeps the editor from holding on to an activity.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
    editor.putString("userId", userId);
    editor.putString("userName", userName);
    editor.putString("token", token);
    // commit writes at once on this thread and returns only when done, so the values are saved
    // before the caller goes on, for example before LoginActivity finishes.
    editor.commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // A missing key gives null, so the session gets nulls when nothing was stored.
    session.setCredentials(sp.getString("userId", null), sp.getString("userName", null), sp.getString("token", null), true);

    // Needs the news_ticker group, so it must come after setContentView.
    ticker = new ScrollingTicker(this, (ViewGroup) findViewById(R.id.news_ticker));
    statusText = findViewById(R.id.tourn_status);

    // Added in onCreate and removed in onDestroy, so unlike LoginActivity this screen keeps
    // getting updates while stopped.
    session.addListener(this);
    session.sendLocaleInfo(getString(R.string.locale));
  }

  @Override
  protected void onDestroy() {
    session.removeListener(this);
    super.onDestroy();
  }

  private void open(Class<?> activity) {
    startActivity(new Intent(this, activity));
  }

  public void onClickPlay(View view) {
    open(TimeSelectActivity.class);
  }

  public void onClickWatch(View view) {
    open(GamesListActivity.class);
  }

  /**
   * Signed out, the login screen opens instead of the user page.
   */
  public void onClickMyPage(View view) {
    if (!session.isLoggedIn()) {
      open(LoginActivity.class);
      return;
    }
    Intent intent = new Intent(this, UserActivity.class);
    // The user page gets the session's own id and token, with the game type fixed to chess.
    intent.putExtra("gtype", "chess");
    intent.putExtra("id", session.userId);
    intent.putExtra("token", session.token);
    startActivity(intent);
  }

  public void onClickSearch(View view) {
    open(SearchActivity.class);
  }

  public void onClickSetup(View view) {
    open(SetupActivity.class);
  }

  public void onClickCpuGames(View view) {
    open(RecentCpuGamesActivity.class);
  }

  public void onClickForum(View view) {
    open(ForumActivity.class);
  }

  public void onClickSurvey(View view) {
    open(SurveyActivity.class);
  }

  @Override
  public void onStatusChanged(UserSession session) {
    // Text is built by the session from its current tournament state and this activity's
    // resources.
    statusText.setText(session.getTournamentStatus(this));
  }

  @Override
  public void onNewsChanged(UserSession session) {
    // The ticker is replaced with the session's current news list on each change.
    ticker.setArticles(session.news);
  }

  @Override
  public void onWarning(UserSession session, String message) {}

  @Override
  public void onConfigChanged(UserSession session) {}

  @Override
  public void onFailure(UserSession session, String message) {}

  @Override
  public void onProfileUpdated(UserSession session) {}

  @Override
  public void onError(UserSession session, String message) {}

  @Override
  public void onAccountChanged(UserSession session) {}

  @Override
  public void onPlayedNumChanged(UserSession session) {}
}
