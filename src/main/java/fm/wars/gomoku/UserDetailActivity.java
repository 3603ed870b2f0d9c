/*
 * Lists one player's records for the current game type. It shows a total row from the repository's
 * current player plus one row per side or opponent record whose key appears in ORDER, sorted by
 * that order. The list is rebuilt from GameRepository.instance() in each onStart, and the listener
 * is removed in onStop. Ads are set up on each start.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import fm.wars.chessquest.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDetailActivity extends ProgressListActivity implements GameRepository.GameListener {

	private RecordAdapter adapter;
	private TextView titleBar;
	private GameRepository userSource;

	// display order of the record rows
	private static final Map<String, Integer> ORDER;
	static {
		Map<String, Integer> m = new HashMap<>();
		m.put("total", 1);
		m.put("teban:sente", 2);
		m.put("teban:gote", 3);
		m.put("opp:human", 4);
		m.put("opp:strong", 5);
		m.put("opp:weak", 6);
		m.put("opp:cpu", 7);
		ORDER = Collections.unmodifiableMap(m);
	}

	/**
	 * Looks up a string resource named after the key with ':' replaced by '_', so teban:sente maps
	 * to teban_sente; with no such resource the raw key is shown.
	 */
	private static String getRecordLabel(Context ctx, String key) {
		Resources res = ctx.getResources();
		int id = res.getIdentifier(key.replace(':', '_'), "string", ctx.getPackageName());
		if (id == 0) {
			return key;
		}
		return ctx.getString(id);
	}

	private static String getTitle(Context ctx, String gtype, String name) {
		return ctx.getString(R.string.user_detail_title_format, name, GameText.chessShortName(ctx, gtype));
	}

	private void showDetails() {
		GameRepository.GameInfo u = userSource.current;
		String title = getTitle(this, u.gtype, u.name);
		titleBar.setText(title);
		// Cleared first so a repeated start does not append duplicate rows.
		adapter.clear();

		List<Record> list = new ArrayList<>();
		// The total row truncates the float rating to an int.
		list.add(new Record("total", (int)userSource.current.rating, userSource.current.win, userSource.current.loss, userSource.current.draw));

		for (String srecord : userSource.current.srecords) {
			// Each record is category/side/rating/win/loss/draw, and its key joins category and
			// side, so opp with strong gives opp:strong.
			String[] s = srecord.split("/");
			String name = s[0];
			String teban = s[1];
			int rating = Integer.parseInt(s[2]);
			int win = Integer.parseInt(s[3]);
			int loss = Integer.parseInt(s[4]);
			int draw = Integer.parseInt(s[5]);
			String key = name + ":" + teban;
			if (ORDER.get(key) != null) {
				list.add(new Record(key, rating, win, loss, draw));
			}
		}

		Collections.sort(list, new Comparator<Record>() {
			@Override public int compare(Record r1, Record r2) {
				// Ranks in ORDER are small positive integers, so the subtraction cannot overflow.
				return ORDER.get(r1.key) - ORDER.get(r2.key);
			}
		});

		for (Record record : list) {
			adapter.add(record);
		}
	}

	private class Record {
		String key;
		int rating;
		int wins;
		int losses;
		int draws;
		Record(String k, int r, int w, int l, int d) {
			key = k;
			rating = r;
			wins = w;
			losses = l;
			draws = d;
		}
	}

	private static class ViewHolder {
		TextView keyText;
		TextView ratingText;
		TextView winLossText;
	}

	/**
	 * Inflates user_detail_row only when no view is recycled and caches its three text views in a
	 * ViewHolder tag, so reused rows skip the lookups.
	 */
	private class RecordAdapter extends ArrayAdapter<Record> {
		Context context;
		private int layoutRes;
		public RecordAdapter(Context context, int layoutRes) {
			super(context, layoutRes);
			this.context = context;
			this.layoutRes = layoutRes;
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Record record = getItem(position);

			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutRes, null);
				holder = new ViewHolder();
				holder.keyText = convertView.findViewById(R.id.key);
				holder.ratingText = convertView.findViewById(R.id.rating);
				holder.winLossText = convertView.findViewById(R.id.winloss);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// context is the activity passed to the constructor, whose package name getRecordLabel
			// uses to find the label resource.
			holder.keyText.setText(getRecordLabel(context, record.key));
			holder.ratingText.setText("" + record.rating);
			holder.winLossText.setText(getString(R.string.win_loss_format,
				record.wins, record.losses, record.draws,
				GoUtils.formatWinRate(record.wins, record.losses, record.draws)));

			return convertView;
		} 
	}

	private AdView adView;

  private void setupAds() {
    adView = findViewById(R.id.adView);

    ViewGroup.LayoutParams params = adView.getLayoutParams();
    params.height = com.google.android.gms.ads.AdSize.BANNER.getHeightInPixels(this);
    adView.setLayoutParams(params);

    AdManager m = new AdManager(this);
    if (m.isAdsEnabled()) {
      adView.loadAd(m.buildAdRequest());
    }
  }

  /////////////////////////////////////////////////////////////////

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		titleBar = findViewById(R.id.titleBar);
		adapter = new RecordAdapter(this, R.layout.user_detail_row);
		setListAdapter(adapter);
		ListView listView = getListView();
		listView.setItemsCanFocus(true);
	}

	@Override
	public void onDestroy() {
  	if (adView != null) {
			adView.destroy();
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
		userSource = GameRepository.instance();
		userSource.addListener(this);

		// onPlayerUpdated ignores updates, so the list reflects the repository at the moment of each
		// start.
		showDetails();	
		// Runs on every start, so an ad is requested again each time the screen returns.
		setupAds();
	}

	@Override
	protected void onStop() {
		// The listener is removed before userSource is nulled; onStart fetches the instance and
		// registers again.
		userSource.removeListener(this);
		userSource = null;
		super.onStop();
	}

	@Override
	public void onPlayerUpdated(GameRepository source) {
	}

}
