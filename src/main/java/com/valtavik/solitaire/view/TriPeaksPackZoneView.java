/*
 * Adapts the pack zone to Tri Peaks, with a hidden pack that shows a card back and an open pack
 * where drawn cards fan out. layoutPackZone sets handedness, mirrors margins for a left-handed
 * portrait layout and applies the theme background. updatePackCards keeps the open pack's
 * CardViews in step with the model list, reusing children by index and placing each through
 * layoutCard, which offsets it from the previous child. A draw animates through createSlideTask:
 * MoveRunnable blocks the controller and slides the moving zone from the hidden pack to
 * targetPosition, and MoveEndListener unblocks it and hands the card to the open pack.
 */
package com.valtavik.solitaire.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class TriPeaksPackZoneView extends PackZoneView {
    public TriPeaksPackZoneView(Context context) {
        super(context);
    }

    public TriPeaksPackZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TriPeaksPackZoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TriPeaksPackZoneView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public static TriPeaksPackZoneView findPackZone(Activity context) {
        return (TriPeaksPackZoneView) context.findViewById(packZoneId);
    }

    /**
     * Sets the hidden pack's touch listener and the reversed flag on every call; the mirroring
     * below applies only in left-handed portrait.
     */
    public final void layoutPackZone(boolean leftHanded) {
        View hiddenPack = findViewById(R.id.hidden_pack);
        hiddenPack.setOnTouchListener(this);
        setReversed(leftHanded);
        if (leftHanded && !DeviceUtils.isLandscape(getContext())) {
            int leftPadding = getPaddingLeft();
            setPadding(getPaddingRight(), getPaddingTop(),
                    leftPadding, getPaddingBottom());

            // packZone
            ViewGroup.MarginLayoutParams packZoneParams =
                    (ViewGroup.MarginLayoutParams) getLayoutParams();
            // Margins are read before the new params are built so that left and right can be
            // exchanged.
            int leftMargin = packZoneParams.leftMargin;
            int rightMargin = packZoneParams.rightMargin;
            RelativeLayout.LayoutParams packZoneLayout =
                    new RelativeLayout.LayoutParams(packZoneParams);
            // The zone is pinned to the parent's top left corner.
            packZoneLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            packZoneLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            packZoneLayout.leftMargin = rightMargin;
            packZoneLayout.rightMargin = leftMargin;
            setLayoutParams(packZoneLayout);

            // hiddenPack
            ViewGroup.MarginLayoutParams hiddenPackParams =
                    (ViewGroup.MarginLayoutParams) getHiddenPack().getLayoutParams();
            leftMargin = hiddenPackParams.leftMargin;
            rightMargin = hiddenPackParams.rightMargin;
            RelativeLayout.LayoutParams hiddenLayout =
                    new RelativeLayout.LayoutParams(hiddenPackParams);
            hiddenLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            hiddenLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            hiddenLayout.leftMargin = rightMargin;
            hiddenLayout.rightMargin = leftMargin;
            getHiddenPack().setLayoutParams(hiddenLayout);

            // open pack
            ViewGroup.MarginLayoutParams openPackParams =
                    (ViewGroup.MarginLayoutParams) getOpenPack().getLayoutParams();
            leftMargin = openPackParams.leftMargin;
            rightMargin = openPackParams.rightMargin;
            RelativeLayout.LayoutParams openLayout =
                    new RelativeLayout.LayoutParams(openPackParams);
            // The open pack sits below the hidden pack and keeps its mirrored margins.
            openLayout.addRule(RelativeLayout.BELOW, R.id.hidden_pack);
            openLayout.leftMargin = rightMargin;
            openLayout.rightMargin = leftMargin;
            getOpenPack().setLayoutParams(openLayout);
        }
        // Both packs get the table background from the theme on every call, whatever the
        // handedness.
        getOpenPack().setBackgroundResource(ThemeActivity.tableBackResource(gameRef.get()));
        getHiddenPack().setBackgroundResource(ThemeActivity.tableBackResource(gameRef.get()));
    }

    public final void updatePackCards(int packCount,
                                      List<Card> packCards, boolean reinit) {
        // An empty stock shows nothing rather than a card back.
        if (packCount == 0) {
            getHiddenPack().setImageDrawable(null);
        } else {
            getHiddenPack().setImageResource(ThemeActivity.cardBackResource(gameRef.get()));
        }
        // Open pack children are reused by position: a child showing a different Card object is
        // rebound and each is laid out again; positions without a child get a new view, animated
        // when reinit is set, and surplus children are removed.
        if (packCards.isEmpty()) {
            getOpenPack().removeAllViews();
        } else {
            int paneIndex = 0;
            // Landscape uses the pyramid card size and portrait the Tri Peaks pack size; both feed
            // the fan offsets in layoutCard.
            int cardHeight = getContext().getResources()
                    .getDimensionPixelSize((DeviceUtils.isLandscape(getContext())
                            ? R.dimen.pyramid_card_height
                            : R.dimen.card_pack_tripeaks_height));
            int cardWidth = getContext().getResources()
                    .getDimensionPixelSize((DeviceUtils.isLandscape(getContext())
                            ? R.dimen.pyramid_card_width
                            : R.dimen.card_pack_tripeaks_width));
            int cardCount = getOpenPack().getChildCount();
            for (Card card : packCards) {

                if (cardCount > paneIndex) {
                    CardView cardView = (CardView) getOpenPack().getChildAt(paneIndex);
                    if (cardView.getCard() != card) {
                        cardView.setCard(card, isGameRunning());
                    }
                    // Children are laid out in ascending order, which layoutCard relies on because
                    // each offset is built from the previous child's margin.
                    layoutCard((ViewGroup.MarginLayoutParams)
                            cardView.getLayoutParams(), paneIndex, cardWidth, cardHeight);
                } else {
                    if (reinit) {
                        createAnimatedCard(card, paneIndex, cardWidth, cardHeight);
                    } else {
                        getOpenPack().addView(createCardView(paneIndex, cardWidth, cardHeight, card));
                    }
                }
                paneIndex++;
            }
            // Example: 5 children and 3 cards remove child 4 and then child 3.
            if (cardCount > packCards.size()) {
                // Remove from the end so that indexes stay valid while children go away
                for (int i = cardCount - 1; i >= packCards.size(); i--) {
                    getOpenPack().removeViewAt(i);
                }
            }
        }
    }

    /**
     * Fans the open pack: the first card keeps its params, and each later card is offset from the
     * previous child's margin by a fraction of a card size that grows towards the end of the
     * visible waste, so older cards overlap tightly. Nothing changes without a controller or a
     * previous child.
     */
    @Override
    protected final void layoutCard(
            ViewGroup.MarginLayoutParams params, int index,
            int cardWidth, int cardHeight) {
        GameScreen ctrl = gameRef.get();
        if (ctrl == null) {
            return;
        }
        if (index > 0) {
            int carpetCount = ctrl.getSolitaireGameCtrl().getGameContext().getVisibleWaste().size();
            int offset = 0;
            float divisor = 0;
            if (index > 0) {
                View previousPane = getOpenPack().getChildAt(index - 1);
                if (previousPane == null) return;
                ViewGroup.MarginLayoutParams previousPaneParams =
                        (ViewGroup.MarginLayoutParams) previousPane.getLayoutParams();
                if (DeviceUtils.isLandscape(getContext())) {
                    offset = previousPaneParams.leftMargin;
                } else {
                    offset = previousPaneParams.topMargin;
                }
            }

            // Example with 12 visible waste cards and 60 px landscape width: index 1 is below 2,
            // so divisor 10 adds 60/11.5, about 5 px; index 10 is below 11, so divisor 2 adds
            // 60/3.5, about 17 px; index 11 keeps divisor 0 and adds 60/1.5 = 40 px.
            if (index < carpetCount - 10) {
                divisor = 10;
            } else if (index < carpetCount - 6) {
                divisor = 6;
            } else if (index < carpetCount - 4) {
                divisor = 4;
            } else if (index < carpetCount - 1) {
                divisor = 2;
            }
            if (DeviceUtils.isLandscape(getContext())) {
                params.leftMargin = (int) (offset + (cardWidth / (1.5f + divisor)));
            } else {
                // In portrait the step is the card height over 3 plus the divisor, so the newest
                // card moves down a third of a card.
                params.topMargin = (int) (offset + (cardHeight / (3f + divisor)));
            }
        }
    }

    @Override
    protected final Runnable createSlideTask(
            GameScreen ctrl, MoveZone started,
            CardView card, int paneIndex) {
        return new MoveRunnable(ctrl, started, card, paneIndex);
    }

    /**
     * Returns where the next open pack card lands, in carpet coordinates: the open pack itself
     * when it is empty, otherwise the last child shifted by a quarter of the moving card's width
     * in landscape or a third of its height in portrait.
     */
    public static int[] targetPosition(TriPeaksPackZoneView packZone, CardView card) {
        int[] position;
        if (packZone.getOpenPack().getChildCount() == 0) {
            position =
                    ViewUtils.getLocationInCarpet(packZone.getOpenPack());
        } else {
            position = ViewUtils
                    .getLocationInCarpet(packZone.getOpenPack()
                            .getChildAt(packZone.getOpenPack().getChildCount() - 1));
            if (DeviceUtils.isLandscape(packZone.getContext())) {
                position[0] = position[0] + (card.getWidth() / 4);
            } else {
                position[1] = position[1] + (card.getHeight() / 3);
            }
        }
        return position;
    }

    /**
     * Holds zone, controller and card weakly so a posted task does not keep them alive; if any is
     * gone by run time, or the pack zone cannot be found, it does nothing.
     */
    private static final class MoveRunnable implements Runnable {
        private WeakReference<MoveZone> zone;
        private WeakReference<GameScreen> controller;
        private int index;
        private WeakReference<CardView> card;

        public MoveRunnable(GameScreen controller,
                            MoveZone zone, CardView card, int index) {
            this.zone = new WeakReference<>(zone);
            this.controller = new WeakReference<>(controller);
            this.index = index;
            this.card = new WeakReference<>(card);
        }

        @Override
        public final void run() {
            CardView card = this.card.get();
            MoveZone zone = this.zone.get();
            GameScreen ctrl = this.controller.get();
            if (ctrl != null && card != null && zone != null) {
                TriPeaksPackZoneView packZone = TriPeaksPackZoneView
                        .findPackZone(ctrl.getActivity());
                if (packZone == null) {
                    return;
                }
                // The controller stays blocked for the slide; MoveEndListener unblocks it when the
                // animation ends.
                ctrl.setBlocked(true);

                // Translation amount
                int[] cardPosition = ViewUtils
                        .getLocationInCarpet(packZone.getHiddenPack());
                int[] targetPos = TriPeaksPackZoneView
                        .targetPosition(packZone, card);

                // RELATIVE_TO_SELF takes fractions of the animated zone's own size, so the pixel
                // deltas are divided by its width and height; a 120 px move of a 60 px wide zone
                // becomes 2.0.
                float xDelta = targetPos[0] - cardPosition[0];
                float yDelta = targetPos[1] - cardPosition[1];
                TranslateAnimation slide = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, xDelta / zone.getWidth(),
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, yDelta / zone.getHeight()
                );
                slide.setDuration(200);
                MoveEndListener listener = new MoveEndListener(
                        ctrl, zone, card, index);
                slide.setAnimationListener(listener);
                zone.startAnimation(slide);
            }
        }
    }


    /**
     * Finishes a draw once the slide ends; if any reference has been collected, nothing runs,
     * including the unblock.
     */
    private static final class MoveEndListener
            implements Animation.AnimationListener {
        private int index;
        private WeakReference<CardView> card;
        private WeakReference<MoveZone> zone;
        private WeakReference<GameScreen> controller;

        public MoveEndListener(GameScreen controller, MoveZone zone,
                               CardView card, int index) {
            this.zone = new WeakReference<>(zone);
            this.controller = new WeakReference<>(controller);
            this.index = index;
            this.card = new WeakReference<>(card);
        }

        @Override
        public final void onAnimationEnd(Animation arg0) {
            CardView card = this.card.get();
            MoveZone zone = this.zone.get();
            GameScreen ctrl = controller.get();
            if (ctrl != null && card != null && zone != null) {
                ctrl.setBlocked(false);
                // The zone is recycled (taken off the carpet) before the card is added at its
                // index in the open pack.
                zone.recycle();
                // The card joins the open pack at the index captured when the slide task was
                // created.
                PackZoneView
                        .findIn(ctrl.getActivity()).addPackCard(card, index);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation arg0) {
            // nothing to do
        }

        @Override
        public final void onAnimationStart(Animation arg0) {
            // nothing to do
        }
    }
}
