/*
 * Draws the Canfield reserve as a vertical fan of overlapping cards inside a FrameLayout.
 * setGameContext rebuilds the children from the game context, with one view per reserve card and
 * the top card added last so that it is drawn on top and is the only one that accepts touches.
 * updateLayout positions the zone, sizes its height to fit the fan, and sets the table background.
 * getMoveForTopCard depends on that child order, since it only looks at the last child.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CanFieldGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;

import java.lang.ref.WeakReference;

/**
 * Canfield 的储备牌堆视图
 */
public class CanfieldStockZoneView extends FrameLayout {

    public static final int STOCK_PILE_ID = R.id.stock_pile;

    /**
     * Weak reference, so this view does not keep the game screen alive; it stays null when the
     * context is not a GameViewProvider, and theme and compact lookups then fall back to null or
     * false.
     */
    private WeakReference<GameScreen> gameRef;
    /**
     * Records the flag from the most recent updateLayout call.
     */
    private boolean stockVisible;

    public CanfieldStockZoneView(Context context) {
        super(context);
        bindGame(context);
    }

    public CanfieldStockZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindGame(context);
    }

    public CanfieldStockZoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindGame(context);
    }

    @TargetApi(21)
    public CanfieldStockZoneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        bindGame(context);
    }

    // 缓存游戏界面的弱引用
    private void bindGame(Context context) {
        // Every constructor calls this, so the reference is set before any layout or rebuild runs.
        if (context instanceof GameViewProvider) {
            this.gameRef = new WeakReference<GameScreen>(((GameViewProvider) context).getGameView());
        }
    }

    // 更新布局
    public final void updateLayout(boolean stock) {
        this.stockVisible = stock;
        // 如果需要，左右镜像布局
        if (stock) {
            // 交换填充相反
            int left = getPaddingLeft();
            // Mirroring runs only when the flag is true and swaps sides on each such call, so two
            // calls in a row restore the original padding and margins.
            setPadding(getPaddingRight(), getPaddingTop(), left, getPaddingBottom());

            // 交换边缘，在相反
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            int l = marginParams.leftMargin, r = marginParams.rightMargin;
            // Built through the margin-params constructor, so earlier relative rules are dropped
            // and only the rules added below apply.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(marginParams);

            // Landscape places the reserve to the right of the pack zone; portrait places it under
            // the pack zone, aligned to the parent's left edge.
            if (DeviceUtils.isLandscape(getContext())) {
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);
            } else {
                lp.addRule(RelativeLayout.BELOW, R.id.packZone);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            lp.leftMargin = r;
            lp.rightMargin = l;

            setLayoutParams(lp);
        }
        // 根据卡片高度设置容器高度
        int cardHeight = getContext().getResources().getDimensionPixelSize(R.dimen.card_height);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Landscape reserves one card plus 13 steps of a fifth of a card: with a 100 px card, 100
        // + 20 × 13 = 360 px plus vertical padding. Portrait reserves four card heights.
        if (DeviceUtils.isLandscape(getContext())) {
            int spacing = cardHeight / 5;
            containerParams.height = cardHeight + (spacing * 13) + getPaddingTop() + getPaddingBottom();
        } else {
            containerParams.height = cardHeight * 4 + getPaddingTop() + getPaddingBottom();
        }
        setLayoutParams(containerParams);

        // Uses the table background, which falls back to a null screen when the weak reference is
        // unset or cleared.
        setBackgroundResource(ThemeActivity.tableBackResource(gameRef != null ? gameRef.get() : null));
    }

    public static CanfieldStockZoneView findStockZone(Activity ctx) {
        return (CanfieldStockZoneView) ctx.findViewById(STOCK_PILE_ID);
    }

    // 根据游戏上下文重建储备牌堆
    public final void setGameContext(CanFieldGameContext gameCtx) {
        removeAllViews();

        final int width = getContext().getResources().getDimensionPixelSize(R.dimen.card_width);
        final int height = getContext().getResources().getDimensionPixelSize(R.dimen.card_height);
        // With a reserve of 13, indexes 0 to 11 are drawn by the loop and the top card goes at
        // index 12; in portrait that offset is 12 × height/4 = 3 heights, so the fan fills the 4
        // heights set in updateLayout.
        int startRank = gameCtx.getReserveSize() - 1;

        // Views are added in index order, so later cards overlap earlier ones.
        for (int i = 0; i < startRank; i++) {
            ImageView view;

            // When the rules hide the reserve, the cards under the top one are plain card backs
            // and never accept touches.
            if (gameCtx.getGameRules().isReserveHidden()) {
                view = new ImageView(getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                int vSpace = height / 4;

                if (DeviceUtils.isLandscape(getContext())) {
                    // Landscape uses a tighter step of a fifth of the card height plus 2 dp,
                    // instead of a quarter.
                    vSpace = (height / 5) + ViewUtils.dpToPx(getContext(), 2);
                }

                params.topMargin = vSpace * i;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                view.setImageResource(ThemeActivity.cardBackResource(gameRef != null ? gameRef.get() : null));
                view.setLayoutParams(params);
            } else {
                // Face-up cards under the top card are shown but cannot be touched.
                view = createCardView(i, width, height, gameCtx.getReserve().get(i), false);
            }

            addView(view);
        }

        // An empty reserve (startRank -1) has no top card to show.
        if (startRank >= 0) {
            // The top card is added last, so it draws over the fan and is the last child that
            // getMoveForTopCard reads.
            CardView view = createCardView(startRank, width, height, gameCtx.getReserveTop(), true);
            addView(view);
        }

    }

    // 创建牌堆中的一张卡片视图
    private CardView createCardView(int i, int width, int height, Card card, boolean canTouch) {
        CardView view = new CardView(getContext(), null);
        view.setCard(card, isCompactLayout());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Same step rule as the hidden-reserve branch of setGameContext; the two must change
        // together or backs and faces would fan at different offsets.
        int vSpace = height / 4;
        if (DeviceUtils.isLandscape(getContext())) {
            vSpace = (height / 5) + ViewUtils.dpToPx(getContext(), 2);
        }
        params.topMargin = vSpace * i;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);

        // 只有最上面的卡片可以触摸
        view.setTouchEnabled(canTouch);

        return view;
    }

    // 取得移动卡牌当前展示在最上面的牌桌
    public final MoveZone getMoveForTopCard(Activity ctx, Card card) {
        // An empty zone has no top card to move.
        if (getChildCount() == 0) {
            return null;
        }
        CardView cardView = (CardView) getChildAt(getChildCount() - 1);
        // Cards are matched by identity, so only the exact Card object held by the top view
        // counts.
        if (cardView.getCard() == card) {
            return MoveZone.findIn(ctx).wrapView(cardView, true);
        }
        return null;
    }

    private boolean isCompactLayout() {
        // Returns false when there is no game screen or it has been collected, so the default
        // full-size card faces are used.
        if(gameRef == null){
            return false;
        }
        final GameScreen gameScreen = gameRef.get();
        if(gameScreen != null){
            return gameScreen.isCompactLayout();
        }
        return false;
    }

}
