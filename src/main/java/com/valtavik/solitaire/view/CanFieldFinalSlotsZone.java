/*
 * Styles and labels the Canfield foundation slots on top of the FinalSlotsZone base class.
 * applyLayout can mirror the zone's padding and margins for the compact layout, then re-themes all
 * four slots. renderSlot lets the base class draw a slot and then overwrites its text with a label
 * for the game's foundation start rank. Cards cannot be dropped here, and findFinalSlotsZone
 * returns the zone by its layout id.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CanFieldGameContext;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;

/**
 * 用于呈现 Canfield 最终牌位区域的自定义布局
 */
public class CanFieldFinalSlotsZone extends FinalSlotsZone {

    /**
     * Layout id that findFinalSlotsZone uses to look this zone up in an activity.
     */
    public static final int finalSlotsZoneId = R.id.finalSlotsZone;

    @TargetApi(21)
    public CanFieldFinalSlotsZone(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(11)
    public CanFieldFinalSlotsZone(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CanFieldFinalSlotsZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanFieldFinalSlotsZone(Context context) {
        super(context);
    }

    @Override
    protected final boolean allowsDrop(boolean finalSlot, Card card) {
        // Returns false for every card and slot, so this zone never reports itself as a drop
        // target.
        return false;
    }

    @Override
    public final void applyLayout(boolean compactLayout) {
        // The mirroring is a toggle: padding and margins are swapped on each compact call, so two
        // calls in a row restore the original sides.
        if (compactLayout) {
            // 交换填充相反
            int left = getPaddingLeft();
            setPadding(getPaddingRight(), getPaddingTop(), left, getPaddingBottom());

            // 交换边缘，在相反
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();
            int l = p.leftMargin, r = p.rightMargin;
            // The new params come from the margin-params constructor, so earlier relative rules
            // are not copied; only the rule added next positions the zone.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(p);
            // In landscape the zone is pinned to the parent's right edge; otherwise it sits just
            // right of the pack zone.
            if (DeviceUtils.isLandscape(getContext()))
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            else
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);

            lp.leftMargin = r;
            lp.rightMargin = l;

            setLayoutParams(lp);
        }

        // presenterRef may be unset or cleared, in which case the theme lookups below receive
        // null.
        GameScreen gameScreen = presenterRef != null ? presenterRef.get() : null;
        // Slots are re-themed in the order 2, 1, 3, 0, each with the back resource for its own
        // index and the theme's score text color.
        getSlotLayout(2).setBackgroundResource(ThemeActivity.finalSlotBackResource(gameScreen, 2));
        TextView text = clearLayout(getSlotLayout(2));
        text.setTextColor(CompatUtils.getColor(getContext(), ThemeActivity.scoreTextColorResource(gameScreen)));
        getSlotLayout(1).setBackgroundResource(ThemeActivity.finalSlotBackResource(gameScreen, 1));
        TextView text1 = clearLayout(getSlotLayout(1));
        text1.setTextColor(CompatUtils.getColor(getContext(), ThemeActivity.scoreTextColorResource(gameScreen)));
        getSlotLayout(3).setBackgroundResource(ThemeActivity.finalSlotBackResource(gameScreen, 3));
        TextView text3 = clearLayout(getSlotLayout(3));
        text3.setTextColor(CompatUtils.getColor(getContext(), ThemeActivity.scoreTextColorResource(gameScreen)));
        getSlotLayout(0).setBackgroundResource(ThemeActivity.finalSlotBackResource(gameScreen, 0));
        TextView text0 = clearLayout(getSlotLayout(0));
        text0.setTextColor(CompatUtils.getColor(getContext(), ThemeActivity.scoreTextColorResource(gameScreen)));
    }

    @Override
    protected final int getCardWidthRes() {
        return R.dimen.card_width;
    }

    @Override
    protected final int getCardHeightRes() {
        return R.dimen.card_height;
    }

    @Override
    protected final void renderSlot(SolitaireGameContext gameContext, boolean compact, Card card, Card upperCard, int slot) {

        // The base class renders the slot first; the label set below then replaces whatever text
        // that slot's text view held.
        super.renderSlot(gameContext, compact, card, upperCard, slot);

        TextView text = clearLayout(getSlotLayout(slot));
        // The label comes from the game's single start rank, not from the slot or its card, so
        // every rendered slot shows the same text; the cast fails for any context that is not a
        // CanFieldGameContext.
        int rank = ((CanFieldGameContext) gameContext).getFinalSlotStartRank();
        // Ranks 1, 11, 12 and 13 map to string resources; any other rank is printed as a number,
        // for example 7 becomes "7".
        if (rank == 1)
            text.setText(getContext().getText(R.string.final_slot_ace));
        else if (rank == 13)
            text.setText(getContext().getText(R.string.final_slot_king));
        else if (rank == 12)
            text.setText(getContext().getText(R.string.final_slot_queen));
        else if (rank == 11)
            text.setText(getContext().getText(R.string.final_slot_jack));
        else
            text.setText(String.format("%d", rank));
    }

    /**
     * Only looks up the slot's text view by id; no child views are removed.
     */
    private static TextView clearLayout(FrameLayout slot) {
        return (TextView) slot.findViewById(R.id.finalSlotText);
    }

    public static CanFieldFinalSlotsZone findFinalSlotsZone(Activity ctx) {
        return (CanFieldFinalSlotsZone) ctx.findViewById(finalSlotsZoneId);
    }

    @Override
    protected final int getFirstSlotIndex() {
        // Supplies 1 to the base class as the first slot index.
        return 1;
    }

}
