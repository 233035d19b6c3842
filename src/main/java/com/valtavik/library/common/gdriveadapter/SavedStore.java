package com.valtavik.library.common.gdriveadapter;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * What the player reached in Play Games, kept on the device: the achievements unlocked and int
 * values by key (steps of incremental achievements, per game values under keys "gameId" and
 * "gameId/..."). It is stored as JSON text, in preferences or as bytes; subclasses add their own
 * entries through writeExtra and readExtra. A value never set reads as defaultValue(key, 0).
 */
public abstract class SavedStore {

	private static final String TAG = "SavedStore";

	private Set<String> unlocked = new HashSet<String>();
	private Map<String, Integer> values = new HashMap<String, Integer>();

	public SavedStore() {
	}

	/**
	 * Bad bytes give an empty store.
	 */
	public SavedStore(byte[] data) {
		if (data != null) {
			read(new String(data, Charset.forName("UTF-8")));
		}
	}

	/**
	 * Reads the JSON text stored under keyPrefix + getPrefsName(); none gives an empty store.
	 */
	public SavedStore(SharedPreferences prefs, String keyPrefix) {
		read(prefs.getString(keyPrefix + getPrefsName(), null));
	}

	protected abstract int defaultValue(String key, int d);

	protected abstract SavedStore createEmpty();

	protected abstract String getPrefsName();

	public void resetStore() {
		unlocked.clear();
		values.clear();
	}

	protected void writeExtra(JSONObject out) throws JSONException {
	}

	protected void readExtra(JSONObject in) {
	}

	/**
	 * A store of the same kind holding copies of the unlocked achievements and values.
	 */
	public SavedStore copyStore() {
		final SavedStore copy = createEmpty();
		copy.unlocked.addAll(unlocked);
		copy.values.putAll(values);
		return copy;
	}

	public final boolean isUnlocked(String achievementId) {
		return unlocked.contains(achievementId);
	}

	public final void unlock(String achievementId) {
		unlocked.add(achievementId);
	}

	public final int getValue(String key) {
		final Integer value = values.get(key);
		return value == null ? defaultValue(key, 0) : value;
	}

	public final void addToValue(String key, int amount) {
		values.put(key, getValue(key) + amount);
	}

	/**
	 * Drops the game's own value.
	 */
	public void clearGame(String gameId) {
		values.remove(gameId);
	}

	/**
	 * Drops every value of the game: its own and those under "gameId/".
	 */
	public void resetGame(String gameId) {
		final Iterator<String> keys = values.keySet().iterator();
		while (keys.hasNext()) {
			final String key = keys.next();
			if (key.equals(gameId) || key.startsWith(gameId + "/")) {
				keys.remove();
			}
		}
	}

	public final void save(SharedPreferences prefs, String keyPrefix) {
		try {
			prefs.edit().putString(keyPrefix + getPrefsName(), toJson().toString()).apply();
		} catch (JSONException e) {
			Log.e(TAG, "Cannot save store", e);
		}
	}

	private JSONObject toJson() throws JSONException {
		final JSONObject out = new JSONObject();
		out.put("unlocked", new JSONArray(unlocked));
		out.put("values", new JSONObject(values));
		writeExtra(out);
		return out;
	}

	private void read(String json) {
		if (json == null) {
			return;
		}
		try {
			final JSONObject in = new JSONObject(json);
			final JSONArray ids = in.optJSONArray("unlocked");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				unlocked.add(ids.getString(i));
			}
			final JSONObject stored = in.optJSONObject("values");
			if (stored != null) {
				final Iterator<String> keys = stored.keys();
				while (keys.hasNext()) {
					final String key = keys.next();
					values.put(key, stored.getInt(key));
				}
			}
			readExtra(in);
		} catch (JSONException e) {
			Log.e(TAG, "Cannot read store", e);
		}
	}
}
