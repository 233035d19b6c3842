/*
 * Column of a King Solitaire tableau built on CardColumnView, which calls these hooks for card
 * size resources, acceptance of dragged cards, stacking spacing and card creation. Acceptance and
 * hidden-card checks both go through the game controller of the screen held in gameRef, so they
 * give false or null once that screen is gone. Spacing is tightened for landscape and tablet
 * layouts, and hint highlighting checks the card at the hinted position. A static helper mirrors
 * the column area's margins on tablets.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.ViewUtils;

import java.util.List;

public class KingSolitaireCardColumnView extends CardColumnView {
	
	public KingSolitaireCardColumnView(Context context) {
		super(context);
	}

	public KingSolitaireCardColumnView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KingSolitaireCardColumnView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public KingSolitaireCardColumnView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected final int getCardWidthDimen() {
		return R.dimen.freecell_card_width;
	}
	@Override
	protected final int getCardHeightDimen() {
		return R.dimen.freecell_card_height;
	}

	@Override
	protected final boolean canAcceptCard(Card card, int movedCardCount) {
		// With the screen gone, the column refuses every card.
		KingSolitaireGameScreen activity = (KingSolitaireGameScreen) gameRef.get();
		// A column with index -1 accepts nothing. Otherwise acceptance is whatever
		// canMoveStack returns.
		if(activity == null || columnIndex == -1) return false;
		return activity.getGameCtrl().canMoveStack(card, columnIndex, movedCardCount);
	}
	
	/**
	 * Landscape shrinks the base spacing to four fifths on tablets and three quarters on phones; a
	 * base of 100 px gives 80 or 75, and portrait keeps 100.
	 */
	@Override
	protected final int computeVisibleSpacing(List<Card> visibleCards, List<Card> hiddenCards,
			int containerHeight, int cardHeight) {
		int spacing = super.computeVisibleSpacing(visibleCards, hiddenCards, containerHeight, cardHeight);

        if(DeviceUtils.isLandscape(getContext())) {
            if (DeviceUtils.isTablet(getContext())) {
                spacing = spacing * 4 / 5;
            } else {
                spacing = spacing * 3 / 4;
            }
		}
		return spacing;
	}
	
	/**
	 * Space for the face-down part: container minus 1.5 card heights on portrait tablets, minus
	 * 0.8 on landscape phones and minus one card otherwise, but never under a third of the
	 * container. A container of 600 and a card of 400 on a portrait tablet give 0, which is raised
	 * to 200. A card height of 5 or less uses the whole container before that floor.
	 */
	@Override
	protected final int computeHiddenSpacing(int containerHeight, int cardHeight) {
		int spacing;
		if(cardHeight > 5) {
			if(DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) == false) {
				spacing = (int) (containerHeight - cardHeight * 1.50);
			} else if(DeviceUtils.isLandscape(getContext()) && DeviceUtils.isTablet(getContext()) == false) {
				spacing = (int) (containerHeight - cardHeight * 0.8);
			} else {
				spacing = containerHeight - cardHeight;
			}
		} else {
			spacing = containerHeight;
		}
		return Math.max(spacing, containerHeight / 3);
	}
	
	@Override
	protected final int getHiddenMarginDimen() {
		return R.dimen.card_hidden_margin_top;
	}
	@Override
	protected final int getVisibleMarginDimen() {
		return R.dimen.card_visible_margin_top;
	}
	
	@Override
	protected final ImageView createVisibleCard(int topMargin, int cardIndex,
			int cardWidth, int cardHeight, int margin, Card card) {
		KingSolitaireGameScreen activity = (KingSolitaireGameScreen)gameRef.get();
		// Returns null, so no card is created, when the screen is gone.
		if(activity == null) return null;
		// Positions the game context reports as hidden are drawn as card-back placeholders instead
		// of card images.
		if(activity.getGameCtrl().snapshot().isCardHidden(getColumnIndex(), cardIndex)) {
			return super.createPlaceholder(cardIndex, cardWidth, cardHeight, margin);
		}
		return super.createVisibleCard(topMargin, cardIndex, cardWidth, cardHeight, margin, card);
	}

	public static KingSolitaireCardColumnView findInActivity(
			int columnIndex, Activity activity) {
		return (KingSolitaireCardColumnView) CardColumnView.findColumn(columnIndex, activity);
	}

	@Override
	public final void highlightCards(Hint hint) {
		// A column hint (position -1) names only the card; the base finds it by identity.
		if(hint.position == -1) {
			super.highlightCards(hint);
		}
		else if(getVisibleContainer().getChildCount() > hint.position) {
			CardView cardView = (CardView)getVisibleContainer().getChildAt(hint.position);
			if(cardView != null && hint != null && cardView.getCard() == hint.card) {
				ViewUtils.setYellowFilter(cardView, true);
			}
		}
	}
	
	/**
	 * Acts only when mirroring on a tablet: it swaps the column zone's left and right margins and
	 * places the zone right of the pack zone, below the final slots. A false mirror changes
	 * nothing, so it does not undo an earlier mirror.
	 */
	public static void mirrorMargins(Activity activity, boolean mirror) {
		if(mirror) {
			if(DeviceUtils.isTablet(activity)) {
				ViewGroup layout = (ViewGroup)activity.findViewById(R.id.columnZone);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
				int leftMargin = params.leftMargin;
				int rightMargin = params.rightMargin;
				RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(params);
				newParams.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);
				newParams.addRule(RelativeLayout.BELOW, R.id.finalSlotsZone);
				newParams.leftMargin = rightMargin;
				newParams.rightMargin = leftMargin;
				layout.setLayoutParams(newParams);
			}
		}
	}
}
