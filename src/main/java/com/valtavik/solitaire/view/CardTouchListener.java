package com.valtavik.solitaire.view;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.util.SolitaireIoUtils;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The cards listener.
 * 
 */
public final class CardTouchListener implements View.OnTouchListener, Animation.AnimationListener {

	/** The layout params of the dragged view before the drag. */
	private ViewGroup.LayoutParams originalLayoutParams;

	/** The parent of the dragged view before the drag. */
	private ViewGroup originParent = null;

	/** The instance of card listener. */
	private static CardTouchListener instance;

	/** The click delta. */
	private int clickDelta;

	/** The down x. */
	private int downX;

	/** The down y. */
	private int downY;

	/** The presenter. */
	private WeakReference<GameScreen> presenterRef;

	/** The delta x. */
	private int deltaX;

	/** The delta y. */
	private int deltaY;

	/** The lay out position. */
	private int[] originalPosition;

	/** Must we show the zoom zone ? */
	private boolean shouldZoom;

	private View draggedView;
	private List<View> draggedViews;

	private boolean animating;

	private long animationDuration;

	/**
	 * Gets the single instance of CardTouchListeners.
	 * 
	 * @return CardTouchListeners
	 */
	public final static CardTouchListener getInstance(GameScreen presenter) {
		// The presenter is only used when the single instance is first created. Later calls return
		// the existing listener and ignore the argument until clearInstance() runs.
		if (instance == null) {
			instance = new CardTouchListener(presenter);
		}
		return instance;
	}

	private CardTouchListener(GameScreen presenter) {
		presenterRef = new WeakReference<GameScreen>(presenter);
		// Read once per instance, so a change to the "shouldZoom" preference only applies after
		// clearInstance().
		shouldZoom = !DeviceUtils.isLargeScreen(presenter.getActivity())
				&& presenter.getActivity().getBooleanPref("shouldZoom", true);
	}

	/**
	 * Clear instance.
	 */
	public static void clearInstance() {
		instance = null;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// While the return animation runs, every touch is consumed so a new drag cannot start on a
		// card that is still being restored.
		if (animating) {
			// do not touchEvent anything if animation of cards is running
			return true;
		}
		GameScreen presenter = presenterRef.get();
		if (presenter != null && !presenter.isInteractive()) {
			// do not touchEvent anything if the carpet is not interactive
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// snapshot the view position
			ZoomZone zoneZ = ZoomZone.findZoomZone(presenter.getActivity());

			if (zoneZ != null && shouldZoom && view instanceof CardView) {
				// This time stamp ties the delayed ZoomTask to this touch. A later touch stamps a
				// newer time, so a stale task is ignored by showIfCurrent.
				long time = System.currentTimeMillis();
				zoneZ.showCard((CardView) view, time);
				presenter.getActivity().getMainHandler().postDelayed(new ZoomTask(presenter, time),
						ZoomZone.animationDuration);
			}

			// Raw screen coordinates are used because the card moves into the MoveZone during the
			// drag, and view-relative coordinates would shift with it.
			downX = (int) event.getRawX();
			deltaX = 0;
			downY = (int) event.getRawY();
			deltaY = 0;

			if (view instanceof CardView && ((CardView) view).isTouchEnabled()) {
				CardView card = (CardView) view;
				// Add a light filter
				ViewUtils.setLightGrayFilter(card, true);

				// A second touch while a card is still held returns that card at once instead of
				// starting another drag.
				if (draggedView != null) {
					// if the user clicked two times on the screen, a card is already dragged, so we just release it
					returnDraggedCard(true);
				} else {
					presenter = presenterRef.get();
					if (presenter != null && view.getParent() != null) {
						draggedView = view;
						originParent = (ViewGroup) view.getParent();
						originalLayoutParams = view.getLayoutParams();
						MoveZone zone = MoveZone.findIn(presenter.getActivity());

						// The location must be read before removeView detaches the card from the
						// carpet.
						originalPosition = ViewUtils.getLocationInCarpet(view);
						if (originParent.getParent() instanceof CardColumnView) {
							// Dragging from a column takes this card and those after it. For other
							// zones draggedViews stays null and only the single card moves.
							draggedViews = ((CardColumnView) originParent.getParent()).getCardsFrom(view);
						}
						originParent.removeView(view);

						// The MoveZone is placed exactly where the card was, so it does not jump
						// when it is reparented.
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) zone.getLayoutParams();
						// set the drag cardZone at the position of the card it contains
						params.leftMargin = originalPosition[0];
						params.topMargin = originalPosition[1];
						zone.setLayoutParams(params);
						// add the card to the drag zone
						if (draggedViews != null) {
							zone.showCards(draggedViews, this);
						} else {
							zone.showCard(view, this);
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// get the drag cardZone with the selected card from this view
			ZoomZone zoneZ2 = ZoomZone.findZoomZone(presenter.getActivity());
			// if the finger moves more than 20 px in some direction, remove the zone,

			if (zoneZ2 != null && (Math.abs(event.getRawX() - downX) > 20 || Math.abs(event.getRawY() - downY) > 20)) {
				zoneZ2.removeAllViews();
			}

			if (draggedView == null) {
				// no card is being dragged, nothing to do
				return true;
			}

			// sometimes the drag zone has not yet been created

			if (view instanceof CardView && ((CardView) view).isTouchEnabled()) {
				CardView dragCard = (CardView) view;
				// If the card has not reached the MoveZone yet, the zone is reset and this move is
				// consumed.
				if (view.getParent() == null || !(view.getParent() instanceof MoveZone)) {
					if (presenter != null) {
						MoveZone mZ = MoveZone.findIn(presenter.getActivity());
						mZ.reset();
					}
					return true;
				}
				// get the layout params of the drag zone, to be able to move it
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((ViewGroup) view.getParent())
						.getLayoutParams();

				// Deltas are measured from the down point, not the last move, so each margin is
				// the original position plus the delta. For example, original left 120, down at x
				// 300 and now at x 340 gives leftMargin 160.
				deltaX = (int) event.getRawX() - downX;
				deltaY = (int) event.getRawY() - downY;

				// The highlight clears only when both axes moved at least 5 px, so a purely
				// horizontal drag keeps it.
				if (dragCard != null && Math.abs(deltaX) >= 5 && Math.abs(deltaY) >= 5) {
					ViewUtils.setLightGrayFilter(dragCard, false);
				}
				// move it

				params.leftMargin = originalPosition[0] + deltaX;
				params.topMargin = originalPosition[1] + deltaY;
				((ViewGroup) view.getParent()).setLayoutParams(params);
			}

			break;
		case MotionEvent.ACTION_UP:
			// release zoom zone
			ZoomZone zoneZ3 = ZoomZone.findZoomZone(presenter.getActivity());
			if (zoneZ3 != null) {
				zoneZ3.removeAllViews();
			}

			if (view instanceof CardView && ((CardView) view).isTouchEnabled()){
				CardView dragCard = (CardView) view;
				// Remove a light filter
				ViewUtils.setLightGrayFilter(dragCard, false);
			}

			// determine if user made a stock touch event. (single tap)

			if (clickDelta == 0) {
				// Read lazily once and cached for the life of this instance.
				clickDelta = view.getContext().getResources().getDimensionPixelSize(R.dimen.single_click_delta);
			}
			if (presenter != null && ((CardView) view).isTouchEnabled()) {
				// auto move/drop stuff
				if (Math.abs(deltaX) >= clickDelta || Math.abs(deltaY) >= clickDelta) {
					if (presenter.tryAutoMove()) {
						return true;
					}
				}
				if (Math.abs(deltaX) < clickDelta && Math.abs(deltaY) < clickDelta) {
					if (presenter.tryDropCard(view, originParent)) {
						return true;
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Shows the zoom zone if the touch it was started for is still current.
	 */
	private static final class ZoomTask implements Runnable {

		/** The presenter. */
		private WeakReference<GameScreen> presenterRef;

		/** The time. */
		private long startTime;

		/**
		 * Instantiates a new zoom task.
		 * 
		 * @param presenter
		 *            the presenter
		 * @param time
		 *            the time
		 */
		public ZoomTask(GameScreen presenter, long time) {
			// A weak reference keeps a pending handler post from holding the screen alive.
			presenterRef = new WeakReference<GameScreen>(presenter);
			startTime = time;
		}

		@Override
		public final void run() {
			GameScreen presenter = presenterRef.get();

			if (presenter != null) {
				ZoomZone zoneZ = ZoomZone.findZoomZone(presenter.getActivity());
				if (zoneZ != null) {
					zoneZ.showIfCurrent(startTime);
				}
			}
		}
	}

	/**
	 * Reset/clear all card, zone and listener associated stuff that could cause troubles during drag/drop
	 */
	protected final void resetDragState() {
		// animating is cleared here too, so a reset leaves the listener ready for touches.
		draggedView = null;
		originalLayoutParams = null;
		originParent = null;
		draggedViews = null;
		animating = false;
	}

	private long getAnimationDuration() {
		// Computed on first use and cached. A value of 0 or less triggers recomputation.
		if (animationDuration <= 0) {
			animationDuration = computeDefaultDuration();
		}
		return animationDuration;
	}

	private static int computeDefaultDuration() {
		int duration = 0;
		try {
			double maxCpuFreq = SolitaireIoUtils.getMaxCpuFreq();
			// -1 means the frequency is unavailable.
			if (maxCpuFreq != -1) {
				maxCpuFreq /= 100.0d;
				// For example, 20000 gives 200, then 100*ln(200) - 200 - 190 ≈ 139.8, times 1.1
				// gives 153. The 60 floor makes the result at least 66.
				duration = (int) (Math
						.max(60.0f, (float) (100 * Math.log(maxCpuFreq)) - (int) maxCpuFreq - 190.0f) * 1.1f);
			} else {
				duration = Build.VERSION.SDK_INT >= 19 ? 60 : 100;
			}

		} catch (Exception e) {
			Log.e("CardViewListener","Cannot get default animation", e);
			duration = Build.VERSION.SDK_INT >= 19 ? 60 : 100;
		}
		return duration;
	}

	/**
	 * If the user cannot place the card or want to get it back, we need to return the card to its original position.
	 * 
	 * @param immediate
	 *            true to bypass the animation
	 */
	protected final void returnDraggedCard(boolean immediate) {
		// Ignored while animating, so an animated return cannot be restored twice.
		if (draggedView != null && !animating) {
			if (draggedView instanceof CardView){
				ViewUtils.setLightGrayFilter((CardView) draggedView, false);
			}
			if (immediate) {
				restoreDraggedCard();
			} else if (originParent != null) {
				Activity activity = null;
				GameScreen presenter = presenterRef.get();
				if (presenter != null) {
					activity = presenter.getActivity();
				} else if (draggedView.getContext() instanceof Activity) {
					activity = (Activity) draggedView.getContext();
				}
				MoveZone zone = MoveZone.findIn(activity);
				int[] newPosition = ViewUtils.getLocationInCarpet(zone);
				float deltaX = (originalPosition[0] - newPosition[0]);
				float deltaY = (originalPosition[1] - newPosition[1]);
				// animate the view back to its original position
				TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, deltaX / zone.getWidth(),
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
						deltaY / zone.getHeight());
				anim.setDuration(getAnimationDuration());
				// onAnimationStart sets animating, and onAnimationEnd puts the card back.
				anim.setAnimationListener(this);
				zone.startAnimation(anim);
			}
		}

	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		animating = false;
		restoreDraggedCard();
	}

	/** To remove the dragged card. */
	private void restoreDraggedCard() {
		if (draggedView != null && originParent != null) {
			Activity activity = null;
			GameScreen presenter = presenterRef.get();
			if (presenter != null) {
				activity = presenter.getActivity();
			} else if (draggedView.getContext() instanceof Activity) {
				activity = (Activity) draggedView.getContext();
			}

			MoveZone zone = MoveZone.findIn(activity);

			// Stacked cards are only removed from the move zone. The column is refreshed rather
			// than each view being re-added.
			if (draggedViews != null) {
				for (View card : draggedViews) {
					if (activity != null) {
						zone.removeView(card);
					} else {
						((ViewGroup) card.getParent()).removeView(card);
					}
				}
				((CardColumnView) originParent.getParent()).refresh();
				draggedViews.clear();
				((ViewGroup) originParent.getParent()).invalidate();
			} else if (draggedView != null) {
				if (activity != null && zone != null) {
					zone.removeView(draggedView);
				} else {
					((ViewGroup) draggedView.getParent()).removeView(draggedView);
				}

				// Appended to the end of the original parent with the layout params saved at touch
				// down.
				originParent.addView(draggedView, originalLayoutParams);
				originParent.invalidate();
			}
		}
		// Runs even when nothing was restored, so stale drag state never survives.
		resetDragState();
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		animating = true;
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Gets the type of the zone the dragged card comes from.
	 * 
	 * @return the zone type, 0 if unknown
	 */
	public final int getZoneType() {
		if (originParent == null) {
			return 0;
		}

		// The first match wins. The codes are 1 pack, 5 stock, 3 final slots, 2 column, 4 temp
		// slots and 0 for none.
		if (ViewUtils.isViewInsideCarpet(originParent, PackZoneView.packZoneId)) {
			return 1;
		}
		if (ViewUtils.isViewInsideCarpet(originParent, CanfieldStockZoneView.STOCK_PILE_ID)) {
			return 5;
		}
		if (ViewUtils.isViewInsideCarpet(originParent, FinalSlotsZone.SLOTS_ZONE_ID)) {
			return 3;
		}
		if (ViewUtils.isViewInsideCarpet(originParent, R.id.columnZone)) {
			return 2;
		}
		if (ViewUtils.isViewInsideCarpet(originParent, TempSlotsZone.tempSlotsId)) {
			return 4;
		}
		return 0;
	}

	/**
	 * Gets the column from index.
	 * 
	 * @return the column from index
	 */
	public final int getColumnIndex() {
		if (originParent != null) {
			return CardColumnView.findColumnIndex(originParent);
		}
		// -1 when no drag has recorded an origin.
		return -1;
	}
}
