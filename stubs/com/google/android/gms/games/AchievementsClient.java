// Stand-in for Google Play services' AchievementsClient: reveals, unlocks and increments the
// signed-in player's achievements, kept per player in SharedPreferences. An achievement not seen
// before counts as hidden. The step totals live on Google's servers, which are not used, so
// increments only add up steps (and reveal); they never unlock on their own. Signed out: ignored.
// There is no Play Games app to show them: getAchievementsIntent fails.
package com.google.android.gms.games;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AchievementsClient {

    private static final String PREFS = "com.google.android.gms.games.achievements";
    private static final int STATE_UNLOCKED = 0;
    private static final int STATE_REVEALED = 1;
    private static final int STATE_HIDDEN = 2;

    private final SharedPreferences prefs;
    private final Player player;

    AchievementsClient(Context context, Player player) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.player = player;
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forException(new ActivityNotFoundException("No Play Games app to show the achievements"));
    }

    public void reveal(String achievementId) {
        update(achievementId, STATE_REVEALED, 0);
    }

    public void unlock(String achievementId) {
        update(achievementId, STATE_UNLOCKED, 0);
    }

    public void increment(String achievementId, int numSteps) {
        if (numSteps <= 0) {
            throw new IllegalArgumentException("numSteps must be positive");
        }
        update(achievementId, STATE_REVEALED, numSteps);
    }

    /** Moves the state towards unlocked (never back) and adds steps. */
    private void update(String achievementId, int state, int steps) {
        if (player == null || achievementId == null) {
            return;
        }
        String key = player.a() + "/" + achievementId;
        synchronized (AchievementsClient.class) {
            int current = prefs.getInt(key + "/state", STATE_HIDDEN);
            SharedPreferences.Editor edit = prefs.edit().putInt(key + "/state", Math.min(current, state));
            if (steps > 0) {
                edit.putInt(key + "/steps", prefs.getInt(key + "/steps", 0) + steps);
            }
            edit.apply();
        }
    }
}
