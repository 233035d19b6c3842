package com.valtavik.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.auth.api.signin.LocalSignInActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.social.GameScoreStore;
import com.valtavik.solitaire.social.PlayGamesSocialHelper;
import com.valtavik.solitaire.view.GameScreen;

/**
 * Signs in from the main menu's Games button, then wins Klondike deals: an achievement the win
 * earns is unlocked in the Play Games stand-in and marked in the local store, and is not sent
 * again by the next win.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementUnlockTest {

	private static final String UNDER_100_MOVES = "achievement_gagner_en_moins_de_100_dplacements__solitaire_classique";
	private static final String WIN_10 = "achievement_gagner_10_parties";

	@Test
	public void aWinUnlocksItsAchievementOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SolitaireActivity activity = AppScreens.launch().get();

		// Games button, Achievements, yes to the Google account question, the sign-in screen
		activity.findViewById(R.id.gappsMenuIcon).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(com.valtavik.library.common.R.id.yesButton).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		Activity signInScreen = Robolectric.buildActivity(LocalSignInActivity.class, signIn.intent).setup().get();
		shadowOf(activity).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(), shadowOf(signInScreen).getResultIntent());
		ShadowLooper.idleMainLooper();
		PlayGamesSocialHelper helper = activity.getOrCreateAchievementHelper();
		assertTrue(helper.isSignedIn());

		activity.findViewById(R.id.StartButton).performClick();
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(R.id.startButton).performClick();
		ShadowLooper.idleMainLooper();
		win(activity);

		SharedPreferences games = context.getSharedPreferences("com.google.android.gms.games.achievements", Context.MODE_PRIVATE);
		String player = helper.getPlayerId() + "/";
		// state 0 is unlocked in the stand-in (1 revealed)
		assertEquals(0, games.getInt(player + UNDER_100_MOVES + "/state", -1));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(new GameScoreStore(prefs, "com.valtavik.sol").isUnlocked(UNDER_100_MOVES));

		// Play Games forgets the player's achievements; the store still marks it unlocked, so the
		// next win sends its win counter but not this achievement.
		games.edit().clear().commit();
		assertTrue(clickButton(activity.getWindow().getDecorView(), activity.getString(R.string.endPanelNewGame)));
		ShadowLooper.idleMainLooper();
		win(activity);

		assertEquals(1, games.getInt(player + WIN_10 + "/steps", 0));
		assertFalse(games.contains(player + UNDER_100_MOVES + "/state"));
	}

	/**
	 * Winning by play needs a solver: the columns are laid out as four K..A suits, played to the
	 * foundations in 52 moves, and the screen is refreshed as after a move.
	 */
	private static void win(SolitaireActivity activity) {
		GameScreen screen = activity.getGameFragment().getGameScreen();
		SolitaireGameCtrl ctrl = screen.getSolitaireGameCtrl();
		for (CardColumn column : ctrl.getGameContext().getColumns()) {
			column.getHiddenCards().clear();
			column.getVisibleCards().clear();
		}
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 13; rank >= 1; rank--) {
				ctrl.getGameContext().getColumns().get(suit).addCard(SolitaireCardPackage.getCard(rank, suit));
			}
		}
		for (int rank = 1; rank <= 13; rank++) {
			for (int suit = 0; suit < 4; suit++) {
				assertTrue(ctrl.moveCards(SolitaireCardPackage.getCard(rank, suit), suit));
			}
		}
		assertTrue(ctrl.getGameContext().isWon());
		screen.refreshScreen(false);
		ShadowLooper.idleMainLooper();
	}

	private static boolean clickButton(View view, String text) {
		if (view instanceof Button && view.isShown() && text.equals(((Button) view).getText().toString())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
