/*
 * Shows a list of recent games, loaded through the shared GameListRepository and drawn by an inner
 * ArrayAdapter. onCreate reads the game type, registers as the repository listener and calls
 * loadGames, which shows a spinner, sets the title and asks for games either by attribute or by
 * player id. When the repository calls onUpdate with a response that has games, the spinner closes
 * and the adapter is refilled. getView then works out each game's winner, colors the row for the
 * viewing user and tags the player and watch views, and onClickPlayer and onClickWatch read those
 * tags to open a user page or a game.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.chessquest.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Lists recent games for one player (the "id" extra) or for an attribute (the "attr" extra). Rows
 * are filled when GameListRepository reports an update.
 */
public class RecentGamesActivity extends ProgressListActivity
    implements GameListRepository.GameRepositoryListener
{
	private GameListRepository gameListService;
	private TextView titleView;
	private ProgressDialog loadingDialog; 
	private GameRowAdapter adapter;

	private String gameType;

	/**
	 * The attr extra takes precedence over id: when both are present, only fetchByAttr runs. The
	 * spinner shown here closes only in onUpdate, and only once a response with a games array
	 * arrives.
	 */
	private void loadGames()
	{
		loadingDialog.show();

		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		String name = intent.getStringExtra("name");
		String attr = intent.getStringExtra("attr");
		String title = buildTitle(gameType, name, attr);
		titleView.setText(title);
		if (attr != null) {
			gameListService.fetchByAttr(attr);
		} else {
			gameListService.fetchGames(gameType, id);
		}
	}

	/**
	 * Returns an empty string rather than null when there is no phrase, so a recycled row never
	 * keeps the previous game's text.
	 */
	private String getPhraseText(GameListRepository.GameDetails g) {
		if (g.phrase != null && g.phrase.length() > 0) {
			return GoUtils.getFriendMarkText(this, g.phrase);
		} else {
			return "";
		}
	}

    /**
     * attr must contain a colon, since both toks[0] and toks[1] are read; for "a:b" the title
     * comes from localizeTitle(this, "a", "b"). Without attr, the title is the name-based format
     * followed by the game type's short name in parentheses.
     */
    private String buildTitle(String gameType, String name, String attr) {
		String title;
		
		if (attr != null) {
			String[] toks = attr.split(":");
			title = getString(R.string.recent_games_of_attr_title_format, 
                              GameText.localizeTitle(this, toks[0], toks[1]));
		} else {			
			title = getString(R.string.recent_games_title_format, name);
			title += (" (" + GameText.chessShortName(this, gameType) + ")");
		}
        return title;
	}

	private void openUserPage(String gameType, String id) {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("gtype", gameType);
		intent.putExtra("id", id);
		startActivity(intent);
	}

    // receiver of GameListRepository.GameRepositoryListener
    @Override
    public void onUpdate(GameListRepository repository) {
        // A missing response or games array returns before the spinner is dismissed, so the
        // spinner stays up until a usable response arrives.
        GameListRepository.GameQuery response = repository.response;
        if (response == null || response.games == null)
            return;

        if (loadingDialog != null)
            loadingDialog.dismiss();
        
        // Clearing first makes each response replace the list instead of appending to it.
        adapter.clear();

        // getView compares each row's player ids with this id to pick the row color.
        adapter.currentUserId = repository.response.userId;

        for (int i = 0; i < repository.response.games.length; ++i) {
            adapter.add(new GameListRepository.GameDetails(repository.response.games[i]));
        }
    }

	/**
	 * The tag is "gtype;id" as set in getView, so "chess;abc" opens the page of "abc" for "chess";
	 * a view without a tag is ignored.
	 */
	public void onClickPlayer(View view) {
		String tag = (String)view.getTag();
		if (tag == null) return;
		String[] toks = tag.split(";", 0);
		openUserPage(toks[0], toks[1]);
	}

	public void onClickWatch(View view) {
		String gameId = (String)view.getTag();
		if (gameId == null) return;

		Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra("id", gameId);
		startActivity(intent);
	}

    /**
     * Draws one game per row; currentUserId is set by onUpdate before rows are added.
     */
    private class GameRowAdapter extends ArrayAdapter<GameListRepository.GameDetails> {
        Context	context;
        private int layoutResourceId;
        private String currentUserId;
		
        public GameRowAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GameListRepository.GameDetails row = getItem(position);
            ViewHolder holder = null;
			
            // Inflation and view lookups happen only for a new row view; the ViewHolder kept in
            // the view's tag lets recycled views skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater =
                    ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(layoutResourceId, null);
                holder = new ViewHolder();
                holder.handicapView= convertView.findViewById(R.id.handicap);
                holder.resultView= convertView.findViewById(R.id.result);
                holder.dateView = convertView.findViewById(R.id.date);
				
                holder.senteNameView = convertView.findViewById(R.id.sente_name);
                holder.goteNameView = convertView.findViewById(R.id.gote_name);
                holder.senteDanView = convertView.findViewById(R.id.sente_dan);
                holder.goteDanView = convertView.findViewById(R.id.gote_dan);
                holder.result0View = convertView.findViewById(R.id.result0);
                holder.result1View = convertView.findViewById(R.id.result1);
                holder.watchButton = convertView.findViewById(R.id.button_watch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // A row without its own game type falls back to the activity's gameType, so the player
            // tags always carry a game type.
            String gtype;
            if (row.gtype != null && row.gtype.length() > 0)
                gtype = row.gtype;
            else
                gtype = gameType;

			// result is the index of the winning side: 0 for the first player, 1 for the second
			// and -1 when neither is marked. For WIN and LOSE it depends on the parity of the move
			// count: WIN with 5 moves gives 0 and with 4 moves gives 1, while LOSE with 5 moves
			// gives 1. "SCORE:0" gives -1, a negative score gives 1 and any other SCORE gives 0.
			// The exact and "SCORE:-" checks must come before the plain "SCORE" prefix, and a null
			// or unrecognized status leaves -1.
			int result = -1;
            if (row.finalStatus == null)
				;  // result stays -1
			else if (row.finalStatus.startsWith("WIN")) 
				result = (row.length & 1) ^ 1;
			else if (row.finalStatus.startsWith("LOSE"))
				result = row.length & 1;
			else if (row.finalStatus.equals("SCORE:0"))
				result = -1;
			else if (row.finalStatus.startsWith("SCORE:-"))
				result = 1;
			else if (row.finalStatus.startsWith("SCORE"))
				result = 0;

			// change background color 
			int bgColor = Color.rgb(0xff, 0xff, 0xff);
			// Only a decided game colors the row: yellow when the viewing user's side won, blue
			// when it lost, and white when the user played neither side.
			if (result >= 0) {
				if (result == 0 && row.id0.equals(this.currentUserId)
					|| result == 1 && row.id1.equals(this.currentUserId)) {
					// white >> light yellow              
					bgColor = Color.rgb(0xff, 0xff, 0xcc);
				} else if (result == 1 && row.id0.equals(this.currentUserId)
						   || result == 0 && row.id1.equals(this.currentUserId)) {
					// white >> light blue
					bgColor = Color.rgb(0xcc, 0xe6, 0xff);
				}
			}
			// The color is set on every call, so white also resets a recycled view that was
			// colored for an earlier row.
			convertView.setBackgroundColor(bgColor);

			holder.handicapView.setText(getPhraseText(row));
            holder.resultView.setText(getString(R.string.moves_played, row.length) + " " + 
                                      GameText.describeResult(context, row.finalStatus));
            // ago counts seconds before now, so the time is computed from the device clock when
            // the row is drawn; an ago of 3600 shows one hour earlier.
            Calendar cal = Calendar.getInstance();
            cal.add(cal.SECOND, -row.ago);
            holder.dateView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(cal.getTime()));
			
            holder.senteNameView.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(row.rating0)));
            holder.goteNameView.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(row.rating1)));
			
            holder.senteNameView.setText(row.name0);
            holder.goteNameView.setText(row.name1);
            holder.senteDanView.setText(GoUtils.formatRank(context, (int)row.rating0, row.dan0));
            holder.goteDanView.setText(GoUtils.formatRank(context, (int)row.rating1, row.dan1));
            // Both columns show the same mark when result is -1; otherwise the winner's column
            // gets one mark and the other column a second mark.
            holder.result0View.setText(result == -1 ? "\u25b3" : (result == 0 ? "\u25cb" : "\u00d7"));
            holder.result1View.setText(result == -1 ? "\u25b3" : (result == 1 ? "\u25cb" : "\u00d7"));

            // Each player's name and rank views share the tag "gtype;id" that onClickPlayer reads;
            // they are made focusable and clickable because the list lets items take focus.
            String userid0 = gtype + ";" + row.id0;
            holder.senteDanView.setTag(userid0);
			holder.senteDanView.setFocusable(true);
			holder.senteDanView.setClickable(true);
            holder.senteNameView.setTag(userid0);
			holder.senteNameView.setFocusable(true);
			holder.senteNameView.setClickable(true);
            String userid1 = gtype + ";" + row.id1;
            holder.goteDanView.setTag(userid1);
			holder.goteDanView.setFocusable(true);
			holder.goteDanView.setClickable(true);
            holder.goteNameView.setTag(userid1);
			holder.goteNameView.setFocusable(true);
			holder.goteNameView.setClickable(true);
			holder.watchButton.setTag(row.id);
			
            return convertView;
        }
    };
	
    /**
     * Caches one row's views so getView can refill a recycled row without lookups.
     */
    private static class ViewHolder {
        TextView handicapView;
        TextView resultView;
        TextView dateView;
        TextView senteNameView;
        TextView goteNameView;
        TextView senteDanView;
        TextView goteDanView;
        TextView result0View;
        TextView result1View;
        Button   watchButton;
    }

	/**
	 * Order matters here: the adapter, dialog and gameType must exist before loadGames, which uses
	 * all three, and the listener is registered before the fetch starts so the reply reaches
	 * onUpdate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recent_games);
		titleView = findViewById(R.id.titleBar);
        this.adapter = new GameRowAdapter(this, R.layout.recent_games_row);
        this.setListAdapter(this.adapter);
		this.getListView().setItemsCanFocus(true);

		loadingDialog = new ProgressDialog(this, R.style.MyTheme);
		loadingDialog.setCancelable(true);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setIndeterminate(true);

		Intent intent = getIntent();
		gameType = intent.getStringExtra("gtype");

		this.gameListService = GameListRepository.getInstance();
        this.gameListService.addListener(this);

		loadGames();
	}

	/**
	 * On the first start, onCreate has already registered, so this only re-registers after onStop
	 * has set the field to null; it does not fetch again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (this.gameListService == null) {
			this.gameListService = GameListRepository.getInstance();
			this.gameListService.addListener(this);	
		}
	}

    /**
     * Unregistering stops updates while the screen is hidden, and the null field is what onStart
     * checks to register again.
     */
    @Override
    protected void onStop()
    {
        this.gameListService.removeListener(this);
        this.gameListService = null;
        super.onStop();
    }
  
    /**
     * Row taps do nothing; clicks are handled by the tagged views inside each row.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

}
