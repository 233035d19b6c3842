/*
 * Form for changing an account password: login, old-password and new-password fields feed a save
 * button that is enabled only while all three are non-empty. attachController stores the presenter
 * weakly, hooks the button and one text watcher per field and shows the panel; refresh removes the
 * same hooks and hides it, so the calls must alternate or duplicate watchers pile up. Saving hides
 * the keyboard and passes the three strings to the presenter, and an error message stays visible
 * until the next edit.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleServerRequests;

import java.lang.ref.WeakReference;

public class MultiChangePasswordView extends ScrollView implements
		TextWatcher, View.OnClickListener, BattleViewListener {
	/**
	 * Set only in attachController; onClick dereferences it, so a click must not arrive before
	 * attach.
	 */
	private WeakReference<BattleMenuPresenter> presenterRef;
	public static final int VIEW_ID = R.id.multiChangePasswordPanel;

	public MultiChangePasswordView(Context context) {
		super(context);
	}

	public MultiChangePasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiChangePasswordView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MultiChangePasswordView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public final static MultiChangePasswordView find(final Activity parent) {
		return (MultiChangePasswordView) parent.findViewById(VIEW_ID);
	}

	@Override
	public final void attachController(final BattleMenuPresenter presenter) {
		presenterRef = new WeakReference<BattleMenuPresenter>(presenter);

		findViewById(R.id.SaveAccountButton).setOnClickListener(this);

		// Runs before the watchers are added, so text already in the fields sets the button state
		// at once.
		updateSaveButton();

		final EditText loginField = (EditText) findViewById(R.id.multiChangePwdLoginField);
		loginField.addTextChangedListener(this);

		final EditText oldPwdField = (EditText) findViewById(R.id.multiChangePwdOldPwdField);
		oldPwdField.addTextChangedListener(this);

		final EditText newPwdField = (EditText) findViewById(R.id.multiChangePwdNewPwdField);
		newPwdField.addTextChangedListener(this);

		this.setVisibility(View.VISIBLE);
		
		BattleMenuPresenter.hideAd(presenterRef.get());

	}

	@Override
	public final void refresh() {

		// Detaches only when shown, so a second refresh is harmless.
		if (this.getVisibility() == View.VISIBLE) {
			findViewById(R.id.SaveAccountButton).setOnClickListener(null);

			final EditText loginField = (EditText) findViewById(R.id.multiChangePwdLoginField);
			loginField.removeTextChangedListener(this);

			final EditText oldPwdField = (EditText) findViewById(R.id.multiChangePwdOldPwdField);
			oldPwdField.removeTextChangedListener(this);

			final EditText newPwdField = (EditText) findViewById(R.id.multiChangePwdNewPwdField);
			newPwdField.removeTextChangedListener(this);

			this.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(final View auiSource) {

		final BattleMenuPresenter presenter = presenterRef.get();

		// Clicks are ignored while the presenter is busy.
		if (presenter != null && presenter.isIdle()) {

			if (auiSource.getId() == R.id.SaveAccountButton) {
				final InputMethodManager imm = (InputMethodManager) presenter
						.getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(auiSource.getWindowToken(), 0);

				final EditText loginField = (EditText) findViewById(R.id.multiChangePwdLoginField);
				final EditText oldPwdField = (EditText) findViewById(R.id.multiChangePwdOldPwdField);
				final EditText newPwdField = (EditText) findViewById(R.id.multiChangePwdNewPwdField);
				final String login = loginField.getText().toString();
				final String oldPwd = oldPwdField.getText().toString();
				final String newPwd = newPwdField.getText().toString();
				// Checked again even though the button is disabled on empty input; an empty field
				// here yields the local error -10001 instead of a request.
				if (login.isEmpty() || oldPwd.isEmpty() || newPwd.isEmpty()) {
					// Error code for missing input
					showError(-10001);
				} else {
					// Order matters: login, then old password, then new password.
					presenter.sendChallengeAccept(login, oldPwd, newPwd);
				}

				return;
			}
		}

	}

	/**
	 * Turns the code into text through BattleServerRequests.getErrorMessage, so local codes such
	 * as -10001 and other codes share one path.
	 */
	public final void showError(int error) {
		((TextView) findViewById(R.id.multiChangePwdErrorMessage))
				.setText(BattleServerRequests.getErrorMessage(getContext(),
						error));
		findViewById(R.id.multiChangePwdErrorMessage).setVisibility(
				View.VISIBLE);
	}

	private void updateSaveButton() {

		final EditText loginField = (EditText) findViewById(R.id.multiChangePwdLoginField);
		final EditText oldPwdField = (EditText) findViewById(R.id.multiChangePwdOldPwdField);
		final EditText newPwdField = (EditText) findViewById(R.id.multiChangePwdNewPwdField);
		// Only length is tested, so fields holding just spaces still enable the button.
		if (loginField.getText().length() != 0
				&& oldPwdField.getText().length() != 0
				&& newPwdField.getText().length() != 0) {
			findViewById(R.id.SaveAccountButton).setEnabled(true);
		} else {
			findViewById(R.id.SaveAccountButton).setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(final Editable arg0) {
		updateSaveButton();
	}

	@Override
	public void beforeTextChanged(final CharSequence arg0, final int arg1,
			final int arg2, final int arg3) {
		// NOT USED
	}

	@Override
	public void onTextChanged(final CharSequence arg0, final int arg1,
			final int arg2, final int arg3) {
		// Any edit hides the error; INVISIBLE keeps its space, so the form does not shift.
		findViewById(R.id.multiChangePwdErrorMessage).setVisibility(
				View.INVISIBLE);
	}

}
