/*
 * Shows the Pyramid stock as a hidden-pack image next to up to three pick zones (pick_one,
 * pick_two, pick_three), all found by id among this layout's children. layoutZones sets up touch
 * handling and visibility and, when flipped, mirrors margins and re-anchors the zones. updateZones
 * maps the stock size and the three pack lists of a game context onto the pack image and the
 * zones. fillZone rebuilds a zone, optionally flying its top card from the hidden pack: a MoveZone
 * overlay is created, MoveStarter runs later on the main handler, and MoveAnimationListener places
 * the card and makes it touchable. layoutZones, updateZones and startMoveAnimation dereference
 * controllerRef without a null test, so the view must be created from a GameViewProvider context.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.model.PyramidGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Pack zone for Pyramid solitaire.
 */
public class PyramidPackZoneView extends RelativeLayout implements View.OnTouchListener {

    /**
     * The grid view uses this same id when it anchors itself to the right of the pack zone.
     */
    public static final int packZoneId = R.id.packZone;

    /**
     * Only a weak reference is held, so the view does not keep the screen from being collected;
     * the callers handle a collected target differently.
     */
    private WeakReference<GameScreen> controllerRef;

    private boolean layoutFlipped;

    public PyramidPackZoneView(Context context) {
        super(context);

        bindGame(context);
    }

    public PyramidPackZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bindGame(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PyramidPackZoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        bindGame(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PyramidPackZoneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        bindGame(context);
    }

    /**
     * Look up the pack zone as a pyramid one.
     * @param activity the activity to look into
     * @return the pack zone pyramid instance
     */
    public static PyramidPackZoneView findPackZone(Activity activity) {
        // Returns null when no view with this id exists in the activity.
        return (PyramidPackZoneView) activity.findViewById(packZoneId);
    }

    /**
     * Grab the controling objects corresponding to this zone owner.
     * @param context the context (i.e. the owner of this view)
     */
    private void bindGame(Context context) {
        // Leaves controllerRef null for any other kind of context.
        if (context instanceof GameViewProvider) {
            this.controllerRef =
                new WeakReference<>(((GameViewProvider) context).getGameView());
        }
    }

    /**
     * One time configuration of the zones.<br/>
     * Depending on given parameters, the positioning of the zones is one way or another.
     * @param flipped true to mirror the layout
     * @param nbByDraw the number of cards drawable from the pack1 onto the next zone
     */
    public final void layoutZones(boolean flipped, int nbByDraw) {
        // Only the hidden pack is wired here; zone cards receive the listener in fillZone or when
        // their animation ends.
        findViewById(R.id.hidden_pack).setOnTouchListener(this);

        layoutFlipped = flipped;

        /*
         * Hide the third zone when fewer than three cards are drawn
         */
        if (nbByDraw < 3) {
            findViewById(R.id.pick_three).setVisibility(GONE);
        }
        if (flipped) {
            // Flip and top-align non hidden zones :

            if (DeviceUtils.isLandscape(getContext())) {
                // Assumes the view hierarchy places the carpet holding numMoves and gameTime
                // exactly three parents up.
                final ViewGroup carpet = (ViewGroup) getParent().getParent().getParent();
                final View numMoves = carpet.findViewById(R.id.numMoves);
                if (numMoves != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) numMoves.getLayoutParams();
                    params.rightMargin = 0; // 0 right margin

                    numMoves.setLayoutParams(params);
                }
            }

            // Swapping the horizontal padding mirrors this zone's inner spacing.
            int ex = getPaddingLeft();
            setPadding(getPaddingRight(), getPaddingTop(), ex, getPaddingBottom());
            // Each of the following blocks copies a view's margin params into new RelativeLayout
            // params, swaps its left and right margins and adds fresh anchoring rules.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            int left = params.leftMargin;
            int right = params.rightMargin;
            RelativeLayout.LayoutParams parent = new RelativeLayout.LayoutParams(params);
            parent.addRule(ALIGN_PARENT_LEFT);
            parent.addRule(ALIGN_PARENT_TOP);
            parent.leftMargin = right;
            parent.rightMargin = left;
            setLayoutParams(parent);

            params = (ViewGroup.MarginLayoutParams) getHiddenPackView().getLayoutParams();
            left = params.leftMargin;
            right = params.rightMargin;
            parent = new RelativeLayout.LayoutParams(params);
            parent.addRule(ALIGN_PARENT_LEFT);
            parent.addRule(ALIGN_PARENT_TOP);
            parent.leftMargin = right;
            parent.rightMargin = left;
            getHiddenPackView().setLayoutParams(parent);

            params = (ViewGroup.MarginLayoutParams) getZoneGroup(0).getLayoutParams();
            left = params.leftMargin;
            right = params.rightMargin;
            parent = new RelativeLayout.LayoutParams(params);
            // Landscape stacks the zones downward under the hidden pack; portrait chains them
            // rightward along the top. The chain is hidden_pack, pick_one, pick_two, pick_three.
            if (DeviceUtils.isLandscape(getContext())) {
                parent.addRule(BELOW, R.id.hidden_pack);
            } else {
                parent.addRule(RIGHT_OF, R.id.hidden_pack);
                parent.addRule(ALIGN_PARENT_TOP);
            }
            parent.leftMargin = right;
            parent.rightMargin = left;
            getZoneGroup(0).setLayoutParams(parent);

            params = (ViewGroup.MarginLayoutParams) getZoneGroup(1).getLayoutParams();
            left = params.leftMargin;
            right = params.rightMargin;
            parent = new RelativeLayout.LayoutParams(params);
            if (DeviceUtils.isLandscape(getContext())) {
                parent.addRule(BELOW, R.id.pick_one);
            } else {
                parent.addRule(RIGHT_OF, R.id.pick_one);
                parent.addRule(ALIGN_PARENT_TOP);
            }
            parent.leftMargin = right;
            parent.rightMargin = left;
            getZoneGroup(1).setLayoutParams(parent);

            params = (ViewGroup.MarginLayoutParams) getZoneGroup(2).getLayoutParams();
            left = params.leftMargin;
            right = params.rightMargin;
            parent = new RelativeLayout.LayoutParams(params);
            if (DeviceUtils.isLandscape(getContext())) {
                parent.addRule(BELOW, R.id.pick_two);
            } else {
                parent.addRule(RIGHT_OF, R.id.pick_two);
                parent.addRule(ALIGN_PARENT_TOP);
            }
            parent.leftMargin = right;
            parent.rightMargin = left;
            getZoneGroup(2).setLayoutParams(parent);
        } else if (DeviceUtils.isLandscape(getContext())) {
            // Without flipping, landscape only clears the left margin of gameTime.
            final ViewGroup carpet = (ViewGroup) getParent().getParent().getParent();
            final View gameTime = carpet.findViewById(R.id.gameTime);
            if (gameTime != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gameTime.getLayoutParams();
                params.leftMargin = 0; // 0 left margin

                gameTime.setLayoutParams(params);
            }
        }

        // All three zones get the table background, including pick_three when it is hidden.
        for (int i = 0; i < 3; i++) {
            getZoneGroup(i).setBackgroundResource(ThemeActivity.tableBackResource(controllerRef.get()));
        }
        getHiddenPackView().setBackgroundResource(ThemeActivity.tableBackResource(controllerRef.get()));
    }

    /**
     * Assign to pack zone the current displation state of the game.
     * @param gameCtx the game context
     * @param animate true to animate
     */
    public final void updateZones(PyramidGameContext gameCtx, boolean animate) {
        // The stock size and pile contents together choose the hidden pack image.
        final int size = gameCtx.getStockSize();

        final List<Card> pack1 = gameCtx.pack1;
        final List<Card> pack2 = gameCtx.pack2;
        final List<Card> pack3 = gameCtx.pack3;

        // With an empty stock and cards still in the piles, getRemainingPacks picks the image: 0
        // shows the ended pack, 1 the first reload, 2 the second reload, and any other value the
        // plain reload. An empty stock with empty piles also shows the ended pack, and a non-empty
        // stock shows a card back.
        if (size == 0) {
            if (!pack1.isEmpty() || !pack2.isEmpty() || !pack3.isEmpty()) {
                // The stock is empty but piles are not :

                int nb = gameCtx.getRemainingPacks();

                if (nb == 0) {
                    getHiddenPackView().setImageResource(ThemeActivity.endedPackResource(controllerRef.get()));
                } else if (nb == 2) {
                    getHiddenPackView().setImageResource(ThemeActivity.reloadSecondResource(controllerRef.get()));
                } else if (nb == 1) {
                    getHiddenPackView().setImageResource(ThemeActivity.reloadFirstResource(controllerRef.get()));
                } else {
                    getHiddenPackView().setImageResource(ThemeActivity.reloadResource(controllerRef.get()));
                }
            } else {
                getHiddenPackView().setImageResource(ThemeActivity.endedPackResource(controllerRef.get()));
            }
        } else {
            getHiddenPackView().setImageResource(ThemeActivity.cardBackResource(controllerRef.get()));
        }

        // An empty pack clears its zone; a non-empty one is handed to fillZone with the same zone
        // index.
        if (pack1.isEmpty()) {
            getZoneGroup(0).removeAllViews();
        } else {
            fillZone(pack1, 0, animate);
        }
        if (pack2.isEmpty()) {
            getZoneGroup(1).removeAllViews();
        } else {
            fillZone(pack2, 1, animate);
        }
        if (pack3.isEmpty()) {
            getZoneGroup(2).removeAllViews();
        } else {
            fillZone(pack3, 2, animate);
        }
    }

    /**
     * Fill one zone with a list of card.
     * @param cardsToDraw the cards to display
     * @param index the zone number
     * @param animate true to animate this new cards
     */
    private void fillZone(List<Card> cardsToDraw, int index, boolean animate) {
        // Only the top view is compared, by object identity, with the list's last card; when they
        // match the zone is left untouched.
        if (getZoneGroup(index).getChildCount() > 0) {
            if (((CardView) getZoneGroup(index)
                    .getChildAt(getZoneGroup(index).getChildCount() - 1))
                    .getCard() == cardsToDraw.get(cardsToDraw.size() - 1)) {
                return; // Nothing to update
            }
        }
        // Any other case rebuilds the zone from scratch in list order, so the last card ends up on
        // top.
        getZoneGroup(index).removeAllViews();

        int cardH = getContext().getResources().getDimensionPixelSize(R.dimen.pyramid_card_height);
        int cardW = getContext().getResources().getDimensionPixelSize(R.dimen.pyramid_card_width);

        CardView view = null;
        // Animate only last card :
        Card lastDraw = cardsToDraw.get(cardsToDraw.size() - 1);
        for (Card card : cardsToDraw) {
            view = createCardView(cardW, cardH, card);

            // The animated card is not added here; MoveAnimationListener adds it to the zone when
            // the flight ends.
            if (animate && card == lastDraw) {
                startMoveAnimation(view, index, cardW, cardH);
            } else {
                getZoneGroup(index).addView(view);
            }
        }
        // Without animation only the top card, the last view created, becomes touchable; with
        // animation the listener does this at the end instead.
        if (!animate && view != null) {
            view.setOnTouchListener(this);
        }
    }

    /**
     * Starts move animation.
     * @param card the card to move
     * @param index the destination zone
     * @param cardW width of the card
     * @param cardH height of the card
     * @return the card moved object or null
     */
    private CardView startMoveAnimation(CardView card, int index, int cardW, int cardH) {
        // Returns null and starts nothing when the screen has been collected.
        final GameScreen controller = controllerRef.get();
        if (controller != null) {
            // The overlay starts at the hidden pack's position in carpet coordinates, so the card
            // appears to leave the stock.
            int[] packLocation = ViewUtils.getLocationInCarpet(getHiddenPackView());
            MoveZone tmpView = MoveZone.createZone(
                    (ViewGroup) controller.getActivity().findViewById(R.id.CarpetView),
                    card, cardW, cardH, packLocation);

            // The start is posted to the main handler so it runs in a later message, outside this
            // update; only weak references travel with it.
            controller.getActivity().getMainHandler().post(new MoveStarter(
                    controller, tmpView,
                    card, index));

            return card;
        }

        return null;
    }

    /**
     * Return the zone link to given index, pyramid solitaire only.
     * @param index the zone index
     * @return the zone grouping various cards
     */
    private ViewGroup getZoneGroup(int index) {
        // Any index outside 0 to 2 gives null.
        switch (index) {
            case 0:return getPickOneZone();
            case 1:return getPickTwoZone();
            case 2:return getPickThreeZone();
            default:return null;
        }
    }

    /**
     * Create a card view of the given size showing the given card.
     * @param cardW width of the view
     * @param cardH height of the view
     * @param card the card to use
     * @return the card view associated
     */
    private CardView createCardView(int cardW, int cardH, Card card) {
        CardView view = new CardView(getContext(), null);

        // Face-up display follows isFaceUpMode, which is false when no screen is reachable.
        view.setCard(card, isFaceUpMode());

        // Every card in a zone gets the same fixed card size.
        FrameLayout.LayoutParams cardParams =
                new FrameLayout.LayoutParams(cardW, cardH);
        view.setLayoutParams(cardParams);

        return view;
    }

    /**
     * Refresh (i.e. hint) the top card of the zone given by the hint record.<br/>
     * The hint card must be on top of a non-empty zone.
     * @param hint the hint record
     */
    public final void refreshTopCard(Hint hint) {
        // hint.target selects the zone; an unknown target or an empty zone is ignored.
        final ViewGroup zone = getZoneGroup(hint.target);
        if (zone != null && zone.getChildCount() > 0) {
            final CardView child = (CardView) zone.getChildAt(zone.getChildCount() - 1);
            // The highlight is applied only when the top card is the hinted Card object and is not
            // selected.
            if (child.getCard() == hint.card) {
                if (!child.isSelected()) {
                    ViewUtils.setBlueFilter(child);
                }
            }
        }
    }

    private ImageView getHiddenPackView() {
        return (ImageView) findViewById(R.id.hidden_pack);
    }

    private ViewGroup getPickOneZone() {
        return (ViewGroup) findViewById(R.id.pick_one);
    }

    private ViewGroup getPickTwoZone() {
        return (ViewGroup) findViewById(R.id.pick_two);
    }

    private ViewGroup getPickThreeZone() {
        return (ViewGroup) findViewById(R.id.pick_three);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Unlike the grid, a missing presenter here also consumes and ignores all touches.
        final PyramidGamePresenter controller = (PyramidGamePresenter) controllerRef.get();
        if (controller == null || !controller.isInteractive()) {
            return true;
        }

        Rect frame;

        if (v.getId() == R.id.hidden_pack) {
            // Press on the hidden pack :
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN: {
                    // On press, an empty stock only greys the image so the reload art stays
                    // visible; a non-empty stock that can draw greys it and shows a card back;
                    // otherwise there is no feedback.
                    if (controller.getGameCtrl().snapshot().getStockSize() == 0) {
                        ViewUtils.setLightGrayFilter((ImageView) v, true);
                    } else {
                        if (controller.getGameCtrl().snapshot().canDraw()) {
                            ViewUtils.setLightGrayFilter((ImageView) v, true);
                            ((ImageView) v).setImageResource(ThemeActivity.cardBackResource(controller));
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_UP:
                    // Release of the hidden pack :
                    ViewUtils.setLightGrayFilter((ImageView) v, false);
                    // On release the grey is always cleared, and a draw happens only when drawing
                    // is allowed and the finger is still inside the pack's screen bounds.
                    if (controller.getGameCtrl().snapshot().canDraw()) {
                        if (controller.getGameCtrl().snapshot().getStockSize() != 0) {
                            ((ImageView) v).setImageResource(
                                    ThemeActivity.cardBackResource(controller));
                        }

                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        frame = new Rect(
                                location[0],
                                location[1],
                                location[0] + v.getWidth(),
                                location[1] + v.getHeight());

                        if (controller != null && frame.contains(
                                (int) event.getRawX(),
                                (int) event.getRawY())) {
                            controller.drawStock();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    ViewUtils.setLightGrayFilter((ImageView) v, false);
                    break;
            }
            return true;
        }
        // Zone cards use the same press, release and cancel handling as the grid cards.
        if (v instanceof CardView) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ViewUtils.setYellowFilter((ImageView) v, true);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    frame = new Rect(
                            location[0],
                            location[1],
                            location[0] + v.getWidth(),
                            location[1] + v.getHeight());

                    if (controller != null && frame.contains(
                            (int) event.getRawX(),
                            (int) event.getRawY())) {
                        controller.onCardClicked((CardView) v);
                    } else {
                        ViewUtils.setYellowFilter((ImageView) v, v.isSelected());
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    ViewUtils.setYellowFilter((ImageView) v, v.isSelected());
                    break;
            }

            return true;
        }

        // Any other view is left unconsumed so its events can go elsewhere.
        return false;
    }

    /**
     * Permet de savoir si on est en mode compact ou pas.
     * @return the layout mode
     */
    private boolean isFaceUpMode() {
        // Returns true only when a bound, still-alive screen reports a compact layout.
        if (controllerRef == null) {
            return false;
        } else {
            final GameScreen screen = controllerRef.get();
            return screen != null && screen.isCompactLayout();
        }
    }

    /**
     * Internal class to start move animation.
     */
    private static final class MoveStarter implements Runnable {

        /**
         * Every reference is weak, so a pending runnable keeps no card, overlay or screen alive;
         * run does nothing if any of them is gone.
         */
        private WeakReference<CardView> viewRef;
        private WeakReference<MoveZone> zoneRef;
        private WeakReference<GameScreen> gameRef;
        private int zoneIndex;

        public MoveStarter(
                GameScreen controller, MoveZone tmpView,
                CardView card, int index) {
            super();

            this.zoneRef = new WeakReference<>(tmpView);
            this.gameRef = new WeakReference<>(controller);
            this.zoneIndex = index;
            this.viewRef = new WeakReference<>(card);
        }

        @Override
        public final void run() {
            final CardView view = viewRef.get();
            final MoveZone moveView = zoneRef.get();
            final GameScreen controller = gameRef.get();

            if (controller != null && view != null && moveView != null) {
                // Being static, the runnable finds the current pack zone through the activity
                // instead of holding the outer view.
                final PyramidPackZoneView zone =
                        PyramidPackZoneView.findPackZone(
                        controller.getActivity());
                if (zone == null) {
                    // Too early or too late :
                    return;
                }

                final int[] packLocation = ViewUtils.getLocationInCarpet(zone.getHiddenPackView());
                final int[] zoneLocation = ViewUtils.getLocationInCarpet(zone.getZoneGroup(zoneIndex));
                // The offsets are computed in carpet coordinates between the target zone and the
                // hidden pack.
                final float deltaX = zoneLocation[0] - packLocation[0];
                final float deltaY = zoneLocation[1] - packLocation[1];

                // RELATIVE_TO_SELF values are fractions of the overlay's own size, so pixels are
                // divided by it: a deltaX of 120 with an overlay 60 wide gives 2.0, an end point
                // two widths to the right.
                TranslateAnimation animation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, deltaX / moveView.getWidth(),
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, deltaY / moveView.getHeight());

                // The flight lasts 200 ms.
                animation.setDuration(200);
                animation.setAnimationListener(new MoveAnimationListener(
                        controller, moveView, view, zoneIndex));
                moveView.startAnimation(animation);
            }
        }
    }

    /**
     * Internal class to propagate the last moved card into a zone.
     */
    private static final class MoveAnimationListener implements Animation.AnimationListener {

        private WeakReference<CardView> viewRef;
        private WeakReference<MoveZone> zoneRef;
        private WeakReference<GameScreen> gameRef;
        private int zoneIndex;

        public MoveAnimationListener(
                GameScreen controller, MoveZone tmpView, CardView view, int index) {
            super();

            this.zoneRef = new WeakReference<>(tmpView);
            this.gameRef = new WeakReference<>(controller);
            this.zoneIndex = index;
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public final void onAnimationStart(Animation animation) {}

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationEnd(Animation animation) {
            final CardView view = viewRef.get();
            final MoveZone moveView = zoneRef.get();
            final GameScreen controller = gameRef.get();

            if (controller != null && view != null && moveView != null) {
                // The overlay is released before the real card view is placed into the zone.
                moveView.recycle();

                final PyramidPackZoneView zone =
                        PyramidPackZoneView.findPackZone(
                        controller.getActivity());

                // Reset view size :
                FrameLayout.LayoutParams cardParams =
                        new FrameLayout.LayoutParams(view.getLayoutParams());
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                view.setLayoutParams(cardParams);
                zone.getZoneGroup(zoneIndex).addView(view);

                PyramidGameContext ctx = (PyramidGameContext) controller
                        .getSolitaireGameCtrl().getGameContext();

                final Card c = view.getCard();

                // The card is made touchable only if it is still, by identity, the last card of
                // the pack that matches this zone; zone 1, for example, checks pack2.getLast(), so
                // a card overtaken by a later draw stays inert.
                final boolean lastCard = zoneIndex == 0 ?
                        (!ctx.pack1.isEmpty() && ctx.pack1.getLast() == c) :
                            (zoneIndex == 1 ?
                                    (!ctx.pack2.isEmpty() && ctx.pack2.getLast() == c) :
                                        (zoneIndex == 2 &&
                                                (!ctx.pack3.isEmpty() && ctx.pack3.getLast() == c)));

                if (lastCard) {
                    // The pack zone is looked up again, so the listener is the zone currently in
                    // the activity.
                    view.setOnTouchListener(PyramidPackZoneView.findPackZone(controller.getActivity()));
                }
            }
        }
    }
}
