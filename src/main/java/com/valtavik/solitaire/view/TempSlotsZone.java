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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.FreeCellGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;

import java.lang.ref.WeakReference;

/**
 * The temp slots zone.
 * In this zone, we find up to 4 free cells.
 */
public class TempSlotsZone extends LinearLayout {
    /**
     * The temp slots zone ID.
     */
    public static final int tempSlotsId = R.id.tempSlotsZone;

    /**
     * The game view.
     */
    private WeakReference<GameScreen> presenterRef;

    /**
     * Constructor.
     *
     * @param context the application context.
     */
    public TempSlotsZone(final Context context) {
        super(context);
        bindPresenter(context);
    }

    /**
     * Constructor.
     *
     * @param context the application context.
     * @param attrs   the input attributes set.
     */
    public TempSlotsZone(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        bindPresenter(context);
    }

    /**
     * Constructor.
     *
     * @param context  the application context.
     * @param attrs    the input attributes set.
     * @param defStyle the default style used.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TempSlotsZone(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        bindPresenter(context);
    }

    /**
     * Constructor.
     *
     * @param context     the application context.
     * @param attrs       the input attributes set.
     * @param defStyle    the default style used.
     * @param defStyleRes the default style resource used.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TempSlotsZone(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        bindPresenter(context);
    }

    /**
     * Bind game view from context.
     *
     * @param context the context.
     */
    private void bindPresenter(final Context context) {
        // presenterRef stays null when the context is not a GameViewProvider.
        if (context instanceof GameViewProvider) {
            // The context is the game activity.
            presenterRef = new WeakReference<>(((GameViewProvider) context).getGameView());
        }
    }

    /**
     * Get the temp slot.
     *
     * @param slotIndex the temp slot index [0, 3].
     * @return the temp slot.
     */
    public final FrameLayout getSlot(final int slotIndex) {
        // Only indexes 0 to 3 map to a slot. Any other index maps to -1, which is View.NO_ID, and
        // findViewById returns null for it.
        final int id;
        switch (slotIndex) {
            case 0:
                id = R.id.tempSlot1;
                break;
            case 1:
                id = R.id.tempSlot2;
                break;
            case 2:
                id = R.id.tempSlot3;
                break;
            case 3:
                id = R.id.tempSlot4;
                break;
            default:
                id = -1;
        }
        return (FrameLayout) findViewById(id);
    }

    /**
     * Find the temp slots zone.
     *
     * @param activity the activity
     * @return the temp slots zone.
     */
    public static TempSlotsZone findTempSlotsZone(final Activity activity) {
        return (TempSlotsZone) activity.findViewById(tempSlotsId);
    }

    /**
     * Apply the left aligned mode or not.
     *
     * @param leftAligned <code>true</code> if the option is on.
     * @param cellCount   the number of free cells.
     */
    public final void applyLayout(final boolean leftAligned,
                                  final int cellCount) {
        if (leftAligned) {
            final int leftPadding = getPaddingLeft();
            // Left and right padding are swapped and the cells are pushed left, mirroring the
            // default layout.
            setPadding(getPaddingRight(), getPaddingTop(), leftPadding, getPaddingBottom());

            setGravity(Gravity.LEFT);
            final ViewGroup.MarginLayoutParams layoutColumn = (ViewGroup.MarginLayoutParams) getLayoutParams();
            final int leftMargin = layoutColumn.leftMargin;
            final int rightMargin = layoutColumn.rightMargin;

            // The copied params carry no rules, so the zone is anchored again to the parent's
            // left.
            final RelativeLayout.LayoutParams final2 = new RelativeLayout.LayoutParams(layoutColumn);
            final2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            final2.leftMargin = rightMargin;
            final2.rightMargin = leftMargin;

            setLayoutParams(final2);
        }

        // Apply the number of free cells for this mode.
        if (cellCount < 4) {
            getSlot(3).setVisibility(View.GONE);
        }
        if (cellCount < 3) {
            getSlot(2).setVisibility(View.GONE);
        }

        // After we've updated the layout, we
        // can change the resources for the free cells.
        getSlot(0).setBackgroundResource(ThemeActivity.tableBackResource(presenterRef.get()));
        getSlot(1).setBackgroundResource(ThemeActivity.tableBackResource(presenterRef.get()));
        getSlot(2).setBackgroundResource(ThemeActivity.tableBackResource(presenterRef.get()));
        getSlot(3).setBackgroundResource(ThemeActivity.tableBackResource(presenterRef.get()));
    }

    /**
     * Populate the temp slots in the dedicated zone.
     *
     * @param gameContext the current game context.
     */
    public final void populate(final FreeCellGameContext gameContext) {
        // Update slot 1 and 2
        setSlotCard(0, gameContext.getFreeCell(0));
        // Slots beyond the rules' free cell count are not touched and keep whatever they already
        // hold.
        setSlotCard(1, gameContext.getFreeCell(1));
        if (gameContext.getGameRules().getNumFreeCells() > 2) {
            setSlotCard(2, gameContext.getFreeCell(2));
        }
        if (gameContext.getGameRules().getNumFreeCells() > 3) {
            setSlotCard(3, gameContext.getFreeCell(3));
        }
    }

    /**
     * Set the card for a free cell.
     * If the card model is null, the view is removed from the free cell.
     *
     * @param slotIndex the slot index.
     * @param cardModel the card model to be set for the specified free cell.
     */
    private void setSlotCard(final int slotIndex, final Card cardModel) {
        final FrameLayout button = getSlot(slotIndex);

        // The old card is cleared first, so a null card leaves the slot empty.
        button.removeAllViews();

        // Card dimensions.
        final int cardHeight = getContext().getResources().getDimensionPixelSize(R.dimen.freecell_card_height);
        final int cardWidth = getContext().getResources().getDimensionPixelSize(R.dimen.freecell_card_width);

        // Add the card image to the temp slot.
        if (cardModel != null) {
            final ImageView cardView = createCardView(cardWidth, cardHeight, cardModel);
            button.addView(cardView);
        }
    }

    /**
     * Create a card image view.
     *
     * @param cardWidth  the card width.
     * @param cardHeight the card height.
     * @param cardModel  the card model.
     * @return the card view.
     */
    private ImageView createCardView(final int cardWidth, final int cardHeight, final Card cardModel) {
        final CardView cardView = new CardView(getContext(), null);
        // The second argument is the game view's compact-layout flag, or false when no game view
        // is bound.
        cardView.setCard(cardModel, isAutoMoveEnabled());
        cardView.setLayoutParams(new FrameLayout.LayoutParams(cardWidth, cardHeight));
        // Touch is turned on for every card shown in a free cell.
        cardView.setTouchEnabled(true);
        return cardView;
    }

    /**
     * Find the target zone for move.
     *
     * @param activity  the activity.
     * @param finalCard the card we want to remove from this column.
     * @param slotNo    the slot index where the card is.
     * @return the move zone.
     */
    public final MoveZone findMoveTarget(final Activity activity,
                                         final Card finalCard,
                                         final int slotNo) {
        final FrameLayout layout = getSlot(slotNo);
        // Only the top card of the slot can be a move target. The match is by reference, and null
        // is returned when the slot is empty or holds another card.
        if (layout.getChildCount() > 0) {
            final CardView cardView = (CardView) layout.getChildAt(layout.getChildCount() - 1);
            if (cardView.getCard() == finalCard) {
                final MoveZone moveZoneResult = MoveZone.findIn(activity);
                return moveZoneResult.wrapViewDefault(cardView);
            }
        }
        return null;
    }

    /**
     * Check if the auto move is enabled or not.
     *
     * @return <code>true</code> if enabled.
     */
    private boolean isAutoMoveEnabled() {
        // Without a bound or live game view, the non-compact layout is used.
        if (presenterRef == null) {
            return false;
        }
        final GameScreen gameView = presenterRef.get();
        if (gameView == null) {
            return false;
        }
        return gameView.isCompactLayout();
    }
}
