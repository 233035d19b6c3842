/*
 * Panel showing one player's battle profile: points, login, total and head-to-head stats, recent
 * finished games, three preferred-opponent rows and per-game-type figures. attachController stores
 * the presenter weakly, shows the panel and fills it from the cached profile if one is found. A
 * pull-to-refresh asks the server for fresh details, and showPlayerDetails redraws everything and
 * stops the spinner. Clicks are routed by the string tag on the clicked view, and refresh hides
 * the panel and detaches the refresh listener.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleServerRequests;
import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.battlemode.model.BattlePlayerStats;
import com.valtavik.solitaire.battlemode.model.PreferredOpponent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

public class MultiPlayerDetailView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, BattleViewListener {
	/**
	 * Id of the layout view this class is bound to; find looks it up in an activity and returns
	 * null if it is absent.
	 */
	public final static int VIEW_ID = R.id.multiPlayerDetailPanel;

	/**
	 * Holds playerStats.id, not the display login. It is used to look up the cached profile and to
	 * build refresh requests.
	 */
	private String playerLogin;

	/**
	 * Null until attachController runs, so onRefresh and onClick expect the panel to be attached
	 * first.
	 */
	private WeakReference<BattleMenuPresenter> presenter;

	public MultiPlayerDetailView(Context context) {
		super(context);
	}

	public MultiPlayerDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiPlayerDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Four-argument RelativeLayout constructor, available from API 21 only.
	 */
	@TargetApi(21)
	public MultiPlayerDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public static final MultiPlayerDetailView find(Activity activity) {
		return (MultiPlayerDetailView) activity.findViewById(VIEW_ID);
	}

	@Override
	public final void attachController(BattleMenuPresenter presenter) {
		this.presenter = new WeakReference<BattleMenuPresenter>(presenter);
		setVisibility(VISIBLE);

		// Set again on every attach because refresh clears it when the panel is hidden.
		getSwipeContainer().setOnRefreshListener(this);
		BattleMenuPresenter.showAd(presenter);

		BattlePlayerStats playerStats = presenter.getBattle().getBattleState().findProfile(playerLogin);
		if (playerStats != null) {
			showPlayerDetails(presenter, playerStats);
		}
		((TextView) getTotalPanel().findViewById(R.id.multi_player_detail_stats_title)).setText(R.string.totalPanel);
		((TextView) getAgainstMePanel().findViewById(R.id.multi_player_detail_stats_title)).setText(R.string.againstMePanel);
	}

	private ViewGroup getTotalPanel() {
		return (ViewGroup) findViewById(R.id.multiPlayerDetailTotalPanel);
	}

	private ViewGroup getAgainstMePanel() {
		return (ViewGroup) findViewById(R.id.multiPlayerDetailAgainstMePanel);
	}

	@Override
	public void onRefresh() {
		BattleMenuPresenter presenter = this.presenter.get();
		// A server request is made only when the presenter is alive and idle and a player is
		// known. Otherwise the spinner is stopped at once so it does not spin with no request
		// behind it.
		if (presenter != null && presenter.isIdle() && playerLogin != null) {
			BattleServerRequests.getPlayerDetail(presenter.getBattle(), playerLogin);
		} else {
			getSwipeContainer().setRefreshing(false);
		}
	}

	private SwipeRefreshLayout getSwipeContainer() {
		return (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
	}

	/**
	 * A null-safe variant used when the swipe container may be absent from the layout.
	 */
	public final void stopRefreshing() {
		SwipeRefreshLayout swipeLayout = getSwipeContainer();
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
		}
	}

	@Override
	public final void refresh() {
		// Acts only while the panel is visible, so repeated calls after hiding do nothing.
		if (getVisibility() == VISIBLE) {
			if (presenter != null && presenter.get() != null) {
				BattleMenuPresenter.empty();
			}
			stopRefreshing();
			// Detaching the listener stops swipes on the hidden panel from sending requests until
			// attachController sets it again.
			getSwipeContainer().setOnRefreshListener(null);
			setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		BattleMenuPresenter presenter = this.presenter.get();
		if (presenter != null && presenter.isIdle()) {
			// Tags are "kind:field[:field]" strings set in showPlayerDetails and showOpponents; a
			// view with no tag, or with another prefix, is ignored.
			String value = (String) v.getTag();
			if (value != null && value.startsWith("Player:")) {
				if (presenter != null) {
					try {
						// For "Player:abc", split gives ["Player","abc"], so index 1 is the player
						// id; any exception is logged and the click dropped.
						presenter.onGameSelected(value.split(":")[1]);
					} catch (Exception e) {
						Log.e("LeaderboardView", "Cannot click on view " + value);
					}
				}
			} else {
				if (value != null && value.startsWith("Opponent:")) {
					if (presenter != null) {
						try {
							String[] values = value.split(":");
							// For "Opponent:42:bob", values is ["Opponent","42","bob"], giving the
							// id and then the login. A missing field throws an index exception,
							// which is caught and logged.
							presenter.onPlayerDetail(values[1], values[2]);
						} catch (Exception e) {
							Log.e("LeaderboardView", "Cannot click on view " + value);
						}
					}
				}
			}
		}
	}

	private ViewGroup getLastGamesPanel() {
		return (ViewGroup) findViewById(R.id.multiLastGamesPanel);
	}

	public final void showPlayerDetails(BattleMenuPresenter presenter, BattlePlayerStats playerStats) {
		// stop refreshing anyway
		getSwipeContainer().setRefreshing(false);
		// number of points
		int points = playerStats.challengePoints;
		// Stored so later attaches and refreshes target this player.
		playerLogin = playerStats.id;
		// set numbers
		((TextView) findViewById(R.id.multiPlayerPoints)).setText(points == 0 ? "-" : String.format("%d", points));
		// put back the player login
		((TextView) findViewById(R.id.multiPlayerLogin)).setText(playerStats.login);
		// TOTAL
		fillStatsPanel(R.id.multiPlayerDetailTotalPanel, R.string.totalPanel, playerStats.played, playerStats.won, playerStats.loss, playerStats.draw, playerStats.current);
		// text play against button
		((TextView) findViewById(R.id.PlayAgainstButtonText)).setText(getContext().getString(R.string.playAgainst, playerStats.login));

		// When the profile is the current player's own (id equals the battle code), the
		// head-to-head panel and play button are hidden. The total panel gets weight 2 to fill the
		// row on its own.
		if (presenter.getBattle().getBattleCode().equals(playerStats.id)) {
			getAgainstMePanel().setVisibility(GONE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getTotalPanel().getLayoutParams();
			layoutParams.weight = 2;
			getTotalPanel().setLayoutParams(layoutParams);
			findViewById(R.id.PlayAgainstButton).setVisibility(GONE);
		} else {
			// back to one
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getTotalPanel().getLayoutParams();
			// The weight is reset to 1 because the same view instance is reused for other players
			// after showing one's own profile.
			layoutParams.weight = 1;
			getTotalPanel().setLayoutParams(layoutParams);
			// Against me
			getAgainstMePanel().setVisibility(VISIBLE);
			fillStatsPanel(R.id.multiPlayerDetailAgainstMePanel, R.string.againstMePanel, playerStats.playedAgainstMe, playerStats.wonAgainstMe, playerStats.lossAgainstMe,
					playerStats.drawAgainstMe, playerStats.currentAgainstMe);
			findViewById(R.id.PlayAgainstButton).setVisibility(VISIBLE);
			// set enabled or disabled Play against
			if (playerStats.removed) {
				findViewById(R.id.PlayAgainstButton).setEnabled(false);
				findViewById(R.id.PlayAgainstButtonIcon).setEnabled(false);
			} else {
				findViewById(R.id.PlayAgainstButton).setOnClickListener(this);
				findViewById(R.id.PlayAgainstButton).setEnabled(true);
				findViewById(R.id.PlayAgainstButtonIcon).setEnabled(true);
				// The tag carries the id that onClick extracts and passes to onGameSelected.
				findViewById(R.id.PlayAgainstButton).setTag("Player:" + playerStats.id);
			}
		}
		// last games
		showLastGames(playerStats.lastFinished, getLastGamesPanel());
		// prefered opponent
		showOpponents(playerStats.preferredOpponents);
		// game types
		showGameTypes(playerStats);
	}

	/**
	 * A count of -1 shows as "-". Percentages are taken of played with no decimals: won 3 of
	 * played 4 gives "75%", played 0 gives "0 %" and played -1 gives "-- %".
	 */
	private void fillStatsPanel(int panelId, int headerId, int played, int won, int loss, int draw, int current) {
		ViewGroup panel = (ViewGroup) findViewById(panelId);
		((TextView) panel.findViewById(R.id.multi_player_detail_stats_title)).setText(headerId);
		((TextView) panel.findViewById(R.id.multi_player_detail_played_result)).setText(formatResult(played));
		((TextView) panel.findViewById(R.id.multi_player_detail_won_result)).setText(formatResult(won));
		((TextView) panel.findViewById(R.id.multi_player_detail_lost_result)).setText(formatResult(loss));
		((TextView) panel.findViewById(R.id.multi_player_detail_draw_result)).setText(formatResult(draw));
		((TextView) panel.findViewById(R.id.multi_player_detail_current_result)).setText(formatResult(current));
		((TextView) panel.findViewById(R.id.multi_player_detail_won_percent)).setText(formatPercent(won, played, 0));
		((TextView) panel.findViewById(R.id.multi_player_detail_lost_percent)).setText(formatPercent(loss, played, 0));
		((TextView) panel.findViewById(R.id.multi_player_detail_draw_percent)).setText(formatPercent(draw, played, 0));
	}

	private void showOpponents(List<PreferredOpponent> opponents) {
		// An empty list hides the whole opponents section.
		if (opponents.isEmpty()) {
			findViewById(R.id.multiPlayerDetailOpponentsPanel).setVisibility(GONE);
		} else {
			findViewById(R.id.multiPlayerDetailOpponentsPanel).setVisibility(VISIBLE);
			for (int i = 0; i < opponents.size(); i++) {
				PreferredOpponent opponent = opponents.get(i);
				ViewGroup row = getOpponentRow(i);
				ViewGroup opponentRow = getOpponentRow(i);
				opponentRow.setVisibility(VISIBLE);
				((TextView) row.findViewById(R.id.multi_player_detail_opp_login)).setText(opponent.login);
				row.findViewById(R.id.multi_player_detail_opp_login).setOnClickListener(this);
				row.findViewById(R.id.multi_player_detail_opp_login).setTag("Opponent:" + opponent.id + ":" + opponent.login);
				// The singular string is used for 0 or 1 games, the plural from 2 upward.
				String nbGamesStr = opponent.numGames < 2 ? getContext().getString(R.string.numGame, opponent.numGames) : getContext().getString(R.string.numGames, opponent.numGames);
				((TextView) row.findViewById(R.id.multi_player_detail_opp_numgames)).setText(nbGamesStr);
			}
			// hide unused rows
			for (int i = opponents.size(); i < 3; i++) {
				getOpponentRow(i).setVisibility(GONE);
			}
		}
	}

	private void showGameTypes(BattlePlayerStats playerStats) {
		ViewGroup typeRow = null;
		// Each index into gameTypeIds picks a fixed row, and an index with no row gives null and
		// is skipped. Indexes 13 and 15 share one row, so the later one's values overwrite it.
		for (int index = 0; index < playerStats.gameTypeIds.length; index++) {
			// get the row associated with the game type
			switch (index) {
				case 0:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesRandRow);
					break;
				case 1:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesClassic1Row);
					break;
				case 2:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesClassic3Row);
					break;
				case 3:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesSpider1Row);
					break;
				case 4:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesSpider2Row);
					break;
				case 5:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesSpider4Row);
					break;
				case 6:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesFreecell4Row);
					break;
				case 7:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesFreecell3Row);
					break;
				case 8:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesFreecell2Row);
					break;
				case 9:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesPyramid3cardsRow);
					break;
				case 10:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesPyramid2cardsRow);
					break;
				case 11:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesCanfield1cardRow);
					break;
				case 12:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesCanfield3cardsRow);
					break;
				case 13:
				case 15:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesKings1CardRow);
					break;
				case 16:
					typeRow = (ViewGroup) findViewById(R.id.multiPlayerDetailGameTypesKings3cardsRow);
					break;
				default:
					typeRow = null;
			}
			if (typeRow != null) {
				((TextView) (typeRow.findViewById(R.id.multi_player_detail_game_type_label))).setText(BattleMenuPresenter.gameTypeText(getContext(), index - 1));
				((TextView) (typeRow.findViewById(R.id.multi_player_detail_game_type_value))).setText(String.format("%d", playerStats.gameTypeIds[index]));
				// With legacy types the won figure is hidden. Otherwise it is gameTypeCounts over
				// gameTypeIds with at most one decimal: 1 of 3 gives "33.3%", 7 of 20 gives "35%".
				if (playerStats.legacyGameTypes) {
					typeRow.findViewById(R.id.multi_player_detail_game_type_won).setVisibility(GONE);
				} else {
					typeRow.findViewById(R.id.multi_player_detail_game_type_won).setVisibility(VISIBLE);
					((TextView) (typeRow.findViewById(R.id.multi_player_detail_game_type_won))).setText(formatPercent(playerStats.gameTypeCounts[index], playerStats.gameTypeIds[index], 1));
				}
			}
		}
	}

	/**
	 * Only three opponent rows exist; any other index returns null.
	 */
	private ViewGroup getOpponentRow(int index) {
		switch (index) {
			case 0:
				return (ViewGroup) findViewById(R.id.multiPlayerDetailOpponentsRow1);
			case 1:
				return (ViewGroup) findViewById(R.id.multiPlayerDetailOpponentsRow2);
			case 2:
				return (ViewGroup) findViewById(R.id.multiPlayerDetailOpponentsRow3);
			default:
				return null;
		}
	}

	/**
	 * -1 marks an unknown value and is shown as "-".
	 */
	private static String formatResult(int result) {
		if (result == -1) {
			return "-";
		}
		return String.format("%d", result);
	}

	/**
	 * Total -1 gives "-- %", and total 0 gives "0 %", which avoids dividing by zero. Otherwise
	 * grouping is off, trailing zeros are dropped and the default locale's decimal separator is
	 * used. For example, count 2 of total 3 with 0 decimals gives 66.67, which is rounded to
	 * "67%".
	 */
	private static String formatPercent(int count, int total, int numDecimals) {
		if (total == -1) {
			return "-- %";
		} else if (total == 0) {
			return "0 %";
		}
		double percent = ((double) count) * 100d / (double) total;
		DecimalFormat df = new DecimalFormat();
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(numDecimals);
		return df.format(percent) + "%";
	}

	/**
	 * Rebinds existing child rows, inflates rows that are missing and removes surplus ones, so the
	 * panel ends with exactly one child per game. For example, 5 children and 2 games rebind 2 and
	 * remove 3, while 2 children and 5 games rebind 2 and inflate 3.
	 */
	private void showLastGames(List<BattleGame> games, ViewGroup panel) {
		int count = 0;
		// With offset 0, every child of the panel is treated as a game row.
		int offset = 0;
		int childCount = panel.getChildCount() - offset;
		int numGames = games.size();
		int max = Math.min(childCount, numGames);
		// refresh existing
		while (count < max) {
			FrameLayout row = (FrameLayout) panel.getChildAt(count + offset);
			bindGameRow(games.get(count), row);
			count++;
		}
		if (numGames > count) {
			while (count < numGames) {
				// create
				BattleGame game = games.get(count);
				// Inflated without attaching, so the panel's layout params are applied and the row
				// is added once by addView below.
				FrameLayout row = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.multi_game, panel, false);
				bindGameRow(game, row);
				// add to the panel
				panel.addView(row);
				count++;
			}
		} else if (childCount > count) {
			while (count < childCount) {
				// remove unused views
				panel.removeViewAt(offset + max);
				count++;
			}
		}
	}

	private void bindGameRow(BattleGame game, FrameLayout row) {
		row.setTag("Game:" + game.gameId + ":finished");
		// This is the default background; only the won branch replaces it, so ties and losses keep
		// it.
		row.setBackgroundResource(R.drawable.multi_finished_game_back_selector);
		StringBuilder message = new StringBuilder();
		// Ties are checked before wins, so a tied game never takes the win branch. Within a win or
		// loss, RESOLVED and EXPIRED states get give-up messages and other states get the plain
		// result text.
		if (game.isTied()) {
			((ImageView) row.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.draw);
			// draw
			message.append(getContext().getString(R.string.multiDraw, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
		} else if (game.isWon()) {
			// won
			row.setBackgroundResource(R.drawable.multi_finished_win_game_back_selector);
			((ImageView) row.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.win);
			// win
			if (game.state == BattleGame.RESOLVED_STATE) {
				message.append(getContext().getString(R.string.multiOpponentGaveUp, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
			} else if (game.state == BattleGame.EXPIRED_STATE) {
				message.append(getContext().getString(R.string.multiOpponentGaveUpExpiredTime, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
			} else {
				message.append(getContext().getString(R.string.multiWinAgainst, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
			}
		} else {
			// loss
			((ImageView) row.findViewById(R.id.multiGameIcon)).setImageResource(R.drawable.loose);
			// loss
			if (game.state == BattleGame.RESOLVED_STATE) {
				message.append(getContext().getString(R.string.multiYouGaveUp, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
			} else if (game.state == BattleGame.EXPIRED_STATE) {
				message.append(getContext().getString(R.string.multiYouGaveUpExpiredTime, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
			} else {
				message.append(getContext().getString(R.string.multiLooseAgainst, game.getOpponentLogin(), game.getMyScore(), game.getOpponentScore()));
			}
		}
		// points
		int deltaPoints = game.getMyChallengePoints();
		// Positive deltas get an explicit plus: 12 gives "+12", -5 gives "-5" and 0 gives "0".
		String points = new StringBuilder(10).append(deltaPoints > 0 ? "+" : "").append(deltaPoints).toString();
		((TextView) row.findViewById(R.id.multiGamePoints)).setText(points);
		// Finished-game rows always hide the delay field and always show the game-type icon.
		row.findViewById(R.id.multiGameDelay).setVisibility(GONE);
		// fill text
		((TextView) row.findViewById(R.id.multiGameText)).setText(message);
		// the game type
		((ImageView) row.findViewById(R.id.multiGameSmallIcon)).setImageResource(MultiAccountView.getThumbnailResource(getContext(), game.gameType, true));
		row.findViewById(R.id.multiGameSmallIcon).setVisibility(VISIBLE);
		// no highlight
		row.setFocusable(false);
		row.setClickable(false);
	}
}
