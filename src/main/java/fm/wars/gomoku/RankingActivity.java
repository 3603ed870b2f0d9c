/*
 * Shows one page of a player ranking for a chosen game type, with first, previous and next paging
 * and one radio button per game type. Every load goes through loadRanking, which shows the spinner
 * and asks the shared RankingRepository for a page. The repository later calls onRankingUpdated,
 * which fills the adapter from repo.current, hides the spinner, sets the title and enables the
 * paging buttons. Radio buttons are added in GameText.typeNames order, so a child index doubles as
 * a type index. onStop unregisters and clears the repository reference, and onClickNext,
 * onClickPrev and onClickFirst return early while it is null.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fm.wars.chessquest.R;

public class RankingActivity extends ProgressListActivity implements RankingRepository.RankingListener {
    private ProgressDialog loadingDialog;

    private RankingRepository rankingLoader;

    private String category;
    private String playerName;

    private boolean loading;
    RadioGroup gtypeGroup;
    TextView titleView;

    private RankingAdapter adapter;
    /**
     * Builds list rows for RankedUser entries and keeps a view holder in each row's tag, so
     * findViewById runs only when a row is first inflated.
     */
    private class RankingAdapter extends ArrayAdapter<RankingRepository.RankedUser> {
        private int rowLayout;

        public RankingAdapter(Context context, int resourceId) {
            super(context, resourceId);
            this.rowLayout = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RankingRepository.RankedUser row = getItem(position);
            // The rank is absolute, counted from the page's start offset: with start 50, the first
            // row (position 0) shows 51.
            final int rank = RankingActivity.this.rankingLoader.current.start + position + 1;

            if (convertView == null) {
                convertView = inflater.inflate(rowLayout, null);
                final RankingRowHolder holder = new RankingRowHolder();
                holder.rankView = convertView.findViewById(R.id.rank);
                holder.nameView = convertView.findViewById(R.id.name);
                holder.ratingView = convertView.findViewById(R.id.rating);

                convertView.setTag(holder);

            }

            final RankingRowHolder holder = (RankingRowHolder)convertView.getTag();

            holder.rankView.setText(rank + ".");
            // The name color follows the rating through ratingToColor, and the rating is shown cut
            // to an int.
            holder.nameView.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(row.rating)));
            holder.nameView.setText(row.name);
            holder.ratingView.setText("" + (int)row.rating);
            // The lowercased name is stored as the name view's tag; onClickPlayer reads the
            // clicked view's tag as the id of the user page to open.
            holder.nameView.setTag(row.name.toLowerCase());

            return convertView;
        }
    };
    private static class RankingRowHolder{
        TextView rankView;
        TextView nameView;
        TextView ratingView;
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        // The cancelable spinner is shown for every page request and dismissed in onRankingUpdated
        // or onStop.
        loadingDialog = new ProgressDialog(this, R.style.MyTheme);
        loadingDialog.setCancelable(true);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);

        adapter = new RankingAdapter(this, R.layout.ranking_row);
        ListView listView = getListView();
        setListAdapter(this.adapter);
        listView.setItemsCanFocus(true);

        gtypeGroup = findViewById(R.id.segmented_gtype);
        final Intent intent = getIntent();

        // With a single game type the selector is hidden; otherwise one button per type is
        // inflated, and the button named by the gtype extra is checked.
        if (GameText.typeNames.length > 1) {


            LayoutInflater inflater = getLayoutInflater();

            for (int i = 0; i < GameText.typeNames.length; i++) {
                final RadioButton radioButton = (RadioButton)inflater.inflate(R.layout.gtype_radiobutton, null, false);
                String text = GameText.chessShortName(this, GameText.typeNames[i]);
                radioButton.setText(text);
                gtypeGroup.addView(radioButton);
            }
            selectGtype(intent.getStringExtra("gtype"));
        }
        else {
            gtypeGroup.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            gtypeGroup.setBackgroundColor(Color.GRAY);
        }

        titleView = findViewById(R.id.titleBar);

        // Registers before the first request so the repository's reply reaches onRankingUpdated;
        // loadRanking also sets category before buildTitle receives it.
        rankingLoader = RankingRepository.instance();
        rankingLoader.addListener(this);
        loadRanking(null, 0);

        setTitle(buildTitle(category));
    }

    private String buildTitle(String category) {
        return getString(R.string.title_activity_ranking);
    }

    /**
     * Joins the app name, the bracketed short game name when several types exist, an optional
     * label for the opening category, and the 1-based range: start 0 and count 50 are formatted as
     * 1 and 50.
     */
    private String buildRankingTitle(String category, int start, int count) {
        String label = "";
        if (category != null && category.equals("opening")) {
            label = GameText.resolveLabel(this, this.playerName);
        }
        String s = getString(R.string.app_name);

        if (GameText.typeNames.length > 1) {
            s = s + "[" + GameText.chessShortName(this, rankingLoader.current.gtype) + "]";
        }
        s = s + " " + (!label.equals("") ? label + " " : "") + getString(R.string.Ranking) + ":" + String.format(getString(R.string.ranking_from_to_format), start + 1, start + count);
        return s;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override protected void onStart() {
        super.onStart();
        // Re-registers only after onStop has cleared the reference; on the first start, onCreate
        // has already registered.
        if (rankingLoader == null) {
            rankingLoader = RankingRepository.instance();
            rankingLoader.addListener(this);
        }
    }

    @Override protected void onStop() {
        rankingLoader.removeListener(this);
        rankingLoader = null;
        if(loadingDialog != null) loadingDialog.dismiss();
        super.onStop();
    }

    /**
     * Checks the radio button whose child index equals the type's index in GameText; this relies
     * on the buttons having been added in typeNames order.
     */
    private void selectGtype(String gtype) {
        gtypeGroup = findViewById(R.id.segmented_gtype);
        final int index = GameText.typeIndexOf(gtype);
        final RadioButton checkedButton = (RadioButton)gtypeGroup.getChildAt(index);
        checkedButton.setChecked(true);
    }

    /**
     * Maps the checked button's index back to a type name, or returns defaultGtype when no button
     * is checked.
     */
    private String getSelectedGtype(String defaultGtype) {
        final int childCount = gtypeGroup.getChildCount();
        for (int i = 0; i< childCount; i++) {
            final RadioButton rb =(RadioButton)gtypeGroup.getChildAt(i);
            if (rb.isChecked()) {
                return GameText.typeNameAt(i);
            }
        }
        return defaultGtype;
    }

    /**
     * A null gtype falls back to the intent's gtype extra. Category and player name are re-read
     * from the intent on each call, so they stay fixed while paging or switching type.
     */
    private void loadRanking(String gtype, int page) {
        loadingDialog.show();
        Intent intent = getIntent();
        if (gtype == null) gtype = intent.getStringExtra("gtype");
        this.category = intent.getStringExtra("category");
        this.playerName = intent.getStringExtra("name");

        rankingLoader.requestPage(gtype, category, playerName, page);
    }

    @Override
    public void onRankingUpdated(RankingRepository repo) {
        final RankingRepository.RankingPage ranking = rankingLoader.current;
        // Returns before dismissing the spinner when no page or user list is available yet.
        if (ranking == null || ranking.users == null) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        this.adapter.clear();
        final int size = ranking.users.length;
        for(int i = 0 ; i < size ; i++ ) {
            final RankingRepository.RankedUser row = ranking.users[i];
            this.adapter.add(row);
        }
        final RankingRepository.RankingPage r = repo.current;
        final int page = r.page;
        final int start = r.start;
        final int total = r.total;

        titleView.setText(buildRankingTitle(category, start, size));
        final Button firstButton = findViewById(R.id.first_button);
        final Button prevButton = findViewById(R.id.prev_button);
        final Button nextButton = findViewById(R.id.next_button);
        firstButton.setEnabled(page > 0);
        prevButton.setEnabled(page > 0);
        // Next stays enabled while users remain beyond this page: start 0, 50 rows and total 120
        // give 50 < 120, so it is on.
        nextButton.setEnabled((start + size < total));
    }

    public void onClickNext(View v) {
        if(rankingLoader == null) return;
        final RankingRepository.RankingPage ranking = rankingLoader.current;
        if(ranking == null) return;
        if(!this.loading) {
            // Requests the following page of the same game type; onRankingUpdated disables the
            // Next button once a page reaches the total.
            this.loadRanking(ranking.gtype, ranking.page+1);
        }
    }

    public void onClickPlayer(View v) {
        final String name = (String)v.getTag();
        final String gtype = rankingLoader.current.gtype;
        openUserPage(gtype, name);
    }

    private void openUserPage(String gtype, String username) {
        final Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("id", username);
        startActivity(intent);
    }

    public void onClickPrev(View v) {
        if(rankingLoader == null) return;
        final RankingRepository.RankingPage ranking = rankingLoader.current;
        if(ranking == null) return;
        if(!this.loading) {
            // Page 0 has no predecessor, so the request is skipped there.
            if(ranking.page > 0) {
                this.loadRanking(ranking.gtype, ranking.page-1);
            }
        }
    }

    public void onClickFirst(View v) {
        if(rankingLoader == null) return;
        final RankingRepository.RankingPage ranking = rankingLoader.current;
        if(ranking == null) return;
        if(!this.loading) {
            this.loadRanking(ranking.gtype, 0);
        }
    }

    public void onClickGtype(View v) {
        // Reloads from page 0 in the newly checked type; nothing happens when no button is
        // checked.
        final String gtype = getSelectedGtype(null);
        if(gtype != null)  {
            this.loadRanking(gtype, 0);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View view, int pos, long id) {
    }

}
