/*
 * Shows an enlarged copy of a card beside the original in two steps: showCard builds and places
 * the copy but leaves the zone invisible while recording an identifier, and showIfCurrent reveals
 * it only if that identifier is still the latest, discarding the copy otherwise.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;

public class ZoomZone extends FrameLayout {
	public static long animationDuration = 1000;
	private static final int zoomZoneId = R.id.zoomZone;
	/**
	 * Identifier of the most recent showCard request, compared in showIfCurrent.
	 */
	private long shownAt;

	private WeakReference<GameScreen> controller;

	public ZoomZone(Context context) {
		super(context);
		bindController(context);
	}

	public ZoomZone(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindController(context);
	}

	public ZoomZone(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		bindController(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ZoomZone(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		bindController(context);
	}

	private void bindController(Context context) {
		if(context instanceof GameViewProvider)
			controller = new WeakReference<>(((GameViewProvider) context).getGameView());
	}

	public static ZoomZone findZoomZone(Activity context) {
		if(context == null) return null;
		return (ZoomZone) context.findViewById(zoomZoneId);
	}


	/**
	 * Any previous copy is removed first, so the zone holds at most one zoomed card.
	 */
	public final void showCard(CardView card, long uniqueIdentifier) {
		removeAllViews();
		int[] cardPos = ViewUtils.getLocationInCarpet(card);
		Card modelCard = card.getCard();
		CardView zoomCard = new CardView(getContext(), null);
		GameScreen ctrl = controller.get();
		zoomCard.setCard(modelCard, ctrl != null && ctrl.isCompactLayout());
		// Zoom coeff 1.2
		int cardWidth = (int) (1.2 * getContext().getResources()
				.getDimensionPixelSize(R.dimen.card_width));
		int cardHeight = (int) (1.2 * getContext().getResources()
				.getDimensionPixelSize(R.dimen.card_height));
		ViewGroup.MarginLayoutParams cardParams =
				new FrameLayout.LayoutParams(cardWidth, cardHeight);


		// Place the zoomed card left of the original one, or further right if it does not fit
		cardParams.leftMargin = cardPos[0] - cardWidth;
		// Example: a card at x 50 with a 72 px zoom width gives -22, so the copy moves to 50 plus
		// the original's width, right of the card.
		if (cardParams.leftMargin < 0) {
			cardParams.leftMargin = cardPos[0] + card.getWidth();
		}
		// The copy sits above the card, clamped at the top edge.
		cardParams.topMargin = Math.max(0, cardPos[1] - cardHeight);
		addView(zoomCard, cardParams);
		setVisibility(View.INVISIBLE);
		shownAt = uniqueIdentifier;
	}

	public final void showIfCurrent(long identifier) {
		if (identifier == shownAt) {
			setVisibility(View.VISIBLE);
		} else {
			// A stale identifier clears the copy without changing visibility.
			removeAllViews();
		}
	}
}
