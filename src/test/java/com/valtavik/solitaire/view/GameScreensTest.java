package com.valtavik.solitaire.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.valtavik.solitaire.AppScreens;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.KingSolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.PyramidGameCtrl;
import com.valtavik.solitaire.ctrl.TriPeaksGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.KingSolitaireGameContext;
import com.valtavik.solitaire.model.PyramidGameContext;
import com.valtavik.solitaire.model.TriPeaksGameContext;

/**
 * TriPeaks, Pyramid, Kings and FreeCell played through their screens: launched as the launcher does, dealt
 * through the start dialog, cards and buttons tapped on the default 320dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreensTest {

	/** A finger down and up on the middle of the view, through the window. */
	private static void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** A finger down on the middle of the view, moved by dy pixels and lifted, through the window. */
	private static void drag(Activity activity, View view, int dy) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static int panelBottomMargin(Activity activity) {
		return ((ViewGroup.MarginLayoutParams) ActionPanel.find(activity).getLayoutParams()).bottomMargin;
	}

	/** Opens the action panel with its opener, taps one of its buttons and closes the panel. */
	private static void tapPanelButton(Activity activity, int button) {
		tap(activity, activity.findViewById(R.id.actionPanelOpenButton));
		tap(activity, activity.findViewById(button));
		tap(activity, activity.findViewById(R.id.actionPanelOpenButton));
	}

	private static CardView cardView(View view, Card card) {
		if (view instanceof CardView && ((CardView) view).getCard() == card) {
			return (CardView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CardView found = cardView(((ViewGroup) view).getChildAt(i), card);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void assertWhollyOnScreen(View view) {
		Rect shown = new Rect();
		assertTrue(view.isShown() && view.getGlobalVisibleRect(shown));
		assertEquals(view.getWidth() * view.getHeight(), shown.width() * shown.height());
	}

	private static Card lastCard(List<Card> cards) {
		return cards.get(cards.size() - 1);
	}

	private static boolean nextRank(Card card, Card wasteTop) {
		int gap = Math.abs(card.getRank() - wasteTop.getRank());
		return gap == 1 || gap == 12;
	}

	@Test
	public void triPeaksIsPlayedByTapsOnItsPeaks() throws Exception {
		for (int form = 0; form < 2; form++) {
			SolitaireActivity activity = AppScreens.deal(5, form);
			TriPeaksGameCtrl ctrl = (TriPeaksGameCtrl) activity.getGameView().getSolitaireGameCtrl();
			TriPeaksGameContext game = ctrl.snapshot();
			assertEquals(12 + form, ctrl.getGameRules().getGameType());
			AppScreens.screenshot(activity, "tripeaks-" + form + ".png");
			View grid = activity.findViewById(R.id.grid1Zone);
			ViewGroup waste = (ViewGroup) activity.findViewById(R.id.open_pack);

			// every card the deal leaves free is on screen, whole
			List<Card> free = new ArrayList<Card>();
			for (int row = 0; row < 4 + form; row++) {
				int size = form == 0 ? TriPeaksGameContext.getClassicRowSize(row) : TriPeaksGameContext.getPyramidRowSize(row);
				for (int col = 0; col < size; col++) {
					if (game.isPlayable(row, col)) {
						free.add(game.getCardAt(row, col));
						assertWhollyOnScreen(cardView(grid, game.getCardAt(row, col)));
					}
				}
			}
			assertEquals(form == 0 ? 10 : 7, free.size());

			// a stock tap turns a card onto the waste, Undo puts it back
			Card first = lastCard(game.getVisibleWaste());
			int stock = game.getStockSize();
			tap(activity, activity.findViewById(R.id.hidden_pack));
			assertEquals(stock - 1, game.getStockSize());
			assertSame(lastCard(game.getVisibleWaste()), ((CardView) waste.getChildAt(waste.getChildCount() - 1)).getCard());
			tapPanelButton(activity, R.id.undoActionButton);
			assertEquals(stock, game.getStockSize());
			assertSame(first, ((CardView) waste.getChildAt(waste.getChildCount() - 1)).getCard());

			// the stock turns until a free card is one rank from the waste top
			Card next = null, other = null;
			while (next == null) {
				for (Card card : free) {
					if (nextRank(card, lastCard(game.getVisibleWaste()))) {
						next = card;
					} else {
						other = card;
					}
				}
				if (next == null) {
					tap(activity, activity.findViewById(R.id.hidden_pack));
				}
			}
			Card top = lastCard(game.getVisibleWaste());
			tap(activity, cardView(grid, other));
			assertSame(top, lastCard(game.getVisibleWaste()));
			assertNotNull(cardView(grid, other));

			CardView slot = cardView(grid, next);
			tap(activity, slot);
			assertSame(next, lastCard(game.getVisibleWaste()));
			assertEquals(R.drawable.empty_img, Shadows.shadowOf(slot.getDrawable()).getCreatedFromResId());
			assertSame(next, ((CardView) waste.getChildAt(waste.getChildCount() - 1)).getCard());
		}
	}

	@Test
	public void pyramidHintTintsAFreeCard() throws Exception {
		// a deal whose bottom row holds a King or two cards that make 13
		SolitaireActivity activity;
		Card hinted = null;
		do {
			activity = AppScreens.deal(3, -1);
			PyramidGameContext game = ((PyramidGameCtrl) activity.getGameView().getSolitaireGameCtrl()).snapshot();
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 7; k++) {
					int sum = game.cardAt(6, j).getRank() + (j == k ? 0 : game.cardAt(6, k).getRank());
					if (sum == 13) {
						hinted = game.cardAt(6, j);
					}
				}
			}
		} while (hinted == null);
		CardView card = cardView(activity.findViewById(R.id.gridZone), hinted);
		assertNull(card.getColorFilter());

		tapPanelButton(activity, R.id.helpActionButton);
		AppScreens.screenshot(activity, "pyramid-hint.png");
		assertNotNull(card.getColorFilter());
	}

	@Test
	public void kingsHintTintsAColumnTopForTheFoundation() throws Exception {
		// a deal with a column top that can go to a foundation
		SolitaireActivity activity;
		int column = -1;
		do {
			activity = AppScreens.deal(6, -1);
			KingSolitaireGameContext game = ((KingSolitaireGameCtrl) activity.getGameView().getSolitaireGameCtrl()).snapshot();
			for (int i = 0; i < game.getColumns().size(); i++) {
				CardColumn cards = game.getColumns().get(i);
				if (game.canPlaceOnFoundation(cards.getTopCard())) {
					column = i;
				}
			}
		} while (column == -1);
		ViewGroup visible = KingSolitaireCardColumnView.findInActivity(column, activity).getVisibleContainer();
		CardView top = (CardView) visible.getChildAt(visible.getChildCount() - 1);
		assertNull(top.getColorFilter());

		tapPanelButton(activity, R.id.helpActionButton);
		AppScreens.screenshot(activity, "kings-hint.png");
		assertNotNull(top.getColorFilter());
	}

	@Test
	@Config(qualifiers = "w320dp-h533dp-port-hdpi")
	public void freeCellsClearTheFoundationsOnA480PixelPhone() throws Exception {
		SolitaireActivity activity = AppScreens.deal(2, -1);
		AppScreens.screenshot(activity, "freecell-hdpi.png");
		Rect spade = new Rect();
		Rect firstCell = new Rect();
		activity.findViewById(R.id.spadeSlot).getGlobalVisibleRect(spade);
		activity.findViewById(R.id.tempSlot1).getGlobalVisibleRect(firstCell);
		assertTrue(spade.right + " > " + firstCell.left, spade.right <= firstCell.left);
		assertWhollyOnScreen(activity.findViewById(R.id.tempSlot4));
	}

	@Test
	public void actionPanelFollowsTheSwipeDirectionOnly() throws Exception {
		SolitaireActivity activity = AppScreens.deal(0, -1);
		View opener = activity.findViewById(R.id.actionPanelOpenButton);
		int collapsed = panelBottomMargin(activity);
		assertTrue(collapsed < 0);
		drag(activity, opener, 200);
		assertEquals("a swipe down leaves the closed panel closed", collapsed, panelBottomMargin(activity));
		drag(activity, opener, -200);
		assertEquals(0, panelBottomMargin(activity));
		drag(activity, opener, -200);
		assertEquals("a swipe up leaves the open panel open", 0, panelBottomMargin(activity));
		drag(activity, opener, 200);
		assertEquals(collapsed, panelBottomMargin(activity));
	}

	@Test
	public void aColumnRedrawnEmptyTakesADrop() throws Exception {
		// Klondike's second column starts with one face-down card under a face-up one
		SolitaireActivity activity = AppScreens.deal(0, -1);
		CardColumn column = activity.getGameView().getSolitaireGameCtrl().getGameContext().getColumns().get(1);
		assertEquals(1, column.getHiddenCards().size());
		column.getHiddenCards().clear();
		column.getVisibleCards().clear();
		CardColumnView view = CardColumnView.findColumn(1, activity);
		view.refresh();
		ShadowLooper.idleMainLooper();
		assertEquals(1, CardColumnView.findDropColumn(view.findViewById(R.id.cardPlaceholder), 7, activity));
	}
}
