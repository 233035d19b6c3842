package com.valtavik.solitaire.battlemode;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.valtavik.solitaire.base.R;

/**
 * Battle > More > Block list: block a player found by a search, then search another. The requests
 * are held back and their answers handed to the fragment as the network callbacks hand them.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedPlayersSearchTest {

	private static JSONArray player(String id, String login) throws Exception {
		return new JSONArray("[{\"id\":\"" + id + "\",\"login\":\"" + login + "\",\"challengepoints\":100}]");
	}

	private static void search(SolitaireBattleActivity activity, BattleFragment battle, String text,
			JSONArray found) {
		EditText field = (EditText) activity.findViewById(R.id.multiFindOpponentField);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		battle.applyChallengeEntries(found); // FindPlayerTask's answer
		battle.onOpponentSearchResult(0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void afterBlockingOnlyTheNewSearchIsOfferedUnderTheTitle() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		SolitaireBattleActivity activity = Robolectric.buildActivity(SolitaireBattleActivity.class).setup().get();
		BattleFragment battle = (BattleFragment) activity.getSupportFragmentManager().findFragmentByTag("battleFragment");
		battle.openBlockedList(); // the More menu's "Block list"
		ShadowLooper.idleMainLooper();

		search(activity, battle, "oscar", player("p-oscar", "oscar"));
		ViewGroup found = (ViewGroup) activity.findViewById(R.id.multiBlockedFindResultPanel);
		found.findViewWithTag("Block:p-oscar").performClick();
		battle.getBattleState().setPendingEntries(player("p-oscar", "oscar")); // AddBlockedTask's answer
		battle.onBlockedListResult(0);
		search(activity, battle, "mallory", player("p-mallory", "mallory"));

		assertEquals(2, found.getChildCount());
		assertEquals(activity.getString(R.string.battle_label_search_results),
				((TextView) found.getChildAt(0)).getText().toString());
		assertEquals("Block:p-mallory", found.getChildAt(1).getTag());
	}
}
