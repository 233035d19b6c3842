/*
 * Draws the stock and waste of the table: an image for the hidden pack, which is touched to draw,
 * and a container for the open pack, whose cards are fanned by margins. setup must run first; it
 * hooks the touch listener, stores the card count and reversed flag, sizes the open pack and, when
 * reversed, mirrors paddings and margins. showCards then sets the hidden pack image and rebuilds
 * the open pack, either directly or, in animation mode, by creating a moving zone per new card and
 * posting a slide task whose listener adds the card to the open pack when the slide ends.
 * layoutCard and offsetCard apply the same fan rule, one to static params and one to slide
 * targets.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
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
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class PackZoneView extends RelativeLayout implements View.OnTouchListener {

	public static final int packZoneId = R.id.packZone;

	protected WeakReference<GameScreen> gameRef;

	/**
	 * Set by setup; when true, layoutCard fans cards left to right and setup mirrors the margins.
	 */
	private boolean reversed;

	/**
	 * Number of cards fanned in the open pack, used to size it and to place cards that fan right
	 * to left.
	 */
	protected int cardCount;

	public PackZoneView(final Context context) {
		super(context);
		this.bindContext(context);
	}

	public PackZoneView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.bindContext(context);
	}

	@TargetApi(11)
	public PackZoneView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.bindContext(context);
	}

	@TargetApi(21)
	public PackZoneView(final Context context, final AttributeSet attrs, final int defStyleAttr,
			final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.bindContext(context);
	}

	public static PackZoneView findIn(final Activity view) {
		return (PackZoneView) view.findViewById(packZoneId);
	}

	private void bindContext(final Context context) {
		if (context instanceof GameViewProvider) {
			this.gameRef = new WeakReference<GameScreen>(((GameViewProvider) context).getGameView());
		}
	}

	/**
	 * Grows the open pack by a third of a card height per extra card in vertical layout, otherwise
	 * by a quarter of a card width. With 3 cards and a 90 px height, the height becomes 90 + 180 /
	 * 3 = 150; with a 60 px width, the width becomes 60 + 120 / 4 = 90.
	 */
	protected void applySize(final ViewGroup.MarginLayoutParams layoutParams) {

		if (DeviceUtils.useVerticalLayout(this.getContext())) {
			final int height = getContext().getResources().getDimensionPixelSize(this.getCardHeightRes());
			layoutParams.height = height + (((this.cardCount - 1) * height) / 3);
		} else {
			final int width = getContext().getResources().getDimensionPixelSize(this.getCardWidthRes());
			layoutParams.width = width + (((this.cardCount - 1) * width) / 4);

		}
	}

	public final void setup(final int cardCount, final boolean reversed) {

		this.findViewById(R.id.hidden_pack).setOnTouchListener(this);

		this.reversed = reversed;
		this.cardCount = cardCount;

		// With one card, the open pack keeps its declared size.
		if (cardCount > 1) {

			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getOpenPack().getLayoutParams();
			this.applySize(layoutParams);
			this.getOpenPack().setLayoutParams(layoutParams);
		}

		// Mirrors the pack: left and right padding and margins are swapped for this view, the
		// hidden pack and the open pack, all anchored to the parent's top left, and the open pack
		// is placed below or to the right of the hidden pack depending on the layout.
		if (reversed) {

			final int left = this.getPaddingLeft();
			final int right = this.getPaddingRight();

			this.setPadding(right, this.getPaddingTop(), left, this.getPaddingBottom());

			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
			int lm = param.leftMargin;
			int rm = param.rightMargin;

			// Built from the old params so that width, height and margins carry over before the
			// swap.
			final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(param);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParam.leftMargin = rm;
			layoutParam.rightMargin = lm;
			this.setLayoutParams(layoutParam);

			param = (ViewGroup.MarginLayoutParams) this.getHiddenPack().getLayoutParams();

			lm = param.leftMargin;
			rm = param.rightMargin;

			final RelativeLayout.LayoutParams hiddenParam = new RelativeLayout.LayoutParams(param);
			hiddenParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			hiddenParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			hiddenParam.leftMargin = rm;
			hiddenParam.rightMargin = lm;
			this.getHiddenPack().setLayoutParams(hiddenParam);

			param = (ViewGroup.MarginLayoutParams) this.getOpenPack().getLayoutParams();

			lm = param.leftMargin;
			rm = param.rightMargin;

			final RelativeLayout.LayoutParams openParams = new RelativeLayout.LayoutParams(param);
			if (DeviceUtils.useVerticalLayout(this.getContext())) {
				openParams.addRule(RelativeLayout.BELOW, R.id.hidden_pack);
			} else {
				openParams.addRule(RelativeLayout.RIGHT_OF, R.id.hidden_pack);
				openParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			openParams.leftMargin = rm;
			openParams.rightMargin = lm;
			this.getOpenPack().setLayoutParams(openParams);
		}

		this.getOpenPack().setBackgroundResource(ThemeActivity.tableBackResource(this.gameRef.get()));
		this.getHiddenPack().setBackgroundResource(ThemeActivity.tableBackResource(this.gameRef.get()));
	}

	public final void showCards(final int firstHidden, final boolean canReload, final List<Card> cards,
			final int visible, final int lastMoves, final boolean animMode) {

		// With no hidden cards, the image shows nothing when no reload is allowed, otherwise a
		// picture chosen by lastMoves (0, 1, 2 or any other value); with hidden cards, it shows a
		// card back.
		if (firstHidden == 0) {
			if (!canReload) {
				this.getHiddenPack().setImageDrawable(null);
			} else {
				if (lastMoves == 0) {
					this.getHiddenPack().setImageResource(ThemeActivity.endedPackResource(this.gameRef.get()));
				} else {
					if (lastMoves == 2) {
						this.getHiddenPack()
								.setImageResource(ThemeActivity.reloadSecondResource(this.gameRef.get()));
					} else if (lastMoves == 1) {
						this.getHiddenPack().setImageResource(ThemeActivity.reloadFirstResource(this.gameRef.get()));
					} else {
						this.getHiddenPack().setImageResource(ThemeActivity.reloadResource(this.gameRef.get()));
					}
				}
			}
		} else {
			this.getHiddenPack().setImageResource(ThemeActivity.cardBackResource(this.gameRef.get()));
		}

		CardView lastView = null;

		// An empty list clears the open pack and skips the fan, so no card is made touchable.
		if (cards.isEmpty()) {
			this.getOpenPack().removeAllViews();
			return;
		}

		// Outside animation mode, a fan of more than one visible card is rebuilt from scratch.
		// With one visible card, the old views are cleared only when a single card is given;
		// otherwise the new views are appended over them.
		if (!animMode) {
			if (visible > 1) {
				this.getOpenPack().removeAllViews();
			}
		}

		if (visible == 1) {
			if (cards.size() == 1) {
				this.getOpenPack().removeAllViews();
			}
		}

		final int height = getContext().getResources().getDimensionPixelSize(getCardHeightRes());
		final int width = getContext().getResources().getDimensionPixelSize(getCardWidthRes());

		// currentView is the fan slot and restarts at 0 when exactly visible cards remain, so the
		// last visible cards take slots 0 to visible - 1. With 5 cards and 3 visible, the slots
		// are 0, 1, 0, 1, 2; in animation mode the cards at remaining 2, 3 and 4 slide in, while
		// the first two are added at once.
		int currentView = 0;
		int remaining = 0;
		for (final Card card : cards) {
			if (cards.size() - currentView == visible) {
				currentView = 0;
			}

			if (animMode && cards.size() - remaining <= visible) {
				lastView = createAnimatedCard(card, currentView, width, height);
			} else {
				lastView = createCardView(currentView, width, height, card);
				this.getOpenPack().addView(lastView);
			}

			currentView++;
			remaining++;
		}

		// Only the last card added becomes touchable; in animation mode the slide listener decides
		// this instead.
		if (!animMode) {
			if (lastView != null) {
				lastView.setTouchEnabled(true);
			}
		}
	}

	protected int getCardWidthRes() {
		return R.dimen.card_width;
	}

	protected int getCardHeightRes() {
		return R.dimen.card_height;
	}

	/**
	 * Runs when a card's slide ends: recycles the moving zone, moves the card into the open pack
	 * at its slot, and makes it touchable only if the game context reports it as the waste top.
	 * Does nothing once the game, zone or card has been collected.
	 */
	private static final class PackSlideListener implements Animation.AnimationListener {

		private WeakReference<MoveZone> zoneRef;
		private WeakReference<GameScreen> gameRef;
		private WeakReference<CardView> cardRef;
		private int index;

		PackSlideListener(final GameScreen game, final MoveZone moveZone, final CardView cardView,
				final int idx) {
			this.zoneRef = new WeakReference<MoveZone>(moveZone);
			this.gameRef = new WeakReference<GameScreen>(game);
			this.index = idx;
			this.cardRef = new WeakReference<CardView>(cardView);
		}

		@Override
		public final void onAnimationEnd(final Animation animation) {
			final CardView cardView = this.cardRef.get();
			final MoveZone moveZone = this.zoneRef.get();
			final GameScreen game = this.gameRef.get();
			if (game != null && cardView != null && moveZone != null) {
				moveZone.recycle();
				final PackZoneView packView = PackZoneView.findIn(game.getActivity());
				if (packView != null) {
					packView.addPackCard(cardView, this.index);
					if (game.getSolitaireGameCtrl().getGameContext().isWasteTop(cardView.getCard())) {
						cardView.setTouchEnabled(true);
					}
				}
			}
		}

		@Override
		public final void onAnimationRepeat(final Animation animation) {
			// unused
		}

		@Override
		public final void onAnimationStart(final Animation animation) {
			// unused
		}
	}

	/**
	 * Starts the slide of one card; like the listener, it stops when the game, zone or card has
	 * been collected or the pack view is not found.
	 */
	private static final class PackSlideTask implements Runnable {

		private WeakReference<MoveZone> zoneRef;
		private WeakReference<GameScreen> gameRef;
		private WeakReference<CardView> cardRef;
		private int index;

		public PackSlideTask(final GameScreen game, final MoveZone moveZone, final CardView cardView,
				final int idx) {
			this.zoneRef = new WeakReference<MoveZone>(moveZone);
			this.gameRef = new WeakReference<GameScreen>(game);
			this.index = idx;
			this.cardRef = new WeakReference<CardView>(cardView);
		}

		@Override
		public final void run() {

			final CardView cardView = this.cardRef.get();
			final MoveZone moveZone = this.zoneRef.get();
			final GameScreen game = this.gameRef.get();
			if (game != null && cardView != null && moveZone != null) {

				final PackZoneView packView = PackZoneView.findIn(game.getActivity());
				if (packView == null) {
					return;
				}

				// The open pack is cleared before the slide when the pack has children and either
				// more than one card opens per draw or one waste card is visible, so the sliding
				// cards replace the old fan.
				final boolean updatePack = packView.getChildCount() > 0 && (game.getSolitaireGameCtrl().getGameRules().getNumOpenCards() > 1 || game.getSolitaireGameCtrl().getGameContext().getVisibleWaste().size() == 1);

				if (updatePack) {
					final ViewGroup openPack = packView.getOpenPack();
					openPack.removeAllViews();
				}

				// Both positions are in carpet coordinates; the target is shifted to the card's
				// fan slot before the distance is taken.
				final int[] src = ViewUtils.getLocationInCarpet(packView.getHiddenPack());
				final int[] cible = ViewUtils.getLocationInCarpet(packView.getOpenPack());

				packView.offsetCard(this.index, cardView, cible);

				// The distance is passed as a fraction of the zone's own size: a 200 px distance
				// with a 100 px wide zone slides 2.0 widths.
				final float fromXValue = cible[0] - src[0];
				final float fromYValue = cible[1] - src[1];

				// slide from the hidden pack to the card's place in the open pack
				final TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, fromXValue / moveZone.getWidth(),
						TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
						fromYValue / moveZone.getHeight());

				// Later slots take longer, so cards land in order: slot 0 takes 50 ms and slot 2
				// takes 250 ms.
				anim.setDuration((this.index * 100) + 50);
				anim.setAnimationListener(new PackSlideListener(game, moveZone, cardView, this.index));

				moveZone.startAnimation(anim);
			}
		}
	}

	/**
	 * Overridable hook, so subclasses can supply a different slide.
	 */
	protected Runnable createSlideTask(final GameScreen game, final MoveZone moveZone,
			final CardView cardView, final int idx) {
		return new PackSlideTask(game, moveZone, cardView, idx);
	}

	/**
	 * Moves a slide target by the same fan step that layoutCard gives the card: a third of the
	 * card height down in vertical layout, otherwise a quarter of its width, counted from the
	 * right end when the pack is neither reversed nor compact. With 3 cards, a 60 px width and
	 * slot 0, that is 2 * 15 = 30 px.
	 */
	protected void offsetCard(final int index, final CardView cardView, final int[] location) {
		if (DeviceUtils.useVerticalLayout(this.getContext())) {
			location[1] += index * (cardView.getHeight() / 3);
		} else if (!this.reversed && !this.isGameRunning()) {
			location[0] += (this.cardCount - 1 - index) * (cardView.getWidth() / 4);
		} else {
			location[0] += index * (cardView.getWidth() / 4);
		}
	}

	/**
	 * Makes the card, wraps it in a zone at the hidden pack's carpet position, and posts its slide
	 * to the main handler, so the slide runs in a later message after the zone is in the tree.
	 * Returns null when there is no game.
	 */
	protected final CardView createAnimatedCard(final Card card, final int index, final int width,
			final int height) {

		final GameScreen game = this.gameRef.get();
		if (game != null) {

			final int[] location = ViewUtils.getLocationInCarpet(this.getHiddenPack());
			final CardView newCard = new CardView(this.getContext(), null);
			newCard.setCard(card, this.isGameRunning());
			final MoveZone dragEnv =
					MoveZone.createZone((ViewGroup) game.getActivity().findViewById(R.id.CarpetView), newCard, width,
							height, location);
			game.getActivity().getMainHandler().post(this.createSlideTask(game, dragEnv, newCard, index));
			return newCard;
		} else {
			return null;
		}
	}

	/**
	 * Only the top open card can match, compared by identity; on a match it is lifted out of the
	 * pack into a new automatic zone.
	 */
	public final MoveZone findMatchingZone(final Activity game, final Card card) {
		if (this.getOpenPack().getChildCount() == 0) {
			return null;
		}
		final CardView cardView = (CardView) this.getOpenPack().getChildAt(this.getOpenPack().getChildCount() - 1);
		if (cardView.getCard() == card) {
			return MoveZone.findIn(game).wrapViewDefault(cardView);
		}
		return null;
	}

	/**
	 * The params are copied from the card before it is detached, and the fan slot is computed from
	 * its measured size.
	 */
	protected final void addPackCard(final CardView cardView, final int index) {

		if (cardView == null) {
			return;
		}

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cardView.getLayoutParams());
		this.layoutCard(params, index, cardView.getWidth(), cardView.getHeight());

		if (cardView.getParent() != null) {
			((ViewGroup) cardView.getParent()).removeView(cardView);
		}
		cardView.setLayoutParams(params);
		this.getOpenPack().addView(cardView);
	}

	protected final CardView createCardView(final int idx, final int width,
			final int height, final Card card) {
		final CardView cardView = new CardView(this.getContext(), null);
		cardView.setCard(card, this.isGameRunning());
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		this.layoutCard(params, idx, width, height);
		cardView.setLayoutParams(params);
		return cardView;
	}

	/**
	 * With cardCount 3 and a 60 px width, the right-to-left case puts slot 0 at 30 px and slot 2
	 * at 0, so the last card shows on the left.
	 */
	protected void layoutCard(final ViewGroup.MarginLayoutParams params, final int idx,
			final int width, final int height) {
		if (DeviceUtils.useVerticalLayout(this.getContext())) {
			params.topMargin = idx * (height / 3);
		} else if (this.reversed || this.isGameRunning()) {
			params.leftMargin = idx * (width / 4);
		} else {
			params.leftMargin = (this.cardCount - 1 - idx) * (width / 4);
		}
	}

	/**
	 * Highlights the top open card only when it is the hint's card, compared by identity.
	 */
	public final void markTopCard(final Hint hint) {
		if (this.getOpenPack().getChildCount() > 0) {
			final CardView cardView = (CardView) this.getOpenPack().getChildAt(this.getOpenPack().getChildCount() - 1);
			if (cardView.getCard() == hint.card) {
				ViewUtils.setYellowFilter(cardView, true);
			}
		}
	}

	protected final ImageView getHiddenPack() {
		return (ImageView) this.findViewById(R.id.hidden_pack);
	}

	protected final ViewGroup getOpenPack() {
		return (ViewGroup) this.findViewById(R.id.open_pack);
	}

	protected final boolean isReversed() {
		return this.reversed;
	}

	protected final void setReversed(final boolean isReversed) {
		this.reversed = isReversed;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Touches are consumed without effect when there is no game or it is not interactive.
		final GameScreen game = this.gameRef.get();
		if (game == null || !game.isInteractive()) {
			return true;
		}

		if (v.getId() != R.id.hidden_pack) {
			return false;
		}

		switch (event.getAction()) {
			// Press feedback: the pack is grayed when the stock is empty, or grayed and shown as a
			// card back when a draw is possible.
			case MotionEvent.ACTION_DOWN:
				if (game.getSolitaireGameCtrl().getGameContext().getStockSize() == 0) {
					ViewUtils.setLightGrayFilter((ImageView) v, true);
				} else if (game.getSolitaireGameCtrl().getGameContext().canDraw()) {
					ViewUtils.setLightGrayFilter((ImageView) v, true);
					((ImageView) v).setImageResource(ThemeActivity.cardBackResource(game));
				}
				break;

			case MotionEvent.ACTION_UP:
				ViewUtils.setLightGrayFilter((ImageView) v, false);
				if (game.getSolitaireGameCtrl().getGameContext().canDraw()) {

					if (game.getSolitaireGameCtrl().getGameContext().getStockSize() != 0) {
						((ImageView) v).setImageResource(ThemeActivity.cardBackResource(game));
					}

					// only act when the touch is released inside the hidden pack
					final int[] location = new int[2];
					// Screen coordinates are used so they can be compared with the event's raw
					// coordinates.
					v.getLocationOnScreen(location);
					final Rect boundingBox =
							new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
					if (game != null && boundingBox.contains((int) event.getRawX(), (int) event.getRawY())) {
						game.drawStock();
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled touch only removes the press feedback.
				ViewUtils.setLightGrayFilter((ImageView) v, false);
				break;

			default:
				break;
		}
		return true;
	}

	/**
	 * True only when a bound game exists and reports a compact layout; without a bound game it is
	 * false.
	 */
	protected final boolean isGameRunning() {
		if (this.gameRef == null) {
			return false;
		} else {
			final GameScreen game = this.gameRef.get();
			return game != null && game.isCompactLayout();
		}
	}
}
