/*
 * Reads one frequently met opponent from JSON: id and login are required, so fromJson logs and
 * returns null if either is missing, while numgames defaults to zero.
 */
package com.valtavik.solitaire.battlemode.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreferredOpponent {
	public String id;
	public String login;
	public int numGames;
		
	public static PreferredOpponent fromJson(JSONObject json) {
		if(json!=null) {
			try {
				PreferredOpponent sync = new PreferredOpponent();
				sync.id = json.getString("id");
				sync.login = BattleGame.parseOptional(json.getString("login"));
				sync.numGames = json.optInt("numgames", 0);
				return sync;
			}
			catch(JSONException e) {
				Log.e("BattlePrefOpp", "Cannot sync model : "+e.getMessage());
			}
		}
		return null;
	}
}
