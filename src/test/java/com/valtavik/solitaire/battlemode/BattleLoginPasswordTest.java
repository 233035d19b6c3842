package com.valtavik.solitaire.battlemode;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.valtavik.solitaire.base.R;

/**
 * Battle login with a saved account: a new password typed on a soft keyboard, which sends no key
 * events, stays in the field when the focus moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleLoginPasswordTest {

	@Test
	public void aPasswordTypedWithoutKeyEventsIsNotMaskedAgainOnLeavingTheField() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lastLoginKey", "bob").putString("lastPwdKey", "hash:6:0123456789abcdef").commit();
		SolitaireBattleActivity activity = Robolectric.buildActivity(SolitaireBattleActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		EditText pwd = (EditText) activity.findViewById(R.id.multiLoginPwdField);
		assertEquals("******", pwd.getText().toString());

		pwd.requestFocus(); // the mask is cleared for typing
		pwd.getText().append("newpwd");
		activity.findViewById(R.id.multiLoginLoginField).requestFocus();
		ShadowLooper.idleMainLooper();

		assertEquals("newpwd", pwd.getText().toString());
	}
}
