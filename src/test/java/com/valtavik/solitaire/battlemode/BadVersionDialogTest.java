package com.valtavik.solitaire.battlemode;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.valtavik.solitaire.base.R;

/**
 * The battle server answers -996 (this version is too old): the dialog offering the download shows
 * its message in a colour that reads on its light panel.
 */
@RunWith(RobolectricTestRunner.class)
public class BadVersionDialogTest {

	@Test
	public void tooOldVersionMessageReadsOnItsPanel() {
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		SolitaireBattleActivity activity = Robolectric.buildActivity(SolitaireBattleActivity.class).setup().get();
		BattleFragment battle = (BattleFragment) activity.getSupportFragmentManager().findFragmentByTag("battleFragment");
		battle.onGameCreated(-996); // CreateGameTask's answer
		ShadowLooper.idleMainLooper();

		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = (TextView) dialog.findViewById(R.id.message);
		assertTrue(message.isShown());
		assertTrue(message.getText().toString().equals(activity.getString(R.string.multiBadVersionError)));
		int panel = ((GradientDrawable) dialog.findViewById(R.id.windowContent).getBackground()).getColor().getDefaultColor();
		float lighter = Math.max(Color.luminance(panel), Color.luminance(message.getCurrentTextColor()));
		float darker = Math.min(Color.luminance(panel), Color.luminance(message.getCurrentTextColor()));
		// WCAG's contrast ratio for body text
		assertTrue((lighter + 0.05f) / (darker + 0.05f) >= 4.5f);
	}
}
