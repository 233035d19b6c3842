/*
 * Runs the battle-mode account creation form. attachController keeps the presenter weakly, wires
 * the save button and the text watchers on the login and password fields, shows the panel and
 * hides the ad. Each edit hides the error and recomputes whether Save is enabled. A save click
 * hides the keyboard and sends the login, the password and the email (or the login when the email
 * is empty) through sendChallenge. refresh removes the same listeners and hides the panel.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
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

public class MultiNewAccountView extends ScrollView implements TextWatcher, View.OnClickListener, BattleViewListener
{

	private WeakReference<BattleMenuPresenter> presenter;

	public static final int VIEW_ID = R.id.multiNewAccountPanel;

	public MultiNewAccountView(Context context)
	{
		super(context);
	}

	public MultiNewAccountView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MultiNewAccountView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public MultiNewAccountView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public static final MultiNewAccountView findIn(Activity a)
	{
		return (MultiNewAccountView) a.findViewById(MultiNewAccountView.VIEW_ID);
	}

	@Override
	public final void attachController(BattleMenuPresenter presenter)
	{
		this.presenter = new WeakReference<BattleMenuPresenter>(presenter);

		findViewById(R.id.SaveAccountButton).setOnClickListener(this);
		// Called before the watchers are attached, so the button matches the fields' contents when
		// the panel opens.
		updateSaveEnabled();

		((EditText) findViewById(R.id.multiNewAccountLoginField)).addTextChangedListener(this);

		((EditText) findViewById(R.id.multiNewAccountPwdField)).addTextChangedListener(this);

		setVisibility(View.VISIBLE);
		
		BattleMenuPresenter.hideAd(presenter);

	}

	@Override
	public final void refresh()
	{
		if (getVisibility() != View.VISIBLE) {
			return;
		}

		// Removing the watchers here keeps a later attachController from registering them a second
		// time.
		findViewById(R.id.SaveAccountButton).setOnClickListener(null);
		((EditText) findViewById(R.id.multiNewAccountLoginField)).removeTextChangedListener(this);

		((EditText) findViewById(R.id.multiNewAccountPwdField)).removeTextChangedListener(this);

		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		BattleMenuPresenter presenter = this.presenter.get();
		if (presenter == null || !presenter.isIdle()) {
			return;
		}

		if (v.getId() == R.id.SaveAccountButton) {
			InputMethodManager imm = (InputMethodManager) presenter.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			EditText loginEdit = (EditText) findViewById(R.id.multiNewAccountLoginField);
			EditText pwdEdit = (EditText) findViewById(R.id.multiNewAccountPwdField);
			EditText emailEdit = (EditText) findViewById(R.id.multiNewAccountEmailField);

			String login = loginEdit.getText().toString();
			String pwd = pwdEdit.getText().toString();
			String email = emailEdit.getText().toString();

			// without an email, the login is sent in its place
			if (login.isEmpty() || pwd.isEmpty()) {
				// -10001 is the code shown for an empty login or password.
				showError(-10001);
			} else {
				// Example: login "ann" with an empty email sends ("ann", pwd, "ann").
				presenter.sendChallenge(login, pwd, email == null || email.length() == 0 ? login : email);
			}
		}
	}

	public final void showError(int error)
	{
		((TextView) findViewById(R.id.multiNewAccountErrorMessage)).setText(BattleServerRequests.getErrorMessage(getContext(), error));

		// The message stays visible until the next edit to the login or password field hides it.
		findViewById(R.id.multiNewAccountErrorMessage).setVisibility(View.VISIBLE);
	}

	private void updateSaveEnabled()
	{
		EditText loginEdit = (EditText) findViewById(R.id.multiNewAccountLoginField);
		EditText pwdEdit = (EditText) findViewById(R.id.multiNewAccountPwdField);
		// Save is enabled only when the login and password both hold text; the email field is not
		// checked.
		if (loginEdit.getText().length() == 0 || pwdEdit.getText().length() == 0) {
			findViewById(R.id.SaveAccountButton).setEnabled(false);
		} else {
			findViewById(R.id.SaveAccountButton).setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// INVISIBLE rather than GONE, so the layout does not shift as the message appears and
		// disappears.
		findViewById(R.id.multiNewAccountErrorMessage).setVisibility(View.INVISIBLE);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		updateSaveEnabled();
	}

}
