/*
 * Holds one round of a battle game: the deal data, the options both players share and each side's
 * result, filled from server JSON relative to the local player's side. toGameRules turns the
 * shared options and game type into a SolitaireGameRules. toCardPackage then uses those rules and
 * the deal data to build a seeded card package. Call toGameRules first, since toCardPackage reads
 * the rules' winnable flag and kind.
 */
package com.valtavik.solitaire.battlemode.model;

import android.util.Log;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.solitaire.model.CardDealer;
import com.valtavik.solitaire.model.KingSolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SpiderSolitaireCardPackage;

import org.json.JSONException;
import org.json.JSONObject;

public final class BattleRound {
    public String roundId;

    public String dealData;
    public int roundNum;

    public int finished;
    public int gameType;

    public String turnPlayerId;

    /**
     * Shared game options
     */
    public int numUndos;

    /**
     * Shared game options
     */
    public int numRetries;

    /**
     * Shared game options
     */
    public int maxPackFinished;

    /**
     * Shared game options
     */
    public boolean pyramidHidden;

    /**
     * Shared game options
     */
    public boolean canfieldShown;

    /**
     * Relative to the player's side
     */
    public int myScore;

    /**
     * Summed over rounds by BattleGame.getMyScore, as opponentResult is by getOpponentScore.
     */
    public int myResult;

    public long myTime;

    public int myMoves;

    public boolean myWin;

    /**
     * Player performance during this round
     */
    public int myUndos;

    /**
     * Player performance during this round
     */
    public int myRetries;

    /**
     * Player performance during this round
     */
    public int myStars;

    /**
     * Relative to the opponent's side
     */
    public int opponentScore;
    public int opponentResult;

    public long opponentTime;

    public int opponentMoves;

    public boolean opponentWin;

    /**
     * Opponent performance during this round
     */
    public int opponentUndos;

    /**
     * Opponent performance during this round
     */
    public int opponentRetries;

    /**
     * Opponent performance during this round
     */
    public int opponentStars;

    public BattleRound() {
    }

    /**
     * A JSONException is logged and gives null, and a null json also gives null.
     */
    public static BattleRound fromJson(JSONObject json, int side) {
	try {
	    if (json != null) {
		BattleRound round = new BattleRound();
		round.fillFromJson(json, side);
		return round;
	    }
	} catch (JSONException e) {
	    Log.e("BattleGame", "Cannot sync model : " + e.getMessage());
	}
	return null;
    }

    public final void fillFromJson(JSONObject json, int side) throws JSONException {
	// id, data, num, finished, gametype, numUndos, maxPackFinished and each side's score, result,
	// time, nummove and win are required; a missing one throws JSONException. Optional keys
	// default to 2 retries, pyramid not hidden and canfield shown.
	roundId = json.getString("id");
	dealData = BattleGame.parseOptional(json.getString("data"));
	roundNum = json.getInt("num");
	finished = json.getInt("finished");
	gameType = json.getInt("gametype");
	numUndos = json.getInt("numUndos");
	numRetries = json.optInt("numRetries", 2);
	maxPackFinished = json.getInt("maxPackFinished");
	// A missing or JSON-null playeridturn gives a null turn player.
	turnPlayerId = BattleGame.parseOptional(json.optString("playeridturn", null));
	pyramidHidden = json.optInt("pyramidHidden", 0) == 1;
	canfieldShown = json.optInt("canfieldShow", 1) == 1;

	// Side 1 maps the 1-suffixed keys to the my fields and the 2-suffixed keys to the opponent
	// fields. Any other side, 0 included, takes the second-player view.
	if (side == 1) {
	    // Data from P1 point of view

	    myScore = json.getInt("score1");
	    myResult = json.getInt("result1");
	    myTime = json.getLong("time1");
	    myMoves = json.getInt("nummove1");
	    myWin = json.getInt("win1") == 1;
	    myUndos = json.optInt("numundos1", 0);
	    myRetries = json.optInt("numretries1", 0);
	    myStars = json.optInt("stars1", 0);

	    opponentScore = json.getInt("score2");
	    opponentResult = json.getInt("result2");
	    opponentTime = json.getLong("time2");
	    opponentMoves = json.getInt("nummove2");
	    opponentWin = json.getInt("win2") == 1;
	    opponentUndos = json.optInt("numundos2", 0);
	    opponentRetries = json.optInt("numretries2", 0);
	    opponentStars = json.optInt("stars2", 0);
	} else {
	    // Data from P2 point of view

	    myScore = json.getInt("score2");
	    myResult = json.getInt("result2");
	    myTime = json.getLong("time2");
	    myMoves = json.getInt("nummove2");
	    myWin = json.getInt("win2") == 1;
	    myUndos = json.optInt("numundos2", 0);
	    myRetries = json.optInt("numretries2", 0);
	    myStars = json.optInt("stars2", 0);

	    opponentScore = json.getInt("score1");
	    opponentResult = json.getInt("result1");
	    opponentTime = json.getLong("time1");
	    opponentMoves = json.getInt("nummove1");
	    opponentWin = json.getInt("win1") == 1;
	    opponentUndos = json.optInt("numundos1", 0);
	    opponentRetries = json.optInt("numretries1", 0);
	    opponentStars = json.optInt("stars1", 0);
	}
    }

    public final boolean isTurnOf(String playerId) {
	// True only while finished is below 3 and the given non-null id holds the turn.
	return finished < 3 && playerId.equals(turnPlayerId);
    }

    public final SolitaireGameRules toGameRules() {
	// Inject shared rules
	SolitaireGameRules rules = new SolitaireGameRules(gameType);
	rules.setMaxPackFinished(maxPackFinished);
	rules.setNumUndos(numUndos);
	// The round's retry count is used only when AdsManager.hasAds() is true; otherwise -1 is
	// passed.
	rules.setNumAllowedRetries(AdsManager.hasAds() ? numRetries : -1);
	rules.setHidePyramidBlockedCards(pyramidHidden);
	// canfieldShown is inverted because the setter takes a hide flag.
	rules.setCanfieldHideStock(!canfieldShown);

	// Game type specific options
	if (gameType == 0) {
	    rules.setNumOpenCards(1);
	} else if (gameType == 1) {
	    rules.setNumOpenCards(3);
	} else if (gameType == 2) {
	    rules.setSpiderNumSuits(1);
	} else if (gameType == 3) {
	    rules.setSpiderNumSuits(2);
	} else if (gameType == 4) {
	    rules.setSpiderNumSuits(4);
	} else if (gameType == 5) {
	    rules.setNumFreeCells(4);
	} else if (gameType == 7) {
	    rules.setNumFreeCells(2);
	} else if (gameType == 6) {
	    rules.setNumFreeCells(3);
	} else if (gameType == 8) {
	    rules.setNumPyramidOpen(3);
	} else if (gameType == 9) {
	    rules.setNumPyramidOpen(2);
	} else if (gameType == 11) {
	    rules.setNumOpenCards(3);
	} else if (gameType == 10) {
	    rules.setNumOpenCards(1);
	} else if (gameType == 15) {
	    rules.setNumOpenCards(3);
	} else if (gameType == 14) {
	    rules.setNumOpenCards(1);
	} else if (gameType == 17) {
	    rules.setGapsAutoPlaceTwos(true);
	}

	// Dotted deal data carries the winnable seeds
	if (dealData.contains(".") && gameType < 2) {
	    rules.setWinnable(true);
	}

	return rules;
    }

    public final SolitaireCardPackage toCardPackage(SolitaireGameRules rules) {
	// Init package according to rules type
	SolitaireCardPackage pkg = null;
	// Spider and kings rules get their own package classes, and every other kind uses the base
	// package.
	if (rules.isSpider()) {
	    pkg = new SpiderSolitaireCardPackage();
	} else if (rules.isKings()) {
	    pkg = new KingSolitaireCardPackage();
	} else {
	    pkg = new SolitaireCardPackage();
	}

	// Initialize all seeds
	long gameSeed;
	long cardSeed;
	long cardWinnableIndex;
	// Dotted data holds three numbers: "12.34.5" becomes "12_34_5" and splits into game seed 12,
	// card seed 34 and winnable index 5. Plain data such as "42" is only the game seed, with -1
	// for the other two. Any other form throws from parseLong or the array index.
	if (dealData.contains(".")) {
	    String data = dealData.replace('.', '_');
	    String[] dataInfos = data.split("_");
	    gameSeed = Long.parseLong(dataInfos[0]);
	    cardSeed = Long.parseLong(dataInfos[1]);
	    cardWinnableIndex = Long.parseLong(dataInfos[2]);
	} else {
	    gameSeed = Long.parseLong(dealData);
	    cardSeed = -1;
	    cardWinnableIndex = -1;

	}

	pkg.resetDeck();
	pkg.setCardSeed(gameSeed);
	// Initialize card package
	if (cardSeed != -1 && rules.isWinnable()) {
	    pkg.setCardWinnableSeed(cardSeed);
	    pkg.setCardWinnableIndex(cardWinnableIndex);

	    // Deal a winnable game
	    CardDealer.deal(pkg);
	} else {
	    // Simply shuffle deck
	    pkg.shuffleDeck();
	}

	return pkg;
    }
}
