/*
 * Runs the screen for one game. It listens to GameController callbacks and switches among the
 * waiting, loading, playing, watching and result layouts. It draws the board, clocks and player
 * labels from the controller's current game. A board touch is checked by validateMove, then either
 * sent to the controller with the time spent or, while a record is being edited, appended to the
 * local kifMoves list. moveCursor (-1 meaning the latest position), editStartIndex and kifMoves
 * together decide which position rebuildBoard shows. Per-side ElapsedTimers count down the side to
 * move, and updates that arrive before the board view is sized are held in pending fields and
 * replayed once layout finishes.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import fm.wars.chessquest.R;

/**
 * 対局画面
 */
public class GameActivity extends GameBaseActivity implements GameController.GameListener, PopupMenu.OnMenuItemClickListener, BoardView.BoardListener {
	/**
	 * Created in initSounds from onResume and released in onPause, so it is null while paused;
	 * every play path checks it for null first.
	 */
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	/**
	 * Set by the pool's load-complete listener; the play methods stay silent until it becomes
	 * true.
	 */
	private boolean soundLoaded;
	private View contentView;

	private BoardView boardView;
	private TextView senteClock, goteClock;
	private TextView player0Name, player1Name;
	private TextView openingLabel;
	private ImageView player0Color, player1Color;
	private Button resignButton;
	private TextView statusView, moveNotation;
	private Button firstButton, prevButton, nextButton, lastButton;
	private AdView adView;

	/**
	 * One slot per side index 0 and 1; a slot is non-null only while that side's countdown runs,
	 * and consumeClockTimer stops it and clears it.
	 */
	private ElapsedTimer[] pendingTimers;
	private Drawable senteIcon, goteIcon;
	private long lastSfxTime;

	// 二重表示対策
	private long lastErrorTime = 0;
	/**
	 * Paired with lastErrorTime so that repeated connection errors within a short interval do not
	 * reopen this dialog.
	 */
	private ProgressDialog disconnectDialog;

	// 現在再生中の効果音
	private int soundStreamId;
	/**
	 * Set when the game-start dialog appears and reset to 0 by showGameState; startClockTicking
	 * uses it to push the countdown start later while that dialog is up.
	 */
	private long lastTickMillis;
	/**
	 * Reset to 0 in onGameSetup and changed only when a minute, 30-second or final-seconds alert
	 * fires, so the same second is not announced twice.
	 */
	private long lastRemainingSeconds;  // 最後に報告した残り時間（秒）

	// 対局情報
	private GameController game;
	/**
	 * Mirrors boardView.flipped; when true, side 1 is drawn in the index-0 views (player0Name,
	 * senteClock) and side 0 in the index-1 views.
	 */
	private boolean flipped = false;
	/**
	 * Side whose icon each color view currently shows; -1 after a layout change forces
	 * updatePlayerLabels to set the icon again.
	 */
	private int player0Side, player1Side;

	private Dialog activeDialog;
	private ProgressDialog loadingDialog;
	private SharedPreferences preferences;

	/**
	 * These record updates that arrived before the board view had a size; the runnable posted by
	 * the layout methods replays them, and -1 in pendingWatchers means none is waiting.
	 */
	private boolean pendingGameUpdate = false;
	private boolean pendingMoveUpdate = false;
	private int pendingWatchers = -1;

	// 現在表示中の手番号（-1=最新）
	private int moveCursor = -1;
	// KIF編集の動作中の場合の開始手番号
	int editStartIndex;
	// 編集モードで指した手
	ArrayList<String> kifMoves;
	/**
	 * Rebuilt from scratch by rebuildBoard on each refresh; validateMove, isSelectable and
	 * submitMove read it, so it always matches the position under moveCursor.
	 */
	private GameBoard board;

	// ----------------------------------------
	// Activity LifeCycle
	// ----------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 読み込み中ダイアログ
		loadingDialog = new ProgressDialog(this, R.style.MyTheme);
		loadingDialog.setCancelable(true);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setIndeterminate(true);

		disconnectDialog = new ProgressDialog(this);
		disconnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Two timers, one per side; an editStartIndex of -1 means no record editing is under way.
		pendingTimers = new ElapsedTimer[2];
		editStartIndex = -1;
		kifMoves = new ArrayList<>();

		final Resources resources = this.getResources();
		// senteIcon is shown for side 0 and goteIcon for side 1 by updatePlayerLabels.
		senteIcon = resources.getDrawable(R.drawable.w6);
		goteIcon = resources.getDrawable(R.drawable.b6);

		loadInterstitial();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game, menu);
		return true;
	}

	private void onDialogsDismissed() {
	}

	@Override
	public void onDestroy() {
		// The banner is destroyed and its reference dropped so that no later lifecycle call
		// touches it.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		return handleMenuItem(menuItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return handleMenuItem(menuItem);
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// Released here and taken again in onResume, so the lock is held only while the screen is
		// in front.
		GoUtils.setWifiLockHeld(this, false);

		// 効果音を解放する
		releaseSoundPool();

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Depends on game having been set by loadGameFromIntent in onStart. The visibility rules
		// match the items buildOptionsMenu adds for the popup menu.
		if (game.hasValidGame()) {
			final MenuItem tweetItem = menu.findItem(R.id.action_tweet);
			tweetItem.setVisible(game.currentGame.finished || game.myTeban == -1);

			// 棋譜編集メニュー
			final MenuItem editKifItem = menu.findItem(R.id.action_edit_kif);
			// Record editing is offered only for a game whose type is not "tsuitate", outside the
			// result layout, once the game is finished or when only watching, and only when no
			// edit is already active.
			final boolean visiblePaste = !game.currentGame.gtype.equals("tsuitate") &&
					(screenLayout != R.layout.game_result) &&
					(game.currentGame.finished || (game.myTeban == -1)) && (editStartIndex < 0);
			editKifItem.setVisible(visiblePaste);

			final MenuItem stopPasteItem = menu.findItem(R.id.action_stop_edit_kif);
			final boolean visibleStopPaste = (game.currentGame.finished || (game.myTeban == -1)) && (editStartIndex >= 0);
			stopPasteItem.setVisible(visibleStopPaste);

			// サウンドオプションメニュー
			final boolean gameSFX = preferences.getBoolean("gameSFX", true);
			final MenuItem turnOnSfxItem = menu.findItem(R.id.action_turn_on_sfx);
			turnOnSfxItem.setVisible((screenLayout != R.layout.game_result) && !gameSFX);
			final MenuItem turnOffSfxItem = menu.findItem(R.id.action_turn_off_sfx);
			turnOffSfxItem.setVisible((screenLayout != R.layout.game_result) && gameSFX);

			// 盤面反転メニュー
			final MenuItem flipBoardItem = menu.findItem(R.id.action_flip_board);
			flipBoardItem.setVisible(screenLayout == R.layout.game_watch);

			MenuItem topItem = menu.findItem(R.id.action_go_to_top);
			topItem.setVisible(game.currentGame.finished || (game.myTeban == -1));

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		GoUtils.setWifiLockHeld(this, true);

		// サウンド機能を初期化
		initSounds();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Preferences are loaded before the game is, because menus and sound playback read them as
		// soon as callbacks arrive.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		onStartHook();
		loadGameFromIntent();
	}

	private void onStartHook() {

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Dialogs and polling are stopped first; saveAndDetach then stops both clocks and detaches
		// the listener, which sets game to null for the callbacks that follow.
		dismissAllDialogs();
		saveAndDetach();
		dismissActiveDialog();
	}

	// ----------------------------------------
	// GameController callbacks.
	// ----------------------------------------

	@Override
	public void onReconnected(GameController controller) {
		// With a live unfinished game the state is fetched again from the server; with no game at
		// all the screen restarts from the intent extras.
		dismissAllDialogs();
		if (controller.hasValidGame()) {
			if (!controller.currentGame.finished) {
				// まだゲームが終わっていない場合は、再接続を試みる。
				GoUtils.showReconnectedToast(this);
				controller.requestGame(controller.currentGame.gtype, controller.currentGame.id, null);
			}
		} else {
			// 対局が無い場合は、ゲームを再読み込みする。
			GoUtils.showReconnectedToast(this);
			loadGameFromIntent();
		}
	}

	@Override
	public void onBoardUpdated(GameController controller) {
		// showGame picks the layout for the current role, then refreshGameView draws the board and
		// clocks or defers them until the board is sized.
		dismissAllDialogs();
		showGame(false);
		refreshGameView();
	}

	@Override
	public void onServerMessage(GameController controller, String message) {
		dismissAllDialogs();
		handleServerMessage(message);
	}

	@Override
	public void onErrorMessage(GameController controller, String message) {
		dismissAllDialogs();
		// The only button closes the activity, so any reported error ends this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		final GameActivity activity = this;
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.finish();
			}
		});

		builder.create();
		builder.show();
	}

	@Override
	public void onExtraData(GameController controller, Map<String, String> data) {
		// Parses a tournament standing into a dialog whose View button opens the tournament screen
		// for data's "id".
		String formattedName = GoUtils.formatOfficialTournament(this, data.get("name"));
		// The limit of -1 keeps trailing empty fields. Fields 0 to 4 are read as points, wins,
		// losses, draws and the point delta, so at least five fields are required.
		String[] scoreSplits = data.get("score").split("/", -1);
		int points = Integer.parseInt(scoreSplits[0]);
		double delta = Double.parseDouble(scoreSplits[4]);
		// A zero or positive delta gets an explicit plus sign: 2.5 becomes "+2.5" and -1.25
		// becomes "-1.3", giving for example "120(+2.5)".
		String deltaStr = String.format(Locale.ENGLISH, (0.0 <= delta) ? "+%.1f" : "%.1f", delta);
		String score = points + "(" + deltaStr + ")";
		int wins = Integer.parseInt(scoreSplits[1]);
		int losses = Integer.parseInt(scoreSplits[2]);
		int draws = Integer.parseInt(scoreSplits[3]);

		// The rank is sent as "rank/total"; the rank is shown plus one, so "0/50" is displayed
		// with 1 and 50.
		String[] rankSplits = data.get("rank").split("/");
		int rank = Integer.parseInt(rankSplits[0]);
		int total = Integer.parseInt(rankSplits[1]);

		String text = formattedName + "\n";
		text += score + "\n";
		text += getString(R.string.rankAmongFormat, rank + 1, total) + "\n";
		text += getString(R.string.win_loss_format, wins, losses, draws, GoUtils.formatWinRate(wins, losses, draws));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tournament_score_update);
		builder.setMessage(text);
		final GameActivity activity = this;
		builder.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(activity, TournActivity.class);
				i.putExtra("id", data.get("id"));
				startActivity(i);
			}
		});
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	@Override
	public void onGameEnded(GameController controller) {
	}

	@Override
	public void onGameReady(GameController controller) {
		// クライアントでゲームが終了していない場合
		// 接続が再開されたのだろうと考えて、サーバーからダウンロードし直す
		if (controller.hasValidGame() && !controller.currentGame.finished) {
			showDisconnected(99);
			controller.requestGame(controller.currentGame.gtype, controller.currentGame.id, null);
		}
	}

	@Override
	public void onGameSetup(GameController controller) {
		dismissAllDialogs();
		// Cleared so the first time alert of the new game is not suppressed by a value left from
		// an earlier game.
		lastRemainingSeconds = 0;
		if (controller.hasValidGame()) {
			// Writing the id into the intent makes a later loadGameFromIntent (after onStop and
			// onStart) request this same game instead of creating a new one.
			getIntent().putExtra("id", controller.currentGame.id);
			if (!controller.currentGame.finished) {
				// The screen stays on only for an unfinished game; onGameUpdated clears the flag.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		showGameState();
	}

	@Override
	public void onGameUpdated(GameController controller) {
		dismissAllDialogs();
		findSelfPlayer();
		// The game has ended here, so the screen may sleep again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Stops both countdowns so that neither clock keeps running or reports a timeout after the
		// end.
		for (int i = 0; i < 2; i++) {
			consumeClockTimer(i);
		}

		// Pins the cursor to the final move count, so the ended game stays on its last position
		// instead of following -1.
		if (moveCursor == -1) {
			moveCursor = controller.getMoveCount();
		}

		// With skipAnimation true, a finished game seen by a player stays on the position layout;
		// a watcher still gets the watch layout.
		showGame(true);
		refreshGameView();

		// 画面を一旦暗くする
		final View root = this.findViewById(android.R.id.content);
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.7f);
		anim.setDuration(1200);
		root.startAnimation(anim);

		// 終局時の画面を一定時間後に表示
		final Handler handler = new Handler();
		final Timer timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				handler.post(new Runnable() {
					@Override
					public void run() {
						showResult(1200);
					}
				});
			}
		}, 1200L);

		maybeShowAd();
	}

	@Override
	public void onMaintenance(GameController controller) {
		dismissAllDialogs();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.maintenance);
		final GameActivity activity = this;
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.finish();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onWaitingChanged(GameController controller, String gtype, int waiting) {
		dismissAllDialogs();

		// The waiting count view exists only in the waiting layout, so the lookup returns null
		// elsewhere and the update is skipped.
		TextView waitingNum = findViewById(R.id.waiting_num);
		if (waitingNum != null) {
			String text = getString(R.string.waiting_num, waiting);
			waitingNum.setText(text);
		}
	}

	@Override
	public void onConnectionStatusChanged(GameController controller, int status) {
		// Connection changes are shown only while an unfinished game is loaded.
		if (controller.hasValidGame() && !controller.currentGame.finished) {
			showDisconnected(status);
		}
	}

	@Override
	public void onMoveReceived(GameController controller, GameController.MoveResult result) {
	}

	@Override
	public void onNoGame(GameController controller) {
		dismissAllDialogs();
		// Reports that the requested game has already ended.
		GoUtils.showAlert(this, R.string.game_is_finished);
	}

	@Override
	public void onPlayerLeft(Map<String, String> data) {
		dismissAllDialogs();
		// A player whose opponent left during the opponent's turn, and any watcher, start polling
		// and stop the clock of the side to move. A player whose own turn it is gets no message.
		if ((game.myTeban >= 0) && !game.isMyTurn()) {
			startPolling(R.string.opponent_is_disconnected, 0);
			consumeClockTimer(game.getSideToMove());
		}
		if (game.myTeban == -1) {
			startPolling(R.string.player_is_disconnected, 0);
			consumeClockTimer(game.getSideToMove());
		}
	}

	@Override
	public void onWatchersChanged(GameController controller, int numWatchers) {
		if (controller.currentGame.finished) {
			return;
		}
		// 序盤の観戦者1人は表示しない
		updateWatcherCount((numWatchers == 1 && controller.getMoveCount() <= 4) ? 0 : numWatchers);
	}

	// ----------------------------------------
	// BoardView callbacks.
	// ----------------------------------------

	@Override
	public void onDrag(int x, int y) {
		if (game == null || !game.hasValidGame()) {
			return;
		}
	}

	@Override
	public void onMove(int x, int y) {
		if (game == null || !game.hasValidGame()) {
			return;
		}

		// 手を指す
		final Point to = boardView.toBoardCell(x, y);
		final Point from = boardView.getSelectedCell();

		// A zero result means the move is rejected and only the selection is cleared. The clock is
		// charged only for moves that submitMove accepts.
		int moveKind = validateMove(from, to);
		if (moveKind != 0) {
			// Kind 2 defers the move until a piece is picked in the dialog; the picked button's
			// tag holds the Integer passed as promoteTo.
			if (moveKind == 2) {
				boardView.showPromotionDialog(x, y, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// submitMove takes the time when the promotion choice is clicked, so time
						// spent in the dialog counts.
						// 編集モードの場合は棋譜に手を追加する
						if (editStartIndex >= 0) {
							playMove(from, to, (Integer)v.getTag());
						} else {
							submitMove(from, to, (Integer)v.getTag());
						}
					}
				});
			} else {
				// 編集モードの場合は棋譜に手を追加する
				if (editStartIndex >= 0) {
					playMove(from, to, 0);
				} else {
					submitMove(from, to, 0);
				}
			}
		}

		// The selection is cleared at once, even while the promotion dialog is open; from and to
		// are captured as finals, so the listener still has them.
		boardView.clearSelection();
	}

	@Override
	public void onPress(int x, int y) {
		if (game == null || !game.hasValidGame()) {
			return;
		}
		onBoardTap(x, y);
	}

	@Override
	public void onSelect(int x, int y) {
		if (game == null || !game.hasValidGame()) {
			return;
		}

		final Point point = boardView.toBoardCell(x, y);
		if (isSelectable(point.x, point.y)) {
			boardView.select(x, y);
		}
	}

	@Override
	public void onSwipeLeft() {
		// 以前の手を表示
		if ((editStartIndex < 0) && (screenLayout == R.layout.game_watch) && (game.currentGame.finished || (game.myTeban == -1))) {
			kifGoPrev(null);
		}
	}

	@Override
	public void onSwipeRight() {
		// 次の手を表示
		if ((editStartIndex < 0) && (screenLayout == R.layout.game_watch) && (game.currentGame.finished || (game.myTeban == -1))) {
			kifGoNext(null);
		}
	}

	// ----------------------------------------
	// Utility methods.
	// ----------------------------------------

	private static String formatRating(float oldR, float newR) {
		String s = "";
		s += (int) newR + "(";
		float diffR = newR - oldR;
		// A tiny gain below 0.1 is raised to 0.1, so 1500.0 to 1500.05 shows "+0.1" instead of
		// "+0.0"; a zero change shows "+0.0".
		if ( (0 < diffR) && (diffR < 0.1) ) {
			diffR = 0.1f;
		}
		s += (0 <= diffR ? '+' : '-')
				+ String.format("%.1f", Math.abs(diffR)) + ")";
		return new String(s);
	}

	/**
	 * Builds "name dan [rating ]". A zero dan or rating falls back to the new dan or the new
	 * rating, and hideDetail leaves only the name.
	 */
	private static String formatPlayerInfo(Context context, GameController.Player player, boolean hideDetail) {
		StringBuilder s = new StringBuilder();
		s.append(player.name);
		if (!hideDetail) {
			s.append(" ");
			s.append(GoUtils.getDanString(context, (player.dan == 0) ? player.newD : player.dan, false));
			s.append(" [");
			s.append((int) ((player.rating == 0) ? player.newR : player.rating));
			s.append(" ]");
		}
		return new String(s);
	}

	/**
	 * Maps a result code to a string resource. 3000 means cancelled; otherwise the ten-thousands
	 * digit minus one is the winner (-1 for a draw) and the thousands digit is the way the game
	 * ended.
	 */
	private static int getResultText(Context context, int resultCode, int teban) {
		if (resultCode == 3000) {
			return R.string.Cancel;
		}
		// For example, 12000 gives winner 0 and result 2: a viewer with teban 0 gets the
		// win-on-time text, teban 1 gets the lose-on-time text, and a watcher gets
		// black_wins_timeup.
		final int winner = (resultCode / 10000) - 1;
		final int result = (resultCode % 10000) / 1000;
		if (winner == -1) {
			return getDrawResultText(result);
		} else if (teban == -1) {
			return getWatcherResultText(winner, result);
		} else if (teban == winner) {
			return getWinResultText(result);
		} else {
			return getLoseResultText(result);
		}
	}

	/**
	 * Loss texts for result 1, 2 and 3, with a plain loss text for any other value.
	 */
	private static int getLoseResultText(int result) {
		switch (result) {
			case 1:
				return R.string.you_lose_resign;
			case 2:
				return R.string.you_lose_timeup;
			case 3:
				return R.string.you_lose_disconnect;
			default:
				return R.string.you_lose;
		}
	}

	/**
	 * Win texts for result 1, 2 and 3, with a plain win text for any other value.
	 */
	private static int getWinResultText(int result) {
		switch (result) {
			case 1:
				return R.string.you_win_resign;
			case 2:
				return R.string.you_win_timeup;
			case 3:
				return R.string.you_win_disconnect;
			default:
				return R.string.you_win;
		}
	}

	/**
	 * Draw texts for result values 1 to 4, with a plain draw text for any other value.
	 */
	private static int getDrawResultText(int result) {
		switch (result) {
			case 1:
				return R.string.draw_repetition;
			case 2:
				return R.string.draw_stalemate;
			case 3:
				return R.string.draw_theoretical;
			case 4:
				return R.string.draw_50;
			default:
				return R.string.draw;
		}
	}

	/**
	 * For watchers, winner 0 selects the black_wins strings and any other winner selects the
	 * white_wins strings.
	 */
	private static int getWatcherResultText(int winner, int result) {
		switch (result) {
			case 1:
				return (winner == 0) ? R.string.black_wins_resign : R.string.white_wins_resign;
			case 2:
				return (winner == 0) ? R.string.black_wins_timeup : R.string.white_wins_timeup;
			case 3:
				return (winner == 0) ? R.string.black_wins_disconnect : R.string.white_wins_disconnect;
			default:
				return (winner == 0) ? R.string.black_wins : R.string.white_wins;
		}
	}

	private boolean handleUnknownMenuItem(MenuItem menuItem) {
		return false;
	}

	private void findSelfPlayer() {
		if (session.isLoggedIn() && game.hasValidGame()) {
			for (int i = 0; i < 2; i++) {
				if (session.userId.equals(game.currentGame.players[i].id)) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * Adds items to the popup menu under the same conditions onPrepareOptionsMenu uses for
	 * visibility, and also offers the result panel once the game is finished.
	 */
	private void buildOptionsMenu(Menu menu) {
		if (!game.hasValidGame()) {
			return;
		}

		if (game.currentGame.finished || (game.myTeban == -1)) {
			menu.add(Menu.NONE, R.id.action_tweet, Menu.NONE, R.string.action_tweet);
		}

		// 棋譜編集
		if (!game.currentGame.gtype.equals("tsuitate") && (screenLayout != R.layout.game_result) && (game.currentGame.finished || (game.myTeban == -1)) && (editStartIndex < 0)) {
			menu.add(Menu.NONE, R.id.action_edit_kif, Menu.NONE, R.string.action_edit_kif);
		}
		if ((game.currentGame.finished || (game.myTeban == -1)) && (editStartIndex >= 0)) {
			menu.add(Menu.NONE, R.id.action_stop_edit_kif, Menu.NONE, R.string.action_stop_edit_kif);
		}

		boolean gameSFX = preferences.getBoolean("gameSFX", true);
		if ((screenLayout != R.layout.game_result) && !gameSFX) {
			menu.add(Menu.NONE, R.id.action_turn_on_sfx, Menu.NONE, R.string.action_turn_on_sfx);
		}
		if ((screenLayout != R.layout.game_result) && gameSFX) {
			menu.add(Menu.NONE, R.id.action_turn_off_sfx, Menu.NONE, R.string.action_turn_off_sfx);
		}

		if (screenLayout == R.layout.game_watch) {
			menu.add(Menu.NONE, R.id.action_flip_board, Menu.NONE, R.string.action_flip_board);
		}

		if (game.currentGame.finished) {
			menu.add(Menu.NONE, R.id.action_show_result, Menu.NONE, R.string.action_show_result);
		}

		//メニューに「ホーム画面」を表示する
		if (game.currentGame.finished || (game.myTeban == -1)) {
			menu.add(Menu.NONE, R.id.action_go_to_top, Menu.NONE, R.string.action_go_to_top);
		}
	}

	/**
	 * commit writes the preference synchronously. Both sound methods read it each time they play,
	 * so the choice takes effect on the next move.
	 */
	private void confirmSfxToggle(boolean turnOn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(turnOn ? R.string.are_you_sure_turn_on_sfx : R.string.are_you_sure_turn_off_sfx);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("gameSFX", turnOn);
				editor.commit();
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}

	/**
	 * Builds share text from both players' names, their old ratings truncated to integers, and an
	 * address made from the game type and id.
	 */
	private void shareGame() {
		String url = "http://play.example/" + game.currentGame.gtype + "/game/" + game.currentGame.id;
		GameController.Player p0 = game.getPlayer(0);
		GameController.Player p1 = game.getPlayer(1);
		String text = getString(R.string.kif_tweet_format, p0.name, (int) p0.oldR, p1.name, (int) p1.oldR, url);
		androidx.core.app.ShareCompat.IntentBuilder shareBuilder = androidx.core.app.ShareCompat.IntentBuilder.from(this);
		shareBuilder.setText(text);
		shareBuilder.setType("text/plain");
		startActivity(shareBuilder.createChooserIntent());
	}

	/**
	 * Shared by the action bar and the popup menu; ids not listed fall through to
	 * handleUnknownMenuItem, which reports them as unhandled.
	 */
	private boolean handleMenuItem(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_edit_kif:
				startEditKif();
				return true;
			case R.id.action_stop_edit_kif:
				exitKifEdit();
				return true;
			case R.id.action_go_to_top:
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 上に積まれたアクティビティを破棄する
				startActivity(intent);
				return true;
			case R.id.action_tweet:
				shareGame();
				return true;
			case R.id.action_turn_on_sfx:
				confirmSfxToggle(true);
				return true;
			case R.id.action_turn_off_sfx:
				confirmSfxToggle(false);
				return true;
			// An argument of 0 shows the result layout at once, without the fade used after a game
			// ends.
			case R.id.action_show_result:
				showResult(0);
				return true;
			case R.id.action_flip_board:
				flipBoard();
				return true;
			default:
				return handleUnknownMenuItem(menuItem);
		}
	}

	/**
	 * Synchronized with the other clock and board methods. It returns early, leaving
	 * pendingGameUpdate set, until the board view has a size.
	 */
	private synchronized void refreshGameView() {
		if (game == null) {
			return;
		}

		if (!boardView.isSized()) {
			pendingGameUpdate = true;
			return;
		}
		pendingGameUpdate = false;

		// A seated player always sees their own side placed at index 0, because myTeban 1 flips
		// the board. A watcher keeps whatever flip flipBoard last set.
		if (game.myTeban >= 0) {
			flipped = game.myTeban == 1;
			boardView.flipped = flipped;
		}

		updatePlayerLabels();

		refreshBoard();
		// An unfinished game restarts the countdown, which also redraws both clocks. A finished
		// game shows static clocks, and in the watch layout it shows the result text in the status
		// line.
		if (!game.currentGame.finished) {
			startClockTicking();
		} else {
			updateClocks();

			if (screenLayout == R.layout.game_watch) {
				int resultCode = game.getGameResultCode();
				statusView.setText(getResultText(this, resultCode, game.myTeban));
			}
		}
	}

	/**
	 * Toggles the orientation, then redraws labels, clocks and board so all three agree with the
	 * new flip.
	 */
	private void flipBoard() {
		flipped = !flipped;
		boardView.flipped = flipped;
		updatePlayerLabels();

		updateClocks();
		refreshBoard();
	}

	/**
	 * While editing, the clocks stop at the edit start because edited moves carry no times. For
	 * example, start 20 and cursor 23 show the clocks as they were after move 20.
	 */
	private Countdown[] getCursorClocks() {
		int index = moveCursor;
		// 編集モードの場合に開始時点の手番号を底にして表示
		if ((editStartIndex >= 0) && (index > editStartIndex)) {
			index = editStartIndex;
		}
		return game.computeClocks(index);
	}

	private void updateClocks() {
		final Countdown[] clocks = getCursorClocks();
		for (int i = 0; i < 2; i++) {
			// 時計表示を更新
			final int clockIndex = boardView.flipped ? 1 - i : i;
			final Countdown clock = clocks[i];
			updateClockText(clockIndex, clock, false);
		}
	}

	/**
	 * Defers the count until the board view is sized; otherwise it writes the watcher text into
	 * the status line, or clears it when the count is zero.
	 */
	private void updateWatcherCount(int numWatchers) {
		if (!boardView.isSized()) {
			pendingWatchers = numWatchers;
			return;
		}
		pendingWatchers = -1;

		// 対局者には、正確な観戦者数を通知しない。
		if ((game.myTeban >= 0) && session.hideWatchers) {
			statusView.setText("");
			return;
		}

		// Only the playing and watching layouts have this status line.
		if ((screenLayout == R.layout.game_position) || (screenLayout == R.layout.game_watch)) {
			String s = "";
			if (numWatchers != 0) {
				s = getString(R.string.watchers, numWatchers);
			}
			statusView.setText(s);
		}
	}

	/**
	 * Rebuilds the board from the game, cursor and edited moves, and reports whether the ply count
	 * grew. Stepping backward returns false, while a first build with any moves returns true.
	 */
	private synchronized boolean rebuildBoard() {
		int oldMoves = (board != null) ? board.ply : 0;
		board = new GameBoard();
		board.analyzeMoves(game, moveCursor, editStartIndex, kifMoves);
		return board.ply > oldMoves;
	}

	private void refreshBoard() {
		if (!game.hasValidGame()) {
			return;
		}
		if (!boardView.isSized()) {
			pendingMoveUpdate = true;
			return;
		}
		pendingMoveUpdate = false;

		// 盤面情報を適用する。
		boolean advanced = rebuildBoard();

		// 次の手番が指されたばかりの場合、効果音を再生する。
		if (advanced) {
			playMoveSound(!game.currentGame.finished);
		}

		boardView.updateBoard(board);

		// オープニング
		GameBoard.OpeningInfo opening = board.openingInfo;
		String openingStr = "";
		if (opening != null) {
			openingStr = opening.openingName;
		}
		// An empty or missing opening name clears the label; otherwise the name is resolved to
		// display text.
		openingLabel.setText((openingStr.length() > 0) ? GameText.resolveLabel(this, openingStr) : "");

		// A cursor of -1 stands for the last index. With 40 moves and the cursor at -1, First and
		// Prev are enabled and Next and Last are disabled.
		if (screenLayout == R.layout.game_watch) {
			int total = getMoveCount();
			int index = (moveCursor == -1) ? total : moveCursor;
			firstButton.setEnabled(index > 0);
			prevButton.setEnabled(index > 0);
			nextButton.setEnabled(index < total);
			lastButton.setEnabled(index < total);
		}

		updateMoveNumber();

		// The resign button is visible only on the player's own turn.
		if (screenLayout == R.layout.game_position) {
			resignButton.setVisibility(game.isMyTurn() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void playMoveSound(boolean applyBuffer) {
		if (applyBuffer) {
			lastSfxTime = System.currentTimeMillis();
		}

		boolean gameSFX = preferences.getBoolean("gameSFX", true);
		if (gameSFX) {
			if ((soundPool != null) && (soundIds != null) && soundLoaded) {
				soundPool.play(soundIds.get(R.raw.koma6), 1.0f, 1.0f, 1, 0, 1);
			}
		}
	}

	/**
	 * Does nothing when the cursor is already at moveIndex; otherwise it redraws the board and the
	 * clocks for that index.
	 */
	private void rewindToIndex(int moveIndex) {
		if (moveCursor != moveIndex) {
			moveCursor = moveIndex;
			refreshBoard();
			updateClocks();
		}
	}

	/**
	 * Shows "count. move", for example "37. " followed by the move text with the cursor at -1
	 * after 37 moves; "--" is shown when there is no move text.
	 */
	private void updateMoveNumber() {
		if (moveNotation == null) {
			return;
		}

		String moveName = getCurrentMoveNotation();
		moveNotation.setText("" + ((moveCursor == -1) ? game.getMoveCount() : moveCursor) + ". " + ((moveName == null) ? "--" : moveName));
	}

	/**
	 * While editing, the count is the edit start plus the edited moves, so start 20 with 3 edits
	 * gives 23.
	 */
	private int getMoveCount() {
		return (editStartIndex >= 0) ? (editStartIndex + kifMoves.size()) : game.getMoveCount();
	}

	/**
	 * Past the edit start the text comes from kifMoves: start 20 and cursor 22 read kifMoves[1].
	 * Otherwise the game's own move at the cursor is used.
	 */
	private String getCurrentMoveNotation() {
		String moveName = null;
		if ((editStartIndex >= 0) && (moveCursor - editStartIndex > 0)) {
			moveName = kifMoves.get(moveCursor - editStartIndex - 1);
		} else {
			GameController.Move m = game.getMove(moveCursor);
			if (m != null) {
				moveName = m.m;
			}
		}
		return moveName;
	}

	/**
	 * A "xot" rule adds a prefix. Zero base and increment times show the game type's long name;
	 * any other setting shows the formatted time control.
	 */
	private String buildTitle(String gtype, int tcb, int tci, String restrictions) {
		String prefix = "";
		if ("xot".equals(restrictions)) {
			prefix = "XOT ";
		}

		return (tcb == 0 && tci == 0) ? prefix + GameText.chessLongName(this, gtype) : prefix + GoUtils.formatTimeControl(this, tcb, tci, 0);
	}

	/**
	 * Stops both clocks before detaching. After game becomes null, timer runnables and the other
	 * guarded paths return without doing anything.
	 */
	private synchronized void saveAndDetach() {
		// タイマーを止める
		for (int i = 0; i < 2; i++) {
			consumeClockTimer(i);
		}
		String gameId = getIntent().getStringExtra("id");
		if (game != null) {
			game.sendJoinRequest(gameId, session.userId, session.token);
			game.removeListener(this);
			game = null;
		}
	}

	private void dismissActiveDialog() {
		if (activeDialog != null) {
			activeDialog.dismiss();
			activeDialog = null;
		}
	}

	/**
	 * The session token is added only when the page belongs to the logged-in user.
	 */
	private void openUserPage(String gtype, String userId) {
		resetAdState();
		final Intent i = new Intent(this, UserActivity.class);
		i.putExtra("gtype", gtype);
		i.putExtra("id", userId);
		if (session.isLoggedIn() && session.userId.equals(userId)) {
			i.putExtra("token", session.token);
		}
		startActivity(i);
	}

	/**
	 * True only for a cell in range whose piece belongs to the side allowed to move. Outside
	 * editing, that also requires the player's own turn.
	 */
	private boolean isSelectable(int x, int y) {
		if (game == null) {
			return false;
		}
		if (!((x >= 0) && (y >= 0) && (x <= 10) && (y <= 9))) {
			return false;
		}
		if ((editStartIndex < 0) && !game.isMyTurn()) {
			return false;
		}
		// 自分の手番のコマのみ選択可能。
		int tebanFilter = (editStartIndex >= 0) ? (moveCursor & 1) : game.getSideToMove();
		return tebanFilter == GameBoard.colorOf(board.board[y][x]);
	}

	/**
	 * In edit mode the move goes only into the local record, not to the server.
	 */
	private void playMove(Point from, Point to, int promoteTo) {
		String rawMove = GameBoard.moveToString(from, to, promoteTo);
		appendKifMove(rawMove);
	}

	/**
	 * Continuing from an earlier position drops the later edited moves. With start 10, five edits
	 * and cursor 12, three moves are removed, the new one is added and the cursor becomes 13. A
	 * cursor before the start moves the start back and clears the list.
	 */
	private void appendKifMove(String rawMove) {
		// 編集中に盤面を戻して続けて指した場合
		if (moveCursor < editStartIndex) {
			editStartIndex = moveCursor;
			kifMoves.clear();
		} else {
			// 編集中に盤面を戻して続けて指した手よりも先の手を消す
			int numToRemove = kifMoves.size() - (moveCursor - editStartIndex);
			for (int i = 0; i < numToRemove; i++) {
				kifMoves.remove(kifMoves.size() - 1);
			}
		}

		kifMoves.add(rawMove);
		moveCursor++;
		refreshBoard();
	}

	/**
	 * Redraws both clocks from the latest state, stops both old timers, and starts a countdown
	 * only for the side to move, unless the game is local or that player has left.
	 */
	private synchronized void startClockTicking() {
		// 効果音を止める
		stopSound();

		final int side = game.getSideToMove();

		// 基準時間を決定
		long current = System.currentTimeMillis();
		// Within 4000 ms of the start dialog, the countdown start is set 4000 ms after that
		// dialog. For example, a dialog at time 0 and a call at 1500 start the clock at 4000.
		long start = (lastTickMillis > 0) && ((current - lastTickMillis) < 4000)
				? lastTickMillis + 4000 : current;

		final Countdown[] states = game.computeClocks(-1);
		for (int i = 0; i < 2; i++) {
			// 時計表示を更新
			final int clockIndex = boardView.flipped ? 1 - i : i;
			final Countdown clock = states[i];
			updateClockText(clockIndex, clock, false);

			// 以前のタイマーをクリア
			consumeClockTimer(i);
		}

		// プレイヤーのstatusを確認する。
		GameController.Player player = game.getPlayer(side);

		// ローカル対局の場合はタイマーを起動しない。
		if (game.currentGame.local) {
			return;
		}

		// 手番のプレイヤーが切断中の場合
		if (player.left != 0) {
			// タイマーを起動しない。
			if (!game.isMyTurn()) {
				// 再接続中メッセージを表示。
				if (game.myTeban >= 0) {
					startPolling(R.string.opponent_is_disconnected, 0);
				} else {
					// 観戦者の場合
					startPolling(R.string.player_is_disconnected, 0);
				}
			}
			return;
		}

		// カウントダウンを開始する。
		pendingTimers[side] = new ElapsedTimer(start, new Runnable() {
			@Override
			public void run() {
				// onStopでgameが破棄された後に呼ばれる場合がある。
				if (game == null) {
					return;
				}
				long elapsedMilli = System.currentTimeMillis() - start;
				// Before a delayed start, elapsed time is negative and is held at zero, so the
				// clock does not move.
				if (elapsedMilli < 0) {
					elapsedMilli = 0;
				}

				// 同期用補正（対戦モードで1000ミリ秒引く）
				if ((game.myTeban >= 0) && !game.isMyTurn() && (side == game.getSideToMove())) {
					elapsedMilli -= 1000;
					if (elapsedMilli < 0) {
						elapsedMilli = 0;
					}
				}

				final Countdown state = states[side].subtract(elapsedMilli);
				updateClockText(boardView.flipped ? 1 - side : side, state, true);
				// Expiry and alerts apply only on the player's own turn. Alerts come only from the
				// clock at index 0, where refreshGameView places the player's own side.
				if (game.isMyTurn() && (side == game.getSideToMove())) {
					if (state.isExpired()) {
						handleClockExpired(side);
					}
					// Whole and fractional parts are added before dividing, so 65000 plus 500
					// gives 65 seconds.
					long currentSeconds = (state.wholeUnits + state.fractionUnits) / 1000L;
					if ((boardView.flipped ? 1 - side : side) == 0) {
						onRemainingTimeChanged(currentSeconds);
					}
				}
			}
		});
	}

	/**
	 * Stops polling, closes the loading and disconnected dialogs, and resets ad state, in that
	 * order.
	 */
	private void dismissAllDialogs() {
		stopPolling();
		loadingDialog.dismiss();
		dismissDisconnected();

		resetAdState();
		onDialogsDismissed();
	}

	/**
	 * Reports a timeout at most once per countdown, because consumeClockTimer clears the slot that
	 * the later check reads.
	 */
	private synchronized void handleClockExpired(int side) {
		if ((game == null) || !game.isMyTurn()) {
			// 自分の手番ではない場合
			return;
		}

		if (side != game.getSideToMove()) {
			// このタイマーが表す手番ではない場合
			return;
		}

		// タイマーが残っている場合のみ時間切れを通知する。
		if (pendingTimers[side] != null) {
			int elapsed = consumeClockTimer(side);
			game.handleTimeout(side, elapsed);
		}
	}

	/**
	 * Every positive multiple of 60 seconds (120 prompts with 2 minutes) and 30 seconds show a
	 * prompt with a sound. Any value of 10 or less, including 0, plays only the sound.
	 */
	private void onRemainingTimeChanged(long remainingSeconds) {
		if (remainingSeconds == lastRemainingSeconds) {
			return;
		}
		String message = null;
		boolean notifySound = false;
		if ((remainingSeconds > 0) && (remainingSeconds % 60) == 0) {
			message = getString(R.string.remmin_alert_format, remainingSeconds / 60);
			notifySound = true;
		} else if (remainingSeconds == 30) {
			message = getString(R.string.remsec_alert_format, remainingSeconds);
			notifySound = true;
		} else if (remainingSeconds <= 10) {
			notifySound = true;
		}
		if (notifySound || (message != null)) {
			lastRemainingSeconds = remainingSeconds;
		}
		if (message != null) {
			int currentSide = game.getSideToMove();
			boardView.showPrompt(currentSide, message);
		}
		if (notifySound) {
			playNoticeSound();
		}
	}

	/**
	 * Refused only in an unfinished game in which this user is a player.
	 */
	private void startEditKif() {
		if (!game.currentGame.finished && (game.myTeban >= 0)) {
			// 対局中は編集できない
			return;
		}
		// 現在の手を編集の開始位置にする
		editStartIndex = (moveCursor == -1) ? game.getMoveCount() : moveCursor;

		// 手が無い場合は一手戻す
		String move = getCurrentMoveNotation();
		if ((move == null) && (editStartIndex > 0)) {
			editStartIndex--;
		}
		moveCursor = editStartIndex;

		// Next and Last are disabled because nothing has been edited yet; the yellowish background
		// marks edit mode.
		firstButton.setEnabled(moveCursor > 0);
		prevButton.setEnabled(moveCursor > 0);
		nextButton.setEnabled(false);
		lastButton.setEnabled(false);
		moveNotation.setBackgroundColor(0xffffff80);

		refreshBoard();
	}

	/**
	 * Returns to the edit start and discards the edited moves. When no edit is active,
	 * editStartIndex is -1, so the cursor becomes -1, the latest position.
	 */
	private void exitKifEdit() {
		moveCursor = editStartIndex;
		editStartIndex = -1;
		kifMoves.clear();
		refreshBoard();
		if (screenLayout == R.layout.game_watch) {
			moveNotation.setBackgroundResource(R.drawable.rounder_corner);
		}
	}

	/**
	 * Returns the timer's elapsed value and clears the slot. A missing timer or array returns 0,
	 * so repeated calls are harmless.
	 */
	private int consumeClockTimer(int side) {
		int elapsed = 0;
		if ((pendingTimers != null) && (pendingTimers[side] != null)) {
			elapsed = (int)pendingTimers[side].stopAndElapsed();
			pendingTimers[side] = null;
		}
		return elapsed;
	}

	/**
	 * Returns 0 to refuse a move. Otherwise it returns the kind from board.moveKindChecked, where
	 * onMove treats 2 as a move that needs a promotion choice.
	 */
	private int validateMove(Point from, Point to) {
		if ((game.currentGame.finished || !game.isMyTurn()) && (editStartIndex < 0)) {
			// 自分の手番ではない
			return 0;
		}

		int x1 = from.x;
		int y1 = from.y;
		int x2 = to.x;
		int y2 = to.y;

		// Columns outside 0..7 on either end are refused.
		if ((x1 < 0) || (x1 >= 8) || (x2 < 0) || (x2 >= 8)) {
			return 0;
		}

		// 編集中は手数の偶奇で手番を決める。
		int side = (editStartIndex < 0) ? game.getSideToMove() : (moveCursor & 1);

		// 移動元は手番側の駒でなければならない。
		int srcPiece = board.pieceAt(x1, y1);
		if (side != GameBoard.colorOf(srcPiece)) {
			return 0;
		}

		// 移動先に自分の駒がある場合は不可。
		if (side == GameBoard.colorOf(board.pieceAt(x2, y2))) {
			return 0;
		}

		// 行き先が動ける場所かどうかチェック
		return board.moveKindChecked(side, GameBoard.typeOf(srcPiece), x1, y1, x2, y2);
	}

	private void submitMove(Point from, Point to, int promoteTo) {
		if (game == null) {
			return;
		}
		int teban = game.getSideToMove();

		// 手を盤面に適用して結果を判定
		final int result = board.makeMove(teban, from, to, promoteTo);
		String results = null;

		if (result == 1) {
			showToast(R.string.check_not_resolved);
			return;
		} else if (result == 2) {
			// 自殺手
			showToast(R.string.suicide);
			return;
		} else if (result == 3) {
			results = "WIN:MATE";
		} else if (result == 4) {
			// 千日手
			results = "DRAW:REPETITION";
		} else if (result == 5) {
			results = "DRAW:THEORETICAL";
		} else if (result == 6) {
			// 50手制限チェック
			results = "DRAW:50";
		} else if (result == 7) {
			// ステイルメイト
			results = "DRAW:STALEMATE";
		}
		// The move is accepted: its time is taken now, so a refused move leaves the clock running.
		final int timeSpent = consumeClockTimer(teban);

		// 手の文字列を作成
		String move = GameBoard.moveToString(from, to, promoteTo);

		// 手を送信
		game.playMove(move, results, timeSpent);
	}

	/**
	 * Switching layouts destroys the current banner and looks up fresh views. The board is laid
	 * out only after the posted runnable runs.
	 */
	private void showPositionLayout() {
		if (screenLayout != R.layout.game_position) {
			dismissAdView();
			screenLayout = R.layout.game_position;
			setContentView(R.layout.game_position);
			boardView = findViewById(R.id.board);
			boardView.initPieces(session.boardAndStones);

			senteClock = findViewById(R.id.clock0);
			goteClock = findViewById(R.id.clock1);
			player0Name = findViewById(R.id.player0_name);
			player1Name = findViewById(R.id.player1_name);
			openingLabel = findViewById(R.id.opening_label);
			player0Color = findViewById(R.id.player0_color);
			player1Color = findViewById(R.id.player1_color);
			// Forces updatePlayerLabels to set both icons on the new views.
			player0Side = player1Side = -1;

			resignButton = findViewById(R.id.resign_button);
			statusView = findViewById(R.id.status);

			// boardViewのサイズが確定するのを待つ。
			boardView.post(new Runnable() {
				// 再表示要求をpostしてあるので、サイズ確定後に呼ばれる。
				@Override
				public void run() {
					boardView.layoutBoard();
					if (pendingGameUpdate) {
						refreshGameView();
					}
					if (pendingMoveUpdate) {
						refreshBoard();
					}
					if (pendingWatchers >= 0) {
						updateWatcherCount(pendingWatchers);
					}
				}
			});
		}
	}

	/**
	 * The spinner is shown even when the loading layout is already up.
	 */
	private void showLoadingLayout() {
		if (screenLayout != R.layout.loading) {
			dismissAdView();
			screenLayout = R.layout.loading;
			setContentView(R.layout.loading);
		}
		loadingDialog.show();
	}

	/**
	 * A finished game with the cursor at -1 opens the result panel. A game with no moves shows the
	 * start dialog. Otherwise lastTickMillis is reset so the clock starts without delay.
	 */
	private void showGameState() {
		if (game.hasValidGame()) {
			if (game.currentGame.finished && (moveCursor == -1)) {
				// 対局終了の場合、リザルトパネルを表示
				showResult(0);
				if (game.myTeban == 1) {
					flipped = true;
				}
			} else {
				// A seated player in a live game always follows the latest position.
				if (!game.currentGame.finished && (game.myTeban >= 0)) {
					moveCursor = -1;
				}
				// まだ一手も指されていない場合は対局開始ダイアログを表示する。
				if (game.getMoveCount() == 0) {
					showGameStartDialog();
				} else {
					lastTickMillis = 0;
					showGame(false);
					refreshGameView();
				}
			}
		} else {
			lastTickMillis = 0;
		}
	}

	/**
	 * Stops both clocks, switches to the result layout with an optional fade-in, then fills names,
	 * dans, ratings, the result text and any congratulation.
	 */
	private void showResult(long duration) {
		if (game == null) {
			return;
		}

		for (int i = 0; i < 2; i++) {
			consumeClockTimer(i);
		}

		int resultCode = game.getGameResultCode();
		// Uses the same decoding as getResultText: a code of 12000 gives winner 0.
		int winner = (resultCode / 10000) - 1;

		if (screenLayout != R.layout.game_result) {
			screenLayout = R.layout.game_result;
			if (duration > 0) {
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.game_result, null, false);

				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(duration);
				view.startAnimation(anim);
				setContentView(view);
			} else {
				setContentView(R.layout.game_result);
			}
		}

		// The result banner is set up on every call, including when the result layout was already
		// showing.
		setupResultAd();


		// プレイヤーの名前、段位を表示。
		GameController.Player sente = game.currentGame.players[0];
		GameController.Player gote = game.currentGame.players[1];
		GameController.Player self = (game.myTeban >= 0) ? game.currentGame.players[game.myTeban] : null;

		final TextView senteName = findViewById(R.id.sente_name);
		final TextView goteName = findViewById(R.id.gote_name);
		final TextView senteDan = findViewById(R.id.sente_dan);
		final TextView goteDan = findViewById(R.id.gote_dan);
		final TextView senteRating = findViewById(R.id.sente_rating);
		final TextView goteRating = findViewById(R.id.gote_rating);
		final TextView reportButton = findViewById(R.id.report_button);

		senteName.setText(sente.name);
		senteName.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(sente.newR)));
		goteName.setText(gote.name);
		goteName.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(gote.newR)));
		// Tags hold "gtype;id" for onClickPlayer to split.
		senteName.setTag(game.currentGame.gtype + ";" + sente.id);
		goteName.setTag(game.currentGame.gtype + ";" + gote.id);

		// A raised dan blinks: 1000 ms fades, a 600 ms offset, reversed and repeated 100 times.
		if (sente.newD > sente.oldD) {
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.1f);
			anim.setDuration(1000);
			anim.setStartOffset(600);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(100);
			senteDan.startAnimation(anim);
		}
		if (gote.newD > gote.oldD) {
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.1f);
			anim.setDuration(1000);
			anim.setStartOffset(600);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(100);
			goteDan.startAnimation(anim);
		}

		senteDan.setText(GoUtils.getDanString(this, sente.newD, false));
		goteDan.setText(GoUtils.getDanString(this, gote.newD, false));
		senteRating.setText(formatRating(sente.oldR, sente.newR));
		goteRating.setText(formatRating(gote.oldR, gote.newR));

		// 勝敗について表示。
		TextView resultText = findViewById(R.id.result_str);
		resultText.setText(getResultText(this, resultCode, game.myTeban));

		// 昇段、または勝利数が100の倍数に達した場合に祝う
		int newD;
		// With no promotion, a win by this player in a game without a passphrase, whose win count
		// goes to a multiple of 100 (oldW 99 becomes 100), is celebrated instead. -9999 marks that
		// there is nothing to celebrate.
		if (self != null) {
			newD = self.newD;
			if (newD <= self.oldD) {
				if ((winner >= 0) && (winner == game.myTeban) && (game.currentGame.phrase == null)
						&& (self.oldW > 0) && ((self.oldW + 1) % 100 == 0)) {
					newD = self.oldW + 1;
				} else {
					newD = -9999;
				}
			}
		} else {
			newD = -9999;
		}

		if (newD > -9999) {
			String shortName = GameText.chessShortName(this, game.currentGame.gtype);
			// Values of 50 or more are formatted as a win count, and smaller ones as a dan.
			String dan = (newD >= 50) ? getString(R.string.win_format, newD) : GoUtils.getDanString(this, newD, false);

			// ダイアログを表示。
			String msg = getString(R.string.achieved_following_format, shortName);
			String status;
			if (newD >= 50) {
				status = getString(R.string.landmark_win_tweet_format, newD, game.currentGame.gtype, GameText.chessLongName(this, game.currentGame.gtype));
			} else {
				status = getString(R.string.i_have_been_promoted, dan, game.currentGame.gtype, shortName);
			}

			CongratsDialog dialog = new CongratsDialog(this, msg, dan, self.name, status);
			dialog.show();
		}

		// The report button is visible only when the controller says an opponent is available.
		reportButton.setVisibility(game.isOpponentAvailable() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Reads the game type, rule, id, passphrase, saved-game index and custom time control from the
	 * intent. It shows the waiting or loading screen, then loads a saved local game, creates a
	 * game, or requests an existing one.
	 */
	private void loadGameFromIntent() {
		final Intent intent = getIntent();
		String gtype = intent.getStringExtra("gtype");
		String restrictions = intent.getStringExtra("rule");
		String gameId = intent.getStringExtra("id");
		String passphrase = intent.getStringExtra("phrase");
		int cpuGameIndex = intent.getIntExtra("cpuGameIndex", -1);

		int tcb = intent.getIntExtra("customTcb", 0);
		int tci = intent.getIntExtra("customTci", 0);

		// idもgtypeも無い場合は、既存の対局からgtypeを取る。
		if ((gameId == null) && (gtype == null) && (game != null) && (game.hasValidGame())) {
			gtype = game.currentGame.gtype;
		}

		// A null or empty id shows the waiting screen. Only a null id reaches createGame below; an
		// empty one still goes to requestGame.
		if ((cpuGameIndex < 0) && ((gameId == null) || gameId.equals(""))) {
			showWaitingScreen(gtype, passphrase, tcb, tci, restrictions);
		} else {
			showLoadingLayout();
		}

		// The listener is added only when no controller is held, because saveAndDetach removes it
		// and clears game.
		if (game == null) {
			game = GameController.getInstance();
			game.addListener(this);
		}
		if (cpuGameIndex >= 0) {
			// 保存したCPU対局をローカル対局として表示する。
			GameController.Game cpuGame = session.getCpuGames().get(cpuGameIndex);
			cpuGame.local = true;
			game.applyGameState(cpuGame);
		} else if (gameId == null) {
			if (gtype != null) {
				game.createGame(gtype, passphrase, tcb, tci, 0, null, restrictions);
			}
		} else {
			// 観戦希望、もしくはゲーム開始済み。
			game.requestGame(gtype, gameId, passphrase);
		}
	}

	/**
	 * Fills the two name labels, their tags and the side icons, with index 0 showing side 1 when
	 * flipped.
	 */
	private void updatePlayerLabels() {
		int senteIndex = flipped ? 1 : 0;
		int goteIndex = 1 - senteIndex;

		GameController.Player sente = game.currentGame.players[senteIndex];
		GameController.Player gote = game.currentGame.players[goteIndex];
		// Stats are hidden only for the opponent in an unfinished game. For example, with myTeban
		// 0 and no flip, the side-1 label drops dan and rating.
		boolean senteHidden = session.hideOpponentStats
				&& !game.currentGame.finished
				&& (game.myTeban == goteIndex);
		boolean goteHidden = session.hideOpponentStats
				&& !game.currentGame.finished
				&& (game.myTeban == senteIndex);

		boolean hideOpponentName = session.hideOpponentName;
		// Names are hidden only in games without a passphrase.
		boolean hideSente = hideOpponentName
				&& (game.currentGame.phrase == null)
				&& !game.currentGame.finished
				&& (game.myTeban == goteIndex);
		boolean hideGote = hideOpponentName
				&& (game.currentGame.phrase == null)
				&& !game.currentGame.finished
				&& (game.myTeban == senteIndex);

		player0Name.setText(hideSente ? GoUtils.unknownValue() : formatPlayerInfo(this, sente, senteHidden));
		player1Name.setText(hideGote ? GoUtils.unknownValue() : formatPlayerInfo(this, gote, goteHidden));

		String senteTag = game.currentGame.gtype + ";" + sente.id;
		String goteTag = game.currentGame.gtype + ";" + gote.id;
		player0Name.setTag(senteTag);
		player1Name.setTag(goteTag);

		int p0Side = flipped ? 1 : 0;
		int p1Side = 1 - p0Side;
		// An icon is set only when the side shown in that slot has changed.
		if (player0Side != p0Side) {
			player0Color.setImageDrawable((p0Side == 0) ? senteIcon : goteIcon);
			player0Side = p0Side;
		}
		if (player1Side != p1Side) {
			player1Color.setImageDrawable((p1Side == 0) ? senteIcon : goteIcon);
			player1Side = p1Side;
		}
	}

	/**
	 * Besides the playing views, it finds the move label and the four navigation buttons, and sets
	 * up the watch banner.
	 */
	private void showWatchLayout() {
		if (screenLayout != R.layout.game_watch) {
			dismissAdView();
			screenLayout = R.layout.game_watch;
			setContentView(R.layout.game_watch);
			setupWatchAd();

			contentView = findViewById(R.id.content);

			boardView = findViewById(R.id.board);
			boardView.initPieces(session.boardAndStones);

			senteClock = findViewById(R.id.clock0);
			goteClock = findViewById(R.id.clock1);
			player0Name = findViewById(R.id.player0_name);
			player1Name = findViewById(R.id.player1_name);
			openingLabel = findViewById(R.id.opening_label);
			player0Color = findViewById(R.id.player0_color);
			player1Color = findViewById(R.id.player1_color);
			player0Side = player1Side = -1;

			statusView = findViewById(R.id.status);
			moveNotation = findViewById(R.id.move_notation);
			firstButton = findViewById(R.id.kif_first);
			prevButton = findViewById(R.id.kif_prev);
			nextButton = findViewById(R.id.kif_next);
			lastButton = findViewById(R.id.kif_last);

			// Restores the edit-mode background when the layout is rebuilt during an edit.
			if (editStartIndex >= 0) {
				moveNotation.setBackgroundColor(0xffffff80);
			}

			// The content stays faint until the posted runnable has laid out the board.
			final ConstraintLayout v = findViewById(R.id.content);
			v.setAlpha(0.2f);

			// boardViewのサイズが確定するのを待つ。
			boardView.post(new Runnable() {
				// 再表示要求をpostしてあるので、サイズ確定後に呼ばれる。
				@Override
				public void run() {
					boardView.layoutBoard();

					final ConstraintLayout v = findViewById(R.id.content);
					v.setAlpha(1.0f);
					if (pendingGameUpdate) {
						refreshGameView();
					}
					if (pendingMoveUpdate) {
						refreshBoard();
					}
					if (pendingWatchers >= 0) {
						updateWatcherCount(pendingWatchers);
					}
				}
			});
		}
	}

	/**
	 * Keeps the screen on while waiting for an opponent.
	 */
	private void showWaitingScreen(String gtype, String passphrase, int tcb, int tci, String restrictions) {
		if (screenLayout != R.layout.game_waiting) {
			dismissAdView();
			screenLayout = R.layout.game_waiting;
			setContentView(R.layout.game_waiting);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		final TextView gtypeLabel = findViewById(R.id.gtype_label);
		final TextView phraseLabel = findViewById(R.id.phrase_label);

		// The friend-match label is filled only when a passphrase was given.
		if (passphrase != null) {
			phraseLabel.setText(GoUtils.getFriendMatchText(this, passphrase));
		}
		gtypeLabel.setText(buildTitle(gtype, tcb, tci, restrictions));
	}

	/**
	 * Watchers, and finished games unless skipAnimation is set, get the watch layout; a seated
	 * player otherwise gets the position layout.
	 */
	private synchronized void showGame(boolean skipAnimation) {
		final int teban = game.myTeban;
		if ((teban == -1) || (game.currentGame.finished && !skipAnimation)) {
			showWatchLayout();
		} else {
			showPositionLayout();
		}
	}

	/**
	 * With a selection, a tap on an invalid target clears it; moves themselves arrive through
	 * onMove. Without a selection, a selectable cell becomes selected.
	 */
	private void onBoardTap(int x, int y) {
		if (game == null || !game.hasValidGame()) {
			return;
		}

		final Point pt = boardView.toBoardCell(x, y);
		if (boardView.hasSelection()) {
			// 駒を選択済みの場合
			if (validateMove(boardView.getSelectedCell(), pt) == 0) {
				// 移動できない場合、選択を取り消す。
				boardView.clearSelection();
			}
		} else {
			// まだ選択していない場合
			if (isSelectable(pt.x, pt.y)) {
				boardView.select(x, y);
			}
		}
	}

	private void releaseSoundPool() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	/**
	 * A stream id of 0 means no sound is stored to stop.
	 */
	private void stopSound() {
		if (soundStreamId != 0) {
			soundPool.stop(soundStreamId);
			soundStreamId = 0;
		}
	}

	/**
	 * Only whole seconds are shown, with negatives held at 0; showTick does not change the output.
	 */
	private void updateClockText(int index, Countdown state, boolean showTick) {
		if ((screenLayout != R.layout.game_position) && (screenLayout != R.layout.game_watch)) {
			return;
		}
		if ((game == null) || (game.currentGame == null)) {
			return;
		}
		// 時計表示を更新
		long wholeSeconds = state.wholeUnits / 1000;
		if (wholeSeconds < 0) {
			wholeSeconds = 0;
		}
		TextView timeLabel = (index == 0) ? senteClock : goteClock;
		if (timeLabel != null) {
			// Minutes are not wrapped: 125 seconds shows "02:05" and 3725 seconds shows "62:05".
			String str = String.format(Locale.ENGLISH, "%02d:%02d",
					wholeSeconds / 60, wholeSeconds % 60);
			timeLabel.setText(str);
		}
	}

	private void playNoticeSound() {
		// 効果音を鳴らす
		boolean gameSFX = preferences.getBoolean("gameSFX", true);
		if (gameSFX) {
			if ((soundPool != null) && (soundIds != null) && soundLoaded) {
				soundPool.play(soundIds.get(R.raw.notice), 1.0f, 1.0f, 1, 0, 1);
			}
		}
	}

	// ----------------------------------------
	// Sound methods.
	// ----------------------------------------

	private void initSounds() {
		// A new pool allows two streams at once. soundLoaded is set by the first load-complete
		// callback.
		if (soundPool == null) {
			soundLoaded = false;
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					soundLoaded = true;
				}
			});
		}
		// The id map is rebuilt on each call, and loadSounds fills it from the current pool.
		soundIds = new SparseIntArray();
		loadSounds();
	}

	private void loadSounds() {
		soundIds.put(R.raw.koma6, soundPool.load(this, R.raw.koma6, 1));
		soundIds.put(R.raw.notice, soundPool.load(this, R.raw.notice, 1));
	}

	/**
	 * A second error within 5000 ms of the last one shown is ignored. For example, errors at 0,
	 * 3000 and 6000 ms show the dialog at 0 and 6000 only.
	 */
	private void showDisconnected(int moveNumber) {
		long now = GoUtils.now();
		// インターバル中のエラーは無視
		if ((lastErrorTime != 0) && ((now - lastErrorTime) <= 5000)) {
			return;
		}
		lastErrorTime = now;

		disconnectDialog.setMessage(getString(R.string.disconnected_errorcode_format, moveNumber));
		disconnectDialog.show();

		// ポーリングを止める
		stopPolling();
	}

	/**
	 * Resetting lastErrorTime lets the next error show the dialog at once.
	 */
	private void dismissDisconnected() {
		lastErrorTime = 0;
		disconnectDialog.dismiss();
	}

	private void dismissAdView() {
		if (adView != null) {
			adView.destroy();
		}
		adView = null;
	}

	/**
	 * Sizes the result banner to the standard banner height before requesting an ad.
	 */
	private void setupResultAd() {
		// バナー広告をセットアップ。
		adView = findViewById(R.id.game_result_banner);

		ViewGroup.LayoutParams params = adView.getLayoutParams();
		params.height = com.google.android.gms.ads.AdSize.BANNER.getHeightInPixels(this);
		adView.setLayoutParams(params);

		AdManager manager = new AdManager(this);
		adView.loadAd(manager.buildAdRequest());
	}

	/**
	 * Same sizing and request as setupResultAd, for the banner in the watch layout.
	 */
	private void setupWatchAd() {
		adView = findViewById(R.id.adView);

		ViewGroup.LayoutParams params = adView.getLayoutParams();
		params.height = com.google.android.gms.ads.AdSize.BANNER.getHeightInPixels(this);
		adView.setLayoutParams(params);

		AdManager manager = new AdManager(this);

		adView.loadAd(manager.buildAdRequest());
	}

	// ----------------------------------------
	// Other dialog utils.
	// ----------------------------------------

	private void showGameStartDialog() {
		// Shows both players for two seconds, or until the close button is pressed. Either path
		// dismisses the dialog and calls onCloseGame.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.game_game);

		// プレイヤーの名前、段位を表示。
		final TextView senteName = dialog.findViewById(R.id.sente_name);
		final TextView goteName = dialog.findViewById(R.id.gote_name);
		final TextView senteDan = dialog.findViewById(R.id.sente_dan);
		final TextView goteDan = dialog.findViewById(R.id.gote_dan);
		final TextView senteRating = dialog.findViewById(R.id.sente_rating);
		final TextView goteRating = dialog.findViewById(R.id.gote_rating);

		// ボタンを押すと閉じる
		final Button closeButton = dialog.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				onCloseGame();
			}
		});

		// 相手の情報を隠すかどうか
		final boolean senteHidden = session.hideOpponentStats
				&& !game.currentGame.finished
				&& (game.myTeban == 1);
		final boolean goteHidden = session.hideOpponentStats
				&& !game.currentGame.finished
				&& (game.myTeban == 0);
		final boolean hideOpponentName = session.hideOpponentName;
		final boolean hideSente = hideOpponentName
				&& (game.currentGame.phrase == null)
				&& !game.currentGame.finished
				&& (game.myTeban == 1);
		final boolean hideGote = hideOpponentName
				&& (game.currentGame.phrase == null)
				&& !game.currentGame.finished
				&& (game.myTeban == 0);

		senteName.setText(hideSente ? GoUtils.unknownValue() : game.currentGame.players[0].name);
		senteDan.setText((senteHidden ? "--" : GoUtils.getDanString(this, game.currentGame.players[0].dan, false)));
		senteRating.setText((senteHidden ? "--" : "" + (int) game.currentGame.players[0].rating));
		if (!senteHidden) {
			senteName.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(game.currentGame.players[0].rating)));
		}
		goteName.setText(hideGote ? GoUtils.unknownValue() : game.currentGame.players[1].name);
		goteDan.setText((goteHidden ? "--" : GoUtils.getDanString(this, game.currentGame.players[1].dan, false)));
		goteRating.setText((goteHidden ? "--" : "" + (int) game.currentGame.players[1].rating));
		if (!goteHidden) {
			goteName.setTextColor(GoUtils.getColorInt(GoUtils.ratingToColor(game.currentGame.players[1].rating)));
		}

		dialog.show();

		// 2000ミリ秒後にダイアログを閉じる。
		final Handler handler = new Handler();
		final Timer timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						onCloseGame();
					}
				});
			}
		}, 2000L);

		// Marks when the dialog opened, so startClockTicking can delay the countdown start.
		lastTickMillis = System.currentTimeMillis();
	}

	private void onCloseGame() {

	}

	// ----------------------------------------
	// Click handlers.
	// ----------------------------------------

	public synchronized void onClickResign(View view) {
		// Asks for confirmation only on the player's own turn in a live game; the clock is charged
		// when Yes is pressed.
		if (game.isMyTurn() && !game.currentGame.finished) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.are_you_sure_resign);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					int teban = game.getSideToMove();
					final int timeSpent = consumeClockTimer(teban);
					game.resign(timeSpent);
				}
			});
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Leaves the result panel for the board view of the same game.
	 */
	public void onClickCloseResult(View view) {
		resetAdState();
		showGame(false);
		refreshGameView();
	}

	/**
	 * The popup menu shares handleMenuItem through onMenuItemClick.
	 */
	public synchronized void onClickMenuButton(View view) {
		final PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.setOnMenuItemClickListener(this);
		buildOptionsMenu(popupMenu.getMenu());
		popupMenu.show();
	}

	public void onClickTweetGame(View view) {
		resetAdState();
		shareGame();
	}

	/**
	 * Assumes myTeban is 0 or 1, because the opponent index is myTeban XOR 1.
	 */
	public void onClickReport(View view) {
		final Intent intent = new Intent(this, ReportActivity.class);
		GameController.Game game = this.game.currentGame;
		GameController.Player opponent = game.players[this.game.myTeban ^ 1];

		intent.putExtra("opponentId", opponent.id);
		intent.putExtra("opponentName", opponent.name);
		intent.putExtra("gtype", game.gtype);
		intent.putExtra("gameId", game.id);
		startActivity(intent);
	}

	/**
	 * Expects the "gtype;id" tag set by updatePlayerLabels or showResult. The page opens only when
	 * no game is loaded, the game is finished, or the viewer is only watching.
	 */
	public void onClickPlayer(View view) {
		String tag = (String) view.getTag();
		if (tag == null) {
			return;
		}

		String[] tokens = tag.split(";", 0);
		String gtype = tokens[0];
		String id = tokens[1];

		if (!game.hasValidGame() || game.currentGame.finished || (game.myTeban < 0)) {
			// 終局後及び観戦者の場合は、即座にユーザーページを表示。
			openUserPage(gtype, id);
		}
	}

	/**
	 * Drops the id and saved-game extras so loadGameFromIntent takes the path that creates a new
	 * game. Any edit is left first so the cursor returns to -1.
	 */
	public void onClickPlayNow(View view) {
		if (isAdReady()) {
			return;
		}

		resetAdState();

		if (!session.isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			// 新しい対局を作成する。
			getIntent().removeExtra("id");
			getIntent().removeExtra("cpuGameIndex");
			exitKifEdit();
			loadGameFromIntent();
		}
	}

	// ----------------------------------------
	// Button handlers.
	// ----------------------------------------

	public void kifGoFirst(View view) {
		// Moves to the starting position.
		rewindToIndex(0);
	}

	/**
	 * At -1 it steps to the last index minus one; for example, with 40 moves it goes to 39. At 0
	 * it does nothing.
	 */
	public void kifGoPrev(View view) {
		if (moveCursor == 0) {
			return;
		}

		int lastIndex = getMoveCount();
		rewindToIndex((moveCursor == -1) ? lastIndex - 1 : moveCursor - 1);
	}

	/**
	 * Does nothing at -1 or at the end. Stepping onto the last move of a live game outside editing
	 * sets -1, so the view follows new moves.
	 */
	public void kifGoNext(View view) {
		int lastIndex = getMoveCount();
		if ((moveCursor == -1) || (moveCursor >= lastIndex)) {
			return;
		}

		int nextIndex = moveCursor + 1;
		if (!game.currentGame.finished && (nextIndex >= lastIndex) && (editStartIndex < 0)) {
			nextIndex = -1;
		}
		rewindToIndex(nextIndex);
	}

	/**
	 * Finished games and edits go to the last index; a live game goes to -1 to keep following it.
	 */
	public void kifGoLast(View view) {
		int lastIndex = getMoveCount();
		rewindToIndex((game.currentGame.finished || (editStartIndex >= 0)) ? lastIndex : -1);
	}

}
