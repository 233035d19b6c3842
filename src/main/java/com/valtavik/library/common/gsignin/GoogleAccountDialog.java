/*
 * Yes/no dialog about using an account for sign-in. Either answer clears the
 * askShouldUseGoogleAccount preference and records the choice in shouldUseGoogleAccount. Only a
 * yes runs the caller's confirm callback.
 */
package com.valtavik.library.common.gsignin;

import android.view.View;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.R;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.ViewUtils;

import java.lang.ref.WeakReference;

public final class GoogleAccountDialog extends ButtonDialog {

	private Runnable onConfirm;
	/**
	 * Held weakly so the dialog does not keep a destroyed activity alive; when it is gone, a click
	 * skips the preference writes and the callback but still closes the dialog.
	 */
	private WeakReference<AbstractGameActivity> activityRef;

	public GoogleAccountDialog(AbstractGameActivity activity, Runnable onConfirm) {
		super(activity, ViewUtils.getTransparentTheme());

		activityRef = new WeakReference<AbstractGameActivity>(activity);
		this.onConfirm = onConfirm;
	}
	
	@Override
	public final void show() {
		enableMatchWidth();

		setTitle(R.string.askSigninGoogleAccountTitle);
		setMessage(R.string.askSigninGoogleAccountMessage);
		setCancelable(false);
		setNoButton(R.string.no, null);
		setYesButton(R.string.yes, null);
		setCancelable(false);
		
		super.show();
	}

	@Override
	protected final void onYesClicked(View v) {
		ViewUtils.clearDialogListeners(this);

		AbstractGameActivity activity = activityRef.get();
		if (activity != null) {
			activity.putBooleanPref("askShouldUseGoogleAccount", false);
			activity.putBooleanPref("shouldUseGoogleAccount", true);
			
			if(onConfirm != null) {
				onConfirm.run();
			}
		}

		cancel();
	}

	@Override
	protected final void onNoClicked(View v) {

		AbstractGameActivity activity = activityRef.get();
		if (activity != null) {
			
			activity.putBooleanPref("askShouldUseGoogleAccount", false);
			activity.putBooleanPref("shouldUseGoogleAccount", false);
		}

		cancel();
	}

}
