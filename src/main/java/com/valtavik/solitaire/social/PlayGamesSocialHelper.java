/*
 * Turns finished solitaire games and duel (battle) games into Play Games leaderboard submissions
 * and achievement unlocks and increments, and keeps the local state in a GameScoreStore. A
 * finished game goes through processGameFinished, which decides the achievements, builds a record
 * through ScoreRecordFactory and hands it to sendGameFinished. A battle game takes the same path
 * through onBattleGameFinished and handleBattleGameFinished. When the player is not signed in, the
 * send step returns false and the record is queued with enqueue. Queued records come back later
 * through dispatchRecord. The same game is not sent twice because the last sent id is kept in the
 * string preferences "lastGameIdAdded" and "battleLastgame".
 */
package com.valtavik.solitaire.social;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valtavik.library.common.gdriveadapter.PlayServicesInfo;
import com.valtavik.library.common.gdriveadapter.SavedStore;
import com.valtavik.library.common.gdriveadapter.SyncRecord;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.battlemode.model.BattleRound;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.social.score.ScoreTags;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Map;

public final class PlayGamesSocialHelper extends PlayServicesInfo {

	private static final String TAG = "SolApiUTILS";

	public PlayGamesSocialHelper(AbstractSolitaireActivity activity) {
		super(activity);
	}

	@Override
	protected final SavedStore parseStore(byte data[]) {
		return new GameScoreStore(data);
	}

	@Override
	protected final SavedStore loadStore(SharedPreferences p, String kv) {
		return new GameScoreStore(p, kv);
	}

	public final GameScoreStore getScores() {
		return (GameScoreStore) super.getStore();
	}

	/**
	 * Does nothing when the player is not signed in. The intent is started only in the success
	 * callback, and any exception thrown while making the request is logged and not rethrown.
	 */
	public final void launchSettings(final Activity activity) {
		try {

			if (isSignedIn()) {
				this.playServices.getClient().b().a(new OnSuccessListener<Intent>() {

					@Override
					public void onSuccess(Intent intent) {
						// Request code of the settings screen
						activity.startActivityForResult(intent, 9996);
					}

				});
			}

		} catch (final Exception e) {
			Log.e(TAG, "Cannot launch settings intent", e);
		}
	}
	
    /**
     * Returns true only when the request was issued; the scores arrive later through onCompleter.
     * It returns false when the player is not signed in or the request threw.
     */
    public final boolean loadLeaderboardScores(OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>> onCompleter, String gameId, int which, int leaderboardSpan) {
		try {
			if (isSignedIn()) {
				this.playServices.getLeaderboards().loadTopScores(gameId, which, leaderboardSpan).a(onCompleter);
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot request Leaderboard Scores : " + e.getMessage(), e);
		}
		return false;
	}

    /**
     * Follows the same contract as loadLeaderboardScores: true means the request is pending and
     * onCompleter gets the result, false means nothing was sent.
     */
    public final boolean loadPlayerScore(OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>> onCompleter, String gameId, int timeSpan) {
		try {
			if (isSignedIn()) {
				this.playServices.getLeaderboards().loadPlayerScores(gameId, timeSpan).a(onCompleter);
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot request player Scores", e);
		}
		return false;
	}

    /**
     * Returns true whenever the player is signed in, even for a duplicate or a failed submission,
     * so callers queue the record only when this returns false.
     */
    private boolean sendGameFinished(GameScoreRecord gs) {
		Log.i(TAG, ">>> innerOnGameFinished (" + isSignedIn() + ")");
		if (isSignedIn()) {
			// Compares against the record's leaderboardId field, which is the value stored at the
			// end of this method.
			final String last = getActivity().getStringPref("lastGameIdAdded", null);
			if (last != null && last.equals(gs.leaderboardId)) {
				Log.i(TAG, ">>> Cannot send social data, same gameId : " + gs.leaderboardId);
				return true;
			}
			connect();
			final int gameType = gs.gameType;
			final long score = gs.score;
			final boolean playerWon = gs.completed;
			final long timeSpentInMillis = gs.playedAt;
			final long numMoves = gs.moves;
			final int stars = gs.stars;
			final String playerId = gs.playerId;
			final boolean won = gs.won;

			// The game type goes through getGameId first. A type outside 0 to 17 gives null here,
			// and that null is passed to submitScore inside the guarded block.
			final String lid = GameScoreStore.getLeaderboardId(GameScoreStore
					.getGameId(gameType));
			final String spid = GameScoreStore
					.getSpiderLeaderboardId(GameScoreStore.getGameId(gameType));

			try {
				Log.i(TAG, ">>> submitScore (numMoves : " + numMoves + ")");
				// Submission is guarded separately from the achievement steps below, so
				// achievements are still unlocked when score submission is not possible or throws.
				if (isClientReady() && isSignedIn() && this.canSubmitScores()) {
					this.playServices.getLeaderboards().submitScore(lid, score,
							ScoreTags.encode(timeSpentInMillis, numMoves,
									System.currentTimeMillis(), playerWon, stars,
									playerId, won));
					// Spider two- and four-suit games are also posted to a second board with the
					// same score and freshly encoded tags. For example, type 3 sends to both
					// boards, while type 2 sends to one.
					if (spid != null) {
						this.playServices.getLeaderboards().submitScore(spid, score,
								ScoreTags.encode(timeSpentInMillis, numMoves,
										System.currentTimeMillis(), playerWon,
										stars, playerId, won));
					}
					Log.i(TAG, ">>> score sumitted");
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot submit score", e);
			}

			for (String achievementId : gs.revealed.keySet()) {
				unlockAchievement(achievementId);
			}

			// Keys in counts are unlocked outright; their values are not used here.
			for (String achievementId : gs.counts.keySet()) {
				unlockAchievement(achievementId);
			}

			for (String achievementId : gs.increments.keySet()) {
				int numSteps = gs.increments.get(achievementId);
				incrementAchievement(achievementId, numSteps);
			}

			// Written after every submission attempt, so a game whose submission failed is still
			// marked as sent and is skipped if it finishes again.
			getActivity().putStringPref("lastGameIdAdded", gs.leaderboardId);
			return true;

		}
		return false;
	}

	public final void onBattleRoundFinished(String battleId, String gameId, SolitaireGameContext gc) {
		try {
			// The id combines the battle id and the game id, so a round never matches the last
			// solo game id, and the record is flagged as coming from a battle.
			processGameFinished(battleId + "_" + gameId, gc, true);
		} catch (Exception e) {
			Log.e(TAG, "onBattleRoundFinished ERROR", e);
		}
	}

	public final void onBattleGameFinished(BattleGame battleGame, boolean won) {
		try {
			// Checked before any achievement is computed, so a repeat call for the same battle
			// returns without building or queuing a record.
			final String last = getActivity().getStringPref("battleLastgame", null);
			if (last != null && last.equals(battleGame.gameId + "_Battle")) {
				Log.i(TAG, ">>> Cannot send social data, same gameId : " + battleGame.gameId + "_Battle");
				return;
			}

			final Map<String, Boolean> revealed = new HashMap<String, Boolean>();
			final Map<String, Integer> increments = new HashMap<String, Integer>();
			final Map<String, Integer> counts = new HashMap<String, Integer>();

			// The play achievement is always considered. The win achievement is added only for a
			// won battle. queueAchievement drops any that the store already reports as unlocked.
			queueAchievement(revealed, R.string.achievement_duel__jouer_une_partie);
			if (won) {
				queueAchievement(revealed, R.string.achievement_duel__gagner_une_partie);
			}

			// Sums are taken over every round. For example, rounds with 4, 5 and 3 stars give 12,
			// which reaches the 12-star threshold; the myResult values are summed the same way
			// against 14.
			int totalStars = 0;
			int totalDuelPlayed = 0;
			int roundCount = battleGame.getRoundCount();
			for (int i = 0; i < roundCount; i++) {
				BattleRound gameRound = battleGame.getRound(i);
				totalStars = totalStars + gameRound.myStars;
				totalDuelPlayed = totalDuelPlayed + gameRound.myResult;
			}

			if (totalStars >= 12) {
				queueAchievement(revealed, R.string.achievement_mode_duel__obtenir_au_moins_12__dans_une_partie);
			}
			if (totalDuelPlayed >= 14) {
				queueAchievement(revealed, R.string.achievement_mode_duel__marquer_au_moins_14_points_sur_une_partie);
			}
			BattleScoreRecord record = ScoreRecordFactory.createBattleRecord(battleGame, revealed, counts, increments);
			boolean handled = handleBattleGameFinished(record);
			if (!handled) {
				enqueue(record);
				// Flushing is attempted only when a services connection object exists; otherwise
				// the record waits in the queue.
				if (this.playServices != null) {
					flushQueue();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "onBattleGameFinished ERROR", e);
		}
	}

	public final void inviteFriendToDuel() {
		revealAchievement(getString(R.string.achievement_inviter_un_ami_au_mode_duel));
	}


	/**
	 * Unlocks and increments achievements only, with no leaderboard submission. As with
	 * sendGameFinished, it returns false only when the player is not signed in.
	 */
	private boolean handleBattleGameFinished(BattleScoreRecord bs) {
		Log.i(TAG, ">>> innerOnBattleGameFinished (" + isSignedIn() + ")");
		if (isSignedIn()) {
			final String last = getActivity().getStringPref("battleLastgame", null);
			if (last != null && last.equals(bs.battleName + "_Battle")) {
				Log.i(TAG, ">>> Cannot send social data, same gameId : " + bs.battleName + "_Battle");
				return true;
			}
			for (final String achievementId : bs.revealed.keySet()) {
				unlockAchievement(achievementId);
			}

			for (final String achievementId : bs.counts.keySet()) {
				unlockAchievement(achievementId);
			}

			for (final String achievementId : bs.increments.keySet()) {
				final int numSteps = bs.increments.get(achievementId);
				incrementAchievement(achievementId, numSteps);
			}
			getActivity().putStringPref("battleLastgame", bs.battleName + "_Battle");
			return true;

		}
		return false;
	}

	/**
	 * Does nothing for a game id equal to the last one sent. Losses still build a record with
	 * empty achievement maps, so their score is still submitted.
	 */
	private void processGameFinished(String gameId, SolitaireGameContext gc, boolean battle) {
		try {
			final String last = getActivity().getStringPref("lastGameIdAdded", null);
			if (last != null && last.equals(gameId)) {
				Log.i(TAG, ">>> Cannot send social data, same gameId : " + gameId);
				return;
			}

			// On a win with a positive total score, the stored score for this game type is cleared
			// before the new result is processed.
			if (gc.isWon()) {
				this.resetGameRecord(gc);
			}

			ensureSignedIn(getActivity());
			// If the client is neither ready nor waiting for sign-in, nothing is recorded or
			// queued for this game.
			if (isClientReady() || isAwaitingSignIn()) {
				final Map<String, Boolean> revealed = new HashMap<String, Boolean>();
				final Map<String, Integer> increments = new HashMap<String, Integer>();
				final Map<String, Integer> counts = new HashMap<String, Integer>();

				if (gc.isWon()) {
					int streak;
					try {
						// The streak comes from the stats helper for this game type. Any failure
						// counts as no streak, which turns off every streak achievement below.
						streak = ((AbstractSolitaireActivity) getActivity()).getStatsHelper().getCurrentStreak(gc.getType(), Boolean.valueOf(gc.isActuallyWinnable()));
					} catch (Exception e) {
						Log.e("ApiUtils", "Cannot get streak", e);
						streak = 0;
					}

					Log.i(TAG, ">>> Current streak : " + streak);

					if (gc.getStars() == 4) {
						queueAchievement(revealed, R.string.achievement_obtenir_);
					}

					// Each win adds one step to each of the general win-count achievements.
					// Three-star wins also add a step to the three-star counters.
					increments.put(getString(R.string.achievement_gagner_10_parties), 1);
					increments.put(getString(R.string.achievement_gagner_50_parties), 1);
					increments.put(getString(R.string.achievement_gagner_100_parties), 1);
					increments.put(getString(R.string.achievement_gagner_250_parties), 1);
					increments.put(getString(R.string.achievement_gagner_500_parties), 1);

					if (gc.getStars() == 3) {
						increments.put(getString(R.string.achievement_gagner_5_parties_), 1);
						increments.put(getString(R.string.achievement_gagner_10_parties_), 1);
						increments.put(getString(R.string.achievement_gagner_25_parties_), 1);
					}

					final int numMoves = gc.getNumMoves();
					// Integer division truncates the duration. For example, 119999 ms becomes 119
					// s, which passes the under-120 test.
					final long elapsedSeconds = (gc.getGameDuration() / 1000);

					// Only the first matching rule family applies. Other game families get only
					// the general win steps above.
					if (gc.getGameRules().isKlondike()) {
						if (streak >= 10) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_10_parties__la_suite__solitaire_classique);
						}

						if (streak >= 5) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_5_parties__la_suite__solitaire_classique);
						}

						if (streak >= 3) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_3_parties__la_suite__solitaire_classique);
						}

						if (numMoves < 100) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_en_moins_de_100_dplacements__solitaire_classique);
							increments.put(
									getString(R.string.achievement_gagner_10_parties_en_moins_de_100_dplacements__solitaire_classique),
									1);
							increments.put(
									getString(R.string.achievement_gagner_25_parties_en_moins_de_100_dplacements__solitaire_classique),
									1);
						}

						// The under-90 achievement is checked only inside this under-120 branch,
						// so a 100-second win adds the four time steps but not that achievement.
						if (elapsedSeconds < 120) {

							increments.put(
									getString(R.string.achievement_gagner_10_parties_en_moins_de_200__solitaire_classique),
									1);
							increments.put(
									getString(R.string.achievement_gagner_50_parties_en_moins_de_200__solitaire_classique),
									1);
							increments.put(
									getString(R.string.achievement_gagner_100_parties_en_moins_de_200__solitaire_classique),
									1);
							increments.put(
									getString(R.string.achievement_gagner_250_parties_en_moins_de_200__solitaire_classique),
									1);

							if (elapsedSeconds < 90) {
								queueAchievement(
										revealed,
										R.string.achievement_gagner_en_moins_de_130__solitaire_classique);
							}
						}
					} else if (gc.getGameRules().isFreeCell()) {
						if (streak >= 10) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_10_parties__la_suite__freecell);
						}

						if (streak >= 5) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_5_parties__la_suite__freecell);
						}

						if (streak >= 3) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_3_parties__la_suite__freecell);
						}

						if (numMoves < 100) {
							// This entry, and the Spider 10-streak entry, is put into revealed
							// directly and not through queueAchievement, so it is sent even if the
							// store already reports it as unlocked.
							revealed.put(
									getString(R.string.achievement_gagner_en_moins_de_100_dplacements__freecell),
									Boolean.TRUE);
							increments.put(
									getString(R.string.achievement_gagner_10_partie_en_moins_de_100_dplacements__freecell),
									1);
							increments.put(
									getString(R.string.achievement_gagner_25_partie_en_moins_de_100_dplacements__freecell),
									1);
						}

						if (elapsedSeconds < 180) {
							increments.put(
									getString(R.string.achievement_gagner_10_parties_en_moins_de_300__freecell),
									1);
							increments.put(
									getString(R.string.achievement_gagner_50_parties_en_moins_de_300__freecell),
									1);
							increments.put(
									getString(R.string.achievement_gagner_100_parties_en_moins_de_300__freecell),
									1);
							increments.put(
									getString(R.string.achievement_gagner_250_parties_en_moins_de_300__freecell),
									1);

							if (elapsedSeconds < 120) {
								queueAchievement(
										revealed,
										R.string.achievement_gagner_en_moins_de_200__freecell);
							}
						}

						if (numMoves < 80) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_en_moins_de_80_dplacements__freecell);
						}

						// Variant 7: FreeCell with 2 cells
						if (gc.getGameRules().getGameType() == 7) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_1_partie__freecell__2_cellules);
						}

						// Variant 6: FreeCell with 3 cells
						if (gc.getGameRules().getGameType() == 6) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_1_partie__freecell__3_cellules);
						}

						if (gc.getNumUndos() == 0) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_sans_retour_en_arrire__freecell);
						}
					} else if (gc.getGameRules().isSpider()) {
						if (streak >= 10) {
							revealed.put(
									getString(R.string.achievement_gagner_10_parties__la_suite__spider_solitaire),
									Boolean.TRUE);
						}

						if (streak >= 5) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_5_parties__la_suite__spider_solitaire);
						}

						if (streak >= 3) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_3_parties__la_suite__spider_solitaire);
						}

						if (numMoves < 150) {
							increments.put(
									getString(R.string.achievement_gagner_100_parties_en_moins_de_150_dplacements__spider_solitaire),
									1);
							increments.put(
									getString(R.string.achievement_gagner_50_parties_en_moins_de_150_dplacements__spider_solitaire),
									1);
						}

						if (numMoves < 100) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_en_moins_de_100_dplacements__spider_solitaire);
						}

						// The under-300 test and the two-suit under-360 test sit inside this
						// under-480 branch. A 400-second two-suit win therefore gets the time
						// steps but neither of those achievements.
						if (elapsedSeconds < 480) {
							increments.put(
									getString(R.string.achievement_gagner_10_parties_en_moins_de_800__spider_solitaire),
									1);
							increments.put(
									getString(R.string.achievement_gagner_50_parties_en_moins_de_800__spider_solitaire),
									1);
							increments.put(
									getString(R.string.achievement_gagner_100_parties_en_moins_de_800__spider_solitaire),
									1);
							increments.put(
									getString(R.string.achievement_gagner_250_parties_en_moins_de_800__spider_solitaire),
									1);
							if (elapsedSeconds < 300) {
								queueAchievement(
										revealed,
										R.string.achievement_gagner_en_moins_de_500__spider_solitaire);
							}
							// Variant 3: Spider with 2 suits
							if (elapsedSeconds < 360 && gc.getGameRules().getGameType() == 3) {
								queueAchievement(
										revealed,
										R.string.achievement_gagner_en_moins_de_600__spider_solitaire_2_couleurs);
							}
						}

						// Variant 4: Spider with 4 suits
						if (gc.getGameRules().getGameType() == 4) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_1_partie__spider_solitaire__4_couleurs);
						}

						// Type 2 is the only Spider type getGameId maps outside the two- and
						// four-suit games, so only types 3 and 4 qualify here.
						if (gc.getNumUndos() == 0
								&& gc.getGameRules().getGameType() != 2) {
							queueAchievement(
									revealed,
									R.string.achievement_gagner_sans_retour_en_arrire__spider_solitaire__2_couleurs);
						}
					}
				}

				final GameScoreRecord r = ScoreRecordFactory.createScoreRecord(gameId, "world", gc, revealed, counts, increments);
				// Here won records whether the game came from a battle round, not whether it was
				// won; that flag is what goes into the score tags.
				r.won = battle;
				boolean handled = sendGameFinished(r);
				if (!handled) {
					enqueue(r);
					if (this.playServices != null) {
						flushQueue();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "onGameFinished ERROR", e);
		}
	}

	/**
	 * Forgets the achievements (and best scores) kept on this device, so the next games send them
	 * again.
	 */
	public final void fixAchievements() {
		// The reset is saved immediately under this helper's key prefix, so it persists even if
		// the store is not saved again later.
		getScores().resetStore();
		getScores().save(getActivity().getPreferences(), getKeyPrefix());
	}

	public final void onGameFinished(String gameId, SolitaireGameContext gc) {
		// A null id is ignored up front, so the duplicate check in processGameFinished never
		// compares against null.
		if (gameId == null) {
			return;
		}
		try {
			processGameFinished(gameId, gc, false);

		} catch (Exception e) {
			Log.e(TAG, "onGameFinished ERROR", e);
		}
	}

	/**
	 * Both the store entry for the game id and its best score are cleared for the current game
	 * type. Any failure is logged only.
	 */
	public final void onForceFinish(SolitaireGameContext gc) {
		try {
			((GameScoreStore) this.getStore()).resetGame(GameScoreStore
					.getGameId(gc.getGameRules().getGameType()));
			((GameScoreStore) this.getStore()).clearGameScore(gc.getGameRules()
					.getGameType());
		} catch (Exception e) {
			Log.e(TAG, "onForceFinish ERROR", e);
		}
	}

    /**
     * Resolves the string resource to an achievement id and adds it only when the store does not
     * already report it as unlocked. This keeps achievements that are already unlocked from being
     * sent again on later games.
     */
    private void queueAchievement(Map<String, Boolean> revealed, int achId) {
		final String achievementId = getString(achId);
		if (!((GameScoreStore) super.getStore()).isUnlocked(achievementId)) {
			revealed.put(achievementId, Boolean.TRUE);
		}
	}

	private void resetGameRecord(SolitaireGameContext gc) {
		if (gc.getTotalScore() > 0) {
			final int type = gc.getGameRules().getGameType();
			((GameScoreStore) super.getStore()).clearGameScore(type);
		}
	}
	
	@Override
	protected final void dispatchRecord(SyncRecord record) {
		if (record.type == ScoreRecordFactory.SOLITAIRE_TYPE) {
			sendGameFinished((GameScoreRecord)record);
		} else if (record.type == ScoreRecordFactory.BATTLE_TYPE) {
			handleBattleGameFinished((BattleScoreRecord)record);
		}
		
	}
	
    @Override
	protected final String getKeyPrefix() {
		// This prefix is also the key passed to save in fixAchievements, so the store is persisted
		// under the same keys it is loaded from.
		return "com.valtavik.sol";
	}

}
