/*
 * Shows the battle-mode leaderboard inside a pull-to-refresh container. attachController keeps the
 * presenter weakly, makes the panel visible, shows an ad and fills the rows from the battle
 * state's best scores. populate reuses the panel's existing player rows, inflates extra ones or
 * removes surplus ones, and then writes the own rank with a language-dependent ordinal suffix. A
 * swipe asks the presenter's battle to resume when the presenter is idle, and tapping a row turns
 * the row's tag into a player-detail request. refresh undoes the setup: it repopulates with an
 * empty list, stops the spinner, detaches the swipe listener and hides the panel.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.library.common.LocaleHelper;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattlePlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MultiLeaderboardView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BattleViewListener
{
	public static final int VIEW_ID = R.id.multiLeaderboardPanel;

	/**
	 * Weak so the view does not keep the presenter alive; every handler reads it through get() and
	 * returns early when it is gone.
	 */
	private WeakReference<BattleMenuPresenter> presenter;

	public MultiLeaderboardView(Context context)
	{
		super(context);
	}

	public MultiLeaderboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MultiLeaderboardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public MultiLeaderboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public static final MultiLeaderboardView findIn(Activity a)
	{
		return (MultiLeaderboardView) a.findViewById(MultiLeaderboardView.VIEW_ID);
	}

	@Override
	public final void attachController(BattleMenuPresenter presenter)
	{
		this.presenter = new WeakReference<BattleMenuPresenter>(presenter);

		setVisibility(View.VISIBLE);

		refreshLayout().setOnRefreshListener(this);

		BattleMenuPresenter.showAd(presenter);

		populate(presenter, presenter.getBattle().getBattleState().getBestScores());
	}

	@Override
	public void onRefresh()
	{
		BattleMenuPresenter presenter = this.presenter.get();
		// When the refresh cannot run, the spinner started by the swipe is stopped here; otherwise
		// it stays on until populate turns it off.
		if (presenter == null || !presenter.isIdle()) {
			refreshLayout().setRefreshing(false);
			return;
		}

		presenter.getBattle().resumeBattleGame();
	}

	private SwipeRefreshLayout refreshLayout()
	{
		return (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
	}

	@Override
	public final void refresh()
	{
		// Only a visible panel has its listener attached, so a hidden one has nothing to undo.
		if (getVisibility() != View.VISIBLE) {
			return;
		}

		if (presenter != null) {
			BattleMenuPresenter pr = presenter.get();
			if (pr != null) {
				BattleMenuPresenter.empty();

				// Populating with an empty list removes every player row after the three fixed
				// children and stops the spinner.
				List<BattlePlayer> emptyList = new ArrayList<BattlePlayer>(0);
				populate(presenter.get(), emptyList);
			}
		}

		SwipeRefreshLayout refreshLayout = refreshLayout();
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		refreshLayout().setOnRefreshListener(null);

		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		BattleMenuPresenter presenter = this.presenter.get();
		if (presenter == null || !presenter.isIdle()) {
			return;
		}

		// bindPlayerRow writes tags as "Player:<id>:<login>:<points>", so items[1] is the id and
		// items[2] the login; any exception, such as one from a tag with too few parts, is logged
		// and the click is ignored.
		String tag = (String) v.getTag();
		if (tag != null && tag.startsWith("Player:")) {
			if (presenter != null) {
				try {
					String[] items = tag.split(":");
					presenter.onPlayerDetail(items[1], items[2]);
				} catch (Exception e) {
					Log.e("LeaderboardView", "Cannot click on view " + tag);
				}
			}
		}
	}

	public final void populate(BattleMenuPresenter presenter, List<BattlePlayer> players)
	{
		String ownId = presenter.getBattle().getBattleState().getPlayerId();

		ViewGroup vg = (ViewGroup) findViewById(R.id.multiLeaderboardResultPanel);

		refreshLayout().setRefreshing(false);

		// the first 3 children of the panel are not player rows
		int playerCount = vg.getChildCount() - 3;
		int listSize = players.size();
		// Example: with 3 fixed children plus 5 rows, 7 players bind 5 rows and inflate 2 more,
		// while 2 players bind 2 rows and remove 3.
		int size = Math.min(playerCount, listSize);
		for (int i = 0; i < size; ++i) {
			ViewGroup player = (ViewGroup) vg.getChildAt(i + 3);
			bindPlayerRow(i + 1, players.get(i), player, ownId.equals(players.get(i).id));
			player.setOnClickListener(this);
		}
		if (listSize > size) {
			for (int i = size; i < listSize; ++i) {
				ViewGroup player = createPlayerRow(i + 1, players.get(i), vg, ownId.equals(players.get(i).id));
				player.setOnClickListener(this);
			}
		} else if (playerCount > size) {
			for (int i = size; i < playerCount; ++i) {
				// The index stays size + 3 because each removal shifts the later rows down; with 5
				// rows and 2 players, the child at index 5 is removed three times.
				vg.removeViewAt(size + 3);
			}
		}

		int position = presenter.getBattle().getBattleState().getRank();
		int points = presenter.getBattle().getBattleState().getLevel();

		// ordinal suffix depends on the language
		String positionText;
		// A rank of 0 is shown as "-" instead of a number.
		if (position == 0) {
			positionText = "-";
		} else {
			String number = String.format("%d", position);
			// In French only rank 1 gets "er"; every other rank gets "ème", e.g. "2ème".
			if ("fr".equals(LocaleHelper.getLanguage())) {
				positionText = position == 1 ? number + "er" : number + "\u00e8me";
			} else {
				int lastDigit = position % 10;
				int lastTwoDigits = position % 100;
				// Ranks ending in 11, 12 or 13 take "th": 11 gives "11th" and 112 gives "112th",
				// while 22 gives "22nd" and 3 gives "3rd"; last digits 0 and 4 to 9 go to the else
				// branch.
				if (lastDigit <= 3 && lastDigit != 0 && lastTwoDigits != 11 && lastTwoDigits != 12 && lastTwoDigits != 13) {
					positionText = lastDigit == 1 ? number + "st" : lastDigit == 2 ? number + "nd" : lastDigit == 3 ? number + "rd" : number + "th";
				} else {
					positionText = number + "th";
				}
			}
		}
		String positionString = getContext().getString(R.string.multiOwnPosition, positionText);
		((TextView) findViewById(R.id.multiLeaderboardPosition)).setText(positionString);

		((TextView) findViewById(R.id.multiLeaderboardPoints)).setText(String.format("%d", points));
	}

	/**
	 * The row is inflated with attachToRoot false, bound, then appended at the end of the panel so
	 * it follows the reused rows in order.
	 */
	private ViewGroup createPlayerRow(int position, BattlePlayer battlePlayer, ViewGroup parent, boolean myPlayer)
	{
		ViewGroup path = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.multi_leaderboard_player, parent, false);

		bindPlayerRow(position, battlePlayer, path, myPlayer);

		parent.addView(path);

		return path;
	}

	/**
	 * position is 1-based. The own row gets a fixed background and other rows a selector; only
	 * positions 1 to 3 get a badge background.
	 */
	private static void bindPlayerRow(int position, BattlePlayer battlePlayer, ViewGroup path, boolean myPlayer)
	{
		((TextView) path.findViewById(R.id.multiPlayerText)).setText(battlePlayer.login);
		((TextView) path.findViewById(R.id.multiPlayerPoints)).setText(String.format("%d", battlePlayer.challengePoints));
		((TextView) path.findViewById(R.id.multiPlayerLeaderboardPosition)).setText(String.format("%d", position));

		if (myPlayer) {
			path.setBackgroundResource(R.drawable.multi_finished_game_back_normal);
		} else {
			path.setBackgroundResource(R.drawable.multi_yourturn_game_back_selector);
		}
		// onClick parses this tag by splitting on ':', so the field order here and the indexes
		// there must match.
		path.setTag("Player:" + battlePlayer.id + ":" + battlePlayer.login + ":" + battlePlayer.challengePoints);
		path.setFocusable(true);
		path.setClickable(true);

		if (position == 1) {
			path.findViewById(R.id.multiPlayerLeaderboardPosition).setBackgroundResource(R.drawable.multi_player_position_first_back);
		} else if (position == 2) {
			path.findViewById(R.id.multiPlayerLeaderboardPosition).setBackgroundResource(R.drawable.multi_player_position_second_back);
		} else if (position == 3) {
			path.findViewById(R.id.multiPlayerLeaderboardPosition).setBackgroundResource(R.drawable.multi_player_position_third_back);
		}
	}
}
