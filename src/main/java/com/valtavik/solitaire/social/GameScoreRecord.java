package com.valtavik.solitaire.social;

import com.valtavik.library.common.social.ScoreRecord;
import com.valtavik.solitaire.model.SolitaireGameRules;

import java.util.Map;

/**
 * One solitaire game result filled by ScoreRecordFactory.createScoreRecord. There, timeStamp holds
 * retries and moves holds the TriPeaks best sequence.
 */
public final class GameScoreRecord extends ScoreRecord<Boolean, Integer> {


	public int gameType;
	public long score;
	public long playedAt;
	public int moves;
	public int stars;
	public int undoCount;
	public int timeStamp;
	public SolitaireGameRules rules;


	public String playerId;

	/**
	 * Does this game record is completed
	 */
	public boolean completed;

	/**
	 * Is this game winnable ?
	 */
	public boolean won;

	public Map<String, Integer> counts;

	/**
	 * the leaderboard game id
	 */
	public String leaderboardId;


}
