/*
 * Draws an 8x8 board as a RelativeLayout of ImageViews placed by margins, and turns touches into
 * cell events for the hosting Context, which must implement BoardListener. layoutBoard must run
 * once the view has a size, and initPieces before any drawing, since updateBoard, select, the
 * prompts and the dialog use the metrics, arrays and dialog they create. updateBoard walks every
 * screen cell, maps it through flipIndex to a GameBoard cell, and lets updateCell add, replace or
 * recolor one view per cell. Screen coordinates are kept internally; toBoardCell converts them to
 * GameBoard coordinates when flipped is set.
 */
package fm.wars.gomoku;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fm.wars.chessquest.R;

public class BoardView extends RelativeLayout
{
	/**
	 * When true, screen index i on both axes shows GameBoard index 7 - i; flipIndex applies it.
	 */
	public boolean flipped = false;
	
	/**
	 * Callbacks receive screen cell coordinates from onTouchEvent, not GameBoard ones; toBoardCell
	 * converts them.
	 */
	public interface BoardListener
	{
		public void onPress( int x, int y );
		public void onSelect( int x, int y );
		public void onMove( int x, int y );		
		public void onDrag( int x, int y );
		public void onSwipeLeft();		
		public void onSwipeRight();				
	}
	
	/** 選択されたセル */
	Point selectedCell, pressedCell;
		
	/** 背景の左上位置(X) */
	private float originX;
	/** 背景の左上位置(Y) */
	private float originY;
	/** 盤面の幅 */
	private float boardWidth;
	/** 盤面の高さ */
	private float boardHeight;
	/** セルの幅 */
	private float cellWidth;
	/** セルの高さ */
	private float cellHeight;
	
	/** View の幅 */
	private int viewWidth = 0;
	/** View の高さ */
	private int viewHeight;
	
	/** プロモーション選択メニューのInflate時に使用するdialog */
	private Dialog promotionDialog;
	/** プロモーション選択メニューの「キャンセル」ボタン */
	private Button cancelButton;
	
	/** WIN 用の Drawable */
	Drawable winDrawable;
	/** LOSS 用の Drawable */
	Drawable lossDrawable;
	
	/** プロンプトの表示領域幅 */
	private int promptWidth;
	/** プロンプトの表示領域高さ */
	private int promptHeight;
	/** プロンプトの表示TextView */
	private TextView promptTop, promptBottom;
	/**
	 * Each Handler holds the pending 700 ms removal for its prompt; clearPrompts cancels and nulls
	 * them.
	 */
	private Handler topHandler, bottomHandler;
	
	/** 画面に表示している ImageView */
	private ImageView[][] pieceViews;
	
	/** ピースの Drawable */
	private Drawable[][] pieceDrawables;
	
	/**
	 * Half-transparent green for the selected cell and red for the last-move (hover) cell; the
	 * 0x80 alpha keeps the piece image visible under the tint.
	 */
	private final int selectedColor = Color.parseColor("#8040ff40");
	private final int hoverColor = Color.parseColor("#80ff4040");
	
	private BoardListener listener;
	private Context context;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public BoardView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		this.context = context;
		// The cast throws ClassCastException unless the hosting Context implements BoardListener.
		this.listener = (BoardListener)context;
	}
		
	/**
	 * Syncs the view at screen cell (x, y) with a GameBoard value and returns true only when a
	 * view was created. Empty cells drop any view and, when hovered, get a plain tinted view
	 * tagged 0; occupied cells keep the view if its Integer tag equals value, otherwise replace
	 * it, then set or clear the hover tint. Example: value 0, not hovered, old view present: the
	 * view is removed but false is returned.
	 */
	private boolean updateCell( int x, int y, int value, boolean isHover )
	{
		boolean changed = false;
		
		ImageView view = pieceViews[y][x];
	
		// who indexes the first and type the second dimension of pieceDrawables, so for nonzero
		// values they must fall within 0..1 and 1..6 to find an image.
		int who = GameBoard.colorOf( value );
		int type = GameBoard.typeOf( value );
		
		// セル内容が0の場合
		if( value == 0 )
		{
			// 以前ピースが置かれていたのなら、削除する
			if( view != null )
			{
				removeView( view );
				pieceViews[y][x] = null;
			}
			
			if( isHover )
			{					
				ImageView hoverView = new ImageView( context );
				hoverView.setBackgroundDrawable( new ColorDrawable( hoverColor ) );
				hoverView.setTag( 0 );
				
				LayoutParams layoutParams = new LayoutParams( (int)cellWidth, (int)cellHeight );
				// Margins place the view at origin plus index times cell size, rounded to the
				// nearest pixel by adding 0.5 before the int cast.
				layoutParams.leftMargin = (int)( originX + cellWidth * x + 0.5 );
				layoutParams.topMargin = (int)( originY + cellHeight * y + 0.5 );
				
				addView( hoverView, layoutParams );
				pieceViews[y][x] = hoverView;				
				
				changed = true;
			}
		}
		// セル内容が0以外の場合
		else
		{					
			// ImageView を１個も作成していない、もしくは作成していても別のピースだった場合
			if( view == null || ( (Integer)view.getTag() ) != value )
			{
				// 位置はいいけど別ピースの ImageView が既に存在する場合はそのViewは削除して new 
				if( view != null )
				{
					removeView( view );
					pieceViews[y][x] = null;
				}
				
				// The Integer tag records the value this view shows, which the tag check compares
				// on the next update.
				view = new ImageView( context );
				view.setImageDrawable( pieceDrawables[who][type] );
				view.setTag( value );

				LayoutParams layoutParams = new LayoutParams( (int)cellWidth, (int)cellHeight );
				layoutParams.leftMargin = (int)( originX + cellWidth * x + 0.5 );
				layoutParams.topMargin = (int)( originY + cellHeight * y + 0.5 );

				addView( view, layoutParams );
				pieceViews[y][x] = view;

				changed = true;
			}
			
			// カーソルが置いてあったら背景を着色
			if( isHover )
			{
				view.setBackgroundDrawable( new ColorDrawable( hoverColor ) );
			}
			else
			{
				// setBackground needs API 16; older versions get a transparent ColorDrawable
				// instead.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
				{
					view.setBackground( null );
				}
				else
				{						
					view.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
				}
			}
		}
		
		return changed;
	}
	
	/***
	 * 座標からセル番号を算出
	 * @param x
	 */
	private int columnAt( float x )
	{
		// Floor rather than truncation keeps touches left of originX negative, e.g. -0.3 becomes
		// -1 not 0, so they fail the 0..7 range check.
		return (int)Math.floor( (x - originX) / cellWidth );
	}
	
	/***
	 * 座標からセル番号を算出
	 * @param y
	 */
	private int rowAt( float y )
	{
		return (int)Math.floor( (y - originY) / cellHeight );
	}
	

	private boolean isLeftEdge( float x )
	{
		// Measured from originX against 30% and 70% of the view width; e.g. viewWidth 820 and
		// originX 10 make any x below 256 count as left.
		return (x - originX) < viewWidth * 0.3;
	}

	private boolean isRightEdge( float x )
	{
		return (x - originX) > viewWidth * 0.7;
	}
	
	/***
	 * プロンプトの表示エリア作成
	 * @param viewWidth
	 * @param viewHeight
	 */
	private void createPrompts( int viewWidth, int viewHeight )
	{
		promptTop = new TextView( context );
		promptBottom = new TextView( context );

		promptTop.setTextSize( 20f );
		promptBottom.setTextSize( 20f );
		promptTop.setTypeface(null, Typeface.BOLD);
		promptBottom.setTypeface(null, Typeface.BOLD);
		promptTop.setTextColor( Color.WHITE );
		promptBottom.setTextColor( Color.WHITE );
		promptTop.setShadowLayer(1.5f, 2.0f, 2.0f, Color.BLACK);
		promptBottom.setShadowLayer(1.5f, 2.0f, 2.0f, Color.BLACK);
		promptTop.setGravity( Gravity.CENTER );
		promptBottom.setGravity( Gravity.CENTER );

		// The prompt is 1/1.8 of the view wide and a tenth of it tall; e.g. 720x1280 gives
		// 400x128.
		promptWidth = (int)( viewWidth / 1.8 );
		promptHeight = (int)( viewHeight / 10.0 );

		promptTop.setWidth( promptWidth );
		promptTop.setHeight( promptHeight );
		promptTop.setBackgroundColor( 160 );

		promptBottom.setWidth( promptWidth );
		promptBottom.setHeight( promptHeight );
		promptBottom.setBackgroundColor( 160 );
	}

	
	private int flipIndex( int index )
	{
		// Mirrors an index on an 8-cell axis: 0 maps to 7 and 3 to 4, and applying it twice
		// returns the input.
		return flipped ? 7 - index : index;
	}

	
	/*
	 * Public methods
	 */
	
	
	/***
	 * プロンプトの文字を表示する(700ms後に消える)
	 * @param who 表示するのが上下どちらか
	 * @param text
	 */
	public void showPrompt( int who, String text )
	{
		// Clearing first cancels any pending removal and detaches both prompts, so only one prompt
		// shows and neither TextView is added while it still has a parent.
		clearPrompts();
		
		LayoutParams layoutParams = new LayoutParams( promptWidth, promptHeight );
		layoutParams.leftMargin = ( viewWidth - promptWidth ) / 2;
		
		// who 0 places the prompt promptHeight * 2 above the vertical center; any other value
		// places it promptHeight below the center.
		if( who == 0 )
		{
			promptTop.setText( text );
			layoutParams.topMargin = viewHeight / 2 - promptHeight * 2;
			addView( promptTop, layoutParams );
			
			topHandler = new Handler();
			// The removal runs after 700 ms on the thread whose Looper created the Handler;
			// clearPrompts can cancel it earlier.
			topHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					removeView( promptTop );
				}
			}, 700 );
		}
		else
		{
			promptBottom.setText( text );
			layoutParams.topMargin = viewHeight / 2 + promptHeight;
			addView( promptBottom, layoutParams );
			
			bottomHandler = new Handler();
			bottomHandler.postDelayed( new Runnable()
			{
				public void run()
				{
					removeView( promptBottom );
				}
			}, 700 );
		}
	}
	
	/**
	 * initPieces must have run first, since it creates promotionDialog. Every button forwards the
	 * click to clickListener, whose view carries the piece tag, then dismisses the dialog;
	 * listeners are replaced on each call, so only the latest clickListener is used.
	 */
	public void showPromotionDialog( int fromCol, int fromRow, final OnClickListener clickListener )
	{
		// Set up the input
		final Button knightButton = promotionDialog.findViewById( R.id.knight_button );
		final Button bishopButton = promotionDialog.findViewById( R.id.bishop_button );
		final Button rookButton = promotionDialog.findViewById( R.id.rook_button );
		final Button queenButton = promotionDialog.findViewById( R.id.queen_button );

		// Tags 2 to 5 tell clickListener, through view.getTag(), which piece was chosen.
		knightButton.setTag( 2 );
		bishopButton.setTag( 3 );
		rookButton.setTag( 4 );
		queenButton.setTag( 5 );
		
		knightButton.setOnClickListener( new OnClickListener()
		{
			public void onClick( View view )
			{
				clickListener.onClick( view );
				dismissPromotion();
			}
		} );
		
		bishopButton.setOnClickListener( new OnClickListener()
		{
			public void onClick( View view )
			{
				clickListener.onClick( view );
				dismissPromotion();
			}
		} );		

		rookButton.setOnClickListener( new OnClickListener()
		{
			public void onClick( View view )
			{
				clickListener.onClick( view );
				dismissPromotion();
			}
		} );

		queenButton.setOnClickListener( new OnClickListener()
		{
			public void onClick( View view )
			{
				clickListener.onClick( view );
				dismissPromotion();
			}
		} );		
		
		promotionDialog.show();		
	}
	

	/***
	 * 選択セル変更
	 * @param x
	 * @param y
	 */
	public void select( int x, int y )
	{
		// 以前の選択セルを解除
		clearSelection();
		
		// Out-of-range cells leave no selection because clearSelection already nulled
		// selectedCell; an empty cell in range is selected but gets no tint since it has no view.
		if( x >= 0 && x < 8 && y >= 0 && y < 8 )
		{
			selectedCell = new Point( x, y );
			ImageView view = pieceViews[y][x];
			if( view != null )
			{
				view.setBackgroundDrawable( new ColorDrawable( selectedColor ) );				
			}	
		}
	}
	
	public Point getSelectedCell()
	{
		// Throws NullPointerException when nothing is selected, so check hasSelection first; the
		// stored screen cell is returned in GameBoard coordinates.
		return toBoardCell( selectedCell.x, selectedCell.y );
	}
	

	public boolean hasSelection()
	{
		return selectedCell != null;
	}

	
	/***
	 * ピース用イメージビュー＆Drawableの準備
	 * @param type
	 */
	public void initPieces( int type )
	{
		// ピース表示用 ImageView配列
		pieceViews = new ImageView[8][8];
		
		Resources resources = context.getResources();

		winDrawable = resources.getDrawable( R.drawable.win );
		lossDrawable = resources.getDrawable( R.drawable.loss );
		
		// とりあえずピクセルサイズで読み込む
		int winWidth = ((BitmapDrawable)winDrawable).getBitmap().getWidth();
		int winHeight = ((BitmapDrawable)winDrawable).getBitmap().getHeight();
		
		int lossWidth = ((BitmapDrawable)lossDrawable).getBitmap().getWidth();
		int lossHeight = ((BitmapDrawable)lossDrawable).getBitmap().getHeight();
		
		// Each colour gets types 1 to 6; index 0 and 7..15 stay null.
		pieceDrawables = new Drawable[2][16];
		
		pieceDrawables[0][1] = resources.getDrawable( R.drawable.w1 );
		pieceDrawables[0][2] = resources.getDrawable( R.drawable.w2 );
		pieceDrawables[0][3] = resources.getDrawable( R.drawable.w3 );
		pieceDrawables[0][4] = resources.getDrawable( R.drawable.w4 );
		pieceDrawables[0][5] = resources.getDrawable( R.drawable.w5 );
		pieceDrawables[0][6] = resources.getDrawable( R.drawable.w6 );
		
		pieceDrawables[1][1] = resources.getDrawable( R.drawable.b1 );
		pieceDrawables[1][2] = resources.getDrawable( R.drawable.b2 );
		pieceDrawables[1][3] = resources.getDrawable( R.drawable.b3 );
		pieceDrawables[1][4] = resources.getDrawable( R.drawable.b4 );
		pieceDrawables[1][5] = resources.getDrawable( R.drawable.b5 );
		pieceDrawables[1][6] = resources.getDrawable( R.drawable.b6 );		
		
		// Created here so showPromotionDialog and dismissPromotion can use it; the cancel button
		// only dismisses, without calling any click listener.
		promotionDialog = new Dialog( context );
		promotionDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		promotionDialog.setContentView( R.layout.promotion_popup );
		cancelButton = promotionDialog.findViewById( R.id.cancel );
		cancelButton.setOnClickListener( new OnClickListener()
		{
			public void onClick( View v )
			{
				promotionDialog.dismiss();
			}
		} );
	}
	

	public boolean isSized()
	{
		// True once layoutBoard has read a nonzero width; before that viewWidth is still 0.
		return viewWidth > 0;
	}

	
	/*
	 * イベント
	 */
	
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		boolean valid = false;
		
		// タッチしたセルの番号取得
		int x = columnAt( event.getX() );
		int y = rowAt( event.getY() );

		// タッチされたのがボード領域内かチェック
		if( x >= 0 && x < 8 &&
				y >= 0 && y < 8 )
		{
			valid = true;
		}
		switch( event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
				if( valid )
				{
					listener.onPress( x, y );
					pressedCell = new Point( x, y );
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if( valid )
				{
					listener.onDrag( x, y );
				}
				break;
				
			case MotionEvent.ACTION_UP:
				// A tap counts only when lift-off lands in the same valid cell as the press: with
				// no selection it calls onSelect, with one it calls onMove for a different cell,
				// and lifting on the selected cell calls neither.
				if( valid && pressedCell != null && pressedCell.matches( x , y ) )
				{
					if( selectedCell == null )
					{
						listener.onSelect( x, y );
					}
					else if( selectedCell != null && !selectedCell.matches( x, y ) )
					{
						listener.onMove( x, y );
					}
				}
				
				// Edge callbacks depend only on the lift-off x and run independently of the tap
				// handling above, so a lift in the left 30% also calls onSwipeLeft.
				if( isLeftEdge( event.getX() ) )
				{
					listener.onSwipeLeft();
				}
				else if( isRightEdge( event.getX() ) )
				{
					listener.onSwipeRight();
				}
				break;
		}
		
		// Returning true consumes every event, so ACTION_MOVE and ACTION_UP keep arriving after
		// ACTION_DOWN, even outside the board.
		return true;
	}
	
	
	/**
	 * 盤面表示のレイアウト初期化
	 */
	public void layoutBoard()
	{
		// Must be called after measurement; otherwise getWidth returns 0 and every metric below is
		// zero.
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
			
		// 盤面サイズの設定
		boardWidth = viewWidth * 8 / 8.2f;
		boardHeight = viewHeight * 8 / 8.2f;
		
		// 表示に必要な小数点計算結果をフィールドにセット
		cellWidth = boardWidth * 0.125f;
		cellHeight = boardHeight * 0.125f;
		originX = viewWidth * 0.1f / 8.2f;
		originY = viewHeight * 0.1f / 8.2f;

		// プロンプトを表示するエリアを作成
		// 大きさは画面の大きさから決める
		this.createPrompts( viewWidth, viewHeight );
	}
	
	
	/***
	 * プロモーション選択ダイアログを消す
	 */
	public void dismissPromotion()
	{
		if( promotionDialog != null )
		{
			promotionDialog.dismiss();
		}
	}
	
	
	public void clearPrompts()
	{
		// removeCallbacksAndMessages(null) drops the pending delayed removal so it cannot later
		// remove a prompt that has been shown again.
		if( topHandler != null )
		{
			topHandler.removeCallbacksAndMessages( null );
			topHandler = null;
		}
		
		if( bottomHandler != null )
		{
			bottomHandler.removeCallbacksAndMessages( null );
			bottomHandler = null;
		}
		
		// Both prompts are detached whether or not they are showing, and they exist only after
		// layoutBoard has run.
		removeView( promptTop );
		removeView( promptBottom );
	}
	
	
	/***
	 * 選択セル解除(View の背景色を元に戻す)
	 */
	public void clearSelection()
	{
		// Only the background is reset; selectedCell is nulled even when its cell has no view.
		if( selectedCell != null )
		{
			int x = selectedCell.x;
			int y = selectedCell.y;
			
			ImageView view = pieceViews[y][x];
			
			if( view != null )
			{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
				{
					view.setBackground( null );
				}
				else
				{						
					view.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
				}				
			}			
		}
		
		selectedCell = null;
	}
	
	
	/**
	 * Returns true if any cell got a new view. Example with flipped true: screen cell (0,0) reads
	 * board[7][7], the hover test compares lastTo with (7,7), and the view goes to screen cell
	 * (0,0).
	 */
	public boolean updateBoard( GameBoard board )
	{
		boolean changed = false;
		
		for( int row = 0; row < 8; row++ )
		{
			for( int col = 0; col < 8; col++ )
			{
				// 反転表示の場合は GameBoard 側の座標を反転して参照する
				int x = this.flipIndex( col );
				int y =  this.flipIndex( row );
				
				// lastTo is in GameBoard coordinates and marks the one cell tinted with
				// hoverColor.
				Point hover = board.lastTo;				
				
				int value = board.board[y][x];
				
				boolean isHover = hover != null && hover.matches( x, y );				
				
				boolean updated = updateCell( col, row, value, isHover );
				
				changed = changed || updated; 
			}
		}
		
		return changed;
	}
	
	
	/***
	 * GameBoard 座標に変換する
	 * @param x
	 * @param y
	 * @return
	 */
	public Point toBoardCell( int x, int y )
	{
		// Because flipIndex is its own inverse, the same call also maps GameBoard coordinates back
		// to screen cells.
		int newX = flipIndex( x );
		int newY = flipIndex( y );
		return new Point( newX, newY );
	}

}
