/*
 * Foundation area for King Solitaire, where each suit has two slot layouts: the base class's slot
 * and a second one found through getSlotId2. applyLayout sets up themed backs and, on tablets,
 * optional mirroring and overlapping slot sizes. bindGameContext renders the base slots and then
 * fills each suit's second slot. shakeSlot plays the shake animation on the top card of either
 * slot.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Color;
import com.valtavik.solitaire.model.KingSolitaireGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;

public class KingSolitaireFinalSlotsZone extends FinalSlotsZone {

	public KingSolitaireFinalSlotsZone(Context context) {
		super(context);
	}

	public KingSolitaireFinalSlotsZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public KingSolitaireFinalSlotsZone(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public KingSolitaireFinalSlotsZone(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public static final int finalSlotsZoneId = R.id.finalSlotsZone; 
	
	public static KingSolitaireFinalSlotsZone fromActivity(Activity activity) {
		return (KingSolitaireFinalSlotsZone)activity.findViewById(finalSlotsZoneId);
	}

	@Override
	public final void applyLayout(boolean flipHorizontal) {
		// Mirroring applies only on tablets: paddings and margins swap sides, content aligns
		// right, and the zone sits at the parent top, right of the pack zone.
		if(flipHorizontal && DeviceUtils.isTablet(getContext())) {
			int tmp = getPaddingLeft();
			setPadding(getPaddingRight(), getPaddingTop(), tmp, getPaddingBottom());
			setGravity(Gravity.RIGHT);
			ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams)getLayoutParams();
			int leftMargin = oldParams.leftMargin;
			int rightMargin = oldParams.rightMargin;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(oldParams);
			params.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.leftMargin = rightMargin;
			params.rightMargin = leftMargin;
			setLayoutParams(params);
		}
		// presenterRef.get() may give null, which is then passed on to every theme lookup below.
		GameScreen activity = presenterRef.get();
		getSlotLayout(2).setBackgroundResource(ThemeActivity.finalSlotBackResource(activity, 2));
		getSlotLayout(1).setBackgroundResource(ThemeActivity.finalSlotBackResource(activity, 1));
		getSlotLayout(3).setBackgroundResource(ThemeActivity.finalSlotBackResource(activity, 3));
		getSlotLayout(0).setBackgroundResource(ThemeActivity.finalSlotBackResource(activity, 0));
		
		// On tablets each first slot grows to four thirds of a card height, and its second slot is
		// pulled up by one card height with no background, so the two overlap; a 120 px card gives
		// a 160 px slot and a -120 px top margin.
		if(DeviceUtils.isTablet(getContext())) {
			int slotBackHeight = getContext().getResources().getDimensionPixelSize(R.dimen.king_final_card_height) * 4 / 3;
		    int slotBackMarginTop = - getContext().getResources().getDimensionPixelSize(R.dimen.king_final_card_height);
		    
		    // Walks the suits in the order Color.getColorOrder returns and uses only its first
		    // four entries.
		    int[] orderedColors = Color.getColorOrder();
		    for(int i = 0 ; i < 4; i++) { 
		    	int color = orderedColors[i];
				LinearLayout.LayoutParams slotParams = (LinearLayout.LayoutParams) getSlotLayout2(color).getLayoutParams();
				slotParams.topMargin = slotBackMarginTop;
				getSlotLayout2(color).setLayoutParams(slotParams);
				LinearLayout.LayoutParams newParams = (LinearLayout.LayoutParams)getSlotLayout(color).getLayoutParams();
				newParams.height = slotBackHeight;
				getSlotLayout(color).setLayoutParams(newParams);
		    }
			CompatUtils.setBackground(getSlotLayout2(2), null);
			CompatUtils.setBackground(getSlotLayout2(1), null);
			CompatUtils.setBackground(getSlotLayout2(3), null);
			CompatUtils.setBackground(getSlotLayout2(0), null);
		} else {
			getSlotLayout2(2).setBackgroundResource(ThemeActivity.finalSlotBackResource(activity, 2));
			getSlotLayout2(1).setBackgroundResource(ThemeActivity.finalSlotBackResource(activity, 1));
			getSlotLayout2(3).setBackgroundResource(ThemeActivity.finalSlotBackResource(activity, 3));
			getSlotLayout2(0).setBackgroundResource(ThemeActivity.finalSlotBackResource(activity, 0));
		}
	}
	
	@Override
	protected final int getCardWidthRes() {
		return R.dimen.king_final_card_width;
	}
	
	@Override
	protected final int getCardHeightRes() {
		return R.dimen.king_final_card_height;
	}

	public final void bindGameContext(final KingSolitaireGameContext gameContext) {
		// The base render runs first; then each suit's second slot gets the finished flag together
		// with that suit's second and top cards.
		super.renderGame(gameContext);
		
		renderLayout(getSlotLayout2(2), gameContext.isFinished(),
				gameContext.secondCard(2),
				gameContext.topCard(2));
		
		renderLayout(getSlotLayout2(1), gameContext.isFinished(),
				gameContext.secondCard(1),
				gameContext.topCard(1));
		
		renderLayout(getSlotLayout2(3), gameContext.isFinished(),
				gameContext.secondCard(3),
				gameContext.topCard(3));
		
		renderLayout(getSlotLayout2(0), gameContext.isFinished(),
				gameContext.secondCard(0),
				gameContext.topCard(0));
	}
	
    /**
     * Suits 0 to 3 map to the second slot ids; any other value gives -1, for which findViewById
     * returns null.
     */
    private static int getSlotId2(int paramSuit) {
		switch(paramSuit) {
			case 0:
				return R.id.squareSlot2;
			case 1:
				return R.id.cloverSlot2;
			case 2:
				return R.id.heartSlot2;
			case 3:
				return R.id.spadeSlot2;
		}
		return -1;
	}

	public final FrameLayout getSlotLayout2(int color) {
    	return (FrameLayout)findViewById(KingSolitaireFinalSlotsZone.getSlotId2(color));
	}
	
	/**
	 * Position 0 selects the suit's first slot and any other value its second. Only the last
	 * child, the card drawn on top, shakes, and an empty slot does nothing; the animation is
	 * loaded from the application context.
	 */
	public final void shakeSlot(int color, int position) {
		FrameLayout layout;
		if(position == 0) {
			layout = getSlotLayout(color);
		} else {
			layout = getSlotLayout2(color);
		}
		if(layout.getChildCount() > 0) {
			Animation anim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.shake);
			layout.getChildAt(layout.getChildCount() - 1).startAnimation(anim);
		}
	}
}
