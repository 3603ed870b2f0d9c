/*
 * Builds its list from the srecords of GameRepository's current user, keeping those whose first
 * field equals the category extra, and titles the screen with the category, the user's name and
 * the number of records kept. Each row's buttons carry the record key as a tag, which
 * onClickRanking and onClickGames read to open the ranking or recent games for chess.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fm.wars.chessquest.R;

/**
 * Lists the shown user's records of one category (extra "category"), each with links to its
 * ranking and its recent games.
 */
public class KakoiListActivity extends ProgressListActivity {

  private String category;

  /**
   * Items are srecords split on "/": category, key, rating, win, loss, draw.
   */
  private class RecordAdapter extends ArrayAdapter<String[]> {
    RecordAdapter(Context context) {
      super(context, R.layout.kakoi_list_row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows keep their inflated layout; only new rows are inflated.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.kakoi_list_row, null);
      }
      String[] s = getItem(position);
      // Fields 3 to 5 must be integers, or parseInt throws and the row cannot be drawn.
      int win = Integer.parseInt(s[3]);
      int loss = Integer.parseInt(s[4]);
      int draw = Integer.parseInt(s[5]);
      ((TextView) convertView.findViewById(R.id.kakoi_name)).setText(GameText.localizeTitle(KakoiListActivity.this, s[0], s[1]));
      ((TextView) convertView.findViewById(R.id.kakoi_record)).setText("R" + s[2] + ", "
          + getString(R.string.win_loss_format, win, loss, draw, GoUtils.formatWinRate(win, loss, draw)));
      // The buttons carry the key that their click handlers read.
      convertView.findViewById(R.id.ranking_button).setTag(s[1]);
      convertView.findViewById(R.id.games_button).setTag(s[1]);
      return convertView;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_kakoi_list);

    category = getIntent().getStringExtra("category");
    GameRepository.GameInfo u = GameRepository.instance().current;
    RecordAdapter adapter = new RecordAdapter(this);
    for (String srecord : u.srecords) {
      // Limit -1 keeps trailing empty fields, so "a/b/" gives three fields and the indexes stay
      // fixed.
      String[] s = srecord.split("/", -1);
      // With no category extra, category is null and equals is always false, so the list stays
      // empty.
      if (s[0].equals(category)) {
        adapter.add(s);
      }
    }
    setListAdapter(adapter);
    // Lets the focusable buttons inside each row take focus instead of the row as a whole.
    getListView().setItemsCanFocus(true);

    TextView titleView = findViewById(R.id.titleBar);
    titleView.setText(GameText.formatOpeningTitle(this, category, u.name, adapter.getCount()));
  }

  public void onClickRanking(View view) {
    Intent intent = new Intent(this, RankingActivity.class);
    intent.putExtra("gtype", "chess");
    intent.putExtra("category", category);
    // The key put on the button by getView.
    intent.putExtra("name", (String) view.getTag());
    startActivity(intent);
  }

  public void onClickGames(View view) {
    Intent intent = new Intent(this, RecentGamesActivity.class);
    intent.putExtra("gtype", "chess");
    // A category "open" and key "k1" give attr "open:k1".
    intent.putExtra("attr", category + ":" + view.getTag());
    startActivity(intent);
  }
}
