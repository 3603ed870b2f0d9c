/*
 * Lists the games that can be watched, one page of 25 at a time. A GameWatcher fetches each page
 * and calls back onGameUpdated, which refreshes the player count, the page buttons and the row
 * adapter. The current page is kept only as the 1-based text of pageLabel, and getPageIndex parses
 * it back. The paging handlers therefore set that text first and then call reloadPage, which asks
 * the same watcher for the new page. onStart creates a fresh watcher through loadList, and onStop
 * detaches it.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import fm.wars.chessquest.R;
import fm.wars.gomoku.GameWatcher.GameListener;
import fm.wars.gomoku.GameWatcher.GameSummary;

public class GamesListActivity extends ProgressListActivity implements GameListener {
    private ProgressDialog loadingDialog;
    private GamesListAdapter adapter;
    private TextView numPlayingLabel;
    private TextView pageLabel;
    private Button firstButton;
    private Button prevButton;
    private Button nextButton;    
    private Button lastButton;
    /**
     * Replaced on every loadList and set to null by cancelLoad, so each callback comes from the
     * watcher created by the latest load.
     */
    private GameWatcher gameList;
    private UserSession session;

    RadioGroup gtypeGroup;
    
    /**
     * Builds list rows from GameSummary items. Row views are reused through the RowViews holder
     * stored in each row's tag, so every field must be set again on every call.
     */
    private class GamesListAdapter extends ArrayAdapter<GameSummary> {
        private int layoutRes;
        Context context;        
        public GamesListAdapter(Context context, int layoutRes) {
            super(context, layoutRes);
            this.context = context;
            this.layoutRes = layoutRes;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (gameList == null || gameList.game == null) {
                return null;
            }
            GameSummary item = getItem(position);
            View row;
            RowViews views;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);                
                row = vi.inflate(layoutRes, null);
                views = new RowViews();
                views.gtypeLabel = row.findViewById(R.id.gtype_label);
                views.avatar0 = row.findViewById(R.id.avatar0);
                views.avatar1 = row.findViewById(R.id.avatar1);
                views.senteName = row.findViewById(R.id.sente_name);
                views.goteName = row.findViewById(R.id.gote_name);
                views.senteDan = row.findViewById(R.id.sente_dan);
                views.goteDan = row.findViewById(R.id.gote_dan);                
                views.watchButton = row.findViewById(R.id.button_watch);                
                views.positionLength = row.findViewById(R.id.position_length);                
                row.setTag(views);
            }
            else {
                row = convertView;
                views = (RowViews) row.getTag();
            }
            
            String gtype = gameList.game.gtype;
            // A game type on the item overrides the game type of the list as a whole.
            if (item.gtype != null && item.gtype.length() > 0) {
                gtype = item.gtype;                
            }
            
            views.senteName.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(item.rating0)));
            views.goteName.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(item.rating1)));
            // Ratings of 2400 or higher underline the name. The flags are reset to 0 otherwise,
            // because a reused row would keep the underline from an earlier item.
            if (item.rating0 >= 2400) {
                views.senteName.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
            else {
                views.senteName.setPaintFlags(0);                
            }
            if (item.rating1 >= 2400) {
                views.goteName.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
            else {
                views.goteName.setPaintFlags(0);                
            }
            
            views.senteName.setText(item.name0);
            views.goteName.setText(item.name1);
            views.senteDan.setText(GoUtils.formatRank(context, (int)item.rating0, item.dan0));
            views.goteDan.setText(GoUtils.formatRank(context, (int)item.rating1, item.dan1));
            views.positionLength.setText(item.makeLengthString(context));
            
            // Tags are in the form "gtype;id", for example "chess;42", and onClickPlayer splits
            // them at ";" to open that player's page.
            String data = gtype + ";" + item.id0;
            views.senteDan.setTag(data);
            views.senteDan.setFocusable(true);
            views.senteDan.setClickable(true);
            views.senteName.setTag(data);
            views.senteName.setFocusable(true);
            views.senteName.setClickable(true);

            data = gtype + ";" + item.id1;
            views.goteDan.setTag(data);
            views.goteDan.setFocusable(true);
            views.goteDan.setClickable(true);
            views.goteName.setTag(data);
            views.goteName.setFocusable(true);
            views.goteName.setClickable(true);
            
            // onClickWatch reads this game id to open the game, or to warn users who are in that
            // game themselves.
            views.watchButton.setTag(item.id);
            
            views.avatar0.setVisibility(View.GONE);
            views.avatar1.setVisibility(View.GONE);
            
            return row;
        }        
    }
    
    private static class RowViews {
        TextView gtypeLabel;
        ImageView avatar0;
        ImageView avatar1;
        TextView senteName;
        TextView goteName;
        TextView senteDan;
        TextView goteDan;
        Button watchButton;
        TextView positionLength;
    }

    @Override
    public void onGameUpdated(GameWatcher gameList) {
        if (gameList.game == null || gameList.game.games == null) {
            return;
        }
        // Shows two players for each game, so 30 games show 60 players.
        numPlayingLabel.setText(getString(R.string.num_players, gameList.game.length * 2));
        int nPage = gameList.game.page;
        pageLabel.setText("" + (nPage + 1));
        
        int numGamesPerPage = 25;
        // Rounded up: length 60 gives 3, and lengths under 25 are raised to 1, so a single page
        // disables next and last.
        int nPageMax = (gameList.game.length + numGamesPerPage - 1) / numGamesPerPage;
        if (nPageMax == 0) {
            nPageMax = 1;
        }
        
        // For example, page index 0 of 3 disables first and previous and enables next and last.
        firstButton.setEnabled(nPage > 0);
        prevButton.setEnabled(nPage > 0);
        nextButton.setEnabled(nPage < nPageMax - 1);
        lastButton.setEnabled(nPage < nPageMax - 1);

        // Rebuilds the rows from scratch on every update, so a page never shows leftover rows from
        // an earlier one.
        adapter.clear();
        for (int i = 0; i < gameList.game.games.length; ++i) {
            adapter.add(new GameSummary(gameList.game.games[i]));
        }
        hideProgress();
    }

    @Override
    public void onRefresh(GameWatcher gameList) {
        GoUtils.showReconnectedToast(this);
    }
    
    @Override
    public void onConnectionLost(GameWatcher gameList) {
        GoUtils.showDisconnectedToast(this);
    }

    @Override
    public void onMaintenance(GameWatcher gameList) {
        startPolling(R.string.maintenance, 0L);
    }    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
    
    /**
     * Removes the listener before dropping the watcher, so that a watcher that has been replaced
     * can no longer update this screen, and then empties the list.
     */
    private void cancelLoad() {
        if (gameList != null) {
            gameList.removeListener(this);
            gameList = null;
        }
        adapter.clear();        
    }
    
    private void reloadList() {
        loadList(getGameType(), getPageIndex());
    }
    
    /**
     * Shows the spinner and discards the old watcher before starting a new one. The spinner is
     * dismissed only when the next onGameUpdated arrives.
     */
    private void loadList(String gtype, int page) {
        loadingDialog.show();
        cancelLoad();
        gameList = new GameWatcher();
        gameList.watchGame(gtype, page, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_games_list);
        gtypeGroup = findViewById(R.id.segmented_gtype);
        getIntent().getStringExtra("gtype");
        gtypeGroup.setVisibility(View.GONE);
        
        loadingDialog = new ProgressDialog(this, R.style.MyTheme);
        loadingDialog.setCancelable(true);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);
        session = UserSession.getInstance();
        adapter = new GamesListAdapter(this , R.layout.games_list_row);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);
        
        numPlayingLabel = findViewById(R.id.num_playing);
        pageLabel = findViewById(R.id.page);
        firstButton = findViewById(R.id.first_button);
        prevButton = findViewById(R.id.prev_button);
        nextButton = findViewById(R.id.next_button);        
        lastButton = findViewById(R.id.last_button);
    }
    
    /**
     * Reuses the current watcher to request page 0 of the given type, and records the type in the
     * session.
     */
    private void loadGameType(String gtype) {
        loadingDialog.show();
        gameList.stopWatching();
        gameList.requestGame(gtype, 0);
        session.setWatchGtype(gtype);        
    }
    
    /**
     * Converts the 1-based label text to a 0-based index: "3" gives 2. Text that is not a number
     * makes parseInt throw.
     */
    private int getPageIndex() {
        return Integer.parseInt(pageLabel.getText().toString()) - 1;
    }
    
    /**
     * Unlike loadList, this keeps the existing watcher and only stops and restarts its request,
     * using the page index currently in the label.
     */
    private void reloadPage() {
        loadingDialog.show();
        gameList.stopWatching();
        gameList.requestGame(getGameType(), getPageIndex());
    }
    
    private void hideProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();        
        // Starts watching again on every start, at the page whose number is still shown in the
        // label.
        reloadList();
    }
    
    @Override
    protected void onStop() {
        // Detaches the watcher and stops polling, so no callbacks reach the screen while it is
        // stopped.
        cancelLoad();
        stopPolling();
        super.onStop();
    }
    
    private String getGameType() {
        return "chess";
    }
    
    public void onClickGtype(View v) {
        loadGameType(getGameType());
    }
    
    public void onClickFirstPage(View v) {
        pageLabel.setText("1");
        reloadPage();        
    }
    
    public void onClickLastPage(View v) {
        if (gameList != null && gameList.game != null) {
            // Uses the same rounding-up page count as onGameUpdated.
            int numPage = (gameList.game.length + 24) / 25;
            int pageIndex = getPageIndex();
            if (pageIndex < numPage - 1) {
                // numPage is the last page in 1-based label form: length 60 sets "3".
                pageLabel.setText("" + numPage);
                reloadPage();
            }
        }
    }
    
    public void onClickNextPage(View v) {
        if (gameList != null && gameList.game != null) {
            int numPage = (gameList.game.length + 24) / 25;
            int pageIndex = getPageIndex();
            if (pageIndex < numPage - 1) {
                // The label is 1-based, so index 0 (label "1") becomes "2", which reloadPage
                // parses back as index 1.
                pageLabel.setText("" + (pageIndex + 2));
                reloadPage();
            }
        }
    }
    
    private void openUser(String gtype, String id_str) {
        Intent intent = new Intent(this, fm.wars.gomoku.UserActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("id", id_str);
        startActivity(intent);        
    }
    
    /**
     * Opens the player whose tag was set in getView; only the first two fields of the split text
     * are used.
     */
    public void onClickPlayer(View v) {
        String data = (String)v.getTag();        
        String[] params = data.split(";");
        openUser(params[0], params[1]);
    }
    
    public void onClickPrevPage(View v) {
        // Because the label is one higher than the index, writing the old index moves back one
        // page: label "3" becomes "2". On page "1" nothing happens.
        int pageIndex = getPageIndex();
        if (pageIndex - 1 >= 0) {
            pageLabel.setText("" + pageIndex);
            reloadPage();
        }
    }
        
    public void onClickWatch(View v) {
        String id = (String)v.getTag();
        
        // A logged-in user who is a player in the selected game gets an alert instead of a watch
        // screen.
        if (session.isLoggedIn() && gameList.isPlayerInGame(session.userId, id)) {
            GoUtils.showAlert(this, R.string.go_back_to_your_game);
        }
        else {
            Intent intent = new Intent(this, fm.wars.gomoku.GameActivity.class);
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }
}
