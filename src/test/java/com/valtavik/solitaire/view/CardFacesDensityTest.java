package com.valtavik.solitaire.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
		Activity activity = AppScreens.launch().get();
		activity.findViewById(R.id.StartButton).performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.startButton).performClick();
		ShadowLooper.idleMainLooper();

		List<CardView> cards = new ArrayList<CardView>();
		collectCardViews(activity.findViewById(R.id.CarpetView), cards);
		assertEquals(7, cards.size());
		for (CardView card : cards) {
			assertNotNull(card.getCard());
			assertTrue(CardDrawableUtils.getCardDrawable(activity, card.getCard(), false) != -1);
			assertNotNull("face of " + card.getCard(), card.getDrawable());
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target", "card-faces-xxxhdpi.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
