package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SpiderSolitaireGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * The final slots zone.
 * In this zone, the completed card groups are displayed.
 */
public class SpiderFinalSlotsZone extends FrameLayout {
    /** The final slots zone ID. */
    public static final int finalSlotsId = R.id.finalSlotsZone;

    /** The game view. */
    private WeakReference<GameScreen> presenterRef;

    /**
     * Constructor.
     *
     * @param context the application context.
     */
    public SpiderFinalSlotsZone(final Context context) {
        super(context);
        // presenterRef stays null when the context is not a GameViewProvider.
        bindPresenter(context);
    }

    /**
     * Constructor.
     *
     * @param context the application context.
     * @param attrs   the input attributes set.
     */
    public SpiderFinalSlotsZone(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        bindPresenter(context);
    }

    /**
     * Constructor (called in xml layout).
     *
     * @param context  the application context.
     * @param attrs    the input attributes set.
     * @param defStyle the default style used.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SpiderFinalSlotsZone(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        bindPresenter(context);
    }

    /**
     * Constructor (called in xml layout).
     *
     * @param context     the application context.
     * @param attrs       the input attributes set.
     * @param defStyle    the default style used.
     * @param defStyleRes the default style resource used.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpiderFinalSlotsZone(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        bindPresenter(context);
    }

    /**
     * Bind game view from context.
     *
     * @param context the context.
     */
    private void bindPresenter(final Context context) {
        if (context instanceof GameViewProvider) {
            // The context is the game activity.
            presenterRef = new WeakReference<>(((GameViewProvider) context).getGameView());
        }
    }

    /**
     * Find the final slots zone.
     *
     * @param activity the activity
     * @return the final slots zone.
     */
    public static SpiderFinalSlotsZone findFinalSlotsZone(final Activity activity) {
        return (SpiderFinalSlotsZone) activity.findViewById(finalSlotsId);
    }

    /**
     * Set the left aligned mode.
     *
     * @param leftAligned <code>true</code> if left aligned.
     */
    public final void setLeftAligned(final boolean leftAligned) {
        if (leftAligned) {
            final int leftPadding = getPaddingLeft();
            // Left and right padding are swapped so the inner spacing mirrors the right-aligned
            // layout.
            setPadding(getPaddingRight(), getPaddingTop(), leftPadding, getPaddingBottom());

            final ViewGroup.MarginLayoutParams layoutColumn = (ViewGroup.MarginLayoutParams) getLayoutParams();
            final int leftMargin = layoutColumn.leftMargin;
            final int rightMargin = layoutColumn.rightMargin;

            // The copied params carry no rules, so the zone is anchored again: to the parent's
            // left and below the pack zone.
            final RelativeLayout.LayoutParams final2 = new RelativeLayout.LayoutParams(layoutColumn);
            final2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            final2.addRule(RelativeLayout.BELOW, R.id.packZone);
            final2.leftMargin = rightMargin;
            final2.rightMargin = leftMargin;

            setLayoutParams(final2);
        }
        // The background is applied whether or not the zone is left aligned.
        setBackgroundResource(ThemeActivity.tableBackResource(presenterRef == null ? null : presenterRef.get()));
    }

    /**
     * Populate the final slots in the dedicated zone.
     *
     * @param gameContext the current game context.
     */
    public final void populateSlots(final SpiderSolitaireGameContext gameContext) {
        // Reset the slot content.
        removeAllViews();

        // Card dimensions.
        final int cardHeight = getContext().getResources().getDimensionPixelSize(R.dimen.spider_card_height);
        final int cardWidth = getContext().getResources().getDimensionPixelSize(R.dimen.spider_card_width);
        // Add the card images to the final slots.
        int stepNo = 0;
        // One card view is added per entry of the final slot list. An empty list leaves the zone
        // empty.
        for (final int pairIdent : gameContext.getFinalSlot()) {
            // Compute layout parameters.
            final CardView cardView = new CardView(getContext(), null);
            final Card card = SolitaireCardPackage.getCard(13, pairIdent);
            // If no game view is bound, or it has been collected, the card is drawn in the
            // non-compact layout.
            final GameScreen game = presenterRef == null ? null : presenterRef.get();
            final boolean compactLayout = game == null ? false : game.isCompactLayout();
            cardView.setCard(card, compactLayout);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    cardWidth, cardHeight);
            if (DeviceUtils.isLandscape(getContext())) {
                // In landscape, cards stack downward by the slot offset, centred horizontally.
                params.topMargin = getSlotOffset(cardHeight) * stepNo;
                params.gravity = Gravity.CENTER_HORIZONTAL;
            } else {
                // In portrait, each card overlaps the previous one by half its width. With width
                // 100, the left margins are 0, 50, 100 and so on.
                params.leftMargin = stepNo * cardWidth / 2;
                params.gravity = Gravity.CENTER_VERTICAL;
            }
            cardView.setLayoutParams(params);

            // Add the view to the slot.
            addView(cardView);

            stepNo++;
        }
    }

    /**
     * Get the next slot position.
     *
     * @return the next slot position (left, top).
     */
    public final int[] getNextSlotPosition() {
        // This must agree with populateSlots, and it reads the view's measured size, so it is
        // meaningful only after layout.
        if (getChildCount() == 0) {
            final int[] slotPos = ViewUtils.getLocationInCarpet(this);
            if (DeviceUtils.isLandscape(getContext())) {
                final int cardWidth = getContext().getResources().getDimensionPixelSize(R.dimen.spider_card_width);
                // For an empty zone in landscape, the first slot is centred horizontally below the
                // top padding. In portrait, it sits after the left padding and is centred
                // vertically.
                slotPos[0] += (getWidth() - cardWidth) / 2;
                slotPos[1] += getPaddingTop();
            } else {
                slotPos[0] += getPaddingLeft();
                final int cardHeight = getContext().getResources().getDimensionPixelSize(R.dimen.spider_card_height);
                slotPos[1] += (getHeight() - cardHeight) / 2;
            }
            return slotPos;
        } else {
            // The last child is the most recently placed card. The next slot is one offset past
            // it, the same step populateSlots uses.
            final View topView = getChildAt(getChildCount() - 1);
            final int[] slotPos = ViewUtils.getLocationInCarpet(topView);
            if (DeviceUtils.isLandscape(getContext())) {
                final int cardHeight = getContext().getResources().getDimensionPixelSize(R.dimen.spider_card_height);
                slotPos[1] += getSlotOffset(cardHeight);
            } else {
                final int cardWidth = getContext().getResources().getDimensionPixelSize(R.dimen.spider_card_width);
                slotPos[0] += cardWidth / 2;
            }
            return slotPos;
        }
    }

    /**
     * Get the slot offset.
     *
     * @param cardHeight the card height.
     * @return the slot offset.
     */
    private int getSlotOffset(final int cardHeight) {
        // The free height is split into 7 steps so that eight cards, steps 0 to 7, fit. With zone
        // 800, padding 20 + 20 and card 200, the step is 560 / 7 = 80, and the eighth card sits at
        // 560. Integer division rounds down.
        return (getContext().getResources().getDimensionPixelSize(R.dimen.spider_final_zone_height)
                - getPaddingTop() - getPaddingBottom() - cardHeight) / 7;
    }
}
