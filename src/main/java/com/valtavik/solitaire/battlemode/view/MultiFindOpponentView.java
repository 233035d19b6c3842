/*
 * Lets the user pick a battle opponent, either by searching a login or with a random-opponent
 * button. The result panel's first two children are fixed; refreshList rebuilds the player rows
 * after them from the battle state's challenge entries, tagging each "Player:<id>" so onClick can
 * pass the id to presenter.onGameSelected. attachController wires the button and search field,
 * shows the panel and may raise the keyboard; refresh unhooks both and hides the panel.
 * createPlayerView and bindPlayerView are public static and take the row icon as a parameter.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattlePlayer;

import java.lang.ref.WeakReference;
import java.util.List;

public class MultiFindOpponentView extends RelativeLayout implements
		View.OnClickListener, TextView.OnEditorActionListener, BattleViewListener {
	/**
	 * Null until attachController; onClick and onEditorAction dereference it directly, so attach
	 * must run before them.
	 */
	private WeakReference<BattleMenuPresenter> presenterRef;
	public static final int VIEW_ID = R.id.multiFindOpponentPanel;

	public MultiFindOpponentView(Context context) {
		super(context);
	}

	public MultiFindOpponentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiFindOpponentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MultiFindOpponentView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public final static MultiFindOpponentView find(final Activity parent) {
		return (MultiFindOpponentView) parent.findViewById(VIEW_ID);
	}

	@Override
	public final void attachController(final BattleMenuPresenter presenter) {
		presenterRef = new WeakReference<BattleMenuPresenter>(presenter);

		findViewById(R.id.RandomOpponenButton).setOnClickListener(this);

		final EditText findField = (EditText) findViewById(R.id.multiFindOpponentField);
		findField.setOnEditorActionListener(this);

		this.setVisibility(View.VISIBLE);

		BattleMenuPresenter.showAd(presenter);

		// Only the 2 fixed children means no result views. In that case, or when the field is
		// empty, focus the field and offer the keyboard.
		if (getResultPanel().getChildCount() <= 2
				|| findField.getText().length() == 0) {
			findField.requestFocus();
			final InputMethodManager manager = (InputMethodManager) presenter
					.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// getSystemService may return null, so the keyboard is requested only when a manager
			// exists.
			if (manager != null) {
				manager.showSoftInput(findField, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	@Override
	public final void refresh() {

		// Runs only while shown, so hiding twice is harmless.
		if (this.getVisibility() == View.VISIBLE) {
			findViewById(R.id.RandomOpponenButton).setOnClickListener(null);

			if ((presenterRef != null) && (presenterRef.get() != null)) {
				final BattleMenuPresenter presenter = presenterRef.get();

				BattleMenuPresenter.empty();
			}

			final EditText findField = (EditText) findViewById(R.id.multiFindOpponentField);
			findField.setOnEditorActionListener(null);

			this.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(final View auiSource) {

		final BattleMenuPresenter presenter = presenterRef.get();

		if (presenter != null && presenter.isIdle()) {

			// Matched by view id before the tag is read; a null id is passed to onGameSelected.
			if (auiSource.getId() == R.id.RandomOpponenButton) {
				presenter.onGameSelected((String) null);
				return;
			}

			final String auiId = (String) auiSource.getTag();

			// Row tags are "Player:<id>", set by bindPlayerView.
			if (auiId != null && auiId.startsWith("Player:")) {

				try {
					final EditText findField = (EditText) findViewById(R.id.multiFindOpponentField);
					// The field and challenge entries are cleared before selecting, so the next
					// attachController finds an empty field and raises the keyboard.
					findField.setText("");
					final BattleMenuPresenter p = presenterRef.get();
					if (p != null) {
						p.getBattle().getBattleState().clearChallengeEntries();
					}

					if (presenter != null) {
						// "Player:42" gives "42"; a tag with no id throws, and the catch logs it.
						final String opponentId = auiId.split(":")[1];

						presenter.onGameSelected(opponentId);
					}

				} catch (final Exception e) {
					Log.e("FindOppView", "Cannot click on view " + auiId);
				}
			}

		}

	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId,
			final KeyEvent event) {

		if (actionId == EditorInfo.IME_ACTION_SEARCH) {

			final String createNewLogin = v.getText().toString();

			// Remove player views
			final int count = getResultPanel().getChildCount();
			// Index 2 is removed each time since later rows shift down; the loop runs count - 2
			// times, keeping both fixed children.
			for (int i = 2; i < count; ++i) {
				getResultPanel().removeViewAt(2);
			}

			findViewById(R.id.multiFindOpponentEmptyResult).setVisibility(
					View.GONE);

			final BattleMenuPresenter presenter = presenterRef.get();
			if (presenter != null) {
				final InputMethodManager imm = (InputMethodManager) presenter
						.getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// An empty search only clears results and hides the keyboard.
				if (createNewLogin != null && createNewLogin.length() > 0) {
					presenter.removeOpponent(createNewLogin);
				}
			}

			return true;
		}
		return false;
	}

	private ViewGroup getResultPanel() {
		return (ViewGroup) findViewById(R.id.multiFindOpponentResultPanel);
	}

	/**
	 * Rebinds the first min(old, new) rows, then inflates the missing ones or removes the surplus.
	 * Example: 5 children hold 3 rows; a list of 1 rebinds 1 and removes index 3 twice, while a
	 * list of 4 rebinds 3 and creates 1.
	 */
	final public void refreshList(final BattleMenuPresenter presenter) {

		final ViewGroup opponentPanel = getResultPanel();

		// The first two children of the panel are not player views
		final int oldOpponentCount = opponentPanel.getChildCount() - 2;
		final List<BattlePlayer> opponentList = presenter.getBattle()
				.getBattleState().getChallengeEntries();
		final int newOpponentCount = opponentList.size();

		int i = 0;
		final int commonCount = Math.min(oldOpponentCount, newOpponentCount);
		for (; i < commonCount; ++i) {
			final FrameLayout opponentPlayer = (FrameLayout) opponentPanel
					.getChildAt(i + 2);
			bindPlayerView(opponentList.get(i), opponentPlayer,
					R.drawable.player_found);

			opponentPlayer.setOnClickListener(MultiFindOpponentView.this);
		}

		if (newOpponentCount > i) {
			for (; i < newOpponentCount; ++i) {
				createPlayerView(getContext(), opponentList.get(i),
						opponentPanel, R.drawable.player_found)
						.setOnClickListener(this);
			}
		} else if (oldOpponentCount > i) {
			for (int j = i; j < oldOpponentCount; ++j) {
				// i + 2 stays fixed because each removal shifts the next row into it.
				opponentPanel.removeViewAt(i + 2);
			}
		}

		// The random-opponent button is offered only when the search found nobody.
		if (opponentList.isEmpty()) {
			findViewById(R.id.multiFindOpponentEmptyResult).setVisibility(
					View.VISIBLE);
			findViewById(R.id.RandomOpponenButton).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.multiFindOpponentEmptyResult).setVisibility(
					View.GONE);
			findViewById(R.id.RandomOpponenButton).setVisibility(View.GONE);
		}

	}

	public static FrameLayout createPlayerView(final Context context,
			final BattlePlayer opponent, final ViewGroup playerListPanel,
			int playerIcon) {

		// Inflated without attaching, bound, then added, so the row enters the panel complete.
		final FrameLayout opponentPlayer = (FrameLayout) LayoutInflater.from(
				context).inflate(R.layout.multi_player, playerListPanel, false);

		bindPlayerView(opponent, opponentPlayer, playerIcon);
		playerListPanel.addView(opponentPlayer);
		return opponentPlayer;
	}

	public static void bindPlayerView(final BattlePlayer opponent,
			final FrameLayout opponentPlayer, int playerIcon) {

		opponentPlayer.setTag("Player:" + opponent.id);

		opponentPlayer
				.setBackgroundResource(R.drawable.multi_yourturn_game_back_selector);

		final TextView text = (TextView) opponentPlayer
				.findViewById(R.id.multiPlayerText);
		text.setText(opponentPlayer.getContext().getString(
				R.string.battleAgainst, opponent.login));

		// Points and their icon show only for a positive score; zero or below hides both.
		if (opponent.challengePoints > 0) {
			final TextView points = (TextView) opponentPlayer
					.findViewById(R.id.multiPlayerPoints);
			// String.format without a locale uses the default one, so digits follow the device
			// locale.
			points.setText(String.format("%d", opponent.challengePoints));
			opponentPlayer.findViewById(R.id.multiPlayerPoints).setVisibility(
					View.VISIBLE);
			opponentPlayer.findViewById(R.id.multiPlayerPointsIcon)
					.setVisibility(View.VISIBLE);
		} else {
			opponentPlayer.findViewById(R.id.multiPlayerPoints).setVisibility(
					View.GONE);
			opponentPlayer.findViewById(R.id.multiPlayerPointsIcon)
					.setVisibility(View.GONE);

		}

		final ImageView image = (ImageView) opponentPlayer
				.findViewById(R.id.multiPlayerIcon);
		// The caller picks the icon; refreshList passes player_found.
		image.setImageResource(playerIcon);

		opponentPlayer.setEnabled(true);
	}

}
