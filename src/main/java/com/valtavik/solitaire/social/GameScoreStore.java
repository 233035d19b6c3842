/*
 * Keeps a best score for each game id and persists it alongside the data held by the SavedStore
 * base class. The scores are written into the store's JSON under a "bestScores" object, read back
 * from it, and carried over when the store is copied or cloned. Static lookups turn an integer
 * game type (0 to 17) into a game id string, and a game id into one or two leaderboard ids. The
 * caller chains them as getLeaderboardId(getGameId(type)).
 */
package com.valtavik.solitaire.social;

import android.content.SharedPreferences;
import android.util.Log;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.gdriveadapter.SavedStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameScoreStore extends SavedStore {

	/**
	 * Maps each game id to its best score. It stays null until one of the methods that reads or
	 * writes it creates it on first use, so every access goes through a null check.
	 */
	private Map<String, Integer> bestScores;
	public static final List<String> classicGameIds;

	static {
		// Holds the ids that getGameId returns for types 0 and 1.
		classicGameIds = new ArrayList<String>(10);
		classicGameIds.add("CLASSIC1CARD");
		classicGameIds.add("CLASSICECARDS");
	}

	public GameScoreStore() {
		super();
	}

	public GameScoreStore(byte[] securedDataBytes) {
		super(securedDataBytes);
	}

	public GameScoreStore(SharedPreferences p, String keyPrefix) {
		super(p, keyPrefix);
	}

	@Override
	protected final int defaultValue(String key, int d) {
		return d;
	}

	@Override
	protected final SavedStore createEmpty() {
		return new GameScoreStore();
	}

	@Override
	public final void resetStore() {
		super.resetStore();
		if (bestScores != null) {
			bestScores.clear();
		}
	}

	@Override
	protected final void writeExtra(JSONObject out) throws JSONException {
		super.writeExtra(out);
		// With no scores yet, an empty "bestScores" object is still written, so readExtra finds
		// the key on the next load.
		if (bestScores == null) {
			bestScores = new HashMap<String, Integer>();
		}
		JSONObject bestScoresJSON = new JSONObject();
		for (String gameId : bestScores.keySet()) {
			bestScoresJSON.put(gameId, bestScores.get(gameId).intValue());
		}

		out.put("bestScores", bestScoresJSON);
	}

	@Override
	protected final void readExtra(JSONObject in) {
		// Entries read here are merged into the existing map and never replace it, so a score that
		// is already held survives unless the JSON carries the same game id.
		super.readExtra(in);
		try {
			if (bestScores == null) {
				bestScores = new HashMap<String, Integer>();
			}
			// If the key is missing or a value is not an int, a JSONException ends the loop.
			// Scores read before the failure are kept; the failure is only logged.
			JSONObject bestScoresJSON = in.getJSONObject("bestScores");
			@SuppressWarnings("unchecked")
			Iterator<String> keys = bestScoresJSON.keys();
			while (keys.hasNext()) {
				String gameId = keys.next();
				bestScores.put(gameId, bestScoresJSON.getInt(gameId));
			}
		} catch (JSONException e) {
			Log.e("SolSaveScore", ">>>> [SILENT] Cannot load best scores", e);
			AppUtils.logException(e);
		}
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copyScores();
	}

	@Override
	public final SavedStore copyStore() {
		return copyScores();
	}

	private GameScoreStore copyScores() {
		// The cast relies on the base copy being a GameScoreStore. The copy's map is created only
		// when this store has at least one score.
		final GameScoreStore copy = (GameScoreStore) super.copyStore();
		if (bestScores == null) {
			bestScores = new HashMap<String, Integer>();
		}
		for (String gameType : bestScores.keySet()) {
			// A value is read through getBestScore, so a stored entry whose value cannot be
			// unboxed is copied as 0.
			int bestScore = getBestScore(gameType);
			if (copy.bestScores == null) {
				copy.bestScores = new HashMap<String, Integer>();
			}
			copy.bestScores.put(gameType, bestScore);
		}

		return copy;
	}

	@Override
	protected final String getPrefsName() {
		return "NumGamesTA";
	}

    /**
     * Returns 0 for an unknown game id: get returns null, intValue throws a NullPointerException,
     * and the catch turns it into 0.
     */
    private int getBestScore(String gameType) {
		try {
			if (bestScores == null) {
				bestScores = new HashMap<String, Integer>();
			}
			return bestScores.get(gameType).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	public final void clearGameScore(int type) {
		clearGame(getGameId(type));
	}

    /**
     * Returns the second leaderboard id used for the two- and four-suit spider games. Every other
     * id, null included, gives null, so callers submit to the extra board only when the result is
     * non-null.
     */
    public static String getSpiderLeaderboardId(String type) {
		if ("SPIDER_2_SUIT".equals(type)) {
			return "YOUR_SPIDER_LEADERBOARD_ID_SPIDER_2_SUIT";
		} else if ("SPIDER_4_SUIT".equals(type)) {
			return "YOUR_SPIDER_LEADERBOARD_ID_SPIDER_4_SUIT";
		}
		return null;
	}

	/**
	 * Compares with the constant on the left, so a null type, such as one from getGameId for an
	 * unknown number, falls through to null without an exception.
	 */
	public static String getLeaderboardId(String type) {
		if ("NUM_GAMES".equals(type)) {
			return "";
		} else if ("CLASSIC1CARD".equals(type)) {
			return "YOUR_LEADERBOARD_ID_CLASSIC1CARD";
		} else if ("CLASSICECARDS".equals(type)) {
			return "YOUR_LEADERBOARD_ID_CLASSICECARDS";
		} else if ("SPIDER_1_SUIT".equals(type)) {
			return "YOUR_LEADERBOARD_ID_SPIDER_1_SUIT";
		} else if ("SPIDER_2_SUIT".equals(type)) {
			return "YOUR_LEADERBOARD_ID_SPIDER_2_SUIT";
		} else if ("SPIDER_4_SUIT".equals(type)) {
			return "YOUR_LEADERBOARD_ID_SPIDER_4_SUIT";
		} else if ("FREECELL".equals(type)) {
			return "YOUR_LEADERBOARD_ID_FREECELL";
		} else if ("FREECELL_3".equals(type)) {
			return "YOUR_LEADERBOARD_ID_FREECELL_3";
		} else if ("FREECELL_2".equals(type)) {
			return "YOUR_LEADERBOARD_ID_FREECELL_2";
		} else if ("PYRAMID_3".equals(type)) {
			return "YOUR_LEADERBOARD_ID_PYRAMID_3";
		} else if ("PYRAMID_2".equals(type)) {
			return "YOUR_LEADERBOARD_ID_PYRAMID_2";
		} else if ("CANFIELD_3_CARDS".equals(type)) {
			return "YOUR_LEADERBOARD_ID_CANFIELD_3_CARDS";
		} else if ("CANFIELD_1_CARD".equals(type)) {
			return "YOUR_LEADERBOARD_ID_CANFIELD_1_CARD";
		} else if ("TRIPEAKS".equals(type)) {
			return "YOUR_LEADERBOARD_ID_TRIPEAKS";
		} else if ("TRIPEAKS_DIAMOND".equals(type)) {
			return "YOUR_LEADERBOARD_ID_TRIPEAKS_DIAMOND";
		} else if ("KING_SOLITAIRE".equals(type)) {
			return "YOUR_LEADERBOARD_ID_KING_SOLITAIRE";
		} else if ("KING_SOLITAIRE_3C".equals(type)) {
			return "YOUR_LEADERBOARD_ID_KING_SOLITAIRE_3C";
		} else if ("GAPS_SOLITAIRE".equals(type)) {
			return "YOUR_LEADERBOARD_ID_GAPS_SOLITAIRE";
		} else if ("GAPS_SOL_BEF_AF".equals(type)) {
			return "YOUR_LEADERBOARD_ID_GAPS_SOL_BEF_AF";
		}
		return null;
	}
	
	/**
	 * Any number outside 0 to 17 gives null. For example, 3 gives "SPIDER_2_SUIT", which
	 * getLeaderboardId and getSpiderLeaderboardId then both resolve to a leaderboard id.
	 */
	public static String getGameId(int type) {
		switch (type) {
			case 0: {
				return "CLASSIC1CARD";
			} case 1: {
				return "CLASSICECARDS";
			} case 2: {
				return "SPIDER_1_SUIT";
			} case 3: {
				return "SPIDER_2_SUIT";
			} case 4: {
				return "SPIDER_4_SUIT";
			} case 5: {
				return "FREECELL";
			} case 6: {
				return "FREECELL_3";
			} case 7: {
				return "FREECELL_2";
			} case 8: {
				return "PYRAMID_3";
			} case 9: {
				return "PYRAMID_2";
			} case 10: {
				return "CANFIELD_1_CARD";
			} case 11: {
				return "CANFIELD_3_CARDS";
			} case 12: {
				return "TRIPEAKS";
			} case 13: {
				return "TRIPEAKS_DIAMOND";
			} case 14: {
				return "KING_SOLITAIRE";
			} case 15: {
				return "KING_SOLITAIRE_3C";
			} case 16: {
				return "GAPS_SOLITAIRE";
			} case 17: {
				return "GAPS_SOL_BEF_AF";
			} default: {
				return null;
			}
		}
	}

}
