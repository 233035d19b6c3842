/*
 * Shows one playing card as an image, face up or face down, and remembers the card both as an
 * object and as its integer code, so the object can be looked up again from the code. The game
 * screen comes from the hosting context when that context is a GameViewProvider, and it is handed
 * to the shared touch listener. On devices without touch input, focus changes swap the background
 * drawable according to the selection state and the card-back preference.
 */
package com.valtavik.solitaire.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.SolitaireCardPackage;

public class CardView extends AppCompatImageView {
	public static float CARD_RATIO = 1.43f;
	public static int CARD_WIDTH = 150;
	public static int CARD_HEIGHT = 135;
	public static int NO_INDEX = -1;
	/**
	 * Cached card, which may be null. It is transient, so getCard can rebuild it from cardIndex.
	 */
	private transient Card card;
	protected boolean touchEnabled;
	private boolean faceUp;
	protected GameScreen controller;
	protected float lastX = 0;
	protected float lastY = 0;
	/**
	 * Code of the displayed card. The value -1, the same as NO_INDEX, means no card.
	 */
	private int cardIndex = -1;

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHapticFeedbackEnabled(false);
		setSoundEffectsEnabled(false);
		// If the context does not provide a game view, controller stays null, and setTouchEnabled
		// then passes null to CardTouchListener.getInstance.
		if (context instanceof GameViewProvider) {
			controller = ((GameViewProvider) context).getGameView();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public final Card getCard() {
		// Lazy lookup by code. After clearCard both fields are reset, so this asks
		// SolitaireCardPackage for id -1.
		if (card == null)
			card = SolitaireCardPackage.getCardById(cardIndex);
		return card;
	}

	public final void setCard(Card newCard, boolean toFace) {
		// A null card is ignored, and the previous card, facing and image stay as they were.
		if (newCard == null)
			return;
		cardIndex = newCard.getCode();
		card = newCard;
		faceUp = toFace;
		// CardDrawableUtils picks the drawable from both the card and the facing, so the same card
		// shows differently face up and face down.
		setImageResource(CardDrawableUtils.getCardDrawable(getContext(), newCard, toFace));
	}

	public final void clearCard() {
		// faceUp is not reset here; it keeps its last value until the next setCard.
		setImageDrawable(null);
		cardIndex = -1;
		card = null;
	}

	public final void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
		// The same shared listener is attached whether enabled is true or false. Only the
		// touchEnabled flag, readable through isTouchEnabled, records the difference.
		setOnTouchListener(CardTouchListener.getInstance(controller));
	}

	public final boolean isTouchEnabled() {
		return touchEnabled;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Focus highlighting applies only to keyboard or D-pad devices. Gaining focus passes clear
		// = false, which draws a focused background.
		if (!DeviceUtils.isTouchDevice(getContext()))
			updateFocusBackground(!gainFocus);
	}

	@Override
	public void clearFocus() {
		super.clearFocus();
		// Unlike onFocusChanged, this resets the background on touch devices too.
		updateFocusBackground(true);
	}

	private void updateFocusBackground(boolean clear) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext().getApplicationContext());
		int lTempType = 1;
		try {
			// The card-back type is stored as a string preference. If the value is missing or
			// cannot be parsed, the type stays 1.
			lTempType = Integer.valueOf(prefs.getString("IHMSelectedCardBack", "1"));
		} catch (NumberFormatException localNumberFormatException) {
		}
		int cardType = lTempType;
		// There are four outcomes: clearing a selected card shows the selected card back for the
		// type; clearing an unselected card removes the background; focusing a selected card shows
		// blue for type 1 and orange for any other type; focusing an unselected card shows the
		// plain focused back.
		if (clear) {
			if (isSelected())
				setBackBackground(cardType);
			else
				CompatUtils.setBackground(this, null);
		} else if (isSelected()) {
			if (cardType == 1)
				setBackgroundResource(R.drawable.selected_focused_blue_card_back);
			else
				setBackgroundResource(R.drawable.selected_focused_orange_card_back);
		} else
			setBackgroundResource(R.drawable.focused_card_back);
	}

	private void setBackBackground(int cardType) {
		// Type 0 removes the background, 1 is blue and 2 is orange. Any other value leaves the
		// current background in place.
		if (cardType == 0)
			CompatUtils.setBackground(this, null);
		else if (cardType == 1)
			setBackgroundResource(R.drawable.selected_blue_card_back);
		else if (cardType == 2)
			setBackgroundResource(R.drawable.selected_orange_card_back);
	}

	@Override
	public String toString() {
		// This reads the field directly rather than calling getCard, so toString never triggers a
		// card lookup.
		if (card != null)
			return card.toString() + " " + super.toString();
		return super.toString();
	}
}
