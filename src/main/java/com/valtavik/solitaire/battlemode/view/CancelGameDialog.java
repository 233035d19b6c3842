/*
 * Shows a yes/no dialog that cannot be dismissed by back or outside touch and asks whether to
 * cancel a battle game against the opponent whose login is in the message. Yes passes the game's
 * id to the presenter's onCancelInvite and then closes; no just closes.
 */
package com.valtavik.solitaire.battlemode.view;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattleGame;

import java.lang.ref.WeakReference;

public final class CancelGameDialog extends ButtonDialog {

	/**
	 * Held weakly so an open dialog does not keep the presenter alive, which is why onYesClicked
	 * checks get() for null.
	 */
	private WeakReference<BattleMenuPresenter> presenter;

	private BattleGame game;

	public CancelGameDialog(BattleMenuPresenter presenter, BattleGame game) {
		super(presenter.getActivity(), ViewUtils.getDialogTheme());
		this.presenter = new WeakReference<BattleMenuPresenter>(presenter);
		this.game = game;
	}

	@Override
	protected final int getDialogBackground() {
		return R.drawable.multi_alert_back;
	}

	@Override
	protected final int getButtonSelector() {
		return R.drawable.menu_button_selector;
	}

	@Override
	protected final void setupWindow() {
		// fullscreen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// make it fully transparent
		getWindow().getDecorView().getBackground().setAlpha(0);
		getWindow().setAttributes(layoutParams);
	}

	@Override
	public final void show() {
		// The opponent login is formatted into the message at each show, so it reflects the game
		// as it is when the dialog appears.
		setMessage(getContext().getString(R.string.multiAskCancelGameValidation, game.getOpponentLogin()));
		((TextView) findViewById(R.id.message)).setTextColor(CompatUtils.getColor(getContext(), R.color.MultiRoundTextColor));
		// setup
		setCancelable(false);
		setYesButton(R.string.yes, null);
		setNoButton(R.string.no, null);
		// show
		super.show();
	}

	@Override
	protected final void onYesClicked(View v) {
		BattleMenuPresenter presenter = this.presenter.get();
		// If the presenter has been collected, no cancel request is sent but the dialog still
		// closes.
		if (presenter != null) {
			presenter.onCancelInvite(game.gameId);
		}
		dismiss();
	}

	@Override
	protected final void onNoClicked(View v) {
		dismiss();
	}
}
