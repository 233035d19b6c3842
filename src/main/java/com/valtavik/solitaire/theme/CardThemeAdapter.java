/*
 * Supplies the card-back hooks for ThemeCardAdapter. An entry is disabled when its value is not
 * among the activity's card-back theme values. It is selected when it equals the stored
 * cardBackTheme preference.
 */
package com.valtavik.solitaire.theme;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.themes.ThemeCardAdapter;

import java.util.List;
import java.util.Map;

public final class CardThemeAdapter extends ThemeCardAdapter {

	public CardThemeAdapter(ThemeActivity context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	protected int getDisabledReasonRes() {
		return ThemeActivity.cardBackNotAvailableString();
	}

	@Override
	protected boolean isCardDisabled(AbstractGameActivity context, String cardBackTheme) {
		return !((ThemeActivity) context).isValidCardTheme(cardBackTheme);
	}

	@Override
	protected boolean isCardSelected(AbstractGameActivity context, String cardBackTheme) {
		ThemeActivity activity = (ThemeActivity) context;
		// A null theme is never selected. The preference is read with "red" as its default, so the
		// red entry matches when nothing has been stored.
		if (cardBackTheme != null && cardBackTheme.equals(activity.getStringPref("cardBackTheme", "red"))) {
			return true;
		} else {
			return false;
		}
	}
}
