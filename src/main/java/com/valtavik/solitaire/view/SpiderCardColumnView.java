package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.ViewUtils;
import com.valtavik.solitaire.view.animation.RandomCurveAnimation;

import java.lang.ref.WeakReference;

/**
 * A card column view for spider solitaire game.
 */
public class SpiderCardColumnView extends CardColumnView {
    /**
     * Constructor (called in java code).
     *
     * @param context the application context.
     */
    public SpiderCardColumnView(final Context context) {
        super(context);
    }

    /**
     * Constructor (called in xml layout).
     *
     * @param context the application context.
     * @param attrs   the input attributes set.
     */
    public SpiderCardColumnView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor (called in xml layout).
     *
     * @param context  the application context.
     * @param attrs    the input attributes set.
     * @param defStyle the default style used.
     */
    public SpiderCardColumnView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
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
    public SpiderCardColumnView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Find the spider card column view for a specified column.
     *
     * @param columnIndex the column index to find.
     * @param activity    the activity.
     * @return the spider card column view.
     */
    public static SpiderCardColumnView findColumn(final int columnIndex, final Activity activity) {
        // The cast expects the column found for this index to be a spider column. Any other column
        // type throws ClassCastException.
        return (SpiderCardColumnView) CardColumnView.findColumn(columnIndex, activity);
    }

    /**
     * Align the column zone.
     *
     * @param activity    the activity.
     * @param leftAligned <code>true</code> if left aligned.
     */
    public static void alignColumnZone(final Activity activity,
                                       final boolean leftAligned) {
        // Only a left-aligned landscape layout changes the column zone. In every other case the
        // layout params from the xml stay as they are.
        if (leftAligned) {
            if (DeviceUtils.isLandscape(activity)) {
                final ViewGroup columnZone = (ViewGroup) activity.findViewById(R.id.columnZone);
                final ViewGroup.MarginLayoutParams layoutColumn = (ViewGroup.MarginLayoutParams) columnZone.getLayoutParams();
                final int leftMargin = layoutColumn.leftMargin;
                final int rightMargin = layoutColumn.rightMargin;

                // This copy keeps the size and margins of the old params but none of their rules,
                // so both anchors are added again below.
                final RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(layoutColumn);
                // A value of -1 is RelativeLayout.TRUE.
                columnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                columnParams.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);
                // The margins are swapped so the spacing mirrors the right-aligned layout.
                columnParams.leftMargin = rightMargin;
                columnParams.rightMargin = leftMargin;

                columnZone.setLayoutParams(columnParams);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int computeHiddenSpacing(final int fieldHeight, final int cardHeight) {
        // The hidden part gets the field height minus room kept for visible cards. Cards of 5 px
        // or less leave the whole field to hidden cards.
        int computedSpace = fieldHeight;
        if (cardHeight > 5) {
            // Example with field 900 and card 200. A landscape phone gets 600, a portrait tablet
            // gets 740, and every other case, including a landscape tablet, gets 700.
            if (DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
                computedSpace = (int) (fieldHeight - (cardHeight * 1.5));
            } else if (DeviceUtils.isTablet(getContext()) && !DeviceUtils.isLandscape(getContext())) {
                computedSpace = (int) (fieldHeight - (cardHeight * 0.8));
            } else {
                computedSpace = fieldHeight - (cardHeight * 1);
            }
        }
        // The result is never below a third of the field. With field 600 and card 300 on a
        // landscape phone, 150 is raised to 200.
        return Math.max(computedSpace, fieldHeight / 3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getCardWidthDimen() {
        return R.dimen.spider_card_width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getCardHeightDimen() {
        return R.dimen.spider_card_height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getHiddenMarginDimen() {
        return R.dimen.spider_card_hidden_margin_top;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getVisibleMarginDimen() {
        return R.dimen.spider_card_visible_margin_top;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected final boolean canAcceptCard(final Card card, final int offset) {
        final SpiderSolitaireGameView spiderSolitaireGameView = (SpiderSolitaireGameView) gameRef.get();
        // If the game view has been collected or the column index is -1, every card is refused.
        if ((spiderSolitaireGameView != null) && (columnIndex != -1)) {
            return spiderSolitaireGameView.getSpiderGameCtrl().isMoveAllowed(card, columnIndex, offset);
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void highlightCards(final Hint hintShown) {
        // A hint position at or beyond the visible card count highlights nothing.
        if (getVisibleContainer().getChildCount() > hintShown.position) {
            final CardView button = (CardView) getVisibleContainer().getChildAt(hintShown.position);
            // This compares references, so the hint must hold the same Card instance, not just an
            // equal one.
            if (button.getCard() == hintShown.card) {
                ViewUtils.setYellowFilter(button, true);
            }
        }
    }

    /**
     * Move the last 13 visible cards of this column to the final slots, one by one.
     */
    public final void animateMoveToFinal() {
        final SpiderSolitaireGameView spiderSolitaireGameView = (SpiderSolitaireGameView) gameRef.get();
        if (spiderSolitaireGameView != null) {
            final int visibleCardsCount = getVisibleContainer().getChildCount();
            // With fewer than 13 visible cards nothing is moved and no animation state is set.
            if (visibleCardsCount >= 13) {
                spiderSolitaireGameView.setAnimating();
                final MoveZone moveZone = MoveZone.findIn(spiderSolitaireGameView.getActivity());
                moveZone.removeAllViews();

                // Schedule the move of each card, starting from the top one.
                for (int step = 1; step <= 13; ++step) {
                    // Step 1 is the last child, the top card, and step 13 is the thirteenth from
                    // the end. The views are picked now, before any removal, so later reparenting
                    // cannot shift which card each runnable moves.
                    final CardView cardView = (CardView) getVisibleContainer().getChildAt(getVisibleContainer().getChildCount() - step);
                    // The spacing is 1.1 times the animation length, so each card starts after the
                    // previous one has landed. A move duration of 500 gives 400 ms animations and
                    // 440 ms spacing.
                    final int animationDelay = (int) (SpiderCardColumnView.getAnimationDuration(spiderSolitaireGameView) * 1.1f);
                    final Runnable runnable = new CardMoveRunnable(spiderSolitaireGameView, cardView, step,
                            columnIndex);
                    // The first card also waits one spacing. Step 13 starts after 13 × 440 = 5720
                    // ms.
                    spiderSolitaireGameView.getActivity().getMainHandler().postDelayed(runnable, animationDelay * step);
                }
            }
        }
    }

    /**
     * Get the duration of a spider card animation.
     *
     * @param gameView the game view.
     * @return the animation duration.
     */
    public static int getAnimationDuration(final SpiderSolitaireGameView gameView) {
        // The animation runs for 80% of the game's move duration, so 500 gives 400.
        return (int) (gameView.getMoveDuration() * 0.8f);
    }

    /**
     * Move animation for a single card.
     */
    private static final class CardMoveRunnable implements Runnable {
        /** The weak reference to the game view. */
        private WeakReference<SpiderSolitaireGameView> gameRef;

        /** The weak reference to the card view. */
        private WeakReference<CardView> cardRef;

        /** The column index to extract cards from. */
        private int columnIndex;

        /** The card number. */
        private int cardIndex;

        /**
         * Constructor.
         *
         * @param gameView    the game view.
         * @param cardView    the card view.
         * @param cardIndex   the card index.
         * @param columnIndex the column index.
         */
        public CardMoveRunnable(final SpiderSolitaireGameView gameView, final CardView cardView,
                                final int cardIndex, final int columnIndex) {
            gameRef = new WeakReference<>(gameView);
            cardRef = new WeakReference<>(cardView);
            this.columnIndex = columnIndex;
            this.cardIndex = cardIndex;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void run() {
            // Animate the move.
            final SpiderSolitaireGameView gameView = gameRef.get();
            final CardView cardView = cardRef.get();
            // The move is dropped if either view has been collected or the game is no longer
            // started.
            if ((gameView != null) && (cardView != null) && gameView.isStarted()) {
                // Without a final slots zone in the activity, the card stays in its column.
                if (SpiderFinalSlotsZone.findFinalSlotsZone(gameView.getActivity()) != null) {
                    // The start point is read before the view is reparented, while it still sits
                    // in its column.
                    final int[] start = ViewUtils.getLocationInCarpet(cardView);
                    // The target is computed when this card runs, not when it was scheduled.
                    final int[] end = SpiderFinalSlotsZone.findFinalSlotsZone(gameView.getActivity()).getNextSlotPosition();

                    final ViewGroup autoMoveView = (ViewGroup) gameView.getActivity().findViewById(R.id.autoMoveZone);
                    autoMoveView.bringToFront();
                    // The card keeps the size of its old params. The margins place it in the auto
                    // move zone at the carpet position it had in the column.
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) cardView.getLayoutParams());
                    params.leftMargin = start[0];
                    params.topMargin = start[1];
                    // The card leaves its old parent first, because addView throws
                    // IllegalStateException for a child that already has a parent.
                    final ViewGroup parent = (ViewGroup) cardView.getParent();
                    if (parent != null) {
                        parent.removeView(cardView);
                    }
                    autoMoveView.addView(cardView, params);

                    final float deltaX = end[0] - start[0];
                    final float deltaY = end[1] - start[1];
                    final RandomCurveAnimation animation = new RandomCurveAnimation(getAnimationDuration(gameView), deltaX, deltaY);
                    // A view animation does not move the layout position, so fillAfter keeps the
                    // card drawn at the slot once it ends.
                    animation.setFillAfter(true);
                    animation.setDuration(getAnimationDuration(gameView));
                    animation.setAnimationListener(new CardAnimationListener(gameView, cardView, cardIndex, columnIndex));
                    cardView.startAnimation(animation);
                }
            }
        }
    }

    /**
     * Listener for animation events.
     */
    private static final class CardAnimationListener implements Animation.AnimationListener {
        /** The weak reference to the game view. */
        private WeakReference<SpiderSolitaireGameView> gameRef;

        /** The weak reference to the card view. */
        private WeakReference<CardView> cardRef;

        /** The column index where remove the final cards. */
        private int columnIndex;

        /** The index of card we're moving. */
        private int cardIndex;

        /**
         * Constructor.
         *
         * @param gameView    the game view.
         * @param cardView    the card view.
         * @param cardIndex   the card index.
         * @param columnIndex the column index.
         */
        CardAnimationListener(final SpiderSolitaireGameView gameView, final CardView cardView,
                              final int cardIndex, final int columnIndex) {
            gameRef = new WeakReference<>(gameView);
            cardRef = new WeakReference<>(cardView);
            this.columnIndex = columnIndex;
            this.cardIndex = cardIndex;
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public final void onAnimationStart(final Animation animation) {
            final CardView cardView = cardRef.get();
            if (cardView != null) {
                // This draws the moving card above the other cards in the auto move zone.
                cardView.bringToFront();
            }
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public final void onAnimationEnd(final Animation animation) {
            final SpiderSolitaireGameView gameView = gameRef.get();
            final CardView cardView = cardRef.get();
            if ((gameView != null) && (cardView != null) && gameView.isStarted()) {
                cardView.bringToFront();
                // Only action to do is to schedule next move when
                // we're moving the latest card.
                if (cardIndex == 13) {
                    gameView.scheduleMoveToFinal(columnIndex);
                }
            }
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public final void onAnimationRepeat(final Animation animation) {
            // Don't do anything.
        }
    }
}
