/*
 * Builds a notification record from a server JSON object; fromJson returns null for a null object,
 * or logs and returns null when any of the keys id, targetid, time or type is missing or has the
 * wrong type.
 */
package com.valtavik.solitaire.battlemode.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class BattleNotification {
	public static int TYPE_GAME_ENDED = 1;
	
	public String id;
	public int type;
	public String targetId;
	public long time;
	
	public static BattleNotification fromJson(JSONObject json) {
		if(json!=null) {
			try {
				BattleNotification sync = new BattleNotification();
				sync.id = json.getString("id");
				sync.targetId = BattleGame.parseOptional(json.getString("targetid"));
				sync.time = json.getLong("time");
				sync.type = json.getInt("type");
				return sync;
			}
			catch(JSONException e) {
				Log.e("BattleNotif", "Cannot sync model : "+e.getMessage());
			}
		}
		return null;
	}
}
