/*
 * Card column for FreeCell. It overrides how tightly a tall column is packed, the card dimensions,
 * whether a dropped card is accepted, and how a hint is highlighted. A static helper mirrors the
 * column zone in landscape when the side zones are swapped.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.ViewUtils;

public class FreecellCardColumnView extends CardColumnView {

    public FreecellCardColumnView(final Context context) {
        super(context);
    }

    public FreecellCardColumnView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FreecellCardColumnView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FreecellCardColumnView(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static void alignColumnZone(Activity activity, boolean swapped) {
        // The change applies only when swapped in landscape. The zone is placed between
        // tempSlotsZone on its left and finalSlotsZone on its right, and its left and right
        // margins are swapped.
        if (swapped && DeviceUtils.isLandscape(activity)) {
            ViewGroup columnZoneLayout = (ViewGroup) activity.findViewById(R.id.columnZone);
            ViewGroup.MarginLayoutParams existingMargins = (ViewGroup.MarginLayoutParams) columnZoneLayout.getLayoutParams();
            int leftMargin = existingMargins.leftMargin;
            int rightMargin = existingMargins.rightMargin;
            RelativeLayout.LayoutParams currentLayoutParams = new RelativeLayout.LayoutParams(existingMargins);
            currentLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.finalSlotsZone);
            currentLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tempSlotsZone);
            currentLayoutParams.leftMargin = rightMargin;
            currentLayoutParams.rightMargin = leftMargin;
            columnZoneLayout.setLayoutParams(currentLayoutParams);
        }
    }

    @Override
    protected final int computeHiddenSpacing(final int containerHeight, final int cardCount) {
        int columnHiddenHeight;
        if (cardCount > 5)
            if (DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isLargeScreen(getContext())) {
                columnHiddenHeight = (int) ((double) containerHeight - ((double) cardCount * 1.5));
            } else if (DeviceUtils.isLargeScreen(getContext()) && !DeviceUtils.isLandscape(getContext())) {
                columnHiddenHeight = (int) ((double) containerHeight - ((double) cardCount * 0.8));
            } else
                columnHiddenHeight = containerHeight - cardCount * 1;
        else
            columnHiddenHeight = containerHeight;
        // Integer division is used here, so a height of 301 gives a floor of 100.
        columnHiddenHeight = Math.max(columnHiddenHeight, containerHeight / 3);
        return columnHiddenHeight;
    }

    @Override
    protected final int getCardWidthDimen() {
        return R.dimen.freecell_card_width;
    }

    @Override
    protected final int getCardHeightDimen() {
        return R.dimen.freecell_card_height;
    }

    @Override
    protected final boolean canAcceptCard(final Card card, final int column) {
        // gameRef and columnIndex are inherited. A collected presenter or a column index of -1
        // rejects the move, and the presenter must be a FreeCellPresenter or the cast fails.
        final FreeCellPresenter game = (FreeCellPresenter) gameRef.get();
        return game != null && columnIndex != -1 ? game.isMoveAllowed(card, columnIndex, column) : false;
    }

    @Override
    public final void highlightCards(final Hint cardHint) {
        ViewGroup cardContainer = getVisibleContainer();
        // The hint is applied only when the container has a child at the hinted position and that
        // view holds the same Card object, compared by identity; otherwise nothing is highlighted.
        if (cardContainer.getChildCount() > cardHint.position) {
            final CardView cardView = (CardView) cardContainer.getChildAt(cardHint.position);
            if (cardView.getCard() == cardHint.card)
                ViewUtils.setYellowFilter(cardView, true);
        }

    }
}
