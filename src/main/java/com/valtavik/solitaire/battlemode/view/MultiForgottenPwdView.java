/*
 * Shows the forgotten-password form: a login field and a send button that submits the typed text
 * through BattleServerRequests.sendForgottenPassword. attachController wires the button, text
 * watcher and key listener, sets the button's enabled state and shows the panel; refresh later
 * clears the button listener and the text watcher and hides it. Typing keeps the send button
 * enabled only while the field is non-empty and hides the error message. Both the button and the
 * Enter key send only while the presenter is still reachable and idle.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleServerRequests;

import java.lang.ref.WeakReference;

public class MultiForgottenPwdView extends ScrollView implements TextWatcher, View.OnClickListener, View.OnKeyListener, BattleViewListener {
	public static final int VIEW_ID = R.id.multiForgottenPwdPanel;
	/**
	 * Held weakly so this view does not keep the presenter alive; the handlers read it through
	 * get() and skip work when it returns null.
	 */
	private WeakReference<BattleMenuPresenter> presenterRef;
	

	@TargetApi(21)
	public MultiForgottenPwdView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public MultiForgottenPwdView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MultiForgottenPwdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiForgottenPwdView(Context context) {
		super(context);
	}
	
	public static final MultiForgottenPwdView find(Activity activity) {
		return (MultiForgottenPwdView) activity.findViewById(VIEW_ID);
	}
	
	@Override public final void attachController(BattleMenuPresenter presenter) {
		this.presenterRef = new WeakReference<BattleMenuPresenter>(presenter);
		
		findViewById(R.id.SendAskButton).setOnClickListener(this);
		
		EditText edit = (EditText) findViewById(R.id.multiForgottentPwdLoginField);
		edit.addTextChangedListener(this);
		edit.setOnKeyListener(this);
		
		// Needed once here because the text watcher only fires on later edits; without it the
		// button would keep whatever enabled state the layout gave it, even with an empty field.
		updateSendButton();
		setVisibility(View.VISIBLE);
		BattleMenuPresenter.hideAd(presenter);
	}
	
	@Override public final void refresh() {
		// Only a visible panel is torn down, so refresh on an already hidden panel does nothing.
		if (getVisibility()==View.VISIBLE) {
			findViewById(R.id.SendAskButton).setOnClickListener(null);
			EditText edit = (EditText) findViewById(R.id.multiForgottentPwdLoginField);
			edit.removeTextChangedListener(this);
			setVisibility(View.GONE);
		}
	}
	
	@Override public void onClick(View v) {
        BattleMenuPresenter presenter = presenterRef.get();
		if (presenter!=null && presenter.isIdle()) {
			if (v.getId()==R.id.SendAskButton) {
				sendPassword(presenter);
			}
		}
	}
	
	private void updateSendButton() {
		EditText edit = (EditText) findViewById(R.id.multiForgottentPwdLoginField);
		// Example: an empty field gives length 0 and a disabled button; typing "a" gives length 1
		// and enables it.
		if (edit.getText().length()==0) {
			findViewById(R.id.SendAskButton).setEnabled(false);
		} else {
			findViewById(R.id.SendAskButton).setEnabled(true);
		}
	}
	
	private void sendPassword(BattleMenuPresenter presenter) {
		EditText edit = (EditText) findViewById(R.id.multiForgottentPwdLoginField);
		BattleServerRequests.sendForgottenPassword(presenter.getBattle(), edit.getText().toString());
	}

	@Override public void afterTextChanged(Editable s) {
		updateSendButton();
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do
	}

	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit hides the error message; INVISIBLE keeps its space, so the layout does not
		// shift.
		findViewById(R.id.multiForgottentPwdErrorMessage).setVisibility(View.INVISIBLE);
	}

	@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_ENTER) {
	        BattleMenuPresenter presenter = presenterRef.get();
			if (presenter!=null && presenter.isIdle()) {
				// Enter produces a down and an up event; both are consumed while the presenter is
				// idle, but only the down sends, so one key press sends one request.
				if (event.getAction()==KeyEvent.ACTION_DOWN) {
					sendPassword(presenter);
				}
				return true;
			}
		}
		// Other keys, and Enter while the presenter is busy or gone, go back to the EditText for
		// its default handling.
		return false;
	}
}
