package com.valtavik.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.prefs.SolitaireOptionsActivityWithFragment;

/**
 * The options screen, opened from the main menu's options button, shows its own top bar, and the
 * bar's back icon closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsScreenHeaderTest {

	@Test
	public void headerBackIconClosesTheOptionsScreen() throws Exception {
		Activity menu = AppScreens.launch().get();

		AppScreens.findByText(menu.getWindow().getDecorView(), menu.getString(R.string.actionPanelOptions)).performClick();
		Intent started = Shadows.shadowOf(menu).getNextStartedActivity();
		assertEquals(SolitaireOptionsActivityWithFragment.class.getName(), started.getComponent().getClassName());

		Activity options = Robolectric.buildActivity(SolitaireOptionsActivityWithFragment.class, started).setup().get();
		View back = options.findViewById(R.id.topBarIconContainer);
		assertNotNull("the options screen shows its own top bar", back);
		assertTrue(back.isShown());
		back.performClick();
		assertTrue(options.isFinishing());
	}
}
