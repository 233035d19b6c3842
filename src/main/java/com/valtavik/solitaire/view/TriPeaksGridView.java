/*
 * Builds and refreshes the Tri Peaks card grid. layoutGrid creates one LinearLayout per grid line
 * as a child of this FrameLayout and fills it with CardView slots, and updateCards then maps each
 * model slot onto those views through cardAt. Classic lines, and the first two diamond lines, hold
 * extra placeholder slots that keep the peaks apart, so model positions and child indexes differ
 * and cardAt translates between them. The diamond flag saved by layoutGrid is shared state that
 * updateCards, computeMargin and cardAt read later, so layoutGrid must run first. Touches on
 * playable cards reach onTouch, which passes a completed tap to the game view's moveCard.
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
import com.valtavik.solitaire.model.TriPeaksGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;

public class TriPeaksGridView extends FrameLayout implements View.OnTouchListener {
    public static final int grid1ZoneId = R.id.grid1Zone;
    /**
     * Held weakly so the view does not keep the game screen alive; it stays null when the hosting
     * context is not a GameViewProvider, which is why every use checks for null.
     */
    private WeakReference<GameScreen> controller;
    private boolean diamond, leftHanded;
    /**
     * Guards the padding swap in layoutGrid so that a second left-handed layout does not swap the
     * padding back.
     */
    private boolean leftHandedPaddingSwapped;

    public TriPeaksGridView(Context context) {
        super(context);
        bindController(context);
    }

    public TriPeaksGridView(Context context,
                            AttributeSet attrs) {
        super(context, attrs);
        bindController(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TriPeaksGridView(Context context,
                            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindController(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TriPeaksGridView(Context context,
                            AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        bindController(context);
    }


    public static TriPeaksGridView findGridView(Activity context) {
        return (TriPeaksGridView) context.findViewById(grid1ZoneId);
    }

    /**
     * Called from every constructor, so the controller is looked up once, at construction.
     */
    private void bindController(Context context) {
        if (context instanceof GameViewProvider)
            controller = new WeakReference<>(((GameViewProvider) context).getGameView());
    }

    /*
     * grid creation
     */
    public final void layoutGrid(boolean leftHanded, boolean diamond) {
        this.leftHanded = leftHanded;
        this.diamond = diamond;
        // One child line per grid line: five in diamond mode, four in classic.
        int lineCount = diamond ? 5 : 4;

        for (int i = 0; i < lineCount; i++) {
            ViewGroup line;
            try {
                // An existing child at this index means an earlier call built the line, so it is
                // kept and not rebuilt; getChildAt returns null past the last child, and the catch
                // treats a child that cannot be cast the same way as a missing one.
                line = (ViewGroup) getChildAt(i);
            } catch (Exception e) {
                line = null;
                Log.d("TriPGridView", ">>> Cannot find line");
            }
            if (line == null) {
                int lineCardsCount;
                LinearLayout lineLayout = new LinearLayout(getContext());
                // In landscape a line runs left to right, and in portrait top to bottom, so a
                // portrait line is a column of cards.
                lineLayout.setOrientation(DeviceUtils.isLandscape(getContext())
                        ? LinearLayout.HORIZONTAL
                        : LinearLayout.VERTICAL);
                int cardSpacing = getResources()
                        .getDimensionPixelSize(diamond
                                ? R.dimen.diamond_tripeaks_card_grid_line_margin_w
                                : R.dimen.tripeaks_card_grid_line_margin_w);
                int cardWidth = getResources()
                        .getDimensionPixelSize(diamond
                                ? R.dimen.diamond_tripeaks_card_width
                                : R.dimen.tripeaks_card_width);
                int cardHeight = getResources()
                        .getDimensionPixelSize(diamond
                                ? R.dimen.diamond_tripeaks_card_height
                                : R.dimen.tripeaks_card_height);
                if (diamond) {
                    lineCardsCount = TriPeaksGameContext.getPyramidRowSize(i)
                            + (i < 2 ? 2 : 0);
                } else {
                    lineCardsCount = TriPeaksGameContext.getClassicRowSize(i)
                            + (i == 0 ? 4 : i == 1 ? 2 : 0);
                }
                ViewGroup.LayoutParams params;
                // The line is sized along its run to hold every slot with its spacing, e.g. 7
                // slots of 40 px width with 4 px spacing give 7*40 + 7*4 = 308 px.
                if (DeviceUtils.isLandscape(getContext())) {
                    params = new FrameLayout.LayoutParams(
                            lineCardsCount * cardWidth
                                    + (lineCardsCount * cardSpacing),
                            FrameLayout.LayoutParams.MATCH_PARENT);
                } else {
                    params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            lineCardsCount * cardHeight
                                    + (lineCardsCount * cardSpacing));
                }
                // Portrait offsets each column from the left with computeMargin and centres it
                // vertically; landscape offsets each row from the top and centres it horizontally.
                if (!DeviceUtils.isLandscape(getContext())) {
                    ((FrameLayout.LayoutParams) params).topMargin =
                            cardSpacing;
                    if (this.leftHanded) {
                        ((FrameLayout.LayoutParams) params).gravity =
                                Gravity.CENTER_VERTICAL;
                        ((FrameLayout.LayoutParams) params).leftMargin =
                                computeMargin(diamond ? i : 3 - i, cardWidth, cardHeight);
                        ((FrameLayout.LayoutParams) params).rightMargin =
                                cardSpacing;
                    } else {
                        ((FrameLayout.LayoutParams) params).gravity =
                                Gravity.CENTER_VERTICAL;
                        ((FrameLayout.LayoutParams) params).leftMargin =
                                computeMargin(i, cardWidth, cardHeight);
                        ((FrameLayout.LayoutParams) params).rightMargin =
                                cardSpacing;
                    }
                } else {
                    ((FrameLayout.LayoutParams) params).leftMargin =
                            cardSpacing;
                    ((FrameLayout.LayoutParams) params).rightMargin =
                            cardSpacing;
                    ((FrameLayout.LayoutParams) params).topMargin =
                            computeMargin(i, cardWidth, cardHeight);
                    ((FrameLayout.LayoutParams) params).gravity =
                            Gravity.CENTER_HORIZONTAL;
                }
                lineLayout.setLayoutParams(params);
                // The weight sum equals the slot count and each slot has weight 1, so the slots
                // share the line evenly.
                lineLayout.setWeightSum(lineCardsCount);
                addView(lineLayout);
                for (int pos = 0; pos < lineCardsCount; pos++) {
                    CardView cardView = new CardView(getContext(), null);
                    LinearLayout.LayoutParams cardParams =
                            new LinearLayout.LayoutParams(cardWidth, cardHeight);
                    // Only slots after the first get the leading gap, so the first card sits flush
                    // with the start of the line.
                    if (pos > 0) {
                        if (DeviceUtils.isLandscape(getContext())) {
                            cardParams.leftMargin = cardSpacing;
                        } else {
                            cardParams.topMargin = cardSpacing;
                        }
                    }
                    // pos is always below lineCardsCount inside the loop, so every slot receives
                    // the trailing gap.
                    if (pos < lineCardsCount) {
                        if (DeviceUtils.isLandscape(getContext())) {
                            cardParams.rightMargin = cardSpacing;
                        } else {
                            cardParams.bottomMargin = cardSpacing;
                        }
                    }
                    cardParams.weight = 1;
                    // In diamond mode no slot, placeholder or real, gets a tag or a line
                    // background here.
                    if (!diamond) {
                        // Placeholder slots that only keep the peaks spaced out
                        if ((i == 1 && (pos == 2 || pos == 5))
                                || (i == 0 && (pos == 1 || pos == 2 || pos == 4 || pos == 5))) {
                            cardView.setTag("FAKE");
                        } else {
                            if (DeviceUtils.isLandscape(getContext())) {
                                // The theme is looked up through the controller when one is bound;
                                // null is passed otherwise.
                                cardView.setBackgroundResource(ThemeActivity.cardBottomLineResource(controller != null ? controller.get() : null));
                            } else {
                                cardView.setBackgroundResource(ThemeActivity.cardRightLineResource(controller != null ? controller.get() : null));
                            }
                        }
                    }
                    cardView.setLayoutParams(cardParams);
                    lineLayout.addView(cardView);
                }
            }
        }
        // This block runs on every call, not only when lines were created; only the padding swap
        // is guarded by leftHandedPaddingSwapped.
        if (leftHanded && !DeviceUtils.isLandscape(getContext())) {
            if (!leftHandedPaddingSwapped) {
                int leftPadding = getPaddingLeft();
                setPadding(getPaddingRight(), getPaddingTop(),
                        leftPadding, getPaddingBottom());
                leftHandedPaddingSwapped = true;
            }
            // Rebuilding the params as RelativeLayout params places the grid right of the packZone
            // view with the left-handed margin; the cast and the rule require the parent to be a
            // RelativeLayout.
            ViewGroup.MarginLayoutParams baseParams =
                    (ViewGroup.MarginLayoutParams) getLayoutParams();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(baseParams);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.tripeaks_card_grid_lefthanded_margin_left);
            params.rightMargin = 0;
            setLayoutParams(params);
        }
        // The cast assumes a RelativeLayout parent, as the left-handed branch above does.
        if (diamond && DeviceUtils.isLandscape(getContext())) {
            ((RelativeLayout.LayoutParams)
                    getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.diamond_tripeaks_grid_margin_top);
        }
    }

    /**
     * Refreshes every model slot. Playable cards show their face and accept touches. Blocked cards
     * ignore touches and show, depending on the rules, either the ThemeActivity.cardBackResource
     * image or a darkened face. Empty slots are deselected and blanked.
     */
    public final void updateCards(TriPeaksGameContext gameCtx) {
        // compactView falls back to false without a live controller; ctrl is kept for the theme
        // lookup below, where it may be null.
        GameScreen ctrl = null;
        boolean compactView = false;
        if (controller != null && (ctrl = controller.get()) != null) {
            compactView = ctrl.isCompactLayout();
        }
        int lineCount = diamond ? 5 : 4;
        // Loops over model row sizes, not child counts, so placeholders are never touched; cardAt
        // must find a child for each slot or the calls below fail on null, which is why layoutGrid
        // has to run first.
        for (int line = 0; line < lineCount; line++) {
            int cardCount = diamond
                    ? TriPeaksGameContext.getPyramidRowSize(line)
                    : TriPeaksGameContext.getClassicRowSize(line);
            for (int pos = 0; pos < cardCount; pos++) {
                Card gCard = gameCtx.getCardAt(line, pos);
                CardView card = cardAt(line, pos);
                if (gCard != null) {
                    card.setVisibility(View.VISIBLE);
                    if (gameCtx.isPlayable(line, pos)) {
                        card.setCard(gCard, compactView);
                        card.setOnTouchListener(this);
                        // A selected card keeps its current filter; only unselected cards get the
                        // light gray filter reset.
                        if (!card.isSelected()) {
                            ViewUtils.setLightGrayFilter(card, false);
                        }
                    } else {
                        if (gameCtx.getGameRules().isHidePyramidBlockedCards()) {
                            card.setImageResource(ThemeActivity.cardBackResource(ctrl));
                        } else {
                            card.setCard(gCard, compactView);
                            ViewUtils.setDarkGrayFilter(card);
                        }
                        // Blocked cards drop their listener, so they cannot be tapped until a
                        // later update finds them playable.
                        card.setOnTouchListener(null);
                    }
                } else {
                    card.setOnTouchListener(null);
                    card.setSelected(false);
                    // Visibility is left as it is, so an empty slot shows the blank image in its
                    // place.
                    card.setImageResource(R.drawable.empty_img);
                }
            }
        }
    }

    /**
     * Tints the hinted card yellow only when the view still shows that exact Card object (an
     * identity comparison) and is not selected; a stale hint or a missing line leaves the grid
     * unchanged. hint.column is used as the line index.
     */
    public final void highlightCard(Hint hint) {

        Card hintCard = hint.card;
        CardView card = cardAt(hint.column, hint.position);
        if (card != null) {
            if (card.getCard() == hintCard) {
                if (!card.isSelected())
                    ViewUtils.setYellowFilter(card, true);
            }
        }
    }

    private int computeMargin(int line, int cardWidth, int cardHeight) {
        if (diamond) {
            switch (line) {
                case 1:
                    line = 4;
                    break;
                case 2:
                    line = 1;
                    break;
                case 4:
                    line = 2;
                    break;
                default:
                    break;
            }
        }
        if (DeviceUtils.isLandscape(getContext())) {
            if (!DeviceUtils.isLargeScreen(getContext())) {
                return (int) (cardHeight * (float) line / 2) +
                        getResources().getDimensionPixelSize(R.dimen.tripeaks_card_grid_line_margin_top);
            } else {
                return (int) (((float) 3 * cardHeight * line) / 5) +
                        getResources().getDimensionPixelSize(R.dimen.tripeaks_card_grid_line_margin_top);
            }
        } else {
            // Small portrait screens step by four fifths of the card width; large portrait screens
            // step by three fifths of the card height, as large landscape screens do.
            if (!DeviceUtils.isLargeScreen(getContext())) {
                return (int) (((float) 4 * cardWidth * line) / 5) +
                        getResources().getDimensionPixelSize(R.dimen.tripeaks_card_grid_line_margin_top);
            } else {
                return (int) (((float) 3 * cardHeight * line) / 5) +
                        getResources().getDimensionPixelSize(R.dimen.tripeaks_card_grid_line_margin_top);
            }
        }
    }

    /**
     * Returns null when the line does not exist; getChildAt likewise returns null for an index
     * past the line's last child.
     */
    private CardView cardAt(int line, int pos) {
        ViewGroup lineView;
        lineView = (ViewGroup) getChildAt(line);
        if (lineView != null) {
            // Translate the model position into the child index, skipping placeholder slots
            int translatedPos = pos;
            if (diamond) {
                if (line == 0 || line == 1) {
                    if (pos == 1) translatedPos = 2;
                    else if (pos == 2) translatedPos = 4;

                }

            } else {

                if (line == 0) {
                    if (pos == 1) translatedPos = 3;
                    else if (pos == 2) translatedPos = 6;
                } else if (line == 1) {
                    if (pos >= 4) translatedPos = pos + 2;
                    else if (pos >= 2) translatedPos = pos + 1;
                }
            }
            return (CardView) lineView.getChildAt(translatedPos);
        }
        return null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        // The cast assumes the controller is a TriPeaksGameView; while that view is not
        // interactive, every event is consumed without highlighting or moving.
        TriPeaksGameView gView = controller != null ? (TriPeaksGameView) controller.get() : null;
        if (gView != null && !gView.isInteractive()) {
            return true;
        }

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing tints the card yellow as feedback; cancel and release remove the tint.
                ViewUtils.setYellowFilter((ImageView) view, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                ViewUtils.setYellowFilter((ImageView) view, false);
                break;
            case MotionEvent.ACTION_UP:

                // A release counts as a tap only inside the card's on-screen bounds, compared in
                // raw screen coordinates, so dragging off the card before lifting cancels the
                // move.
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                Rect boundingRect = new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());

                if (gView != null) {
                    if (boundingRect.contains((int) e.getRawX(), (int) e.getRawY()))
                        gView.moveCard((CardView) view);
                }
                ViewUtils.setYellowFilter((ImageView) view, false);
        }
        // Always returning true keeps the rest of the gesture coming here, so ACTION_UP and
        // ACTION_CANCEL arrive after ACTION_DOWN.
        return true;
    }
}
