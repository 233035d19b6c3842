/*
 * Builds score records: a GameScoreRecord from a SolitaireGameContext and a BattleScoreRecord from
 * a BattleGame. Each record stores the caller's maps by reference in revealed, counts and
 * increments. The inherited type field is set to SOLITAIRE_TYPE or BATTLE_TYPE, so readers can
 * tell the two kinds apart.
 */
package com.valtavik.solitaire.social;

import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.TriPeaksGameContext;

import java.util.Map;

public final class ScoreRecordFactory {

	/**
	 * Type code written to battle records; SOLITAIRE_TYPE below is the code for game records.
	 */
	public static int BATTLE_TYPE = 102;

	public static GameScoreRecord createScoreRecord(final String lid,
			final String playerId, final SolitaireGameContext gameContext,
			final Map<String, Boolean> flags,
			final Map<String, Integer> counts,
			final Map<String, Integer> detailCounts) {

		GameScoreRecord scoreRecord = new GameScoreRecord();
		scoreRecord.type = SOLITAIRE_TYPE;
		scoreRecord.gameType = gameContext.getType();
		scoreRecord.score = gameContext.getTotalScore();
		scoreRecord.playedAt = gameContext.getGameDuration();
		// For TriPeaks the moves field carries the best sequence instead of the move count.
		if (gameContext instanceof TriPeaksGameContext) {
			scoreRecord.moves = ((TriPeaksGameContext) gameContext)
					.getBestSequence();
		} else {
			scoreRecord.moves = gameContext.getNumMoves();
		}

		scoreRecord.undoCount = gameContext.getNumUndos();
		scoreRecord.stars = gameContext.getStars();
		scoreRecord.rules = gameContext.getGameRules();
		// The timeStamp field receives the retry count.
		scoreRecord.timeStamp = gameContext.getNumRetries();
		scoreRecord.playerId = playerId;
		// createScoreRecord sets completed to false on every record it builds.
		scoreRecord.completed = false;
		scoreRecord.revealed = flags;
		scoreRecord.counts = counts;
		scoreRecord.increments = detailCounts;
		scoreRecord.won = gameContext.isActuallyWinnable();
		scoreRecord.leaderboardId = lid;

		return scoreRecord;
	}

	public static BattleScoreRecord createBattleRecord(BattleGame game,
			final Map<String, Boolean> flags,
			final Map<String, Integer> counts,
			final Map<String, Integer> detailCounts) {
		BattleScoreRecord battleScoreRecord = new BattleScoreRecord();
		battleScoreRecord.type = BATTLE_TYPE;
		battleScoreRecord.revealed = flags;
		battleScoreRecord.counts = counts;
		battleScoreRecord.increments = detailCounts;
		battleScoreRecord.battleName = game.gameId;
		return battleScoreRecord;

	}

	public static int SOLITAIRE_TYPE = 101;

}
