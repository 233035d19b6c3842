/*
 * Caches the signed-in player's battle state: games by id, three id lists (finished, waiting for
 * this player, waiting for the opponent), player lists, notices and one profile. Server JSON
 * reaches it through the set methods, through syncFromJson for the game lists and through
 * updateGame for one game's rounds and header. setIdentity should come before syncFromJson,
 * because new games take their side from the stored player id. After each sync or update, the two
 * waiting lists are re-sorted by a lazily built comparator that reads the games map.
 */
package com.valtavik.solitaire.battlemode.model;

import android.util.Log;

import com.valtavik.solitaire.battlemode.BattleFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BattleLobby {
    /**
     * Grows with every game seen by syncFromJson and is emptied only by reset, so a game whose id
     * leaves the lists stays cached.
     */
    private Map<String, BattleGame> gamesById;
    private String playerId;
    private String login;
    private int level;
    private int rank;

    public List<String> finishedGameIds;
    public List<String> waitingForMeIds;
    public List<String> waitingForOppIds;

    private List<BattlePlayer> challengeEntries;
    private List<BattleNotification> notices;
    private List<BattlePlayer> friends;
    private List<BattlePlayer> pendingEntries;
    private List<BattlePlayer> bestScores;
    private BattlePlayerStats profile;

    private long lastSyncTime;
    private long lastScoresSyncTime;
    /**
     * -1 until setCurrentRoundNo is called, and again after reset.
     */
    private int currentRoundNo = -1;
    private GameOrderComparator orderComparator;

    public BattleLobby() {
	gamesById = new HashMap<String, BattleGame>(10);
	finishedGameIds = new ArrayList<String>(5);
	waitingForMeIds = new ArrayList<String>(5);
	waitingForOppIds = new ArrayList<String>(5);
	challengeEntries = new ArrayList<BattlePlayer>(5);
	notices = new ArrayList<BattleNotification>(5);
	friends = new ArrayList<BattlePlayer>(20);
	pendingEntries = new ArrayList<BattlePlayer>(20);
	bestScores = new ArrayList<BattlePlayer>(20);
    }

    public final void setIdentity(String login, String playerId) {
	this.login = login;
	this.playerId = playerId;
    }

    public final void setLevel(int value) {
	// Negative values are ignored and keep the previous level, though reset sets -1 directly.
	level = value >= 0 ? value : level;
    }

    public final void setRank(int value) {
	rank = value >= 0 ? value : rank;
    }

    public final int getRank() {
	return rank;
    }

    public final String getLogin() {
	return login;
    }

    public final int getLevel() {
	return level;
    }

    public final String getPlayerId() {
	return playerId;
    }

    public final void setChallengeEntries(JSONArray array) {
	// The list is cleared before the null check, so a null array empties it. setPendingEntries,
	// setFriends and setBestScores instead keep their old entries on null.
	challengeEntries.clear();
	if (array != null) {
	    int count = array.length();
	    JSONObject json;
	    BattlePlayer player;
	    for (int i = 0; i < count; ++i) {
		// Entries that fail to parse or give null are logged or skipped; the rest keep array
		// order.
		try {
		    json = array.getJSONObject(i);
		    player = BattlePlayer.fromJson(json);
		    if (player != null) {
			challengeEntries.add(player);
		    }
		} catch (Exception e) {
		    Log.e("BattleMode", i + ". Error : " + e.getMessage());
		}
	    }
	}
    }

    public final List<BattlePlayer> getChallengeEntries() {
	return challengeEntries;
    }

    public final void clearChallengeEntries() {
	challengeEntries.clear();
    }

    public final void resetChallengeEntries() {
	if ( challengeEntries != null ) {
	    challengeEntries.clear();
	}
    }

    public final List<BattlePlayer> getPendingEntries() {
	return pendingEntries;
    }

    public final void setPendingEntries(JSONArray array) {
	if (array != null) {
	    pendingEntries.clear();
	    int count = array.length();
	    JSONObject json;
	    BattlePlayer player;
	    for (int i = 0; i < count; ++i) {
		try {
		    json = array.getJSONObject(i);
		    player = BattlePlayer.fromJson(json);
		    if (player != null) {
			pendingEntries.add(player);
		    }
		} catch (Exception e) {
		    Log.e("BattleMode", i + ". Error : " + e.getMessage());
		}
	    }
	}
    }

    public final List<BattlePlayer> getFriends() {
	return friends;
    }

    public final long getMillisSinceSync() {
	return System.currentTimeMillis() - lastSyncTime;
    }

    public final long getMillisSinceScoresSync() {
	return System.currentTimeMillis() - lastScoresSyncTime;
    }

    public final BattleNotification findNotice(String targetId) {
	if (targetId == null) {
	    return null;
	}
	for (BattleNotification notice : notices) {
	    if (targetId.equals(notice.targetId)) {
		return notice;
	    }
	}
	return null;
    }

    public final void setNotices(JSONArray array) {
	notices.clear();
	if (array != null) {
	    BattleNotification notice;
	    int count = array.length();
	    JSONObject json;
	    for (int i = 0; i < count; ++i) {
		try {
		    json = array.getJSONObject(i);
		    notice = BattleNotification.fromJson(json);
		    if (notice != null) {
			notices.add(notice);
		    }
		} catch (Exception e) {
		    Log.e("BattleMode", i + ". Error : " + e.getMessage());
		}
	    }
	}
    }

    public final BattleNotification getFirstNotice() {
	// Notices keep server order, so this is the first array element that parsed.
	return notices.isEmpty() ? null : notices.get(0);
    }

    public final int getCurrentRoundNo() {
	return currentRoundNo;
    }

    public final void setCurrentRoundNo(int roundNo) {
	currentRoundNo = roundNo;
    }

    public final BattleGame getGame(String gameId) {
	return gamesById.get(gameId);
    }

    public final void setBestScores(JSONArray array) {
	if (array != null) {
	    // The scores sync time is stamped only when an array arrives, so getMillisSinceScoresSync
	    // keeps growing across null calls.
	    lastScoresSyncTime = System.currentTimeMillis();
	    bestScores.clear();
	    int count = array.length();
	    JSONObject json;
	    BattlePlayer player;
	    for (int i = 0; i < count; ++i) {
		try {
		    json = array.getJSONObject(i);
		    player = BattlePlayer.fromJson(json);
		    if (player != null) {
			bestScores.add(player);
		    }
		} catch (Exception e) {
		    Log.e("BattleMode", i + ". Error syncBestScores : " + e.getMessage());
		}
	    }
	}
    }

    public final List<BattlePlayer> getBestScores() {
	return bestScores;
    }

    public final BattlePlayerStats findProfile(String id) {
	if (id == null) {
	    return null;
	}
	// Only one profile is cached; a lookup for any other id returns null.
	if (profile != null && profile.id.equals(id)) {
	    return profile;
	}
	return null;
    }

    public final BattlePlayerStats createProfile(String id, String login) {
	// Builds a placeholder profile with every counter at -1 and 16-slot type arrays of zeros, and
	// caches it in place of any previous profile.
	BattlePlayerStats profile = new BattlePlayerStats();
	profile.id = id;
	profile.login = login;
	profile.played = -1;
	profile.won = -1;
	profile.loss = -1;
	profile.draw = -1;
	profile.current = -1;
	profile.playedAgainstMe = -1;
	profile.wonAgainstMe = -1;
	profile.lossAgainstMe = -1;
	profile.drawAgainstMe = -1;
	profile.currentAgainstMe = -1;
	profile.gameTypeIds = new int[16];
	Arrays.fill(profile.gameTypeIds, 0);
	profile.gameTypeCounts = new int[16];
	Arrays.fill(profile.gameTypeCounts, 0);
	profile.lastFinished = new ArrayList<>(0);
	profile.preferredOpponents = new ArrayList<>(0);
	this.profile = profile;
	return this.profile;
    }

    public final void setProfile(JSONObject json) {
	// Replaces the cached profile with whatever fromJson2 returns.
	profile = BattlePlayerStats.fromJson2(json);
    }

    public final void setFriends(JSONArray array) {
	if (array != null) {
	    friends.clear();
	    int count = array.length();
	    JSONObject json;
	    BattlePlayer player;
	    for (int i = 0; i < count; ++i) {
		try {
		    json = array.getJSONObject(i);
		    player = BattlePlayer.fromJson(json);
		    if (player != null) {
			friends.add(player);
		    }
		} catch (Exception e) {
		    Log.e("BattleMode", i + ". Error Sync friends : " + e.getMessage());
		}
	    }
	}
    }

    public final boolean isFriend(String id) {
	if (id == null) {
	    return false;
	}
	for (BattlePlayer player : friends) {
	    if (id.equals(player.id)) {
		return true;
	    }
	}
	return false;
    }

    public final void syncFromJson(JSONObject header) {
	// Parse list from app server data
	fillIdList(header.optJSONArray("finished"), finishedGameIds);
	// Each list is rebuilt from scratch. The finished list keeps server order, while the two
	// waiting lists are sorted afterwards.
	fillIdList(header.optJSONArray("waitforme"), waitingForMeIds);
	fillIdList(header.optJSONArray("waitforopp"), waitingForOppIds);
	lastSyncTime = System.currentTimeMillis();
	BattleFragment.clearBattleMessage();

	sortWaitingLists();
    }

    private void fillIdList(JSONArray array, List<String> ids) {
	ids.clear();
	if (array != null) {
	    BattleGame game;
	    int count = array.length();
	    for (int i = 0; i < count; ++i) {
		try {
		    // A known game is refreshed in place, keeping its side and loaded rounds; a new one is
		    // built for the current player id. A game that fails to parse is logged and left out
		    // of the list.
		    game = getGame(array.getJSONObject(i).getString("id"));
		    if (game != null) {
			// Already in cache, override
			game.fillFromJson(array.getJSONObject(i));
		    } else {
			// New game
			game = BattleGame.fromJsonForPlayer(array.getJSONObject(i), playerId);
		    }
		    if (game != null) {
			ids.add(game.gameId);
			gamesById.put(game.gameId, game);
		    }
		} catch (Exception e) {
		    Log.e("BattleMode", i + ". Error : " + e.getMessage());
		}
	    }
	}
    }

    public final void updateGame(String gameId, JSONObject gameHeader, JSONArray rounds) throws JSONException {
	BattleGame game = getGame(gameId);
	if (game != null) {
	    // Ask to add computed rounds
	    game.updateRounds(rounds);

	    // Override with updated game
	    try {
		// Header fields are copied one by one. A missing required key stops the copy, keeps the
		// fields already set and logs the error.
		game.state = gameHeader.optInt("state", 0);
		game.lastActionTime = gameHeader.getLong("lastactionts");
		game.delay = gameHeader.getLong("delay");
		game.winnerId = BattleGame.parseOptional(gameHeader.optString("winner"));
		game.score1 = gameHeader.optInt("scoreP1", 0);
		game.score2 = gameHeader.optInt("scoreP2", 0);
		game.challengePoints1Player = gameHeader.optInt("challengepointsP1", 0);
		game.challengePoints2Player = gameHeader.optInt("challengepointsP2", 0);

		// Unlike fillFromJson, absent opponent challenge points (-1) keep the stored value.
		int challengePoints1 = gameHeader.optInt("challengepoints1", -1);
		if (challengePoints1 != -1) {
		    game.challengePoints1 = challengePoints1;
		}
		int challengePoints2 = gameHeader.optInt("challengepoints2", -1);
		if (challengePoints2 != -1) {
		    game.challengePoints2 = challengePoints2;
		}
	    } catch (Exception e) {
		Log.e("BattleMode", "CAnnot sync lazy game ", e);
	    }
	}

	// Refresh attach or detach from list if needed
	int newState = game != null ? game.state : -1;
	// An unknown game id gives -1 and skips list maintenance, leaving only the re-sort.
	if (newState != -1) {
	    game.state = newState;
	    // From ARCHIVED_STATE (7) up, the id leaves whichever waiting list holds it and goes to
	    // the front of the finished list if it is not already there. States 5 and 6 stay in their
	    // waiting list.
	    if (newState >= BattleGame.ARCHIVED_STATE) {
		// Game leaved list
	    	if (waitingForMeIds.contains(gameId)) {
		    waitingForMeIds.remove(gameId);
	    	} else if (waitingForOppIds.contains(gameId)) {
		    waitingForOppIds.remove(gameId);
	    	}
	    	if (!finishedGameIds.contains(gameId)) {
	    		finishedGameIds.add(0, gameId);
	    	}
	    } else if (waitingForMeIds.contains(gameId) && !game.isWaitingForMe()) {
		waitingForMeIds.remove(gameId);
		if (!waitingForOppIds.contains(gameId)) {
		    waitingForOppIds.add(0, gameId);
		}
	    } else if (waitingForOppIds.contains(gameId) && game.isWaitingForMe()) { 
		waitingForOppIds.remove(gameId);
		if (!waitingForMeIds.contains(gameId)) { 
		    waitingForMeIds.add(0, gameId);
		}
	    }
	}
	// This sort overrides the front insertions made in the waiting lists above.
	sortWaitingLists();
    }

    public final void reset() {
	notices.clear();
	challengeEntries.clear();

	finishedGameIds.clear();
	waitingForMeIds.clear();
	waitingForOppIds.clear();
	bestScores.clear();
	pendingEntries.clear();
	friends.clear();
	gamesById.clear();

	lastSyncTime = 0;
	lastScoresSyncTime = 0;
	// rank and level go to -1, a value their setters would reject.
	rank = -1;
	currentRoundNo = -1;
	login = null;
	level = -1;
	playerId = null;
	// The comparator is dropped too; getOrderComparator rebuilds it at the next sort.
	orderComparator = null;
	profile = null;
    }

    private GameOrderComparator getOrderComparator() {
	if (orderComparator == null) {
	    orderComparator = new GameOrderComparator(this);
	}
	return orderComparator;
    }

    private void sortWaitingLists() {
	Collections.sort(waitingForMeIds, getOrderComparator());
	Collections.sort(waitingForOppIds, getOrderComparator());
    }

    /**
     * Orders game ids so that null ids go last and ids with no cached game go first. Then higher
     * state comes first and, within a state, the latest lastActionTime. For example, states 4 and
     * 3 sort as 4 then 3, and equal states with times 200 and 100 sort as 200 then 100.
     */
    private static final class GameOrderComparator implements Comparator {
	/**
	 * Games are looked up through the lobby on each comparison, so the current map is used.
	 */
	private BattleLobby lobby;

	public GameOrderComparator(BattleLobby aLobby) {
	    lobby = aLobby;
	}

	@Override
	public final int compare(Object o1, Object o2) {
	    String gameId1 = (String) o1;
	    String gameId2 = (String) o2;

	    if (gameId1 == null) {
		return 1;
	    }
	    if (gameId2 == null) {
		return -1;
	    }

	    BattleGame game1 = lobby.getGame(gameId1);
	    BattleGame game2 = lobby.getGame(gameId2);

	    if (game1 == null) {
		return -1;
	    }
	    if (game2 == null) {
		return 1;
	    }
	    if (game1.state > game2.state) {
		return -1;
	    }
	    if (game1.state < game2.state) {
		return 1;
	    }
	    if (game1.lastActionTime > game2.lastActionTime) {
		return -1;
	    }
	    if (game1.lastActionTime < game2.lastActionTime) {
		return 1;
	    }

	    return 0;
	}
    }
}
