/*
 * Searches players by name prefix through the RankingRepository singleton and lists the names
 * returned. onClickSearch checks the prefix and sends the request, and onRankingUpdated fills the
 * list and a status line when the repository reports. The history button swaps in names saved by
 * UserSession, and tapping a name opens that player's page and adds the name to the history. The
 * listener is registered in onStart and removed in onStop.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.chessquest.R;

import java.util.List;

public class SearchActivity extends ProgressListActivity
	implements RankingRepository.RankingListener
{
    private UserSession userSession;
    private RankingRepository userSearchService;

	private SearchResultAdapter resultAdapter;

    private void readSearchExtras() {
        Intent intent = this.getIntent();
		String category = intent.getStringExtra("category");
		String name = intent.getStringExtra("name");
    }

	private void openUserPage(String gtype, String id) {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("gtype", gtype);
		intent.putExtra("id", id);
		
		this.startActivity(intent);
	}

	/**
	 * Reads the result from the stored service field rather than the parameter. A count of 0 shows
	 * the no-result text and 10 or more the too-many text; a count from 1 to 9 leaves the status
	 * blank, as onClickSearch cleared it.
	 */
	@Override
	public void onRankingUpdated(RankingRepository repository) {
        if (userSearchService.current == null || userSearchService.current.users == null)
            return;

        TextView statusView = findViewById(R.id.toomany_label);

        if (userSearchService.current.users.length == 0) {
            statusView.setText(R.string.search_returned_0);
        } else if (userSearchService.current.users.length >= 10) {
            statusView.setText(R.string.search_returned_many);
        }

        // Each result replaces the previous list.
        resultAdapter.clear();

        for (int i = 0; i < userSearchService.current.users.length; ++i)
            resultAdapter.add(userSearchService.current.users[i].name);
    }

	/**
	 * A null history leaves the current list as it is; otherwise the saved names replace it.
	 */
	public void onClickHistory(View view) {
        List<String> names = userSession.getSearchHistory();
        if (names == null)
            return;

        this.resultAdapter.clear();
		for (String name : names)
            this.resultAdapter.add(name);
		
	}

	/**
	 * The tag is the name set in getView. The page opens for the "chess" type with the lowercased
	 * name as id, while the history keeps the original case: "Alice" opens "alice" and saves
	 * "Alice".
	 */
	public void onClickPlayer(View view) {
		String id = (String)view.getTag();
		this.openUserPage("chess", id.toLowerCase());
        userSession.addSearchHistory(id);
	}

	public void onClickSearch(View view) {
        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        TextView statusView = findViewById(R.id.toomany_label);
        // Clears the previous status so it does not stay beside new results.
        statusView.setText("");

        EditText editName = findViewById(R.id.name_input);
        String prefix = editName.getText().toString().trim();

        // The prefix must be one or more colons, underscores, digits or ASCII letters: "ab_1" is
        // sent, while "ab c" or an empty field only shows an alert.
        if (prefix.matches("[:_0-9a-zA-Z]+")) {
            userSearchService.requestPrefix(prefix);
        } else {
            GoUtils.showAlert(this, R.string.input_prefix);
        }
	}

    private static class ViewHolder {
        TextView nameView;
    }

    private class SearchResultAdapter extends ArrayAdapter<String> {
        Context	context;
        private int layoutResourceId;
		
        public SearchResultAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String name = getItem(position);
            ViewHolder holder = null;
			
            if (convertView == null) {
                LayoutInflater inflater =
                    ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(layoutResourceId, null);
                holder = new ViewHolder();
                holder.nameView= convertView.findViewById(R.id.player_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // The text size is 4% of the display width value, truncated, so 410 gives 16.
            float display_w = MainActivity.getDisplayWidth(context);
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(display_w * 0.04));

            holder.nameView.setText(name);
			holder.nameView.setTag(name);
			
            return convertView;
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);

        this.resultAdapter = new SearchResultAdapter(this, R.layout.search_row);
        this.setListAdapter(this.resultAdapter);
		// Lets the name views inside each row take focus and clicks.
		this.getListView().setItemsCanFocus(true);
	}

	@Override
	protected void onStart() {
		super.onStart();

        this.userSession = UserSession.getInstance();

        this.userSearchService = RankingRepository.instance();
        this.userSearchService.addListener(this);

		readSearchExtras();
	}

    @Override
    protected void onStop()
    {
        this.userSearchService.removeListener(this);
	    super.onStop();
    }
  
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

}
