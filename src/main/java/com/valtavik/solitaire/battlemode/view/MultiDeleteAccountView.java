/*
 * Form for deleting an account: login and password fields control a save button that is enabled
 * only when both hold text. attachController stores the presenter weakly, hooks the button and a
 * text watcher on each field and shows the panel, and refresh removes the same hooks and hides it.
 * Pressing the button hides the keyboard and passes login and password to the presenter; errors
 * show in a message that any edit hides.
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

public class MultiDeleteAccountView extends ScrollView implements TextWatcher,
		View.OnClickListener, BattleViewListener {
	/**
	 * Assigned in attachController and dereferenced in onClick, so attach must come first.
	 */
	private WeakReference<BattleMenuPresenter> presenterRef;
	public static final int VIEW_ID = R.id.multiDeleteAccountPanel;

	public MultiDeleteAccountView(Context context) {
		super(context);
	}

	public MultiDeleteAccountView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDeleteAccountView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MultiDeleteAccountView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public final static MultiDeleteAccountView find(final Activity parent) {
		return (MultiDeleteAccountView) parent.findViewById(VIEW_ID);
	}

	@Override
	public final void attachController(final BattleMenuPresenter presenter) {
		presenterRef = new WeakReference<BattleMenuPresenter>(presenter);

		findViewById(R.id.SaveAccountButton).setOnClickListener(this);

		// Evaluated before the watchers exist, so pre-filled fields enable the button immediately.
		updateSaveButton();

		final EditText loginField = (EditText) findViewById(R.id.multiDeleteAccountField);
		loginField.addTextChangedListener(this);

		final EditText pwdField = (EditText) findViewById(R.id.multiDeleteAccountPwdField);
		pwdField.addTextChangedListener(this);

		this.setVisibility(View.VISIBLE);

		BattleMenuPresenter.hideAd(presenter);
	}

	@Override
	public final void refresh() {

		// Only a visible panel is detached, so repeated refresh calls do nothing.
		if (this.getVisibility() == View.VISIBLE) {
			findViewById(R.id.SaveAccountButton).setOnClickListener(null);

			final EditText loginField = (EditText) findViewById(R.id.multiDeleteAccountField);
			loginField.removeTextChangedListener(this);

			final EditText oldPwdField = (EditText) findViewById(R.id.multiDeleteAccountPwdField);
			oldPwdField.removeTextChangedListener(this);

			this.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(final View auiSource) {

		final BattleMenuPresenter presenter = presenterRef.get();

		// Ignored while the presenter is not idle.
		if (presenter != null && presenter.isIdle()) {

			if (auiSource.getId() == R.id.SaveAccountButton) {
				final InputMethodManager imm = (InputMethodManager) presenter
						.getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(auiSource.getWindowToken(), 0);

				final EditText loginField = (EditText) findViewById(R.id.multiDeleteAccountField);
				final EditText oldPwdField = (EditText) findViewById(R.id.multiDeleteAccountPwdField);
				final String login = loginField.getText().toString();
				final String pwd = oldPwdField.getText().toString();
				// Repeats the button's rule; an empty field gives the local error -10001 instead
				// of a request.
				if (login.isEmpty() || pwd.isEmpty()) {
					// Error code for missing input
					showError(-10001);
				} else {
					// Login comes first, then the password.
					presenter.sendRequest(login, pwd);
				}

				return;
			}
		}

	}

	/**
	 * The code is turned into text by BattleServerRequests.getErrorMessage and shown.
	 */
	public final void showError(int error) {
		((TextView) findViewById(R.id.multiDeleteAccountErrorMessage))
				.setText(BattleServerRequests.getErrorMessage(getContext(),
						error));
		findViewById(R.id.multiDeleteAccountErrorMessage).setVisibility(
				View.VISIBLE);
	}

	private void updateSaveButton() {

		final EditText loginField = (EditText) findViewById(R.id.multiDeleteAccountField);
		final EditText pwdField = (EditText) findViewById(R.id.multiDeleteAccountPwdField);
		// Only length counts, so whitespace-only input still enables the button.
		if (loginField.getText().length() != 0
				&& pwdField.getText().length() != 0) {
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
		// Any edit hides the error; INVISIBLE keeps the layout space so nothing moves.
		findViewById(R.id.multiDeleteAccountErrorMessage).setVisibility(
				View.INVISIBLE);
	}

}
