/*
 * Shows the four foundation slots, each a FrameLayout found by id, and keeps a weak reference to
 * the game screen taken from the hosting context. applyLayout can mirror the zone to the right
 * side, and it gives every slot its themed background. renderGame redraws each slot with at most
 * two card views, the second-from-top card and the top card. Only the top card can be made
 * touchable, according to allowsDrop. Subclasses change the card dimensions, the drop rule and the
 * first child index that clearLayout removes.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;

public class FinalSlotsZone extends LinearLayout {
    public static final int SLOTS_ZONE_ID = R.id.finalSlotsZone;
    /**
     * The reference is weak, so this zone does not keep the screen alive. It is null when the
     * context is not a GameViewProvider.
     */
    protected WeakReference<GameScreen> presenterRef;

    public FinalSlotsZone(final Context context) {
        super(context);
        bindPresenter(context);
    }

    public FinalSlotsZone(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        bindPresenter(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FinalSlotsZone(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        bindPresenter(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FinalSlotsZone(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        bindPresenter(context);
    }

    private void bindPresenter(final Context context) {
        if (context instanceof GameViewProvider) {
            presenterRef = new WeakReference<>(((GameViewProvider) context).getGameView());
        }
    }

    /**
     * Indexes 0 to 3 map to the four slot ids. Any other index gives id -1, which findViewById
     * resolves to no view.
     */
    public final FrameLayout getSlotLayout(final int i) {
        int layoutId;
        switch (i) {
            default:
                layoutId = -1;
                break;
            case 0:
                layoutId = R.id.squareSlot;
                break;
            case 1:
                layoutId = R.id.cloverSlot;
                break;
            case 2:
                layoutId = R.id.heartSlot;
                break;
            case 3:
                layoutId = R.id.spadeSlot;
                break;
        }
        return (FrameLayout) findViewById(layoutId);
    }

    public static FinalSlotsZone findZone(final Activity activity) {
        return (FinalSlotsZone) activity.findViewById(SLOTS_ZONE_ID);
    }

    public void applyLayout(final boolean swapped) {
        // Mirrors the zone horizontally. The left and right paddings are swapped, and the view is
        // pinned to the parent's top-right corner with its margins swapped; for example, left 8
        // and right 16 become left 16 and right 8. The current layout params must be
        // MarginLayoutParams, or the cast fails.
        if (swapped) {
            final int right = getPaddingLeft();
            final int left = getPaddingRight();
            setPadding(left, getPaddingTop(), right, getPaddingBottom());
            setGravity(Gravity.RIGHT);
            final ViewGroup.MarginLayoutParams existingMargins = (ViewGroup.MarginLayoutParams) getLayoutParams();
            final int leftMargin = existingMargins.leftMargin;
            // The copy constructor keeps the size and margins before the rules are added.
            final RelativeLayout.LayoutParams currentLayoutParams = new RelativeLayout.LayoutParams(existingMargins);
            currentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            currentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            currentLayoutParams.leftMargin = existingMargins.rightMargin;
            currentLayoutParams.rightMargin = leftMargin;
            this.setLayoutParams(currentLayoutParams);
        }
        // If no presenter is available, null is passed on to the theme lookup.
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

    public final void renderGame(final SolitaireGameContext context) {
        // For each foundation, the second-from-top card becomes the bottom view and the top card
        // the upper view. Older cards are not drawn.
        renderSlot(context, context.isFinished(), context.getFoundationSecondTop(2),
                context.getFoundationTop(2),
                2);
        renderSlot(context, context.isFinished(), context.getFoundationSecondTop(1),
                context.getFoundationTop(1),
                1);
        renderSlot(context, context.isFinished(), context.getFoundationSecondTop(3),
                context.getFoundationTop(3),
                3);
        renderSlot(context, context.isFinished(), context.getFoundationSecondTop(0),
                context.getFoundationTop(0),
                0);
    }

    public final void shakeTopCard(final int foundationIndex) {
        FrameLayout slotLayout = getSlotLayout(foundationIndex);
        // Only the last child is animated, because a FrameLayout draws it on top. An empty slot
        // does nothing.
        if (slotLayout.getChildCount() > 0) {
            final Animation shakeAnim = AnimationUtils.loadAnimation(getContext().getApplicationContext(),
                    R.anim.shake);
            slotLayout.getChildAt(slotLayout.getChildCount() - 1).startAnimation(shakeAnim);
        }
    }

    protected void renderSlot(final SolitaireGameContext game, final boolean finished, final Card bottomCard,
            final Card topCard, final int foundationIndex) {
        // This is a protected hook so that a subclass can change how one slot is rendered. Here it
        // only resolves the slot layout and delegates.
        renderLayout(getSlotLayout(foundationIndex), finished, bottomCard, topCard);
    }

    protected final void renderLayout(final FrameLayout slotLayout, final boolean finished, final Card bottomCard,
            final Card topCard) {
        // Clearing first means repeated renders replace the card views instead of stacking new
        // ones on top.
        clearLayout(slotLayout);
        int cardHeight = getContext().getResources().getDimensionPixelSize(getCardHeightRes());
        int cardWidth = getContext().getResources().getDimensionPixelSize(getCardWidthRes());
        if (bottomCard != null)
            slotLayout.addView(createCardView(cardWidth, cardHeight, bottomCard, false));
        if (topCard != null)
            slotLayout.addView(createCardView(cardWidth, cardHeight, topCard, allowsDrop(finished, topCard)));
    }

    private void clearLayout(final FrameLayout slotLayout) {
        // The child count is read once, and the view at the fixed index getFirstSlotIndex is
        // removed on each pass. With first index k and n children, n - k views are removed and the
        // first k stay; with k = 0 and 3 children, all 3 go.
        final int childCount = slotLayout.getChildCount();
        for (int i = getFirstSlotIndex(); i < childCount; i++) {
            slotLayout.removeViewAt(getFirstSlotIndex());
        }
    }

    protected boolean allowsDrop(final boolean finished, final Card topCard) {
        // A drop needs a top card and a game that is not finished, and it is refused when the top
        // card's figure value is 1.
        return topCard != null && !finished && topCard.getFigure().getValue() != 1;
    }

    protected int getCardWidthRes() {
        return R.dimen.card_width;
    }

    protected int getCardHeightRes() {
        return R.dimen.card_height;
    }

    private ImageView createCardView(final int cardWidth, final int cardHeight, final Card card, boolean allowDrop) {
        CardView cardView = new CardView(getContext(), null);
        // Cards are face up only when a live presenter reports a compact layout. With no presenter
        // they are created face down.
        cardView.setCard(card, shouldShowFaceUp());
        cardView.setLayoutParams(new FrameLayout.LayoutParams(cardWidth, cardHeight));
        // setTouchEnabled attaches the shared listener either way; allowDrop only sets the view's
        // flag.
        cardView.setTouchEnabled(allowDrop);
        return cardView;
    }

    private boolean shouldShowFaceUp() {
        if (presenterRef == null)
            return false;
        GameScreen presenter = presenterRef.get();
        return presenter != null ? presenter.isCompactLayout() : false;
    }

    public final boolean matchesSlot(final int slotIndex, final View v) {
        // True when ViewUtils reports v overlapping the slot's layout. The index follows the same
        // 0-3 mapping as getSlotLayout.
        return ViewUtils.isCardOverlapping(v, getSlotLayout(slotIndex));
    }

    /**
     * Children before this index are left alone by clearLayout.
     */
    protected int getFirstSlotIndex() {
        return 0;
    }

}
