package com.valtavik.solitaire.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtavik.library.common.LocaleHelper;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.Color;

/**
 * The class that build the card File names.
 */
public final class CardDrawableUtils {


	/**
	 * Each pair is {width, height}. A prefix applies only when both card dimensions are below the
	 * pair.
	 */
	public static int[] veryLowSizeLimits = new int[] {140,201};

	public static int[] lowSizeLimits = new int[] {216,310};

	public static int[] normalSizeLimits = new int[] {432,619};

	/**
	 * Return the Drawable associated with the card.
	 *
	 * @param context that contains all the resources.
	 * @param card you want to have the Drawable from.
	 * @param preferBt true to try the bt variant of the card first.
	 * @return the Drawable.
	 */
	public static int getCardDrawable(Context context, Card card, boolean preferBt) {

		if (preferBt) {
			int btCard = getBtCardDrawable(context, card);
			if (btCard != -1) {
				return btCard;
			}
		}
		if(card == null || card.getFigure() == null){
			return -1;
		}

		int width = context.getResources().getDimensionPixelSize(R.dimen.card_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.card_height);
		StringBuilder cardString = new StringBuilder(20);
		// For example, a 150x190 card is not below 140 in width, but both values are under {216,
		// 310}, so it gets "low_".
		if (width < veryLowSizeLimits[0] && height < veryLowSizeLimits[1])
		{
			cardString.append("vlow_");
		}
		else if (width < lowSizeLimits[0] && height < lowSizeLimits[1]) {
			cardString.append("low_");
		}
		cardString.append("card_");
		cardString.append(Color.getSuitName(card.getSuit()));
		cardString.append("_");
		cardString.append(card.getFigure().getName());
		if (needsEnglishSuffix(card,context)) {
			cardString.append("_en");
		}

		try{
			// The name is resolved by reflection on the static R.drawable fields. A missing name
			// returns -1.
			return R.drawable.class.getField(cardString.toString()).getInt(null);
		} catch (Throwable t){
			Log.e("DrawableUtils","Cannot get field : "+
					cardString.toString()+" from class "+R.class.getName(), t);
			return -1;
		}
	}

	private static int getBtCardDrawable(Context context, Card card)  {

		if(card == null || card.getFigure() == null){
			return -1;
		}

		int width = context.getResources().getDimensionPixelSize(R.dimen.card_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.card_height);
		StringBuilder btCardString = new StringBuilder(20);
		if (width < veryLowSizeLimits[0] && height < veryLowSizeLimits[1])
		{
			btCardString.append("vlow_bt_");
		}
		else if(width < lowSizeLimits[0] && height < lowSizeLimits[1]) {
			btCardString.append("low_bt_");
		}
		btCardString.append("card_");
		btCardString.append(Color.getSuitName(card.getSuit()));
		btCardString.append("_");
		btCardString.append(card.getFigure().getName());
		if (needsEnglishSuffix(card, context)) {
			btCardString.append("_en");
		}
		try{
			// A missing variant is expected, so it is logged at info level without a trace and the
			// caller falls back to the plain drawable.
			return R.drawable.class.getField(btCardString.toString()).getInt(null);
		} catch (Throwable t){
			Log.i("DrawableUtils","Cannot get BT field : "+
					btCardString.toString()+" from class "+R.class.getName());
			return -1;
		}
	}

	/**
	 * For the figures with values 11 to 13 we use different images depending on the locale.
	 * @param card the card we want the picture of
	 * @param context the context
	 * @return true if the localized card suffix must be English
	 */
	private static boolean needsEnglishSuffix(Card card, Context context){
		int figureValue = card.getFigure().getValue();
		// Only figures 11 to 13 have locale-specific images.
		if ((figureValue == 13) ||  (figureValue == 12) || (figureValue == 11))
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			int cardsPreference = 0;
			try {
				cardsPreference = Integer.valueOf(preferences.getString("localizedCards", "0"));
			} catch (NumberFormatException ex){
				//eat it.
			}
			// Preference 2 forces English, and 0 follows the app language. Any other number, such
			// as 1, never adds the suffix, and a non-numeric value counts as 0.
			return (cardsPreference  == 2 || (
					cardsPreference == 0 && "en".equals(LocaleHelper.getLanguage())));
		}
		return false;
	}
}
