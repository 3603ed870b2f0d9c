/*
 * Lists the CPU games stored in UserSession, one row per game, and opens a selected game in
 * GameActivity. onCreate copies the session's game list into CpuGameAdapter once. getView finds
 * the side the human played, which is the player whose id is "[you]", reads who won from the last
 * move's status, and shades the row by the outcome. Each Watch button carries its row position as
 * its tag, and onClickWatch passes that to GameActivity as the cpuGameIndex extra.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.chessquest.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecentCpuGamesActivity extends ProgressListActivity {

    private CpuGameAdapter adapter;

    /**
     * Row adapter for stored CPU games; each row reuses a CpuGameRowHolder kept in the view's tag.
     */
    private class CpuGameAdapter extends ArrayAdapter<GameController.Game> {
        Context context;
        private int rowLayout;
        private String humanId;

        public CpuGameAdapter(Context context, int resourceId) {
            super(context, resourceId);
            this.context = context;
            this.rowLayout = resourceId;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            GameController.Game row = getItem(position);

            // Index of the seat whose player id is "[you]"; the CPU's seat is the other one, found
            // as 1 minus that index.
            int humanTeban = -1;
            for (int i = 0; i < 2; i++) {
                if ("[you]".equals(row.players[i].id)) {
                    humanTeban = i;
                }
            }
            GameController.Player cpuPlayer = row.players[1 - humanTeban];

            if (convertView == null) {
                convertView = inflater.inflate(rowLayout, null);
                final CpuGameRowHolder holder = new CpuGameRowHolder();
                holder.handicapView = convertView.findViewById(R.id.handicap);
                holder.resultView = convertView.findViewById(R.id.result);
                holder.dateView = convertView.findViewById(R.id.date);
                holder.humanTebanView = convertView.findViewById(R.id.human_teban);
                holder.cpuAvatarView = convertView.findViewById(R.id.cpu_avatar);
                holder.cpuNameView = convertView.findViewById(R.id.cpu_name);
                holder.watchButton = convertView.findViewById(R.id.button_watch);
                convertView.setTag(holder);
            }

            final CpuGameRowHolder holder = (CpuGameRowHolder)convertView.getTag();

            // side (0 or 1) that won the game, or -1 if the result is unknown
            int winner = -1;
            // The outcome is read only from the status string of the final move.
            GameController.Move lastMove = row.position.moves[row.position.moves.length - 1];
            String status = lastMove.s;

            if (status != null && status.length() > 0)  {
                if (status.startsWith("WIN")) {
                    // The winner depends on how many moves were made: with 5 moves (odd), WIN
                    // gives 1 - 1 = 0 and LOSE gives 1; with 6 moves, WIN gives 1 and LOSE gives
                    // 0.
                    winner = 1 - (row.position.moves.length & 1);
                } else if (status.startsWith("LOSE")) {
                    winner = row.position.moves.length & 1;
                }
            }
            holder.resultView.setText(getString(R.string.moves_played, row.position.moves.length) + " " + GameText.describeResult(context, status));

            holder.handicapView.setText("");
            // Seat 0 is labelled 先 and seat 1 is labelled 後.
            holder.humanTebanView.setText(humanTeban == 0 ? "先" : "後");
            holder.cpuNameView.setText(cpuPlayer.name);
            holder.cpuAvatarView.setImageResource(IconResources.iconResId(context, cpuPlayer.avatar));
            // startTime is taken as epoch milliseconds and formatted with a fixed pattern in the
            // US locale.
            holder.dateView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(row.startTime)));

            // The row position is the index onClickWatch forwards.
            holder.watchButton.setTag(position);
            // The row is white when the winner is unknown, pale yellow when the human's seat won,
            // and pale blue when the CPU's seat won.
            int bgColor = Color.rgb(255, 255, 255);

            if (winner >= 0) {
                if ((winner == 0 && humanTeban == 0) || (winner == 1 && humanTeban == 1)) {
                    bgColor = Color.rgb(255, 255, 204);
                }
                else {
                    bgColor = Color.rgb(204, 230, 255);
                }
            }
            convertView.setBackgroundColor(bgColor);
            return convertView;
        }
    }

    private static class CpuGameRowHolder {
        TextView handicapView;
        TextView resultView;
        TextView dateView;
        TextView humanTebanView;
        ImageView cpuAvatarView;
        TextView cpuNameView;
        Button watchButton;


    }

    public void onClickWatch(View v) {
        // The tag was set in getView; the index follows adapter order, which equals the order of
        // the session's game list.
        final int index = (Integer)v.getTag();
        final Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("cpuGameIndex", index);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_games);
        adapter = new CpuGameAdapter(this, R.layout.recent_cpu_games_row);
        setListAdapter(this.adapter);
        this.getListView().setItemsCanFocus(true);

        final UserSession userSession = UserSession.getInstance();
        List<GameController.Game> recentGames = userSession.getCpuGames();

        adapter.clear();
        adapter.humanId = "[you]";
        // Games are added in the order getCpuGames returns them, so adapter positions equal list
        // indices.
        for (int i = 0; i < recentGames.size(); i++) {
            adapter.add(recentGames.get(i));


        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onListItemClick(ListView l, View view, int pos, long id) {
    }
}
