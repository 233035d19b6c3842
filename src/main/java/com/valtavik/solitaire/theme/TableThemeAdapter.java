/*
 * Supplies the table-background hooks for ThemeCardAdapter. An entry is disabled when its value is
 * not among the activity's table theme values. It is selected when it equals the stored
 * tableBackTheme preference.
 */
package com.valtavik.solitaire.theme;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.themes.ThemeCardAdapter;

import java.util.List;
import java.util.Map;

public final class TableThemeAdapter extends ThemeCardAdapter {

	public TableThemeAdapter(ThemeActivity context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	protected int getDisabledReasonRes() {
		return ThemeActivity.tableBackNotAvailableString();
	}

	@Override
	protected boolean isCardDisabled(AbstractGameActivity context, String tableBackTheme) {
		return !((ThemeActivity) context).isValidTableTheme(tableBackTheme);
	}

	@Override
	protected boolean isCardSelected(AbstractGameActivity context, String tableBackTheme) {
		ThemeActivity activity = (ThemeActivity) context;
		// A null theme is never selected. The preference is read with "green" as its default, so
		// the green entry matches when nothing has been stored.
		if (tableBackTheme != null && tableBackTheme.equals(activity.getStringPref("tableBackTheme", "green"))) {
			return true;
		} else {
			return false;
		}
	}
}
