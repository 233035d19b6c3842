package com.valtavik.solitaire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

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
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends SolitaireActivity> main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(SolitaireActivity.class), launch).setup();
		ShadowLooper.idleMainLooper();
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

	private static View findByText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void screenshot(View screen, String name) throws Exception {
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
