package com.valtavik.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.view.CardView;
import com.valtavik.solitaire.view.dialog.StartGameDialog;

/**
 * Starts the app as the launcher does, through the manifest's launcher activity. The first test
 * also saves what the screen shows as target/main-menu.png (README: how to start the app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolitaireActivityLaunchTest {

	@Test
	public void launchShowsTheMainMenu() throws Exception {
		Activity activity = AppScreens.launch().get();
		View start = activity.findViewById(R.id.StartButton);
		assertNotNull(start);
		assertTrue(start.isShown());
		assertTrue(activity.findViewById(R.id.Stats).isShown());
		// the start wrote the defaults of every preference screen, the last one's too
		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(activity).getString("battleTopScoreNum", null));

		assertTrue(AppScreens.screenshot(activity.getWindow().getDecorView(), "main-menu.png").length() > 0);
	}

	private static int countCardViews(View view) {
		int count = view instanceof CardView && view.isShown() ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += countCardViews(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}

	@Test
	public void startThenTheDialogsStartDealsKlondike() throws Exception {
		SolitaireActivity activity = AppScreens.launch().get();
		activity.findViewById(R.id.StartButton).performClick();
		ShadowLooper.idleMainLooper();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof StartGameDialog);
		dialog.findViewById(R.id.startButton).performClick();
		ShadowLooper.idleMainLooper();

		SolitaireGameCtrl ctrl = activity.getGameFragment().getGameScreen().getSolitaireGameCtrl();
		assertNotNull(ctrl);
		assertEquals(0, ctrl.getGameRules().getGameType());
		assertEquals(7, ctrl.getGameContext().getColumns().size());
		assertEquals(24, ctrl.getGameContext().getStockSize());
		assertNull(activity.findViewById(R.id.StartButton));
		View carpet = activity.findViewById(R.id.CarpetView);
		assertTrue(carpet.isShown());
		// the seven face-up column tops are on screen (face-down cards are drawn by their columns)
		assertEquals(7, countCardViews(carpet));
	}
}
