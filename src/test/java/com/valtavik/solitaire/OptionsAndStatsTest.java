package com.valtavik.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valtavik.solitaire.AppScreens.screenshot;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.prefs.SolitaireOptionsActivityWithFragment;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;
import com.valtavik.solitaire.view.dialog.DialogContentBuilder;

/**
 * The Canfield and Kings pass limits reach their deals, a stats reset clears the streaks, a
 * cancelled storage prompt is a denial, and the release notes stay up at the first start after an
 * upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsAndStatsTest {

	/** Builds the activity of a started intent, as the system would. */
	private static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		return started;
	}

	private static void waitFor(View view, String text) throws Exception {
		for (int i = 0; i < 300 && !(view.isAttachedToWindow() && text.contentEquals(((TextView) view).getText())); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	@Test
	public void canfieldAndKingsPassesReachTheirDeals() throws Exception {
		SolitaireActivity main = AppScreens.launch().get();
		int[] gameTypes = {4, 6};
		for (int gameType : gameTypes) {
			main.findViewById(R.id.StartButton).performClick();
			ShadowLooper.idleMainLooper();
			Dialog start = ShadowDialog.getLatestDialog();
			((Spinner) start.findViewById(R.id.gameType)).setSelection(gameType);
			ShadowLooper.idleMainLooper();
			start.findViewById(R.id.moreRulesLink).performClick();
			ShadowLooper.idleMainLooper();

			Intent request = shadowOf(main).getNextStartedActivity();
			Activity options = start(request, SolitaireOptionsActivityWithFragment.class).get();
			PreferenceFragment rules = (PreferenceFragment) options.getFragmentManager().getFragments().get(0);
			ListView list = (ListView) rules.getView().findViewById(android.R.id.list);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			// row 2 is "passes" (after the ad row and the card count)
			list.performItemClick(list.getChildAt(2), 2, 2);
			ShadowLooper.idleMainLooper();
			ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
			assertEquals("1 pass", entries.getAdapter().getItem(0).toString());
			screenshot(entries.getRootView(), "passes-" + gameType + ".png");
			shadowOf(entries).performItemClick(0);
			ShadowLooper.idleMainLooper();
			options.finish();
			shadowOf(main).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
			ShadowLooper.idleMainLooper();

			// the start dialog is back with the same game; its Start deals it
			Dialog again = ShadowDialog.getLatestDialog();
			assertTrue(again.isShowing());
			again.findViewById(R.id.startButton).performClick();
			ShadowLooper.idleMainLooper();
			SolitaireGameCtrl ctrl = main.getGameFragment().getGameScreen().getSolitaireGameCtrl();
			assertEquals(gameType == 4 ? 10 : 15, ctrl.getGameRules().getGameType());
			assertEquals(1, ctrl.getGameRules().getMaxPackFinished());
			main.handleGoBack(null);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void aStoragePromptClosedWithoutAnAnswerIsADenial() throws Exception {
		SolitaireActivity main = AppScreens.launch().get();
		// a cancelled prompt hands on empty arrays, here for the stats export
		main.onRequestPermissionsResult(203, new String[0], new int[0]);
		assertTrue(!main.isFinishing());
	}

	@Test
	public void resetAllStatisticsClearsTheStreaks() throws Exception {
		SolitaireActivity main = AppScreens.launch().get();
		main.findViewById(R.id.StartButton).performClick();
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(R.id.startButton).performClick();
		ShadowLooper.idleMainLooper();
		// two lost Klondike games, recorded as the end of a game records them
		SolitaireGameCtrl ctrl = main.getGameFragment().getGameScreen().getSolitaireGameCtrl();
		main.getStatsHelper().insertGame(ctrl.getGameContext());
		main.getStatsHelper().insertGame(ctrl.getGameContext());
		main.handleGoBack(null);
		ShadowLooper.idleMainLooper();

		main.findViewById(R.id.Stats).performClick();
		ShadowLooper.idleMainLooper();
		ActivityController<SolitaireStatsActivity> screen = start(shadowOf(main).getNextStartedActivity(), SolitaireStatsActivity.class);
		Activity stats = screen.get();
		waitFor(stats.findViewById(R.id.total_worstLoseStreakValue), "2");
		assertEquals("2", ((TextView) stats.findViewById(R.id.totalPlayedValue)).getText().toString());
		assertEquals("2", ((TextView) stats.findViewById(R.id.total_worstLoseStreakValue)).getText().toString());

		// More > Reset all statistics > Yes
		ArrayList<View> more = new ArrayList<View>();
		stats.getWindow().getDecorView().findViewsWithText(more, stats.getText(R.string.nav_more_label), View.FIND_VIEWS_WITH_TEXT);
		more.get(0).performClick();
		ShadowLooper.idleMainLooper();
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(com.valtavik.library.common.R.id.yesButton).performClick();

		// the screen restarts after the reset
		for (int i = 0; i < 300 && screen.get() == stats; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		stats = screen.get();
		waitFor(stats.findViewById(R.id.totalPlayedValue), "0");
		assertEquals("0", ((TextView) stats.findViewById(R.id.totalPlayedValue)).getText().toString());
		assertEquals("0", ((TextView) stats.findViewById(R.id.total_worstLoseStreakValue)).getText().toString());
		screenshot(stats.getWindow().getDecorView(), "stats-after-reset.png");
	}

	@Test
	public void releaseNotesStayUpOnceAfterAnUpgrade() throws Exception {
		// installed three days ago, last started with an older version
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("installValue", System.currentTimeMillis() - 3L * 24 * 3600 * 1000)
				.putString("version", "0.9").commit();

		AppScreens.launch();
		Dialog notes = ShadowDialog.getLatestDialog();
		assertTrue(notes instanceof DialogContentBuilder);
		assertTrue(notes.isShowing());
		screenshot(notes.getWindow().getDecorView(), "release-notes.png");
		notes.dismiss();

		// the next start shows them no more
		AppScreens.launch();
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown += d instanceof DialogContentBuilder ? 1 : 0;
		}
		assertEquals(1, shown);
	}
}
