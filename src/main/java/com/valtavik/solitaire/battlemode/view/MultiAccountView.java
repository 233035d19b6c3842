/*
 * Shows the current account's battle lobby as a panel with an account line and three lists of game
 * rows: games waiting for the player, games waiting for the opponent and finished games.
 * attachController must come first: it keeps the presenter only through a weak reference, wires
 * the new-game button and pull-to-refresh, then binds everything through refresh(presenter). Each
 * row is tagged "Game:<id>:<kind>", and onClick splits that tag to choose between a cancel dialog
 * and opening the game. Clicks and refreshes do nothing while the presenter is gone or not idle,
 * and refresh() hides the panel and unhooks its listeners.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.battlemode.model.BattleLobby;

import java.lang.ref.WeakReference;
import java.util.List;

public class MultiAccountView extends RelativeLayout 
implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BattleViewListener {
	/**
	 * Weak so this view does not keep the presenter alive; every use calls get() and must handle
	 * null.
	 */
	private WeakReference< BattleMenuPresenter > presenterRef;
	
	public static final int VIEW_ID = R.id.multiAccountView;
	
	
	public MultiAccountView(Context context) {
		super(context);
	}

	public MultiAccountView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiAccountView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public MultiAccountView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Returns null when the activity's layout has no view with this id.
	 */
	public static final MultiAccountView find(Activity act) {
		return (MultiAccountView) act.findViewById(VIEW_ID);
	}
		
	/**
	 * The presenter reference and listeners are set before refresh(presenter) binds rows, because
	 * bound rows register this view as their click listener and clicks read presenterRef.
	 */
	@Override
	public final void attachController(BattleMenuPresenter presenter) {
		// points to controller
		presenterRef = new WeakReference< BattleMenuPresenter > (presenter);
		
		// Create new game
		findViewById(R.id.NewGameButton).setOnClickListener(this);
		setVisibility(View.VISIBLE);
		getSwipeContainer().setOnRefreshListener(this);
		
		BattleMenuPresenter.showAd(presenter);

		refresh(presenter);
	}
	
	/**
	 * Fills the login line from the battle id through the multiConnectedAs format string, and the
	 * points line from the battle number.
	 */
	private void bindAccount(BattleMenuPresenter presenter) {
		TextView tv = (TextView)findViewById(R.id.multiAccountLogin);
		tv.setText(
				getContext().getString(
						R.string.multiConnectedAs, 
						presenter.getBattle().getBattleId()));
		tv = (TextView)findViewById(R.id.multiAccountPoints);
		tv.setText(String.format("%d", presenter.getBattle().getBattleNumber()));
	}

	@Override
	public void refresh() {
		if(this.getVisibility()==View.VISIBLE) {
			
			if (presenterRef!=null) {
				BattleMenuPresenter controller = presenterRef.get();
				if(controller!=null) {
					BattleMenuPresenter.empty();
				}
			}
			
			findViewById(R.id.NewGameButton).setOnClickListener(null);
			
			getSwipeContainer().setOnRefreshListener(null);
			
			this.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		BattleMenuPresenter presenter = presenterRef.get();
		
		if(presenter==null) {
			return;
		}
		
		if(!presenter.isIdle()) {
			return;
		}
		else {
			if(v.getId()==R.id.NewGameButton) {
				presenter.goToRandomGame();
				return;
			}
		}
		
		String tag = (String) v.getTag();
		if(tag!=null&&tag.startsWith("Game:")) {
			try {
				// For "Game:42:waitvalidate" tab is ["Game","42","waitvalidate"]; a tag "Game:"
				// splits to ["Game"] only, so tab[1] throws and the catch logs it.
				String[] tab = tag.split(":");
				String gameId = tab[1];

				// Waiting for opponent validation
				if(tab.length>2 && "waitvalidate".equals(tab[2])) {
					// Cancel dialogs open only when the lobby still knows the game; finished,
					// yourturn and oppturn tags fall through to selectOpponent.
					BattleGame bg = presenter.getBattle().getBattleState().getGame(gameId);
					if(bg!=null) {
						presenter.showCancelGameDialog(bg);
					}
				}
				// Random game pending 
				else if(tab.length>2 && "searchrandom".equals(tab[2])) {
					BattleGame bg = presenter.getBattle().getBattleState().getGame(gameId);
					if(bg!=null) {
						presenter.showCancelSearchDialog(bg);
					}
				}
				else { // any other game
					presenter.selectOpponent(gameId);
				}
			}
			catch(Exception e) {
				Log.e("AccountView", "Cannot click on view "+tag);
			}
		}
	}
	
	/**
	 * Stops the swipe spinner first, so any running pull-to-refresh ends when new data is bound;
	 * then it rebinds the account line and the three game lists, and asks the presenter to show
	 * the first incoming notice.
	 */
	public final void refresh(BattleMenuPresenter presenter) {
		getSwipeContainer().setRefreshing(false);
		bindAccount(presenter);
		
		BattleLobby lobby = presenter.getBattle().getBattleState();
		
		// Only the waiting-for-me group is bound with yourTurn true, which picks the
		// multi_wait_for_me_game layout and the your-turn texts.
		bindGroup(presenter, lobby.waitingForMeIds, (ViewGroup) findViewById(R.id.multiWaitForMePanel), true);
		bindGroup(presenter, lobby.waitingForOppIds, (ViewGroup) findViewById(R.id.multiWaitForOpponentPanel), false);
		bindGroup(presenter, lobby.finishedGameIds, (ViewGroup) findViewById(R.id.multiFinishedPanel), false);
		
		presenter.showIncomingChallenge(lobby, lobby.getFirstNotice());
	}
	
	/**
	 * Reuses existing child rows before inflating or removing any: with 3 rows and 5 ids, rows 0
	 * to 2 are rebound and 2 rows are added; with 5 rows and 2 ids, rows 0 and 1 are rebound and 3
	 * are removed.
	 */
	private void bindGroup(BattleMenuPresenter presenter, List<String> ids, ViewGroup gameGroup, boolean yourTurn) {
		int i;
		int offset = 0; // there is no more child before ...
		int viewNum = gameGroup.getChildCount()-offset;
		int gameNum = ids.size();
		int numBind = Math.min(viewNum, gameNum);
		for(i=0;i<numBind;i++) {
			FrameLayout view = (FrameLayout) gameGroup.getChildAt(i+offset);
			BattleGame game = presenter.getBattle().getBattleState().getGame(ids.get(i));
			bindGameView(game, yourTurn, view);
			view.setOnClickListener(this);
		}
		if(gameNum>numBind) { // ajout
			for(;i<gameNum;i++) {
				BattleGame game = presenter.getBattle().getBattleState().getGame(ids.get(i));
				View view = addGameView(game, gameGroup, yourTurn);
				view.setOnClickListener(this);
			}
		}
		else if(viewNum>numBind) { // remove
			for(i=numBind;i<viewNum;i++) {
				// Always removes at numBind because each removal shifts the later children down;
				// removing at i instead would skip rows and then index past the end.
				gameGroup.removeViewAt(numBind+offset);
			}
		}
	}
	
	private ViewGroup addGameView(BattleGame game, ViewGroup gameGroup, boolean yourTurn) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated with attachToRoot false so the row gets the group's layout params but is added
		// explicitly below, after binding.
		FrameLayout view = (FrameLayout)inflater.inflate(yourTurn ? R.layout.multi_wait_for_me_game : R.layout.multi_game, gameGroup, false);
		bindGameView(game, yourTurn, view);
		gameGroup.addView(view);
		return view;
	}
	
	/**
	 * Picks one of four states and sets the row's tag, background, icons, text and the visibility
	 * of its delay and points: finished (draw, won or lost), the player's turn, the opponent's
	 * turn before the game is accepted or while a random opponent is sought, and the opponent's
	 * turn in play.
	 */
	private void bindGameView(BattleGame game, boolean yourTurn, FrameLayout view) {	
		if(game.isFinished()) { // Finished
			view.setTag("Game:"+game.gameId+":finished");
			view.setBackgroundResource(R.drawable.multi_finished_game_back_selector);
			
			StringBuilder sb = new StringBuilder();
			
			if(game.isTied()) { // Draw
				((ImageView)view.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.draw);
				sb.append(getContext().getString(R.string.multiDraw, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
			}
			else if(game.isWon()) { // Won
				view.setBackgroundResource(R.drawable.multi_finished_win_game_back_selector);
				((ImageView)view.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.win);
				// Win text depends on how the game ended: RESOLVED_STATE uses the opponent-gave-up
				// string, EXPIRED_STATE the expired-time string and any other state the plain win
				// string; the loss branch below mirrors this.
				if(game.state==BattleGame.RESOLVED_STATE) {
					sb.append(getContext().getString(R.string.multiOpponentGaveUp, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
				}
				else if(game.state==BattleGame.EXPIRED_STATE) {
					sb.append(getContext().getString(R.string.multiOpponentGaveUpExpiredTime, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
				}
				else {
					sb.append(getContext().getString(R.string.multiWinAgainst, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
				}
			}
			else { // Loose
				((ImageView)view.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.loose);
				if(game.state==BattleGame.RESOLVED_STATE) {
					sb.append(getContext().getString(R.string.multiYouGaveUp, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
				}
				else if(game.state==BattleGame.EXPIRED_STATE) {
					sb.append(getContext().getString(R.string.multiYouGaveUpExpiredTime, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
				}
				else {
					sb.append(getContext().getString(R.string.multiLooseAgainst, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
				}
			}
			
			// Positive points get an explicit sign: 12 shows "+12", while 0 shows "0" and -5 shows
			// "-5".
			int challengePoints = game.getMyChallengePoints();
			StringBuilder sb2 = new StringBuilder(10);
			if(challengePoints>0) {
				sb2.append("+");
			}
			sb2.append(challengePoints);

			((TextView)view.findViewById(R.id.multiGamePoints)).setText(sb2);
			view.findViewById(R.id.multiGameDelay).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.multiGameText)).setText(sb);
			((ImageView)view.findViewById(R.id.multiGameSmallIcon))
			.setImageResource(getThumbnailResource(getContext(), game.gameType, true));
			view.findViewById(R.id.multiGameSmallIcon).setVisibility(View.VISIBLE);
		}
		else {
			if(yourTurn) { // Your turn 
				
				view.setTag("Game:"+game.gameId+":yourturn");
				view.setBackgroundResource(R.drawable.multi_yourturn_game_back_selector);
				// delay
				((TextView)view.findViewById(R.id.multiGameDelay)).setText(formatElapsed(game));
				view.findViewById(R.id.multiGameDelay).setVisibility(View.VISIBLE);
				
				// hide point panel
				view.findViewById(R.id.multiGamePointPanel).setVisibility(View.GONE);
				
				// State 2 on the player's turn is treated as a game to accept, and only this case
				// shows the opponent's challenge points.
				if(game.state==2) { // game to accept
					((TextView)view.findViewById(R.id.multiGameText)).setText(getContext().getString(R.string.multiAcceptGame, game.getOpponentLogin()));
					((ImageView)view.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.accept_game);
					((ImageView)view.findViewById(R.id.multiGameSmallIcon))
					.setImageResource(getThumbnailResource(getContext(), game.gameType, true));
					view.findViewById(R.id.multiGameSmallIcon).setVisibility(View.VISIBLE);
					view.findViewById(R.id.multiGamePointPanel).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.multiGamePoints)).setText(String.format("%d", game.getOpponentChallengePoints()));
				}
				else {
					StringBuilder sb = new StringBuilder(100);

					sb.append(getContext().getString(R.string.multiWaitFor, game.getOpponentLogin()));
					sb.append("\n");
					sb.append(game.getMyScore());
					sb.append(" - ");
					sb.append(game.getOpponentScore());

					// Hours left in a 36-hour window, using integer division: after 34h elapsed
					// diffHours is 2 and the urgent label is added, while 33h59m truncates to 33,
					// diffHours is 3 and nothing is added.
					long diffHours = 36-game.getMillisSinceLastAction()/(60*60*1000);
					if(diffHours<3) {
						sb.append(" ");
						sb.append(getContext().getString(R.string.urgent));
					}

					((TextView)view.findViewById(R.id.multiGameText)).setText(sb);
					((ImageView)view.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.your_turn);
					((ImageView)view.findViewById(R.id.multiGameSmallIcon))
					.setImageResource(getThumbnailResource(getContext(), game.gameType, true));
					view.findViewById(R.id.multiGameSmallIcon).setVisibility(View.VISIBLE);
					view.findViewById(R.id.multiGamePointPanel).setVisibility(View.GONE);
				}

				view.setEnabled(true);
			}
			else { // opponent turn
				// States 1 and 2 on the opponent's side mean the game is not yet accepted; a state
				// 1 game with no player2Id is still searching for a random opponent and gets the
				// "searchrandom" tag instead of "waitvalidate".
				if(game.state==2
						|| game.state==1) { // waiting for opponent validation
					((TextView)view.findViewById(R.id.multiGameDelay)).setText("");

					String login = game.getOpponentLogin();
					// Falls back to the default opponent label only in this branch; the other
					// branches pass getOpponentLogin() to their format strings as is.
					if(login==null) {
						login = getContext().getText(R.string.multiDefaultOpponentLogin).toString();
					}
					
					CharSequence text;
					if(game.state==1 && game.player2Id==null) { // random game
						view.setTag("Game:"+game.gameId+":searchrandom");
						view.findViewById(R.id.multiGameDelay).setVisibility(View.GONE);
						text = getContext().getText(R.string.lookForOpponent);
						view.setEnabled(true);
						view.findViewById(R.id.multiGamePointPanel).setVisibility(View.GONE);
					}
					else {
						view.setTag("Game:"+game.gameId+":waitvalidate");
						((TextView)view.findViewById(R.id.multiGameDelay)).setText(formatElapsed(game));
						view.findViewById(R.id.multiGameDelay).setVisibility(View.VISIBLE);
						text = getContext().getString(R.string.multiWaitForOpponentValidation, login);
						view.setEnabled(true);
						view.findViewById(R.id.multiGamePointPanel).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.multiGamePoints)).setText(String.format("%d", game.getOpponentChallengePoints()));
					}
					
					((TextView)view.findViewById(R.id.multiGameText)).setText(text);
					
					((ImageView)view.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.wait_validation);
					((ImageView)view.findViewById(R.id.multiGameSmallIcon))
					.setImageResource(getThumbnailResource(getContext(), game.gameType, true));
					view.findViewById(R.id.multiGameSmallIcon).setVisibility(View.VISIBLE);

				}
				else {
					view.findViewById(R.id.multiGamePointPanel).setVisibility(View.GONE);
					view.setTag("Game:"+game.gameId+":oppturn");
					((TextView)view.findViewById(R.id.multiGameDelay)).setText(formatElapsed(game));
					view.findViewById(R.id.multiGameDelay).setVisibility(View.VISIBLE);

					StringBuilder sb = new StringBuilder(100);
					sb.append(getContext().getString(R.string.multiWaitForOpponentTurn, game.getOpponentLogin()));
					sb.append("\n");
					sb.append(game.getMyScore());
					sb.append(" - ");
					sb.append(game.getOpponentScore());

					((TextView)view.findViewById(R.id.multiGameText)).setText(sb);
					((ImageView)view.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.wait_opponent_turn);
					((ImageView)view.findViewById(R.id.multiGameSmallIcon))
					.setImageResource(getThumbnailResource(getContext(), game.gameType, true));
					view.findViewById(R.id.multiGameSmallIcon).setVisibility(View.VISIBLE);

					view.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Maps a game type id to a drawable: the large thumbnail only when the screen is large and
	 * small is false, otherwise the small one, and every call in this view passes true. -1 always
	 * gives the dice image, types 12 and 13 share one image, and any unlisted id returns -1.
	 */
	public static int getThumbnailResource(Context c, int gameType, boolean small) {
		boolean value = DeviceUtils.isLargeScreen(c) && !small;
		// game type ids, -1 being a random game type
		switch(gameType) {
		case 0 : {
			return value ? R.drawable.classic_sol_thumb : R.drawable.small_classic_sol_thumb;
		}
		case 1 : {
			return value ? R.drawable.classic_sol_thumb3 : R.drawable.small_classic_sol_thumb3;
		}
		case 2 : {
			return value ? R.drawable.spider_1_thumb : R.drawable.small_spider_1_thumb;
		}
		case 3 : {
			return value ? R.drawable.spider_2_thumb : R.drawable.small_spider_2_thumb;
		}
		case 4 : {
			return value ? R.drawable.spider_4_thumb : R.drawable.small_spider_4_thumb;
		}
		case 5 : {
			return value ? R.drawable.freecell_4_thumb : R.drawable.small_freecell_4_thumb;
		}
		case 6 : {
			return value ? R.drawable.freecell_3_thumb : R.drawable.small_freecell_3_thumb;
		}
		case 7 : {
			return value ? R.drawable.freecell_2_thumb : R.drawable.small_freecell_2_thumb;
		}
		case 8 : {
			return value ? R.drawable.pyramid_3_thumb : R.drawable.small_pyramid_3_thumb;
		}
		case 9 : {
			return value ? R.drawable.pyramid_2_thumb : R.drawable.small_pyramid_2_thumb;
		}
		case 10 : {
			return value ? R.drawable.canfield_thumb1 : R.drawable.small_canfield_thumb1;
		}
		case 11 : {
			return value ? R.drawable.canfield_thumb3 : R.drawable.small_canfield_thumb3;
		}
		case 12 :
		case 13 : {
			return value ? R.drawable.tripeaks_thumb : R.drawable.small_tripeaks_thumb;
		}
		case 14 : {
			return value ? R.drawable.kings_1_thumb : R.drawable.small_kings_1_thumb;
		}
		case 15 : {
			return value ? R.drawable.kings_3_thumb : R.drawable.small_kings_3_thumb;
		}
		case 16 : {
			return value ? R.drawable.gaps_thumb : R.drawable.small_gaps_thumb;
		}
		case 17 : {
			return value ? R.drawable.gaps_before_thumb : R.drawable.small_gaps_before_thumb;
		}
		case -1 : {
			return R.drawable.random_dice;
		}
		}

		return -1;
	}

	
	/**
	 * Shows only the largest whole unit, truncating: 45000 ms gives "45s", and 5400000 ms gives
	 * 5400 s, then 90 mn, then "1h"; there is no day unit, so 50 hours shows "50h".
	 */
	private static String formatElapsed(BattleGame game) {
		long elapsed = game.getMillisSinceLastAction()/1000;
		if(elapsed<60) {
			return elapsed+"s";
		}
		
		elapsed /= 60;
		
		if(elapsed<60) {
			return elapsed+"mn";
		}
		
		elapsed /= 60;
		
		return elapsed+"h";
	}

	@Override
	public void onRefresh() {
		BattleMenuPresenter presenter = presenterRef.get();
		
		if(presenter==null) {
			getSwipeContainer().setRefreshing(false);
			return;
		}
		
		if(!presenter.isIdle()) {
			getSwipeContainer().setRefreshing(false);
		}
		else {
			presenter.getBattle().resumeBattleGame();
		}
	}
	
	private SwipeRefreshLayout getSwipeContainer() {
		return (SwipeRefreshLayout)findViewById(R.id.swipeContainer);
	}

	/**
	 * Unlike the other callers of getSwipeContainer, checks for a missing swipe container before
	 * clearing the spinner.
	 */
	public final void stopRefreshing() {
		SwipeRefreshLayout refresh = getSwipeContainer();
		if(refresh!=null) {
			refresh.setRefreshing(false);
		}
	}
}
