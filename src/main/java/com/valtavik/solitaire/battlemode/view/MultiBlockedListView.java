/*
 * Shows two lists of players in one panel and sends block or unblock requests for them. Rows built
 * from the battle state's pending entries carry "Unblock:" tags and rows built from its challenge
 * entries carry "Block:" tags; onClick reads the tag to choose the server request.
 * attachController stores the presenter weakly, wires the search field and fills the pending list,
 * and refresh undoes that wiring and hides the panel, so the two calls alternate. Each list panel
 * keeps one fixed first child, and populateList rebinds, adds or removes only the player rows
 * after it.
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

import com.valtavik.library.view.CompatUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleServerRequests;
import com.valtavik.solitaire.battlemode.model.BattlePlayer;

import java.lang.ref.WeakReference;
import java.util.List;

public class MultiBlockedListView extends RelativeLayout implements
		View.OnClickListener, TextView.OnEditorActionListener, BattleViewListener {
	/**
	 * Null until attachController runs; onClick and onEditorAction dereference it directly, so
	 * attachController must come before any click or search. Being weak, get() can still return
	 * null later, which those handlers check.
	 */
	private WeakReference<BattleMenuPresenter> presenterRef;
	public static final int VIEW_ID = R.id.multiBlockedListPanel;

	public MultiBlockedListView(Context context) {
		super(context);
	}

	public MultiBlockedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiBlockedListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MultiBlockedListView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * findViewById returns null when the activity's layout has no view with VIEW_ID.
	 */
	public final static MultiBlockedListView find(final Activity parent) {
		return (MultiBlockedListView) parent.findViewById(VIEW_ID);
	}

	@Override
	public final void attachController(final BattleMenuPresenter presenter) {
		presenterRef = new WeakReference<BattleMenuPresenter>(presenter);

		final EditText findField = (EditText) findViewById(R.id.multiFindOpponentField);
		// refresh clears this listener again, so attachController and refresh must be called in
		// turn to keep exactly one registration.
		findField.setOnEditorActionListener(this);

		this.setVisibility(View.VISIBLE);

		// The pending list is filled before the panel is first drawn, so it opens with current
		// rows.
		refreshBlockedList(presenter);

		BattleMenuPresenter.showAd(presenter);

	}

	@Override
	public final void refresh() {

		// Acts only while shown, so calling refresh on an already hidden panel does nothing.
		if (this.getVisibility() == View.VISIBLE) {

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

		// Clicks are dropped while the presenter is not idle.
		if (presenter != null && presenter.isIdle()) {

			final String auiId = (String) auiSource.getTag();

			// Tags are set by bindPlayerView as the prefix, a colon and the opponent id, e.g.
			// "Block:42".
			if (auiId != null && auiId.startsWith("Block:")) {

				if (presenter != null) {

					try {
						// split(":")[1] keeps only the text between the first and second colon, so
						// "Block:42" gives "42". A tag with nothing after the colon makes the
						// index throw, and the catch below logs it instead of ending the click
						// handler with an exception.
						final String opponentId = auiId.split(":")[1];

						BattleServerRequests.addBlocked(presenter.getBattle(),
								opponentId);

						// After a block request the search results are discarded: the challenge
						// entries are reset and every row after the fixed first child is removed.
						// With only that child present, removeViews(1, 0) removes nothing.
						presenter.getBattle().getBattleState().resetChallengeEntries();

						final ViewGroup found = MultiBlockedListView.this.getFindResultPanel();
						found.removeViews(1, found.getChildCount() - 1);

					} catch (final Exception e) {
						Log.e("FindOppView", "Cannot click on view " + auiId);
					}
				}
			}

			else if (auiId != null && auiId.startsWith("Unblock:")) {

				if (presenter != null) {

					try {
						final String opponentId = auiId.split(":")[1];

						BattleServerRequests.removeBlocked(
								presenter.getBattle(), opponentId);

					} catch (final Exception e) {
						Log.e("FindOppView", "Cannot click on view " + auiId);
					}
				}
			}

		}

	}

	/**
	 * Pending entries are bound with blocked = false, giving "Unblock:" tags and the purple style.
	 */
	public final void refreshBlockedList(final BattleMenuPresenter presenter) {
		populateList(getPlayersListPanel(), presenter.getBattle()
				.getBattleState().getPendingEntries(), false,
				R.id.multiEmptyBlockedListMsg);
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId,
			final KeyEvent event) {

		// Only the search action is consumed; returning false leaves every other action to the
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {

			final String createNewLogin = v.getText().toString();

			// Remove player views
			final int count = getFindResultPanel().getChildCount();
			// Index 1 is removed each time because every removal shifts the next row down; the
			// loop runs count - 1 times and keeps the fixed first child.
			for (int i = 1; i < count; ++i) {
				getFindResultPanel().removeViewAt(1);
			}

			findViewById(R.id.multiEmptyFoundListMsg).setVisibility(View.GONE);

			final BattleMenuPresenter presenter = presenterRef.get();
			if (presenter != null) {
				final InputMethodManager imm = (InputMethodManager) presenter
						.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// An empty search only clears the old results and hides the keyboard.
				if (createNewLogin != null && createNewLogin.length() > 0) {
					presenter.removeOpponent(createNewLogin);
				}
			}

			return true;
		}
		return false;
	}

	private ViewGroup getFindResultPanel() {
		return (ViewGroup) findViewById(R.id.multiBlockedFindResultPanel);
	}

	private ViewGroup getPlayersListPanel() {
		return (ViewGroup) findViewById(R.id.multiBlockedPLayersListPanel);
	}

	final public void refreshFoundList(final BattleMenuPresenter presenter) {
		populateList(getFindResultPanel(), presenter.getBattle()
				.getBattleState().getChallengeEntries(), true,
				R.id.multiEmptyFoundListMsg);
	}

	/**
	 * Reconciles the rows after the fixed first child with playerList: the first min(old, new)
	 * rows are rebound in place, then either rows are inflated for the remaining players or the
	 * surplus rows are removed. Every row, reused or new, gets this view as its click listener.
	 */
	private void populateList(final ViewGroup panel,
			final List<BattlePlayer> playerList, final boolean blocked,
			int emptyResourceId) {
		// The first child of the panel is not a player view
		final int oldPlayerCount = panel.getChildCount() - 1;
		final int newPLayerCount = playerList.size();

		int i = 0;
		// Example: a panel with 4 children holds 3 rows. A list of 5 rebinds 3 and creates 2; a
		// list of 1 rebinds 1 and then removes index 2 twice.
		final int commonCount = Math.min(oldPlayerCount, newPLayerCount);
		for (; i < commonCount; ++i) {
			final FrameLayout playerView = (FrameLayout) panel
					.getChildAt(i + 1);
			bindPlayerView(playerList.get(i), playerView, blocked);

			playerView.setOnClickListener(this);
		}

		if (newPLayerCount > i) {
			for (; i < newPLayerCount; ++i) {
				createPlayerView(getContext(), playerList.get(i), panel,
						blocked).setOnClickListener(this);
			}
		} else if (oldPlayerCount > i) {
			for (int j = i; j < oldPlayerCount; ++j) {
				// i + 1 stays the same index because each removal shifts later rows down; the loop
				// runs oldPlayerCount - i times.
				panel.removeViewAt(i + 1);
			}
		}

		// The message is looked up by the id the caller passes, so each list toggles its own empty
		// message.
		if (playerList.isEmpty()) {
			findViewById(emptyResourceId).setVisibility(View.VISIBLE);
		} else {
			findViewById(emptyResourceId).setVisibility(View.GONE);
		}

	}

	private static ViewGroup createPlayerView(final Context context,
			final BattlePlayer opponent, final ViewGroup playerListPanel,
			boolean blocked) {

		// Inflating with the panel but attach false gives the row the panel's layout params; the
		// row is bound before addView, so it enters the panel fully set up.
		final FrameLayout opponentPlayer = (FrameLayout) LayoutInflater.from(
				context).inflate(R.layout.multi_player, playerListPanel, false);

		bindPlayerView(opponent, opponentPlayer, blocked);
		playerListPanel.addView(opponentPlayer);
		return opponentPlayer;
	}

	private static void bindPlayerView(final BattlePlayer opponent,
			final FrameLayout opponentPlayer, boolean blocked) {

		// onClick dispatches on this prefix: blocked rows send addBlocked, the others
		// removeBlocked.
		if (blocked) {
			opponentPlayer.setTag("Block:" + opponent.id);
		} else {
			opponentPlayer.setTag("Unblock:" + opponent.id);
		}

		opponentPlayer.setBackgroundResource(R.drawable.multi_yourturn_game_back_selector);

		final TextView text = (TextView) opponentPlayer
				.findViewById(R.id.multiPlayerText);
		text.setText(opponentPlayer.getContext().getString(
				blocked ? R.string.blockPlayer : R.string.unBlockPlayer,
				opponent.login));

		final ImageView image = (ImageView) opponentPlayer
				.findViewById(R.id.multiPlayerIcon);
		image.setImageResource(R.drawable.blocked_player);
		if (blocked) {
			((ImageView) opponentPlayer.findViewById(R.id.multiPlayerNextIcon))
					.setImageResource(R.drawable.next_icon_red);
			((TextView) opponentPlayer.findViewById(R.id.multiPlayerText))
					.setTextColor(CompatUtils.getColor(opponentPlayer.getContext(),
							R.color.red));
		} else {
			((ImageView) opponentPlayer.findViewById(R.id.multiPlayerNextIcon))
					.setImageResource(R.drawable.next_icon_purple);
			((TextView) opponentPlayer.findViewById(R.id.multiPlayerText))
					.setTextColor(CompatUtils.getColor(opponentPlayer.getContext(),
							R.color.MultiPlayerTextColor));
		}

		// Copies the text's current margins into new RelativeLayout params, so adding the
		// vertical-centre rule keeps those margins.
		final LayoutParams params = new LayoutParams(
				(MarginLayoutParams) opponentPlayer.findViewById(
						R.id.multiPlayerText).getLayoutParams());
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		opponentPlayer.findViewById(R.id.multiPlayerText).setLayoutParams(
				params);

		// Rows here never show points, unlike the find-opponent rows built from the same
		// multi_player layout.
		opponentPlayer.findViewById(R.id.multiPlayerPoints).setVisibility(
				View.GONE);
		opponentPlayer.findViewById(R.id.multiPlayerPointsIcon).setVisibility(
				View.GONE);

		opponentPlayer.setEnabled(true);
	}

}
