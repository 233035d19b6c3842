/*
 * Renders one tableau column as two stacked containers: card backs for the hidden cards, then
 * faces for the visible cards, each child offset downward by a top margin. bindColumn rebuilds
 * both containers from a CardColumn and remembers the column index that refresh later uses to
 * reload from the game context. Spacing shrinks as columns grow, through overridable methods for
 * spacing, dimensions and touchability. Static helpers re-anchor the column zone for Canfield, map
 * indexes 0–9 to column view ids, and hit-test dragged cards against the top card of each column.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/***
 * 负责呈现一组隐藏和可见的卡片. 隐藏的卡片都是躺在背面，而
 * 可见的卡片都是展示的脸面.
 */
public class CardColumnView extends FrameLayout {

    /**
     * Weak reference to the game screen; it stays null when the context is not a GameViewProvider.
     */
    protected WeakReference<GameScreen> gameRef;
    /**
     * -1 until bindColumn runs; refresh does nothing while it is -1.
     */
    protected int columnIndex = -1;

    public CardColumnView(Context context) {
        super(context);
        bindGame(context);
    }

    public CardColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindGame(context);
    }

    public CardColumnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindGame(context);
    }

    @TargetApi(21)
    public CardColumnView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        bindGame(context);
    }

    private void bindGame(Context context) {
        // Called by every constructor, so the reference is set before any binding.
        if (context instanceof GameViewProvider) {
            this.gameRef = new WeakReference<GameScreen>(((GameViewProvider) context).getGameView());
        }
    }

    public static void setColumnZoneWide(Activity ctx, boolean canfieldAvailable) {
        // 如果需要，把列区域放在牌堆和最终牌位区域之间，并交换左右边距
        if (canfieldAvailable && DeviceUtils.isLandscape(ctx)) {
            // Only in landscape with Canfield enabled is the column zone stretched between the
            // pack zone and the foundation zone.
            ViewGroup columnZone = (ViewGroup) ctx.findViewById(R.id.columnZone);
            MarginLayoutParams marginParams = (MarginLayoutParams) columnZone.getLayoutParams();
            int l = marginParams.leftMargin, r = marginParams.rightMargin;
            // The margin-params constructor drops earlier relative rules, so only the two rules
            // below anchor the zone.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(marginParams);

            params.addRule(RelativeLayout.LEFT_OF, R.id.finalSlotsZone);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.packZone);

            // Left and right margins are swapped to match the mirrored Canfield layout.
            params.leftMargin = r;
            params.rightMargin = l;

            columnZone.setLayoutParams(params);
        }
    }

    public static void setColumnZoneNarrow(Activity ctx, boolean canfieldAvailable) {
        // For Canfield the zone always starts right of the stock pile; landscape also bounds it by
        // the foundation zone, while portrait places it under the pack zone.
        if (canfieldAvailable) {
            ViewGroup columnZone = (ViewGroup) ctx.findViewById(R.id.columnZone);
            MarginLayoutParams marginParams = (MarginLayoutParams) columnZone.getLayoutParams();
            int l = marginParams.leftMargin, r = marginParams.rightMargin;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(marginParams);

            params.addRule(RelativeLayout.RIGHT_OF, R.id.stock_pile);
            if (DeviceUtils.isLandscape(ctx)) {
                params.addRule(RelativeLayout.LEFT_OF, R.id.finalSlotsZone);
            } else {
                params.addRule(RelativeLayout.BELOW, R.id.packZone);
            }

            params.leftMargin = r;
            params.rightMargin = l;

            columnZone.setLayoutParams(params);
        }
    }

    // 通过收集数据和呈现新栏刷新外观
    public final void refresh() {
        // Rebinds from the game's current columns list by the stored index, so the list index must
        // still match this view.
        GameScreen gameScreen = gameRef.get();
        if (gameScreen != null && this.columnIndex != -1) {
            CardColumn column = gameScreen.getSolitaireGameCtrl().getGameContext().getColumns().get(this.columnIndex);
            bindColumn(column, this.columnIndex);
        }
    }

    // 此栏位显示给定的一组卡片 (隐藏和可见).
    public final void bindColumn(CardColumn column, int columnIndex) {
        // Stored before any early branch so that later refresh calls reload the same column.
        this.columnIndex = columnIndex;

        // An empty column clears both containers and leaves only the placeholder, which
        // findDropColumn then hit-tests.
        if (column.isEmptyColumn()) {
            // 空列：隐藏两个容器，只显示占位符
            getHiddenContainer().setVisibility(View.GONE);
            getVisibleContainer().setVisibility(View.GONE);
            getVisibleContainer().removeAllViews();
            getHiddenContainer().removeAllViews();
        } else {
            // 非空列：只显示有卡片的容器
            getHiddenContainer().setVisibility(column.getHiddenCards().isEmpty() ? View.GONE : View.VISIBLE);
            // Hidden cards must be laid out before visible ones, because layoutVisibleCards reads
            // the hidden container's child count to find where the faces start.
            getVisibleContainer().setVisibility(column.getVisibleCards().isEmpty() ? View.GONE : View.VISIBLE);

            // 重新布置隐藏和可见的卡片
            layoutHiddenCards(column.getHiddenCards(), column.getVisibleCards().size());
            layoutVisibleCards(column.getVisibleCards(), column.getHiddenCards());
            // When only backs remain, the last back gets the game screen as its click listener, so
            // tapping it can be handled there.
            if (column.getVisibleCards().isEmpty() && !column.getHiddenCards().isEmpty()) {
                getHiddenContainer().getChildAt(getHiddenContainer().getChildCount() - 1).setOnClickListener(gameRef.get());
            }
        }

        // The placeholder is re-themed on every bind, whether or not the column is empty.
        getPlaceholderView().setImageResource(ThemeActivity.tableBackResource(gameRef.get()));
        invalidate();
    }

    // 一旦一个可见卡片被触动，您将获得所有卡的初始移动
    public final List<View> getCardsFrom(View view) {
        // Returns the touched card followed by every later child, which are the cards drawn over
        // it: with five visible cards and the third touched, it returns children 2, 3 and 4.
        List<View> selected = new ArrayList<View>(10);
        selected.add(view);

        // 找到卡片的索引
        int index = getVisibleContainer().indexOfChild(view);
        // 加入该卡片之上的所有卡片
        for (int i = index, count = getVisibleContainer().getChildCount(); i < count - 1; i++) {
            selected.add(getVisibleContainer().getChildAt(i + 1));
        }
        return selected;
    }

    // 隐藏的卡片只显示背面，彼此重叠排列.
    private void layoutHiddenCards(List<Card> hidden, int nVisible) {
        // Clears the old backs before re-adding them, so repeated binds do not pile up views.
        getHiddenContainer().removeAllViewsInLayout();
        int hiddenCount = hidden.size();
        int height = getContext().getResources().getDimensionPixelSize(getCardHeightDimen());
        int width = getContext().getResources().getDimensionPixelSize(getCardWidthDimen());
        int vSpace = getContext().getResources().getDimensionPixelSize(getHiddenMarginDimen());
        // Back spacing depends on how many faces follow, so long visible runs pull the backs
        // closer together.
        int margin = computeHiddenSpacing(vSpace, nVisible);

        for (int i = 0; i < hiddenCount; i++) {
            getHiddenContainer().addView(createPlaceholder(i, width, height, margin));
        }
    }

    // 可覆盖的方法：根据可见卡片的数目计算隐藏卡片之间的间距.
    protected int computeHiddenSpacing(int vSpace, int nVisible) {
        // 可见卡片较多时缩小间距
        int gap = vSpace;
        // Each device class has its own threshold and shrink rate, and the result is floored at a
        // third of vSpace. For example, a landscape phone with vSpace 30 and 10 visible cards gets
        // 30 − 12 = 18; with 30 visible cards it gets max(−6, 10) = 10.
        if (DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
            if (nVisible > 5) {
                gap = (int) (vSpace - nVisible * 1.2);
            }
        } else if (DeviceUtils.isTablet(getContext()) && !DeviceUtils.isLandscape(getContext())) {
            if (nVisible > 7) {
                gap = (int) (vSpace - nVisible * 0.8);
            }
        } else {
            if (nVisible > 6) {
                gap = vSpace - nVisible * 1;
            }
        }

        // 间距不能小于原间距的三分之一
        return Math.max(gap, vSpace / 3);
    }

    // 叫卡宽度的维度
    protected int getCardWidthDimen() {
        return R.dimen.card_width;
    }

    // 叫卡的高度尺寸
    protected int getCardHeightDimen() {
        return R.dimen.card_height;
    }

    // 以获取隐藏卡片之间间距的基本维度
    protected int getHiddenMarginDimen() {
        return R.dimen.card_hidden_margin_top;
    }

    // 以获取可见卡片之间间距的基本维度
    protected int getVisibleMarginDimen() {
        return R.dimen.card_visible_margin_top;
    }

    // 可见的卡是常见的卡放好的卡片：显示脸.
    private void layoutVisibleCards(List<Card> visible, List<Card> hidden) {
        getVisibleContainer().removeAllViews();
        // The count of backs already added by layoutHiddenCards sets where the first face starts.
        int hiddenCount = this.getHiddenContainer().getChildCount();

        GameScreen gameScreen = gameRef.get();
        boolean compactLayout = false;
        if (gameScreen != null) {
            compactLayout = gameScreen.isCompactLayout();
        }

        int height = getContext().getResources().getDimensionPixelSize(getCardHeightDimen());
        int width = getContext().getResources().getDimensionPixelSize(getCardWidthDimen());
        int vSpace = getContext().getResources().getDimensionPixelSize(getVisibleMarginDimen());
        // The first face sits below all backs: with 3 backs spaced 20 px apart, topMargin is 60,
        // and card z then sits at 60 + margin × z.
        int margin = computeVisibleSpacing(visible, hidden, height, vSpace);

        // 可见卡片从所有隐藏卡片的下方开始
        int topMargin = hiddenCount * computeHiddenSpacing(getContext().getResources().getDimensionPixelSize(getHiddenMarginDimen()), visible.size());
        // 按顺序叠放可见卡片
        int z = 0;
        // Faces are added in list order, so the last card is drawn on top and is the child that
        // the top-card methods read.
        for (Card card : visible) {
            getVisibleContainer().addView(createVisibleCard(topMargin, z, width, height, margin, card));
            z++;
        }
    }

    /**
     * In non-compact mode the result is floored at the larger of vSpace/3 and height/4. For
     * example, a landscape phone with vSpace 40, height 120, 4 backs and 6 faces gives (int)(40 −
     * 6) = 34, then (int)(34 − 7.8) = 26, and the floor raises it to 30.
     */
    protected int computeVisibleSpacing(List<Card> visible, List<Card> hidden, int height, int vSpace) {
        // 根据隐藏和可见卡片的数目计算可见卡片之间的间距

        int margin = 0;
        // 紧凑布局按卡片高度的比例计算
        boolean compactLayout = isCompact();
        if (compactLayout) {
            // Compact spacing is a fraction of the card height: in landscape 0.35 minus 0.01 per
            // visible card, never below 0.27 (reached at 8 cards), so 5 cards at 100 px give 30;
            // portrait is always 0.35.
            margin = (int) (height * (DeviceUtils.isLandscape(getContext())
                    ? Math.max(0.35f - visible.size() * 0.01f, 0.27f)
                    : 0.35f));
        } else {
            if (DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
                margin = (int) (vSpace - hidden.size() * 1.5);
                margin = (int) (margin - visible.size() * 1.3);

                if (visible.size() > 10) {
                    margin = height / 4;
                }
            } else if (DeviceUtils.isTablet(getContext()) && !DeviceUtils.isLandscape(getContext())) {
                margin = vSpace - hidden.size();
                margin = (int) (margin - visible.size() * 0.75);
            } else {
                margin = (int) (vSpace - hidden.size() * 1.2);
                margin = margin - visible.size();
            }
            // Because of this floor, visible cards overlap by at most three quarters of a card
            // height, however long the column is.
            margin = Math.max(Math.max(margin, vSpace / 3), height / 4);
        }

        return margin;
    }

    protected ImageView createVisibleCard(int topMargin, int z, int width, int height, int margin, Card card) {

        CardView view = new CardView(getContext(), null);
        view.setCard(card, isCompact());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // With topMargin 60 and margin 30, the card at z = 2 sits 120 px from the top of the
        // container.
        params.topMargin = topMargin + margin * z;

        view.setLayoutParams(params);
        // Each face's touchability comes from canAcceptCard; subclasses can override it to lock
        // cards by position.
        view.setTouchEnabled(canAcceptCard(card, z));

        return view;
    }

    protected boolean canAcceptCard(Card card, int z) {
        // By default every visible card accepts touches.
        return true;
    }


    private boolean isCompact() {
        final GameScreen gameScreen = gameRef.get();
        if (gameScreen != null) {
            return gameScreen.isCompactLayout();
        }
        return false;
    }

    protected final ImageView createPlaceholder(int z, int width, int height, int margin) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(ThemeActivity.cardBackResource(gameRef.get()));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Backs are spaced evenly from the top: with margin 20, the back at z = 3 sits 60 px down.
        params.topMargin = z * margin;

        view.setLayoutParams(params);

        return view;
    }

    // 取得移动卡牌当前展示在最上面的牌桌
    public final MoveZone getTopCardMove(Activity ctx, Card card) {
        // With no faces there is no top card to move, even if backs remain.
        if (getVisibleContainer().getChildCount() == 0) {
            return null;
        }

        CardView cardView = (CardView) getVisibleContainer().getChildAt(getVisibleContainer().getChildCount() - 1);
        // Only the last face is considered, and it must be the exact same Card object.
        if (cardView.getCard() == card) {
            return MoveZone.findIn(ctx).wrapViewDefault(cardView);
        }
        return null;
    }

    // 高亮显示提示所指的卡片。
    public void highlightCards(Hint hint) {
        // Matches cards by identity and only turns the yellow filter on; earlier highlights are
        // not cleared here.
        int count = getVisibleContainer().getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View card = getVisibleContainer().getChildAt(i);
                if (card instanceof CardView && ((CardView) card).getCard() == hint.card) {
                    ViewUtils.setYellowFilter((CardView) card, true);
                }
            }
        }
    }


    private ImageView getPlaceholderView() {
        return (ImageView) findViewById(R.id.cardPlaceholder);
    }

    private ViewGroup getHiddenContainer() {
        return (ViewGroup) findViewById(R.id.hiddenCards);
    }

    protected final ViewGroup getVisibleContainer() {
        return (ViewGroup) findViewById(R.id.visibleCards);
    }

    // 根据列索引查找对应的列视图
    public static CardColumnView findColumn(int columnIndex, Activity ctx) {
        // Indexes 0 to 9 map to the column1 to column10 ids; any other index leaves the id at -1.
        int theResId = -1;
        switch (columnIndex) {
            case 0:
                theResId = R.id.column1;
                break;
            case 1:
                theResId = R.id.column2;
                break;
            case 2:
                theResId = R.id.column3;
                break;
            case 3:
                theResId = R.id.column4;
                break;
            case 4:
                theResId = R.id.column5;
                break;
            case 5:
                theResId = R.id.column6;
                break;
            case 6:
                theResId = R.id.column7;
                break;
            case 7:
                theResId = R.id.column8;
                break;
            case 8:
                theResId = R.id.column9;
                break;
            case 9:
                theResId = R.id.column10;
                break;
        }
        return (CardColumnView) ctx.findViewById(theResId);
    }

    // 返回卡片可放置到的列索引，没有则返回 -1
    public static int findDropColumn(View fromCard, int columnCount, Activity ctx) {
        // Columns are checked in index order and the first overlap wins, so when a drag covers two
        // columns the lower index is chosen.
        for (int i = 0; i < columnCount; i++) {
            CardColumnView cardCol = findColumn(i, ctx);

            // A column showing only backs is skipped, since neither its placeholder nor a back
            // counts as a target.
            if (cardCol.getVisibleContainer().getChildCount() == 0) {
                // 没有可见卡片：只有在也没有隐藏卡片时才检查占位符.
                if (cardCol.getHiddenContainer().getChildCount() > 0) {
                    continue;
                }
                if (ViewUtils.isCardOverlapping(fromCard, cardCol.getPlaceholderView())) {
                    return i;
                }
            } else {
                // 有可见卡片：采取最后一个。
                View topmostCard = cardCol.getVisibleContainer().getChildAt(cardCol.getVisibleContainer()
                        .getChildCount() - 1);
                if (ViewUtils.isCardOverlapping(fromCard, topmostCard)) {
                    return i;
                }
            }
        }
        return -1;
    }


    // 返回最后一张可见卡片（没有时为可见容器）的位置
    public final int[] getLastCardBounds() {
        // An empty visible container still has a position, so callers always get a location, not
        // null.
        if (getVisibleContainer().getChildCount() == 0) {
            return ViewUtils.getLocationInCarpet(getVisibleContainer());
        }

        return ViewUtils.getLocationInCarpet(
                getVisibleContainer().getChildAt(getVisibleContainer().getChildCount() - 1));
    }

    // 获取索引当前卡片栏
    protected final int getColumnIndex() {
        return this.columnIndex;
    }

    // 查找包含给定视图的列的索引.
    public static int findColumnIndex(View view) {

        // Checks column1 to column10 in order and returns the first match, or -1 when the view is
        // in none of them.
        if (ViewUtils.isViewInsideCarpet(view, R.id.column1)) {
            return 0;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column2)) {
            return 1;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column3)) {
            return 2;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column4)) {
            return 3;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column5)) {
            return 4;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column6)) {
            return 5;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column7)) {
            return 6;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column8)) {
            return 7;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column9)) {
            return 8;
        } else if (ViewUtils.isViewInsideCarpet(view, R.id.column10)) {
            return 9;
        }
        return -1;
    }

}
