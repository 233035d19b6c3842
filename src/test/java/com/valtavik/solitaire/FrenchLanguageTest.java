package com.valtavik.solitaire;

import static org.junit.Assert.assertEquals;
import static com.valtavik.solitaire.AppScreens.findByText;
import static com.valtavik.solitaire.AppScreens.screenshot;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.prefs.SolitaireOptionsActivityWithFragment;

/**
 * Options > General > Language > Français, then back on the main menu: its texts are French.
 * Saves target/main-menu-fr.png and target/new-game-fr.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrenchLanguageTest {

	@Test
	public void choosingFrenchInTheOptionsShowsTheMainMenuInFrench() throws Exception {
		ActivityController<? extends SolitaireActivity> main = AppScreens.launch();
		SolitaireActivity menu = main.get();

		// main menu > Options (the list of screens) > General
		findByText(menu.getWindow().getDecorView(), "Options").performClick();
		Intent optionsIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
		main.pause().stop();
		ActivityController<SolitaireOptionsActivityWithFragment> options =
				Robolectric.buildActivity(SolitaireOptionsActivityWithFragment.class, optionsIntent).setup();
		ListView screens = options.get().getListView();
		screens.performItemClick(findByText(screens, "General"), 0, 0);
		ShadowLooper.idleMainLooper();

		// Language (the first entry) > Français
		ListView entries = (ListView) options.get().getFragmentManager().getFragments().get(0).getView()
				.findViewById(android.R.id.list);
		assertEquals("locale", ((Preference) entries.getAdapter().getItem(0)).getKey());
		entries.performItemClick(entries.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		languages.performItemClick(findByText(languages, "Français"), 1, 1);
		ShadowLooper.idleMainLooper();

		// back to the main menu
		options.pause().stop().destroy();
		main.restart();
		shadowOf(menu).receiveResult(optionsIntent, Activity.RESULT_CANCELED, null);
		main.resume();
		ShadowLooper.idleMainLooper();

		assertEquals("Nouvelle partie", ((TextView) menu.findViewById(R.id.StartButton)).getText().toString());
		screenshot(menu.getWindow().getDecorView(), "main-menu-fr.png");
		menu.findViewById(R.id.StartButton).performClick();
		ShadowLooper.idleMainLooper();
		Dialog newGame = ShadowDialog.getLatestDialog();
		screenshot(newGame.getWindow().getDecorView(), "new-game-fr.png");
	}

	@Test
	public void goingBackToTheDeviceLanguageLeavesFrench() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("locale", "fr").commit();
		ActivityController<? extends SolitaireActivity> main = AppScreens.launch();
		assertEquals("Nouvelle partie", ((TextView) main.get().findViewById(R.id.StartButton)).getText().toString());

		// "-" is "Language of the device"
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("locale", "-").commit();
		main.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals("New game", ((TextView) main.get().findViewById(R.id.StartButton)).getText().toString());
	}
}
