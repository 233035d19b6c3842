/*
 * Card stack for King Solitaire's pack area, sized from the freecell card dimensions: tablets fan
 * cards downward by a third of a card height, phones sideways by half a card width. applySize,
 * layoutCard and offsetCard use the same offsets, so measured size, placement and reported
 * coordinates agree.
 */
package com.valtavik.solitaire.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;

public class KingSolitairePackZone extends PackZoneView {

	public KingSolitairePackZone(Context context) {
		super(context);
	}

	public KingSolitairePackZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KingSolitairePackZone(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public KingSolitairePackZone(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public static KingSolitairePackZone findInActivity(Activity activity) {
		return (KingSolitairePackZone) activity.findViewById(packZoneId);
	}
	
	@Override
	protected final int getCardHeightRes() {
		return R.dimen.freecell_card_height;
	}
	
	@Override
	protected final int getCardWidthRes() {
		return R.dimen.freecell_card_width;
	}
	
	@Override
	protected final void applySize(ViewGroup.MarginLayoutParams params) {
		if(DeviceUtils.isTablet(getContext())) {
			int height = getContext().getResources().getDimensionPixelSize(R.dimen.freecell_card_height);
			// Each card after the first adds a third of a card height; three cards of 150 px give
			// 150 + 2 * 50 = 250.
			params.height = height + (cardCount - 1) * height / 3;
		} else {
			int width = getContext().getResources().getDimensionPixelSize(R.dimen.freecell_card_width);
			params.width = width + (cardCount - 1) * width / 2;
		}
	}
	
	@Override
	protected final void layoutCard(ViewGroup.MarginLayoutParams pars, int cardIndex, int cardWidth,
			int cardHeight) {
		if(DeviceUtils.isTablet(getContext())) {
			pars.topMargin = cardIndex * (cardHeight / 3);
		} else {
			// Reversed or running games fan left to right; otherwise the order is mirrored, so
			// with three 100 px cards index 0 sits at 100 and index 2 at 0.
			if(isReversed() || isGameRunning())
				pars.leftMargin = cardIndex * (cardWidth / 2);
			else
	        pars.leftMargin = (cardCount - 1 - cardIndex) * (cardWidth / 2);
		}
	}

	@Override
	protected final void offsetCard(int cardIndex, CardView cardView, int[] coords) {
		if(DeviceUtils.isTablet(getContext())) {
			coords[1] += cardIndex * (cardView.getHeight() / 3);
		} else {
			if(isReversed() || isGameRunning())
				coords[0] += cardIndex * (cardView.getWidth() / 2);
			else
				coords[0] += (cardCount - 1 - cardIndex) * (cardView.getWidth() / 2);
		}
	}
}
