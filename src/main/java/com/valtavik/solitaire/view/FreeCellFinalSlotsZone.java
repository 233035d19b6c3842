/*
 * FreeCell version of the foundation zone. It uses FreeCell card dimensions, never makes a
 * foundation card accept drops, and mirrors its layout without pinning the zone to the parent's
 * top.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.theme.ThemeActivity;

public class FreeCellFinalSlotsZone extends FinalSlotsZone {
    /**
     * This is the same id as SLOTS_ZONE_ID, so FinalSlotsZone.findZone returns this view when the
     * layout uses it; the cast works because this is a subclass.
     */
    public static final int FREECELL_ZONE_ID = R.id.finalSlotsZone;

    public FreeCellFinalSlotsZone(final Context context) {
        super(context);
    }

    public FreeCellFinalSlotsZone(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FreeCellFinalSlotsZone(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FreeCellFinalSlotsZone(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void applyLayout(final boolean swapped) {
        // The mirroring matches the base class except that ALIGN_PARENT_TOP is not added, so the
        // vertical position comes from the existing params.
        if (swapped) {
            final int right = getPaddingLeft();
            final int left = getPaddingRight();
            setPadding(left, getPaddingTop(), right, getPaddingBottom());
            setGravity(Gravity.RIGHT);
            final ViewGroup.MarginLayoutParams existingMargins = (ViewGroup.MarginLayoutParams) getLayoutParams();
            final int leftMargin = existingMargins.leftMargin;
            final RelativeLayout.LayoutParams currentLayoutParams = new RelativeLayout.LayoutParams(existingMargins);
            currentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            currentLayoutParams.leftMargin = existingMargins.rightMargin;
            currentLayoutParams.rightMargin = leftMargin;
            this.setLayoutParams(currentLayoutParams);
        }
        final GameScreen presenter = presenterRef != null ? presenterRef.get() : null;
        getSlotLayout(2)
                .setBackgroundResource(
                        ThemeActivity.finalSlotBackResource(presenter, 2));
        getSlotLayout(1)
                .setBackgroundResource(
                        ThemeActivity.finalSlotBackResource(presenter, 1));
        getSlotLayout(3)
                .setBackgroundResource(
                        ThemeActivity.finalSlotBackResource(presenter, 3));
        getSlotLayout(0)
                .setBackgroundResource(
                        ThemeActivity.finalSlotBackResource(presenter, 0));
    }

    /**
     * renderLayout reads these dimensions, so foundation cards match the size of the FreeCell
     * column cards.
     */
    @Override
    protected final int getCardWidthRes() {
        return R.dimen.freecell_card_width;
    }

    @Override
    protected final int getCardHeightRes() {
        return R.dimen.freecell_card_height;
    }

    @Override
    protected final boolean allowsDrop(final boolean finished, final Card topCard) {
        return false;
    }
}
