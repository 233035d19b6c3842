/*
 * Fills a battle-mode end-of-round table that compares the player's result with the opponent's,
 * row by row. updateResult() finds the round in the BattleFragment's battle state using the battle
 * game and round ids from the game controller, then writes each row through fillRow() with a
 * label, two values and two color resource ids. An opponent who has not played gets the unplayed
 * text and neutral colors, while the stars, the send-status icon and the points row follow the
 * same round data. init() has to be called to wire the go-out button, which returns to the battle
 * menu.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleFragment;
import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.battlemode.model.BattleRound;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.TriPeaksGameContext;

import java.lang.ref.WeakReference;

public class BattleEndPanel extends RelativeLayout implements View.OnClickListener {

	public static int battleEndPanelId = R.id.battleEndPanel;
	/**
	 * Set only when the context is a GameViewProvider; each method skips its work when get()
	 * returns null.
	 */
	private WeakReference<GameScreen> gameRef;
	
	public BattleEndPanel(Context context) {
		super(context);
		bindGame(context);
	}

	public BattleEndPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindGame(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BattleEndPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindGame(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BattleEndPanel(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
		bindGame(context);
	}
	
	private void bindGame(Context context){
		if (context instanceof GameViewProvider){
			gameRef = new WeakReference<>(((GameViewProvider)context).getGameView());
		}
	}
	
	public final void init(){		
		findViewById(R.id.GoOutButton).setOnClickListener(this);
	}
	
	/** Lookup the BattleEndPanel view from within an Activity */
	public static BattleEndPanel find(Activity activity){
		return (BattleEndPanel) activity.findViewById(BattleEndPanel.battleEndPanelId);
	}
	
	/**
	 * Tablet in landscape keeps the whole login; tablet or landscape alone keeps 13 characters; a
	 * phone in portrait keeps 8. For example a 15-character login keeps 8 characters on a portrait
	 * phone and 13 on a portrait tablet, and shorter logins stay whole because of Math.min.
	 */
	private CharSequence truncateName(String login){
		CharSequence result;
		if (DeviceUtils.isTablet(this.getContext()) && DeviceUtils.isLandscape(this.getContext())){
			result = login;
		}else
			result = login.substring(0, Math.min(DeviceUtils.isTablet(this.getContext())
					|| DeviceUtils.isLandscape(this.getContext()) ? 13 : 8, login.length()));
		return result;
	}
	
	/**
	 * The fragment must be a BattleFragment and the round must exist in its battle state, since
	 * both are used without checks. The retries row adds one to both sides so the first attempt
	 * counts: 0 retries displays 1. The moves row label switches to sequences from round.gameType.
	 */
	public final void updateResult(SolitaireGameContext gameContext){
		GameScreen game = gameRef.get();
		if (game != null){
			int neutralColor = R.color.MultiRoundTextColor;
			BattleFragment frm = (BattleFragment) game.getFragment();
			boolean myWin = gameContext.isWon();

			BattleGame battleGame = frm.getBattleState().getGame(game.getSolitaireGameCtrl().getBattleGameId());
			BattleRound round = battleGame.findRound(game.getSolitaireGameCtrl().getBattleRoundId());
			// The opponent counts as having played when the round's finished stage is above 2 or a
			// positive opponent time is stored; otherwise the opponent cells of the result, score,
			// time, moves, undo and retry rows show the unplayed text.
			boolean opponentPlayed = round.finished > 2 || round.opponentTime > 0;
			boolean opponentWin = round.opponentWin;
			
			// The score row shows round.myScore when positive, else the context total. Its colors
			// compare the shown score, and equal scores stay neutral.
			int shownScore = round.myScore > 0 ? round.myScore : gameContext.getTotalScore();
			int result = myWin?R.string.battleScoreResultWin:R.string.battleScoreResultGiveup;
			int opponentResult = R.string.battleScoreUnplayed;
			if (opponentPlayed){
				opponentResult = round.opponentWin?R.string.battleScoreResultWin:R.string.battleScoreResultGiveup;
			}
			
			TextView loginLabel = (TextView) findViewById(R.id.ownLogin);
			// The own name column shows the fragment's battle id, truncated the same way as the
			// opponent login.
			String login = frm.getBattleId();
			loginLabel.setText(truncateName(login));
			
			loginLabel = (TextView) findViewById(R.id.opponentLogin);
			login = battleGame.getOpponentLogin();
			loginLabel.setText(truncateName(login));
			
			//Battle Result
			this.fillRow(R.id.rowScoreResult, getContext().getText(R.string.battleScoreResult),
					getContext().getText(result), getContext().getText(opponentResult),
					myWin?R.color.MultiEndPanelOkColor:R.color.MultiEndPanelBadColor,
					opponentPlayed?(opponentWin?R.color.MultiEndPanelOkColor:R.color.MultiEndPanelBadColor):neutralColor);
			
			//Score
			this.fillRow(R.id.rowScoreScore, getContext().getText(R.string.battleScoreScore),
					String.format("%d", round.myScore > 0 ? round.myScore : gameContext.getTotalScore()),
							opponentPlayed?String.format("%d", round.opponentScore):getContext().getText(R.string.battleScoreUnplayed),
									opponentPlayed?( shownScore > round.opponentScore ? R.color.MultiEndPanelOkColor:(shownScore < round.opponentScore ? R.color.MultiEndPanelBadColor:neutralColor) ):neutralColor,
											opponentPlayed?( shownScore < round.opponentScore? R.color.MultiEndPanelOkColor:(shownScore > round.opponentScore ? R.color.MultiEndPanelBadColor:neutralColor) ):neutralColor);
			
			int movesVal = gameContext.getNumMoves();
			// TriPeaks shows its best sequence instead of the raw move count; the colors compare
			// the shown value.
			if (gameContext instanceof TriPeaksGameContext){
				movesVal = ((TriPeaksGameContext)gameContext).getBestSequence();
			}
			
			//Compute colors
			int timeColor;
			int timeOpponentColor;
			
			int movesColor;
			int movesOpponentColor;

			int undoColor;
			int undoOpponentColor;
			
			int retryColor;
			int retryOpponentColor;
			
			// Time, moves, undo and retry colors stay neutral unless the opponent played and at
			// least one side won; ties also stay neutral because the neutral defaults are only
			// overwritten on a strict difference.
			if (opponentPlayed && (myWin || opponentWin)){
					
				timeColor = neutralColor;
				timeOpponentColor = neutralColor;
				
				movesColor = neutralColor;
				movesOpponentColor = neutralColor;
				
				undoColor = neutralColor;
				undoOpponentColor = neutralColor;
				
				retryColor = neutralColor;
				retryOpponentColor = neutralColor;
				
				// If only one side won, all four stats color the winner ok and the loser bad
				// regardless of the numbers; when both won, the final branch compares each stat
				// separately.
				if (myWin && !opponentWin){
					timeColor = R.color.MultiEndPanelOkColor;
					retryColor = timeColor;
					undoColor = timeColor;
					movesColor = timeColor;
					
					timeOpponentColor = R.color.MultiEndPanelBadColor;
					retryOpponentColor = timeOpponentColor;
					undoOpponentColor = timeOpponentColor;
					movesOpponentColor = timeOpponentColor;
				}
				else if (!myWin && opponentWin){
					timeColor = R.color.MultiEndPanelBadColor;
					retryColor = timeColor;
					undoColor = timeColor;
					movesColor = timeColor;
					
					timeOpponentColor = R.color.MultiEndPanelOkColor;
					retryOpponentColor = timeOpponentColor;
					undoOpponentColor = timeOpponentColor;
					movesOpponentColor = timeOpponentColor;
				
				}else {
					//Detail computation
					if (gameContext.getGameDuration() > round.opponentTime){
						// A longer own duration is worse: 150 against the opponent's 120 colors
						// own time bad and the opponent's ok.
						timeColor = R.color.MultiEndPanelBadColor;
						timeOpponentColor = R.color.MultiEndPanelOkColor;
					} else if (gameContext.getGameDuration() < round.opponentTime){
						timeColor = R.color.MultiEndPanelOkColor;
						timeOpponentColor = R.color.MultiEndPanelBadColor;
					}
					
					// Fewer retries is better, counted before the +1 shown in the row.
					if (gameContext.getNumRetries() > round.opponentRetries){
						retryColor = R.color.MultiEndPanelBadColor;
						retryOpponentColor = R.color.MultiEndPanelOkColor;
					}else if (gameContext.getNumRetries() < round.opponentRetries){
						retryColor = R.color.MultiEndPanelOkColor;
						retryOpponentColor = R.color.MultiEndPanelBadColor;
					}
					
					// Fewer undos is better.
					if (gameContext.getNumUndos() > round.opponentUndos){
						undoColor = R.color.MultiEndPanelBadColor;
						undoOpponentColor = R.color.MultiEndPanelOkColor;
					}else if (gameContext.getNumUndos() < round.opponentUndos){
						undoColor = R.color.MultiEndPanelOkColor;
						undoOpponentColor = R.color.MultiEndPanelBadColor;
					}
					
					// Moves compare the other way for TriPeaks, where movesVal is the best
					// sequence and a higher value is better; for other games fewer moves is
					// better. This check uses the context's type, while the row label uses
					// round.gameType.
					if (SolitaireGameRules.isTriPeaks(gameContext.getType())){
						if (movesVal > round.opponentMoves){
							movesColor = R.color.MultiEndPanelOkColor;
							movesOpponentColor = R.color.MultiEndPanelBadColor;
						}else if (movesVal < round.opponentMoves){
							movesColor = R.color.MultiEndPanelBadColor;
							movesOpponentColor = R.color.MultiEndPanelOkColor;
						}
					}else {
						if (movesVal < round.opponentMoves){
							movesColor = R.color.MultiEndPanelOkColor;
							movesOpponentColor = R.color.MultiEndPanelBadColor;
						}else if (movesVal > round.opponentMoves){
							movesColor = R.color.MultiEndPanelBadColor;
							movesOpponentColor = R.color.MultiEndPanelOkColor;
						}	
					}

					
				}
			}else {
				timeColor = neutralColor;
				timeOpponentColor = neutralColor;
				
				movesColor = neutralColor;
				movesOpponentColor = neutralColor;
				
				undoColor = neutralColor;
				undoOpponentColor = neutralColor;
				
				retryColor = neutralColor;
				retryOpponentColor = neutralColor;
			}
			
			//Game Time
			this.fillRow(R.id.rowScoreTime, getContext().getText(R.string.battleScoreTime),
					IngameScoreView.formatDuration(gameContext.getGameDuration()),
							opponentPlayed?IngameScoreView.formatDuration(round.opponentTime):getContext().getText(R.string.battleScoreUnplayed),
									timeColor,
											timeOpponentColor);
			
			//Moves
			
			this.fillRow(R.id.rowScoreMoves, getContext().getText(SolitaireGameRules.isTriPeaks(round.gameType)?R.string.battleScoreSequences : R.string.battleScoreMoves),
					String.format("%d", movesVal),
					opponentPlayed?String.format("%d", round.opponentMoves):getContext().getText(R.string.battleScoreUnplayed),
									movesColor,
											movesOpponentColor);
			
			//Undos
			this.fillRow(R.id.rowScoreUndos, getContext().getText(R.string.battleScoreUndos),
					String.format("%d", gameContext.getNumUndos()),
							opponentPlayed?String.format("%d", round.opponentUndos):getContext().getText(R.string.battleScoreUnplayed),
									undoColor,
											undoOpponentColor);
			
			//Retries
			this.fillRow(R.id.rowScoreRetries, getContext().getText(R.string.battleScoreRetries),
					String.format("%d", gameContext.getNumRetries() + 1),
							opponentPlayed?String.format("%d", round.opponentRetries + 1/*Add original try*/):getContext().getText(R.string.battleScoreUnplayed),
									retryColor,
											retryOpponentColor);
			
			//Result
			boolean pending = false;
			// Results count as unsent when nothing is being sent and the context has not flagged
			// its data as sent.
			boolean unsentResults = frm.getSendingFor() == null && !gameContext.dataSent;
			game = gameRef.get();
			if (game != null){
				neutralColor = R.color.MultiRoundTextColor;
				battleGame = frm.getBattleState().getGame(game.getSolitaireGameCtrl().getBattleGameId());
				BattleRound resultRound = battleGame.findRound(game.getSolitaireGameCtrl().getBattleRoundId());
				boolean resultPlayed = resultRound.finished > 2 || resultRound.opponentTime > 0;
				// Pending means the opponent has played, the round is not finished (stage below 3)
				// and this round is the one being sent; the points row then shows "..." on both
				// sides.
				pending = resultPlayed && resultRound.finished < 3 && resultRound.roundId.equals(frm.getSendingFor());
				// Icon choice, first match wins: a spinner tinted with the neutral color while
				// this round is being sent, a close icon when results are unsent, a check once
				// dataSent is set; in any other case both icons keep their earlier state. A null
				// sending id never equals the round id.
				if (resultRound.roundId.equals(frm.getSendingFor())){
					
					this.findViewById(R.id.resultProgressIcon).setVisibility(View.VISIBLE);
					ProgressBar pb = (ProgressBar) this.findViewById(R.id.resultProgressIcon);
					pb.getIndeterminateDrawable().setColorFilter(CompatUtils.getColor(getContext(), neutralColor),
							PorterDuff.Mode.SRC_IN);
					this.findViewById(R.id.resultIcon).setVisibility(View.GONE);
				}else if (unsentResults){
					this.findViewById(R.id.resultProgressIcon).setVisibility(View.GONE);
					this.findViewById(R.id.resultIcon).setVisibility(View.VISIBLE);
					((ImageView)this.findViewById(R.id.resultIcon)).setImageResource(R.drawable.close);
				}else if (gameContext.dataSent){
					this.findViewById(R.id.resultProgressIcon).setVisibility(View.GONE);
					this.findViewById(R.id.resultIcon).setVisibility(View.VISIBLE);
					((ImageView)this.findViewById(R.id.resultIcon)).setImageResource(R.drawable.check);
				}
				// Points: "..." while pending, "-" before the round is finished, otherwise both
				// results, with the higher one ok, the lower bad and equal ones neutral; 3 against
				// 1 colors own ok and the opponent's bad.
				this.fillRow(R.id.rowScorePoints, "",
						pending ? "..." : resultRound.finished < 3? "-" : String.format("%d", resultRound.myResult),
								pending ? "..." : resultRound.finished < 3? "-" : String.format("%d", resultRound.opponentResult),
										resultRound.finished < 3 ? neutralColor: (resultRound.myResult != resultRound.opponentResult ? (resultRound.myResult > resultRound.opponentResult?R.color.MultiEndPanelOkColor:R.color.MultiEndPanelBadColor):neutralColor),
												resultRound.finished < 3 ? neutralColor: (resultRound.myResult != resultRound.opponentResult ? (resultRound.myResult < resultRound.opponentResult?R.color.MultiEndPanelOkColor:R.color.MultiEndPanelBadColor):neutralColor));

			}
			
			//Stars
			if (gameContext.isWon()){
				// A win shows four stars with the first stars-count filled: 2 gives stars 1 and 2
				// full and 3 and 4 empty, and any value above 3 fills all four.
				int stars = gameContext.getStars();
				this.findViewById(R.id.ownStar3).setVisibility(View.VISIBLE);
				this.findViewById(R.id.ownStar2).setVisibility(View.VISIBLE);
				this.findViewById(R.id.ownStar1).setVisibility(View.VISIBLE);
				this.findViewById(R.id.ownStar4).setVisibility(View.VISIBLE);
				
				if (stars > 0)
					((ImageView) this.findViewById(R.id.ownStar1)).setImageResource(R.drawable.full_star);
				else ((ImageView) this.findViewById(R.id.ownStar1)).setImageResource(R.drawable.empty_star);

				if (stars > 1)
					((ImageView) this.findViewById(R.id.ownStar2)).setImageResource(R.drawable.full_star);
				else ((ImageView) this.findViewById(R.id.ownStar2)).setImageResource(R.drawable.empty_star);

				if (stars > 2)
					((ImageView) this.findViewById(R.id.ownStar3)).setImageResource(R.drawable.full_star);
				else ((ImageView) this.findViewById(R.id.ownStar3)).setImageResource(R.drawable.empty_star);

				if (stars > 3)
					((ImageView) this.findViewById(R.id.ownStar4)).setImageResource(R.drawable.full_star);
				else ((ImageView) this.findViewById(R.id.ownStar4)).setImageResource(R.drawable.empty_star);

			}else {
				// A loss hides stars 1, 3 and 4 and reuses star 2 for the fail icon.
				this.findViewById(R.id.ownStar1).setVisibility(View.GONE);
				this.findViewById(R.id.ownStar3).setVisibility(View.GONE);
				this.findViewById(R.id.ownStar4).setVisibility(View.GONE);
				
				
				((ImageView)this.findViewById(R.id.ownStar2)).setImageResource(R.drawable.fail); 
			}
			
			// Opponent stars follow the same rules from round.opponentStars; an unplayed opponent
			// leaves the panel INVISIBLE, so it still takes its space.
			if (opponentPlayed){
				
				this.findViewById(R.id.opponentStarsPanel).setVisibility(View.VISIBLE);
				if (round.opponentWin){
					int stars = round.opponentStars;
					this.findViewById(R.id.opponentStar4).setVisibility(View.VISIBLE);
					this.findViewById(R.id.opponentStar3).setVisibility(View.VISIBLE);
					this.findViewById(R.id.opponentStar2).setVisibility(View.VISIBLE);
					this.findViewById(R.id.opponentStar1).setVisibility(View.VISIBLE);
					
					if (stars > 0)
						((ImageView) this.findViewById(R.id.opponentStar1)).setImageResource(R.drawable.full_star);
					else ((ImageView) this.findViewById(R.id.opponentStar1)).setImageResource(R.drawable.empty_star);

					if (stars > 1)
						((ImageView) this.findViewById(R.id.opponentStar2)).setImageResource(R.drawable.full_star);
					else ((ImageView) this.findViewById(R.id.opponentStar2)).setImageResource(R.drawable.empty_star);

					if (stars > 2)
						((ImageView) this.findViewById(R.id.opponentStar3)).setImageResource(R.drawable.full_star);
					else ((ImageView) this.findViewById(R.id.opponentStar3)).setImageResource(R.drawable.empty_star);

					if (stars > 3)
						((ImageView) this.findViewById(R.id.opponentStar4)).setImageResource(R.drawable.full_star);
					else ((ImageView) this.findViewById(R.id.opponentStar4)).setImageResource(R.drawable.empty_star);

				}else {
					this.findViewById(R.id.opponentStar1).setVisibility(View.GONE);
					this.findViewById(R.id.opponentStar3).setVisibility(View.GONE);
					this.findViewById(R.id.opponentStar4).setVisibility(View.GONE);

					((ImageView)this.findViewById(R.id.opponentStar2)).setImageResource(R.drawable.fail); 
				}
			}else this.findViewById(R.id.opponentStarsPanel).setVisibility(View.INVISIBLE);
			
			
			
		}
	}


	
	/**
	 * Writes one table row: the label view is optional and skipped when the row has none, while
	 * both score views are required; colors are resource ids resolved through CompatUtils.
	 */
	private void fillRow(int rowId, CharSequence text, CharSequence ownScore, CharSequence opponentScore, int ownColor, int opponentColor){
		TableRow row = (TableRow) this.findViewById(rowId);
		TextView label = ((TextView) row.findViewById(R.id.label));
		if (label != null) label.setText(text);
		
		TextView scoreLabel = ((TextView) row.findViewById(R.id.ownScore));
		scoreLabel.setTextColor(CompatUtils.getColor(getContext(), ownColor));
		scoreLabel.setText(ownScore);
		
		scoreLabel = ((TextView) row.findViewById(R.id.opponentScore));
		scoreLabel.setTextColor(CompatUtils.getColor(getContext(), opponentColor));
		scoreLabel.setText(opponentScore);

	}

	@Override
	public void onClick(View v) {
		GameScreen game = gameRef.get();
		if (game != null){
			// The go-out button goes back to the battle menu of the game's BattleFragment.
			if (v.getId() == R.id.GoOutButton){
				BattleFragment frm = (BattleFragment) game.getFragment();
				frm.showBattleMenu();
			}
		}
	}
}
