/*
 * Shows the Pyramid tableau as seven stacked rows of card views and keeps them in step with the
 * game state. layoutLines builds any missing row as a horizontal LinearLayout holding one card
 * slot per position. updateCards copies a game context onto those slots, and refreshCard
 * highlights a hinted card. Taps on playable cards go through onTouch to the presenter held in
 * controllerRef, which is bound once at construction. layoutLines must run before updateCards,
 * since getCardView expects row r at child r and position c at the row's child c.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * Grid zone for Pyramid solitaire.
 */
public class PyramidGridView extends FrameLayout implements View.OnTouchListener {

    /**
     * Same id that findGridView looks up.
     */
    public static final int gridZoneId = R.id.gridZone;

    /**
     * Set only when the creating context is a GameViewProvider, otherwise it stays null; every use
     * here tests both the reference and its target for null.
     */
    private WeakReference<GameScreen> controllerRef;

    private boolean layoutFlipped;

    public PyramidGridView(Context context) {
        super(context);

        // Every constructor binds the controller, whatever way the view is inflated or created.
        bindGame(context);
    }

    public PyramidGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bindGame(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PyramidGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        bindGame(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PyramidGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        bindGame(context);
    }

    /**
     * Return the zone of the grid inside an activity.
     * @param activity the activity
     * @return the grid zone
     */
    public static PyramidGridView findGridView(Activity activity) {
        // Returns null when the activity has no view with this id; a view of another type there
        // fails the cast.
        return (PyramidGridView) activity.findViewById(gridZoneId);
    }

    /**
     * Bind the controller corresponding to this grid view.
     * @param context the context (i.e. this view owner)
     */
    private void bindGame(Context context) {
        // Any other context leaves controllerRef null, so card backs fall back to a null screen
        // and clicks are not forwarded.
        if (context instanceof GameViewProvider) {
            this.controllerRef =
                new WeakReference<>(((GameViewProvider) context).getGameView());
        }
    }

    /**
     * Build the missing grid lines and apply the flipped layout if requested.
     * @param flipped true to mirror the layout
     */
    public final void layoutLines(boolean flipped) {
        // Row o holds o + 1 cards, giving 1 + 2 + ... + 7 = 28 slots.
        final int nbLines = 7;

        for (int o = 0; o < nbLines; o++) {
            ViewGroup lineGroup = null;
            try {
                // getChildAt yields null past the last child, so a missing row reaches the null
                // branch; the catch only covers a child that is not a ViewGroup.
                lineGroup = (ViewGroup) getChildAt(o);
            } catch (Exception e) {
                Log.d("PyrGridV", "Cannot find line");
            }
            // Rows that already exist are kept as they are, so repeated calls add only what is
            // missing; each new row is appended, which keeps row o at child o.
            if (lineGroup == null) { // need null test only when layouting one time
                lineGroup = new LinearLayout(getContext());

                ((LinearLayout) lineGroup).setOrientation(LinearLayout.HORIZONTAL);

                final int margin = getResources().getDimensionPixelSize(R.dimen.pyramid_card_grid_line_margin_w);

                final int cardW = getResources().getDimensionPixelSize(R.dimen.pyramid_card_width);
                final int cardH = getResources().getDimensionPixelSize(R.dimen.pyramid_card_height);

                // Row o holds o + 1 cards, so its width counts two margins per gap. With cardW 40
                // and margin 2, row 3 is 4*40 + 3*2*2 = 172 px. Each card has weight 1 and the row
                // has weightSum o + 1, so any difference from the cards' own widths plus margins
                // is shared equally among them.
                LayoutParams lineParams = new LayoutParams(
                        (o + 1) * cardW + 2 * o * margin, LayoutParams.MATCH_PARENT);

                lineParams.leftMargin = margin;
                lineParams.rightMargin = margin;
                // Rows overlap vertically because the FrameLayout stacks them: each row sits o
                // steps down. Landscape on a non-large screen uses 9/20 of a card height per step,
                // otherwise 3/5; with cardH 100, row 2 is 90 or 120 px below the base top margin.
                lineParams.topMargin = DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isLargeScreen(getContext())
                        ? (int) (9f * cardH * o / 20f) +
                            getResources().getDimensionPixelSize(R.dimen.pyramid_card_grid_line_margin_top)
                        : (int) (3f * cardH * o / 5f) +
                            getResources().getDimensionPixelSize(R.dimen.pyramid_card_grid_line_margin_top);
                // Centring each row makes the narrower upper rows line up into the pyramid shape.
                lineParams.gravity = Gravity.CENTER_HORIZONTAL;

                lineGroup.setLayoutParams(lineParams);

                ((LinearLayout) lineGroup).setWeightSum(o + 1);
                addView(lineGroup);
                for (int i = 0; i <= o; i++) {
                    final CardView cardView = new CardView(getContext(), null);

                    LinearLayout.LayoutParams spacing =
                            new LinearLayout.LayoutParams(cardW, cardH);

                    // Margins go only between neighbouring cards, never on the outer edges, which
                    // is why a row of o + 1 cards needs exactly 2 * o margins.
                    if (i > 0) {
                        spacing.leftMargin = margin;
                    }
                    if (i < o) {
                        spacing.rightMargin = margin;
                    }
                    spacing.weight = 1;
                    // The empty slot shows the table background chosen for the bound screen, or
                    // for null when none is bound.
                    cardView.setBackgroundResource(ThemeActivity.tableBackResource(controllerRef != null ? controllerRef.get() : null));
                    cardView.setLayoutParams(spacing);
                    ((LinearLayout) lineGroup).addView(cardView);
                }
            }
        }

        layoutFlipped = flipped;

        // A flipped layout changes position only in landscape; in portrait the grid keeps its
        // inflated placement.
        if (flipped) {
            if (DeviceUtils.isLandscape(getContext())) {
                // Needs the view to already have margin layout params, that is, to be attached to
                // a parent.
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                int left = marginParams.leftMargin;
                int right = marginParams.rightMargin;

                // If the device is in landscape mode, the grid must be right of the pack :

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(marginParams);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);

                // Swapping the two margins mirrors the spacing, matching the pack zone's own flip.
                params.leftMargin = right;
                params.rightMargin = left;

                setLayoutParams(params);
            }
        }
    }

    /**
     * Assign to grid zone the current displation state of the game.
     * @param gameCtx the game context
     */
    public final void updateCards(PyramidGameContext gameCtx) {
        // Cards are drawn with faceUp set from the screen's compact layout flag, and default to
        // false when no screen is reachable.
        boolean faceUp = false;
        final GameScreen controller;

        if (controllerRef != null) {
            controller = controllerRef.get();
            if (controller != null) {
                faceUp = controller.isCompactLayout();
            }
        }

        // Walks the same triangle that layoutLines built, row i having positions 0 to i.
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j <= i; j++) {
                Card c = gameCtx.cardAt(i, j);
                final CardView cardView = getCardView(i, j);

                if (c != null) {
                    cardView.setVisibility(VISIBLE);

                    // Only free cells become touchable; their grey filter is cleared unless the
                    // card is selected, so a selection highlight survives a refresh.
                    if (gameCtx.isFreeCell(i, j)) {
                        cardView.setCard(c, faceUp);
                        cardView.setOnTouchListener(this);
                        if (!cardView.isSelected()) {
                            ViewUtils.setLightGrayFilter(cardView, false);
                        }
                    } else {
                        // A blocked card shows either a card back, when the rules hide blocked
                        // cards, or its face greyed out; in both cases touches are removed.
                        if (gameCtx.getGameRules().isHidePyramidBlockedCards()) {
                            cardView.setImageResource(ThemeActivity.cardBackResource(controllerRef != null ? controllerRef.get() : null));
                        } else {
                            cardView.setCard(c, faceUp);
                            ViewUtils.setLightGrayFilter(cardView, true);
                        }
                        cardView.setOnTouchListener(null);
                    }
                } else {
                    // A removed card leaves an empty image, with selection and touch handling
                    // cleared so the slot cannot be clicked.
                    cardView.setOnTouchListener(null);
                    cardView.setSelected(false);
                    cardView.setImageResource(R.drawable.empty_img);
                }
            }
        }
    }

    /**
     * Refresh (i.e. hint) a card in the grid.<br/>
     * The card must be in position given in the hint record.
     * @param hint the hint record
     */
    public final void refreshCard(Hint hint) {
        final Card c = hint.card;
        // hint.column is used as the row index and hint.position as the index inside that row.
        final CardView cardView = getCardView(hint.column, hint.position);

        // The highlight applies only when the slot still shows the very same Card object; a
        // selected card keeps its selection colour.
        if (cardView != null && cardView.getCard() == c) {
            if (!cardView.isSelected()) {
                ViewUtils.setBlueFilter(cardView);
            }
        }
    }

    /**
     * Return the card view representation at given position.
     * @param row row index
     * @param col column index
     * @return the appropriate card view representation
     */
    private CardView getCardView(int row, int col) {
        // Returns null when either index is out of range, because getChildAt gives null there.
        ViewGroup line = (ViewGroup) getChildAt(row);

        CardView cardView = null;

        if (line != null) {
            cardView = (CardView) line.getChildAt(col);
        }

        return cardView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the presenter is not interactive, every touch is consumed and ignored; with no
        // presenter, cards still light up but clicks go nowhere.
        final PyramidGamePresenter controller = controllerRef != null ? (PyramidGamePresenter) controllerRef.get() : null;
        if (controller != null && !controller.isInteractive()) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ViewUtils.setYellowFilter((ImageView) v, true);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A release counts as a click only if the raw finger position is still inside the
                // card's screen bounds. A card at (100, 200) sized 40 x 60 ignores a release at
                // (150, 210), since 150 is past 140, and its filter reverts to match its selection
                // state.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                Rect frame = new Rect(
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
        // Returning true keeps this listener receiving the rest of the gesture, which the
        // ACTION_UP branch depends on.
        return true;
    }
}
