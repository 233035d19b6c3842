/*
 * Shows the Gaps layout as a grid of 4 rows by 13 card placeholders, with one horizontal
 * LinearLayout per row stacked inside this FrameLayout. buildGrid creates any missing rows;
 * renderGrid then syncs each placeholder with game.cardAt, so it needs all 4 rows of 13 to exist
 * first. Placeholders in a completed sequence are grayed out and stop taking clicks. A click on a
 * card toggles the selection held in selectedCard, and a click on an empty placeholder asks the
 * presenter to move the selected card there.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.GapsGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;

public class GapsGridView extends FrameLayout implements View.OnClickListener {
	public static final int GRID_ZONE_ID = R.id.gridZone;
	private WeakReference<GameScreen> presenterRef;
	/**
	 * The placeholder currently selected, or null when nothing is selected.
	 */
	private CardView selectedCard;
	private boolean isLocked;

	public GapsGridView(Context context) {
		super(context);
		bindPresenter(context);
	}

	public GapsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindPresenter(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public GapsGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindPresenter(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GapsGridView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		bindPresenter(context);
	}

	public static GapsGridView findGrid(final Activity activity) {
		return (GapsGridView) activity.findViewById(GRID_ZONE_ID);
	}

	private void bindPresenter(final Context context) {
		if (context instanceof GameViewProvider)
			presenterRef = new WeakReference<>(((GameViewProvider) context).getGameView());
	}

	public final void buildGrid(boolean locked) {
		for (int l = 0; l < 4; l++) {
			ViewGroup gridLine = null;
			try {
				// Past the last child, getChildAt returns null, which makes a new row get built. A
				// child that is not a ViewGroup is logged and also rebuilt, as a new row.
				gridLine = (ViewGroup) this.getChildAt(l);
			} catch (Exception e) {
				Log.d("GapsGridV", "Cannot find line");
			}
			if (gridLine == null) {
				gridLine = new LinearLayout(getContext());
				((LinearLayout) gridLine).setOrientation(LinearLayout.HORIZONTAL);

				final int lineMarginW = getResources().getDimensionPixelSize(R.dimen.gaps_card_grid_line_margin_w);
				final int cardWidth = getResources().getDimensionPixelSize(R.dimen.gaps_card_width);
				final int cardHeight = getResources().getDimensionPixelSize(R.dimen.gaps_card_height);

				FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lparams.leftMargin = lineMarginW;
				lparams.rightMargin = lineMarginW;
				final int lineMarginH = getResources().getDimensionPixelSize(R.dimen.gaps_card_grid_line_margin_h);
				// Rows are stacked using top margins inside the FrameLayout. Row l starts at l *
				// (lineMarginH + cardHeight); for example, margin 4 and height 60 put row 2 at
				// 128.
				lparams.topMargin = (lineMarginH + cardHeight) * l;
				lparams.gravity = Gravity.CENTER_HORIZONTAL;
				gridLine.setLayoutParams(lparams);
				addView(gridLine);
				for (int c = 0; c < 13; c++) {
					final CardView cardPlaceholder = new CardView(getContext(), null);
					LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
					// Inner cards get a margin on both sides. The first card has no left margin
					// and card 12, the last, has no right margin.
					if (c > 0)
						cparams.leftMargin = lineMarginW;
					if (c < 12)
						cparams.rightMargin = lineMarginW;

					// The presenter may already be collected, in which case null is passed to the
					// theme lookup.
					cardPlaceholder.setBackgroundResource(ThemeActivity.gapsCardPlaceholderResource(presenterRef.get()));
					cardPlaceholder.setLayoutParams(cparams);

					((LinearLayout) gridLine).addView(cardPlaceholder);
					cardPlaceholder.setOnClickListener(this);
				}
			}
		}
		this.isLocked = locked;
		// A locked grid in landscape is moved to the right of packZone, with its left and right
		// margins swapped.
		if (locked && DeviceUtils.isLandscape(getContext())) {
			ViewGroup.MarginLayoutParams gridLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
			final int l = gridLayoutParams.leftMargin;
			final int r = gridLayoutParams.rightMargin;
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gridLayoutParams);
			params.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);
			params.leftMargin = r;
			params.rightMargin = l;
			this.setLayoutParams(params);
		}
	}

	public final void renderGrid(GapsGameContext game) {
		boolean full = false;
		if (presenterRef != null) {
			GameScreen presenter = presenterRef.get();
			if (presenter != null) {
				// A compact layout shows cards face up. Without a live presenter they are set face
				// down.
				full = presenter.isCompactLayout();
			}
		}

		for (int l = 0; l < 4; l++) {
			ViewGroup gridLine = (ViewGroup) getChildAt(l);
			for (int c = 0; c < 13; c++) {
				final CardView cardPlaceholder = (CardView) gridLine.getChildAt(c);
				Card cardholderCard = game.cardAt(l, c);
				boolean isFinalSlot = game.isSequenceBuilt(l, c);
				Card actualCard = cardPlaceholder.getCard();
				// An empty game cell clears the placeholder. A different Card object, compared by
				// identity, replaces the one shown. The same card is left alone, so its drawable
				// is not reloaded.
				if (actualCard != null && cardholderCard == null)
					cardPlaceholder.clearCard();
				else if (cardholderCard != null && (actualCard == null || actualCard != cardholderCard))
					cardPlaceholder.setCard(cardholderCard, full);

				// Every pass resets both the filter and the click listener, because a cell can
				// enter or leave a completed sequence between renders.
				if (isFinalSlot) {
					ViewUtils.setLightGrayFilter(cardPlaceholder, isFinalSlot);
					cardPlaceholder.setOnClickListener(null);
				} else {
					ViewUtils.setLightGrayFilter(cardPlaceholder, false);
					cardPlaceholder.setOnClickListener(this);
				}
				// The selected placeholder is marked yellow again after its gray filter was set
				// above.
				if (selectedCard == cardPlaceholder)
					ViewUtils.setYellowFilter(cardPlaceholder, true);
			}
		}
	}

	@Override
	public void onClick(View view) {
		GapsGameScreen presenter = (GapsGameScreen) presenterRef.get();
		// Clicks are ignored while the presenter is not interactive. If the presenter is null,
		// handling continues.
		if (presenter != null && !presenter.isInteractive()) {
			return;
		}
		if (view instanceof CardView) {
			CardView placeholder = (CardView) view;
			if (placeholder.getParent() == null)
				return;
			// column is the placeholder's index in its row and line is the row's index in this
			// grid.
			int column = ((ViewGroup) placeholder.getParent()).indexOfChild(placeholder);
			int line = indexOfChild((View) placeholder.getParent());
			Card movedCard = placeholder.getCard();
			if (movedCard != null) {
				// A click on a card toggles it. Clicking the selected card deselects it, and
				// clicking any other card moves the selection there.
				if (selectedCard == placeholder) {
					selectCard(null);
					return;
				}
				selectCard(placeholder);
				return;
			}
			// The click landed on an empty placeholder. If the presenter accepts moving the
			// selected card, which may be null, to this cell, the selection is cleared; otherwise
			// it stays.
			if (column >= 0 && line >= 0 && presenter.tryMove(selectedCard, line, column)) {
				selectCard(null);
				return;
			}
		}
	}

	private void selectCard(CardView card) {
		// Clears the previous selection's filter and marks the new selection with a blue filter.
		if (selectedCard != null)
			ViewUtils.setLightGrayFilter(selectedCard, false);
		selectedCard = card;
		if (selectedCard != null)
			ViewUtils.setBlueFilter(selectedCard);
	}
}
