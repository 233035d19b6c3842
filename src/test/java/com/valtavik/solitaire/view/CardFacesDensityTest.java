package com.valtavik.solitaire.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.valtavik.solitaire.AppScreens;
import com.valtavik.solitaire.base.R;

/**
 * At xxxhdpi the cards are big enough in pixels for the "low_" face names; a dealt game still shows
 * its face-up cards with a face (screenshot: target/card-faces-xxxhdpi.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxxhdpi")
public class CardFacesDensityTest {

	private static void collectCardViews(View view, List<CardView> out) {
		if (view instanceof CardView && view.isShown()) {
			out.add((CardView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectCardViews(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@Test
	public void aDealtGameShowsItsFaceUpCardsWithAFace() throws Exception {
		Activity activity = AppScreens.deal(0, -1); // Klondike

		List<CardView> cards = new ArrayList<CardView>();
		collectCardViews(activity.findViewById(R.id.CarpetView), cards);
		assertEquals(7, cards.size());
		for (CardView card : cards) {
			assertNotNull(card.getCard());
			assertTrue(CardDrawableUtils.getCardDrawable(activity, card.getCard(), false) != -1);
			assertNotNull("face of " + card.getCard(), card.getDrawable());
		}

		AppScreens.screenshot(activity, "card-faces-xxxhdpi.png");
	}
}
