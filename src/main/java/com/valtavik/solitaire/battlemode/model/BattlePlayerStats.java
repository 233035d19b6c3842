/*
 * Extends the player record with win, loss and draw totals, per-game-type counts, recent finished
 * games and frequent opponents, all read in one pass by readFromJson. The inherited fields are
 * read first because parseFinished needs this player's id to build each game from this player's
 * side. Absent counters default to zero, and absent lists leave their fields null.
 */
package com.valtavik.solitaire.battlemode.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BattlePlayerStats extends BattlePlayer {
	// if true, gameTypeStats is list of types without counts
	public boolean legacyGameTypes;
	
	public int played;
	public int won;
	public int loss;
	public int draw;
	public int current;
	
	public int drawAgainstMe;
	public int lossAgainstMe;
	public int wonAgainstMe;
	public int playedAgainstMe;
	public int currentAgainstMe;

	// game type ids played
	public int[] gameTypeIds;
	
	// num games corresponding to gameTypeIds
	public int[] gameTypeCounts;
	
	// last finished games
	public List<BattleGame> lastFinished;
	
	// preferred opponents
	public List<PreferredOpponent> preferredOpponents;
	
	/**
	 * Returns a stats object rather than the plain player that the inherited fromJson creates; it
	 * returns null on null input or when readFromJson throws.
	 */
	public static BattlePlayerStats fromJson2(JSONObject json) {
		if(json!=null) {
			try {
				BattlePlayerStats sync = new BattlePlayerStats();
				sync.readFromJson(json);
				return sync;
			}
			catch(JSONException e) {
				Log.e("BattlePlayerStats", "Cannot sync model : "+e.getMessage());
			}
		}
		return null;
	}
	
	@Override
	public final void readFromJson(JSONObject json) throws JSONException {
		super.readFromJson(json);
		
		played = json.optInt("played", 0);
		won = json.optInt("won", 0);
		loss = json.optInt("loss", 0);
		draw = json.optInt("draw", 0);
		current = json.optInt("current", 0);
		
		playedAgainstMe = json.optInt("playedAgainstMe", 0);
		wonAgainstMe = json.optInt("wonAgainstMe", 0);
		lossAgainstMe = json.optInt("lossAgainstMe", 0);
		drawAgainstMe = json.optInt("drawAgainstMe", 0);
		currentAgainstMe = json.optInt("currentAgainstMe", 0);
		
		// Each entry is either a two-element array [typeId, count] or, in the legacy format, a
		// bare type id; for [[3,10],[5,2]] the ids become {3,5} and the counts {10,2}, while for
		// [3,5] the ids are {3,5}, the counts stay {0,0} and legacyGameTypes turns true.
		JSONArray array = json.optJSONArray("gametypeStats");
		if(array!=null) {
			gameTypeIds = new int[array.length()];
			gameTypeCounts = new int[array.length()];
			Arrays.fill(gameTypeIds, 0);
			Arrays.fill(gameTypeCounts, 0);
			for(int i=0;i<array.length();i++) {
				JSONArray obj = array.optJSONArray(i);
				if(obj!=null) {
					gameTypeIds[i] = obj.getInt(0);
					gameTypeCounts[i] = obj.getInt(1);
				}
				else { // Old game version
					legacyGameTypes = true;
					gameTypeIds[i] = array.getInt(i);
				}
			}
		}

		parseFinished(json.optJSONArray("finished"));
		parsePreferred(json.optJSONArray("preferred"));
	}
	
	/**
	 * Each item that fails to parse is logged with its index and skipped, so one bad game does not
	 * drop the others; the list stays null when the key is absent.
	 */
	private void parseFinished(JSONArray list) {
		if(list!=null) {
			lastFinished = new ArrayList<BattleGame>(5);
			int sz = list.length();
			for(int i = 0; i < sz;i++) {
				try {
					BattleGame g = BattleGame
							.fromJsonForPlayer(list.getJSONObject(i), id);
					if(g!=null) {
						lastFinished.add(g);
					}
				}
				catch(Exception e) {
					Log.e("BattlePlayerStats", i+". Error Sync last finished games : "+e.getMessage());
				}
			}
		}
	}

	private void parsePreferred(JSONArray array) {
		if(array!=null) {
			preferredOpponents = new ArrayList<PreferredOpponent>(3);
			int sz = array.length();
			for(int i=0;i<sz;i++) {
				try {
					PreferredOpponent po = PreferredOpponent.fromJson(array.getJSONObject(i));
					if(po!=null) {
						preferredOpponents.add(po);
					}
				}
				catch(Exception e) {
					Log.e("BattlePlayerStats", i+". Error Sync preferred opps : "+e.getMessage());
				}
			}
		}
	}
}
