/*
 * Shows the overall ranking one page at a time with first, previous and next buttons. Pages are
 * requested from the shared RankingRepository, and results come back through onRankingUpdated,
 * which fills the list from the repository's current page and enables the buttons from its page
 * number, start offset and total. A loading flag and a spinner dialog keep paging clicks from
 * sending a second request while one is open. onStop unregisters and drops the repository and
 * clears the flag; onStart registers again. Tapping a player opens that player's profile.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.chessquest.R;

public class TotalRankingActivity extends ProgressListActivity implements RankingRepository.RankingListener {

	private ProgressDialog loadingDialog;

    private RankingAdapter adapter;

    private RankingRepository rankingLoader;
    private TextView titleView;
    /**
     * True from a page request until its result arrives or the screen stops; the paging handlers
     * do nothing while it is set.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_ranking);

        loadingDialog = new ProgressDialog(this, R.style.MyTheme);
        loadingDialog.setCancelable(true);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);

        titleView = findViewById(R.id.titleBar);
        titleView.setText(R.string.title_activity_total_ranking);

        adapter = new RankingAdapter(this, R.layout.total_ranking_row);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);

        rankingLoader = RankingRepository.instance();
        rankingLoader.addListener(this);

        // The first page is requested only here, so coming back after onStop keeps showing the old
        // list without reloading.
        loadPage(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The reference is only null after onStop, so the first start after onCreate does not
        // register twice.
        if (rankingLoader == null) {
            rankingLoader = RankingRepository.instance();
            rankingLoader.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        rankingLoader.removeListener(this);
        rankingLoader = null;
        // A page still on its way no longer reaches this screen, so the buttons must not wait for it.
        loading = false;

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        super.onStop();
    }

    private void loadPage(int page) {
        loadingDialog.show();
        loading = true;
        // The "total" ranking with both middle arguments null; the page index is zero-based.
        rankingLoader.requestPage("total", null, null, page);
    }

    @Override
    public void onRankingUpdated(RankingRepository ranking) {
        RankingRepository.RankingPage page = rankingLoader.current;
        // Updates without a user list are ignored, leaving the dialog showing and the flag set.
        if (page != null && page.users != null) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loading = false;
            adapter.clear();
            int length = rankingLoader.current.users.length;
            for (int i = 0; i < length; i++) {
                adapter.add(rankingLoader.current.users[i]);
            }

            Button first_button = findViewById(R.id.first_button);
            Button prev_button = findViewById(R.id.prev_button);
            Button next_button = findViewById(R.id.next_button);

            RankingRepository.RankingPage ranking_page = ranking.current;
            int page_number = ranking_page.page;
            int start = ranking_page.start;
            int total = ranking_page.total;

            // First and previous are both disabled on page 0.
            first_button.setEnabled(page_number > 0);
            prev_button.setEnabled(page_number > 0);
            // For example, start 50 with 50 rows and total 120 gives 100 < 120, so next is
            // enabled; on the page starting at 100 with 20 rows, 120 < 120 is false and next turns
            // off.
            next_button.setEnabled(start + length < total);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // ignore.
    }

    public void onClickFirst(View v) {
        if (!loading) {
            loadPage(0);
        }
    }

    public void onClickNext(View v) {
        if (!loading) {
            // Reads the repository's current page, so a page must have arrived before this is
            // clicked.
            loadPage(rankingLoader.current.page + 1);
        }
    }

    public void onClickPlayer(View v) {
        TextView nameView = v.findViewById(R.id.player_name);
        String name = nameView.getText().toString();
        // The displayed name is lowercased before being used as the profile id.
        openUserProfile(name.toLowerCase());
    }

    private void openUserProfile(String userName) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", "chess");
        intent.putExtra("id", userName);
        startActivity(intent);
    }

    public void onClickPrev(View v) {
        if (!loading) {
            int page = rankingLoader.current.page;
            // On page 0 the click does nothing.
            if (page > 0) {
                loadPage(page - 1);
            }
        }
    }

    /**
     * Rows come from the adapter's own list, while rank numbers use the repository's current start
     * offset.
     */
    private class RankingAdapter extends ArrayAdapter<RankingRepository.RankedUser> {

        private int rowLayout;

        public RankingAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
            rowLayout = layoutResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RankingRepository.RankedUser ranked = getItem(position);
            // Rank is one-based across pages: start 50 and position 0 give "51.".
            int rank = 1 + rankingLoader.current.start + position;
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(rowLayout, null);

                viewHolder = new ViewHolder();
                viewHolder.rankView = convertView.findViewById(R.id.rank);
                viewHolder.nameView = convertView.findViewById(R.id.player_name);
                viewHolder.scoreView = convertView.findViewById(R.id.score);

                // The holder is kept in the row's tag so recycled rows skip the findViewById
                // lookups.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.rankView.setText(rank + ".");
            viewHolder.nameView.setText(ranked.name);
            // Concatenating with "" turns the score into text for setText.
            viewHolder.scoreView.setText("" + ranked.score);

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView rankView;
        TextView nameView;
        TextView scoreView;
    }
}
