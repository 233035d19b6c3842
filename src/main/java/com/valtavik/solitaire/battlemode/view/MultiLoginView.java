/*
 * Runs the battle-mode login form. attachController refills the login and password from the
 * activity's saved preferences, wires the click, text, key and focus listeners, and sets keyboard
 * and focus depending on whether a login was saved. A saved hashed password is shown as asterisks
 * and tagged "hashed". Focusing the field empties it and marks it "cleared", typing drops the tag,
 * and leaving it still cleared restores the mask. submitLogin reads that tag to choose between the
 * stored value and the typed text before calling sendRequestAccept. refresh detaches the click and
 * text listeners and hides the panel.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtavik.library.common.AppUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleServerRequests;

import java.lang.ref.WeakReference;

public class MultiLoginView extends ScrollView implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, BattleViewListener
{

	/**
	 * Read in each listener; once the reference is cleared, clicks and Enter do nothing.
	 */
	private WeakReference<BattleMenuPresenter> presenter;

	public static final int VIEW_ID = R.id.multiLoginPanel;

	public MultiLoginView(Context context)
	{
		super(context);
	}

	public MultiLoginView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MultiLoginView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public MultiLoginView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public static final MultiLoginView findIn(Activity a)
	{
		return (MultiLoginView) a.findViewById(MultiLoginView.VIEW_ID);
	}

	@Override
	public final void attachController(BattleMenuPresenter presenter)
	{
		this.presenter = new WeakReference<BattleMenuPresenter>(presenter);

		findViewById(R.id.ConnectButton).setOnClickListener(this);
		findViewById(R.id.ForgottenPasswordButton).setOnClickListener(this);

		EditText loginEdit = (EditText) findViewById(R.id.multiLoginLoginField);
		EditText pwdEdit = (EditText) findViewById(R.id.multiLoginPwdField);

		// With a saved login, both fields are refilled, the keyboard is hidden and Connect takes
		// focus; without one, both fields are emptied and the keyboard opens on the login field.
		String savedLogin = presenter.getActivity().getStringPref("lastLoginKey", null);
		if (savedLogin != null) {
			loginEdit.setText(savedLogin);
			restorePassword(pwdEdit);
		} else {
			loginEdit.setText("");
			pwdEdit.setText("");
		}

		// The watchers are added after the text is set, so prefilling triggers neither clearError
		// nor the tag handling; updateConnectEnabled is then called once by hand.
		loginEdit.addTextChangedListener(this);
		pwdEdit.addTextChangedListener(this);
		pwdEdit.setOnKeyListener(this);

		updateConnectEnabled();

		pwdEdit.setOnFocusChangeListener(this);

		setVisibility(View.VISIBLE);
		if (savedLogin == null) {
			// With the inner panel unable to take focus, the login field receives the initial
			// focus.
			findViewById(R.id.multiLoginInnerPanel).setFocusableInTouchMode(false);
			findViewById(R.id.multiLoginInnerPanel).setFocusable(false);
			loginEdit.requestFocus();

			InputMethodManager imm = (InputMethodManager) presenter.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(loginEdit, 0);
			}
		} else {
			presenter.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			InputMethodManager imm = (InputMethodManager) presenter.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(loginEdit.getWindowToken(), 0);
			}

			findViewById(R.id.ConnectButton).requestFocus();
		}

		BattleMenuPresenter.hideAd(presenter);
	}

	/**
	 * Works through the Connect button's enabled state, so nothing is sent unless both fields hold
	 * text.
	 */
	public final void attemptLogin(BattleMenuPresenter presenter)
	{
		View view = findViewById(R.id.ConnectButton);
		if (view.isEnabled()) {
			submitLogin(view, presenter);
		}
	}

	private void restorePassword(EditText pwdEdit)
	{
		AbstractSolitaireActivity a = (AbstractSolitaireActivity) getContext();
		String savedPassword = a.getStringPref("lastPwdKey", null);
		// a hashed password is saved as "hash:<length>..." and shown masked
		if (savedPassword.startsWith("hash:")) {
			// Example: a saved value "hash:8" gives split(":")[1] = "8", so eight asterisks are
			// shown. A non-numeric length is logged and leaves the field unchanged.
			try {
				String sizeStr = savedPassword.split(":")[1];
				int pwdSize = Integer.parseInt(sizeStr);
				pwdEdit.setText(maskedPassword(pwdSize));
				pwdEdit.setTag("hashed");
			} catch (Exception e) {
				Log.w("MultiLogin", "Cannot parse saved pwd");
			}
		} else {
			pwdEdit.setText(savedPassword);
			pwdEdit.setTag(null);
		}
	}

	private static CharSequence maskedPassword(int pwdSize)
	{
		// The builder itself is returned, since setText accepts any CharSequence.
		StringBuilder sb = new StringBuilder(pwdSize);
		for (int i = 0; i < pwdSize; ++i) {
			sb.append('*');
		}
		return sb;
	}

	@Override
	public final void refresh()
	{
		if (getVisibility() != View.VISIBLE) {
			return;
		}

		findViewById(R.id.ConnectButton).setOnClickListener(null);
		findViewById(R.id.ForgottenPasswordButton).setOnClickListener(null);

		((EditText) findViewById(R.id.multiLoginLoginField)).removeTextChangedListener(this);

		((EditText) findViewById(R.id.multiLoginPwdField)).removeTextChangedListener(this);

		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		BattleMenuPresenter presenter = this.presenter.get();
		if (presenter == null || !presenter.isIdle()) {
			return;
		}

		int id = v.getId();
		if (id == R.id.ConnectButton) {
			// the connect button turns into an update button when the client is too old
			if ("-996".equals(v.getTag())) {
				Activity activity = presenter.getActivity();
				if (activity != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getPlayStoreUrl(activity)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
					Button button = (Button) findViewById(R.id.ConnectButton);
					if (button != null) {
						button.setTag(null);
						button.setText(R.string.multiLoginTitle);
					}
				}
				return;
			}
			submitLogin(v, presenter);
		} else if (id == R.id.ForgottenPasswordButton) {
			// The state is set before refreshScreen so the presenter draws the new page.
			presenter.getBattle().setPageState(11);
			presenter.refreshScreen();
		}
	}

	public final void showError(int error)
	{
		((TextView) findViewById(R.id.multiLoginErrorMessage)).setText(BattleServerRequests.getErrorMessage(getContext(), error));

		TextView errView = (TextView) findViewById(R.id.multiLoginErrorMessage);
		errView.setVisibility(View.VISIBLE);

		// The error code is also kept as the message view's tag, as a string such as "-996".
		errView.setTag(String.valueOf(error));
		
		// This tag is how onClick recognises Connect as an update button.
		if (error == -996) {
			Button button = (Button) findViewById(R.id.ConnectButton);
			button.setTag("-996");
			button.setText(R.string.updateGame);
		}
	}

	private void clearError()
	{
		findViewById(R.id.multiLoginErrorMessage).setVisibility(View.INVISIBLE);
	}

	private void updateConnectEnabled()
	{
		EditText loginEdit = (EditText) findViewById(R.id.multiLoginLoginField);
		EditText pwdEdit = (EditText) findViewById(R.id.multiLoginPwdField);
		// Connect is enabled only when both fields hold at least one character; a masked hashed
		// password counts as text.
		if (loginEdit.getText().length() == 0 || pwdEdit.getText().length() == 0) {
			findViewById(R.id.ConnectButton).setEnabled(false);
		} else {
			findViewById(R.id.ConnectButton).setEnabled(true);
		}
	}

	private void submitLogin(View v, BattleMenuPresenter presenter)
	{
		EditText loginEdit = (EditText) findViewById(R.id.multiLoginLoginField);
		EditText pwdEdit = (EditText) findViewById(R.id.multiLoginPwdField);

		InputMethodManager imm = (InputMethodManager) presenter.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

		String login = loginEdit.getText().toString();
		String pwd;
		// With the tag "hashed", the field holds only asterisks, so the stored preference is sent
		// instead; with "cleared" or a null tag, the typed text is sent.
		if ("hashed".equals(pwdEdit.getTag())) {
			pwd = presenter.getActivity().getStringPref("lastPwdKey", null);
		} else {
			pwd = pwdEdit.getText().toString();
		}

		// -10001 is the code shown for an empty login or password.
		if (login.isEmpty() || pwd.isEmpty()) {
			showError(-10001);
		} else {
			clearError();
			presenter.sendRequestAccept(login, pwd);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Any edit hides the error; INVISIBLE keeps its layout space.
		clearError();
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		EditText pwdEdit = (EditText) findViewById(R.id.multiLoginPwdField);
		// The first character typed into a field that was emptied on focus drops "cleared", so
		// leaving the field keeps the typed password instead of restoring the saved one.
		if (s.length() > 0 && s == pwdEdit.getText() && "cleared".equals(pwdEdit.getTag())) {
			pwdEdit.setTag(null);
		}
		updateConnectEnabled();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			BattleMenuPresenter presenter = this.presenter.get();
			if (presenter == null || !presenter.isIdle()) {
				return false;
			}

			// Enter is consumed on both down and up so the field does not act on it, but the login
			// is sent only once, on key down.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				submitLogin(v, presenter);
			}

			return true;
		} else {
			// Any other key on the password field drops its tag, so a hashed or cleared state is
			// forgotten and the field text is what gets sent.
			if (v.getId() == R.id.multiLoginPwdField) {
				v.setTag(null);
			}
		}

		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (v.getId() == R.id.multiLoginPwdField) {
			EditText pwdEdit = (EditText) v;
			// Focusing a masked hashed password empties it and marks it "cleared"; leaving it
			// still cleared, with nothing typed, calls restorePassword to bring back the asterisks
			// and the "hashed" tag.
			if (hasFocus && "hashed".equals(pwdEdit.getTag())) {
				pwdEdit.setTag("cleared");
				pwdEdit.getText().clear();
			} else if (!hasFocus && "cleared".equals(pwdEdit.getTag())) {
				restorePassword(pwdEdit);
			}
		}
	}

}
