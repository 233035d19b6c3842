/*
 * Holds the card views currently being moved and records where they came from. The zone found by
 * id through findIn is filled by showCard or showCards, with the zone type and column index
 * reported by a CardTouchListener, and is emptied through release or recycle, which hand the drag
 * back to that listener. wrapView and createZone instead build extra zones in automatic mode,
 * tagged "autoMvZone" and placed by left and top margins inside a parent; recycle detaches those
 * zones from their parent. The type, index and autoMode fields are the state shared by all these
 * paths.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MoveZone extends FrameLayout {

	private static final int moveZoneId = R.id.moveZone;

	/**
	 * Filled only when the constructing context is a GameViewProvider; otherwise it stays null.
	 */
	private WeakReference<GameScreen> gameRef;

	/**
	 * True for zones built by wrapView or createZone; release then skips the listener, and recycle
	 * removes the zone itself.
	 */
	private boolean autoMode;

	/**
	 * Source kind of the held cards: 0 after release, and 1, 3, 4 or 5 as tested by the isFrom
	 * methods below.
	 */
	private int type;

	/**
	 * Source column, or -1 when the cards have none: at construction, after release, and in
	 * automatic zones.
	 */
	private int index;

	public MoveZone(final Context context) {
		super(context);
		this.index = -1;
		this.bindContext(context);
	}

	public MoveZone(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.index = -1;
		this.bindContext(context);
	}

	public MoveZone(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.index = -1;
		this.bindContext(context);
	}

	@TargetApi(21)
	public MoveZone(final Context context, final AttributeSet attrs, final int defStyleAttr,
			final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.index = -1;
		this.bindContext(context);
	}

	private void bindContext(final Context context) {
		if (context instanceof GameViewProvider) {
			this.gameRef = new WeakReference<GameScreen>(((GameViewProvider) context).getGameView());
		}
	}

	public static MoveZone findIn(final Activity activity) {
		return (MoveZone) activity.findViewById(moveZoneId);
	}

	/**
	 * Replaces any held card with cardView, copying its current layout params, and takes the
	 * source type and column from the listener. The view is added as it is, so it must not still
	 * have a parent.
	 */
	public final void showCard(final View cardView, final CardTouchListener listener) {
		if (!this.isEmpty()) {
			this.removeAllViews();
		}
		this.addView(cardView, new FrameLayout.LayoutParams(cardView.getLayoutParams()));
		this.type = listener.getZoneType();
		this.index = listener.getColumnIndex();
		this.autoMode = false;
	}

	public final MoveZone wrapViewDefault(final View view) {
		return this.wrapView(view, false);
	}

	public final MoveZone wrapView(final View view, final boolean fromStock) {

		final MoveZone newZone = new MoveZone(view.getContext());
		newZone.setTag("autoMvZone");
		// The position is read while the view is still attached, since the next line detaches it.
		final int[] location = ViewUtils.getLocationInCarpet(view);
		((ViewGroup) view.getParent()).removeView(view);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.leftMargin = location[0];
		params.topMargin = location[1];
		// The margins go on the zone's own params, so the zone sits where the card was and the
		// card keeps its size inside it.
		newZone.addView(view, new FrameLayout.LayoutParams(view.getLayoutParams()));
		// Type 5 when fromStock, else 1. Index -1 because the zone has no source column.
		newZone.type = fromStock ? 5 : 1;
		newZone.index = -1;
		newZone.autoMode = true;
		final ViewGroup rangParent = (ViewGroup) this.getParent();
		rangParent.addView(newZone, params);
		rangParent.forceLayout();

		return newZone;
	}

	/**
	 * Works like wrapView but for a view with no prior parent: the caller gives the parent, the
	 * card size and the position, and the type is always 1.
	 */
	public static MoveZone createZone(final ViewGroup parent, final View view, final int width,
			final int height, final int[] location) {

		final MoveZone newZone = new MoveZone(view.getContext());
		newZone.setTag("autoMvZone");
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.leftMargin = location[0];
		params.topMargin = location[1];
		newZone.addView(view, new FrameLayout.LayoutParams(width, height));
		newZone.type = 1;
		newZone.index = -1;
		newZone.autoMode = true;
		final ViewGroup rangParent = parent;
		rangParent.addView(newZone, params);
		rangParent.forceLayout();

		return newZone;
	}

	public final void showCards(final List<View> cardViews, final CardTouchListener listener) {

		if (!this.isEmpty()) {
			this.removeAllViews();
		}

		final Resources res = this.getContext().getResources();
		final int margin = res.getDimensionPixelSize(R.dimen.card_moved_margin_top);

		// Each card is pushed down by its position times the dimension margin; with a 20 px
		// margin, the third card gets a 40 px top margin.
		int size = 0;
		for (final View cardView : cardViews) {
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cardView.getLayoutParams());
			params.topMargin = size * margin;
			if (cardView.getParent() != null) {
				((ViewGroup) cardView.getParent()).removeView(cardView);
			}
			this.addView(cardView, params);
			size++;
		}

		this.type = listener.getZoneType();
		this.index = listener.getColumnIndex();
		this.autoMode = false;
	}

	/**
	 * For the shared zone, tells the listener whether the move succeeded so it can put the card
	 * back; in every mode the source is then cleared. The cards stay as children until recycle.
	 */
	public final void release(final boolean success) {
		if (!this.autoMode) {
			CardTouchListener.getInstance(this.gameRef.get()).returnDraggedCard(success);
		}
		this.index = -1;
		this.type = 0;
		this.autoMode = false;
	}

	public final void reset() {
		this.release(false);
	}

	/**
	 * For the shared zone, clears the listener's drag state and the source, then drops the cards.
	 * For an automatic zone, drops its cards and takes the zone out of the view tree, keeping its
	 * fields.
	 */
	public final void recycle() {
		if (!this.autoMode) {
			final GameScreen game = this.gameRef.get();
			CardTouchListener.getInstance(game).resetDragState();
			this.index = -1;
			this.type = 0;
			this.removeAllViews();
			this.autoMode = false;
		} else {
			// zones created on the fly are removed from their parent
			this.removeAllViews();
			if (this.getParent() != null) {
				((ViewGroup) this.getParent()).removeView(this);
			}
		}
	}

	public final boolean hasOneCard() {
		return this.getChildCount() == 1;
	}

	/**
	 * Returns the card of the first child, or null when there are no children or that child is not
	 * a CardView.
	 */
	public final Card getFirstCard() {
		final int childCount = this.getChildCount();
		if (childCount > 0) {
			final View child = this.getChildAt(0);
			if (child instanceof CardView) {
				return ((CardView) child).getCard();
			}
		}
		return null;
	}

	/**
	 * Non-card children are skipped, so the list may be shorter than the child count.
	 */
	public final List<Card> getCards() {
		final int childCount = this.getChildCount();
		final List<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < childCount; i++) {
			final View child = this.getChildAt(i);
			if (child instanceof CardView) {
				cards.add(((CardView) child).getCard());
			}
		}
		return cards;
	}

	/**
	 * Based only on the first child, so a zone whose first child is not a CardView counts as empty
	 * even if cards follow it.
	 */
	public final boolean isEmpty() {
		return this.getFirstCard() == null;
	}

	public final boolean isFromFinalSlots() {
		return this.type == 3;
	}

	public final boolean isFromStock() {
		return this.type == 5;
	}

	public final boolean isFromPack() {
		return this.type == 1;
	}

	public final boolean isFromTempSlots() {
		return this.type == 4;
	}

	public final int getIndex() { return this.index; }
}
