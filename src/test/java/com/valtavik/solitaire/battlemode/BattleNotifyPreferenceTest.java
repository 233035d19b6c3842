package com.valtavik.solitaire.battlemode;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Battle > More > Options: each change of the battle notification setting reaches the server
 * once, a revert included.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleNotifyPreferenceTest {

	@Test
	public void eachNotificationSettingChangeIsSentOnce() {
		List<Runnable> sent = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(sent::add);
		SolitaireBattleActivity activity = Robolectric.buildActivity(SolitaireBattleActivity.class).setup().get();
		sent.clear();

		activity.putBooleanPref("battleShouldNotify", false);
		activity.onActivityResult(100, Activity.RESULT_OK, null); // back from the options screen
		activity.onActivityResult(100, Activity.RESULT_OK, null); // back again, nothing changed
		assertEquals(1, sent.size());

		activity.putBooleanPref("battleShouldNotify", true);
		activity.onActivityResult(100, Activity.RESULT_OK, null);
		assertEquals(2, sent.size());
	}
}
