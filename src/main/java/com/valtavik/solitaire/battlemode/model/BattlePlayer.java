/*
 * Holds one player's fields read from JSON; fromJson creates an instance and fills it through
 * readFromJson, which subclasses override to read more keys.
 */
package com.valtavik.solitaire.battlemode.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BattlePlayer {
	public String id;
	public String login;
	public String email;
	public int challengePoints;
	public boolean removed;
	
	public static BattlePlayer fromJson(JSONObject json) {
		if(json!=null) {
			try {
				BattlePlayer sync = new BattlePlayer();
				sync.readFromJson(json);
				return sync;
			}
			catch(JSONException e) {
				Log.e("BattlePlayer", "Cannot sync model : "+e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Throws when id or login is absent, so fromJson then logs and returns null; challengePoints
	 * becomes -1 when missing and removed is true only for the integer 1.
	 */
	public void readFromJson(JSONObject json) throws JSONException {
		id = json.getString("id");
		login = BattleGame.parseOptional(json.getString("login"));
		email = BattleGame.parseOptional(json.optString("email"));
		challengePoints = json.optInt("challengepoints", -1);
		removed = json.optInt("removed")==1;
	}
}
