/*
 * Holds one battle game between two players as parsed from server JSON, seen from the local
 * player's side. fromJsonForPlayer builds it, fills the header through fillFromJson and sets side
 * by matching the local player id. updateRounds later merges per-round JSON into the rounds map.
 * The score, opponent and outcome getters pick first- or second-player fields by side, and the
 * score getters sum round results once any rounds are loaded.
 */
package com.valtavik.solitaire.battlemode.model;

import android.util.Log;

import com.valtavik.solitaire.battlemode.BattleFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BattleGame {
    public String gameId;
    public String player1Id;
    public String player1Login;
    public String player2Id;
    public String player2Login;

    /**
     * see int : FINISHED_STATE, EXPIRED_STATE, ARCHIVED_STATE
     */
    public int state;
    public long lastActionTime;
    public long delay;
    public int gameType;
    public String winnerId;
    public int score1;
    public int score2;
    public int challengePoints1;
    public int challengePoints2;
    public int challengePoints1Player;
    public int challengePoints2Player;
    public int lastRoundNum;
    public int side; // 1 = player is first player, 2 = player is second player
    /**
     * Keyed by round number and created only in fromJsonForPlayer; getRound, findRound,
     * getRoundCount, getLastRound and updateRounds expect it to exist.
     */
    private Map<Integer, BattleRound> rounds;

    private long lastSyncTime;

    public static int RESOLVED_STATE = 5;
    /**
     * Shares the value 5 with RESOLVED_STATE; isFinished treats every state from 5 up as finished.
     */
    public static int FINISHED_STATE = 5;
    public static int EXPIRED_STATE = 6;
    public static int ARCHIVED_STATE = 7;

    public BattleGame() {
	// -1 means no round has been stored yet, so getLastRound returns null until updateRounds
	// stores one.
	lastRoundNum = -1;
    }

    /**
     * playerId must be non-null. If it matches neither player id, side stays 0. JSON errors are
     * logged and give null.
     */
    public static BattleGame fromJsonForPlayer(JSONObject json, String playerId) {
	try {
	    if (json != null) {
		BattleGame game = new BattleGame();
		game.rounds = new HashMap<Integer, BattleRound>(4);
		game.fillFromJson(json);
		if (playerId.equals(game.player1Id)) {
		    game.side = 1;
		} else if (playerId.equals(game.player2Id)) {
		    game.side = 2;
		}
		return game;
	    }
	} catch (JSONException e) {
	    Log.e("BattleGame", "Cannot sync model : " + e.getMessage());
	}
	return null;
    }

    public final void fillFromJson(JSONObject json) throws JSONException {
	gameId = json.getString("id");
	// id, player1, login1, lastactionts, delay and gametype are required and throw JSONException
	// when absent; the other keys fall back to defaults.
	player1Id = parseOptional(json.getString("player1"));
	player1Login = parseOptional(json.getString("login1"));
	player2Id = parseOptional(json.optString("player2"));
	// login2 is required only when player2 parses to a non-null id.
	if (player2Id != null) {
	    player2Login = parseOptional(json.getString("login2"));
	}
	state = json.optInt("state", 0);
	lastActionTime = json.getLong("lastactionts");
	delay = json.getLong("delay");
	gameType = json.getInt("gametype");
	winnerId = parseOptional(json.optString("winner"));
	score1 = json.optInt("scoreP1", 0);
	score2 = json.optInt("scoreP2", 0);
	challengePoints1Player = json.optInt("challengepointsP1", 0);
	challengePoints2Player = json.optInt("challengepointsP2", 0);
	// Absent opponent challenge points are stored as -1 here, whereas updateGame keeps the
	// previous value in that case.
	challengePoints1 = json.optInt("challengepoints1", -1);
	challengePoints2 = json.optInt("challengepoints2", -1);
    }

    public final long getMillisSinceLastAction() {
	return System.currentTimeMillis() - lastActionTime;
    }

    public final void updateRounds(JSONArray rounds) throws JSONException {
	lastSyncTime = System.currentTimeMillis();
	BattleFragment.clearBattleMessageFor(gameId);

	int count = rounds.length();
	for (int i = 0; i < count; i++) {
	    JSONObject json = rounds.getJSONObject(i);
	    int roundNum = json.getInt("num");
	    // An existing round is refilled in place so the same object stays referenced; an unknown
	    // number gets a new round, and either way it is stored under its number.
	    BattleRound round = getRound(roundNum);
	    if (round != null) {
		round.fillFromJson(json, side);
	    } else {
		round = BattleRound.fromJson(json, side);
	    }
	    this.rounds.put(roundNum, round);
	    lastRoundNum = Math.max(lastRoundNum, roundNum); // data can be
							     // retrieved
							     // unordered in
							     // JSON array
	}
    }

    public final BattleRound getRound(int num) {
	return rounds.get(num);
    }

    public final BattleRound findRound(String id) {
	if (id == null) {
	    return null;
	}
	for (BattleRound round : rounds.values()) {
	    if (id.equals(round.roundId)) {
		return round;
	    }
	}
	return null;
    }

    public final int getRoundCount() {
	return rounds.size();
    }

    public final BattleRound getLastRound() {
	return rounds.get(lastRoundNum);
    }

    public static String parseOptional(String value) {
	// Maps a Java null and the literal text "null" to null; any other value, the empty string
	// included, is kept as it is.
	return value == null || "null".equals(value) ? null : value;
    }

    public final boolean isTied() {
	// A tie needs a finished state, no winner id and equal totals from getMyScore and
	// getOpponentScore.
	return isFinished() && winnerId == null && getMyScore() == getOpponentScore();
    }

    public final boolean isWaitingForMe() {
	// True for state 3 when this player is second and for state 4 when first; any other state, or
	// side 0, gives false.
	return state == 3 && side == 2
		|| state == 4 && side == 1;
    }

    public final boolean isFinished() {
	return state >= RESOLVED_STATE;
    }

    public final boolean isWon() {
	// Won means finished with a winner id that differs from the opponent's id.
	return isFinished() && winnerId != null && !winnerId.equals(getOpponentId());
    }

    public final String getOpponentId() {
	return side == 1 ? player2Id : player1Id;
    }

    public final String getOpponentLogin() {
	return side == 1 ? player2Login : player1Login;
    }

    public final int getMyScore() {
	// With no rounds loaded, the header score for this side is used. Otherwise the round results
	// are summed: myResult values 1, 0 and 1 give 2.
	if (rounds == null || rounds.isEmpty()) {
	    return side == 1 ? score1 : score2;
	}
	int score = 0;
	for (BattleRound round : rounds.values()) {
	    score += round.myResult;
	}
	return score;
    }

    public final int getOpponentScore() {
	if (rounds == null || rounds.isEmpty()) {
	    return side == 2 ? score1 : score2;
	}
	int score = 0;
	for (BattleRound round : rounds.values()) {
	    score += round.opponentResult;
	}
	return score;
    }

    public final int getMyChallengePoints() {
	return side == 1 ? challengePoints1Player : challengePoints2Player;
    }

    public final int getOpponentChallengePoints() {
	// Reads challengepoints1 when this player is second and challengepoints2 otherwise.
	return side == 2 ? challengePoints1 : challengePoints2;
    }

    public final long getMillisSinceSync() {
	return System.currentTimeMillis() - lastSyncTime;
    }
}
