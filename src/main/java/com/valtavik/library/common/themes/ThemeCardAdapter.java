/*
 * List adapter for theme cards that binds rows through SimpleAdapter and then styles each card
 * from subclass decisions. getView stores the item's "tag" value on the row and passes the
 * isCardSelected and isCardDisabled results to applyCardState. applyCardState sets the selection,
 * enabled state, background, colors and summary text.
 */
package com.valtavik.library.common.themes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.R;
import com.valtavik.library.view.CompatUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public abstract class ThemeCardAdapter<E extends AbstractGameActivity> extends SimpleAdapter {

	/**
	 * Held weakly; when the activity is gone, rows are still bound but not styled, and
	 * applyCardState does nothing.
	 */
	private WeakReference<E> activityRef;

	public ThemeCardAdapter(E activity, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(activity, data, resource, from, to);
		activityRef = new WeakReference<E>(activity);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup view = (ViewGroup) super.getView(position, convertView, parent);
		
		E activity = activityRef.get();
		if(activity != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> item = (Map<String, String>) getItem(position);
			String themeTag = item.get("tag");

			view.setTag(themeTag);
			
			applyCardState(view, isCardSelected(activity, themeTag), isCardDisabled(activity, themeTag));	
		}
	
		return view;
	}

	

	public final void applyCardState(View viewObj, boolean selected, boolean disabled) {
		E activity = activityRef.get();
		
		if(viewObj == null || activity == null) {
			return;
		}
		
		viewObj.getTag();

		viewObj.setSelected(selected);
		// A selected card is not clickable even when not disabled; only cards that are neither
		// selected nor disabled stay enabled.
		viewObj.setEnabled(!selected && !disabled);

		int summaryColor;
		int summaryText;
		int titleColor;

		// Three states: selected shows the current-choice text in selected colors; disabled shows
		// the subclass's reason string in disabled colors. Otherwise the card shows the
		// click-to-select text with the normal title and summary colors.
		if (selected) {
			summaryText = R.string.currentChoice;
			titleColor = R.color.ThemeCardSelectedTextColor;
			summaryColor = R.color.ThemeCardSelectedTextColor;
			viewObj.setBackgroundResource(R.drawable.theme_card_back_selected);

		} else {
			viewObj.setBackgroundResource(R.drawable.theme_card_back_selector);

			if (disabled) {
				summaryText = getDisabledReasonRes();
				titleColor = R.color.ThemeCardDisabledTextColor;
				summaryColor = R.color.ThemeCardDisabledTextColor;

			} else {
				summaryText = R.string.clickToSelect;
				titleColor = R.color.ThemeCardTextColor;
				summaryColor = R.color.ThemeCardSummaryTextColor;
			}	
		}

		((TextView) viewObj.findViewById(R.id.themeTitleText)).setTextColor(CompatUtils.getColor(viewObj.getContext(), titleColor));

		((TextView) viewObj.findViewById(R.id.themeSummaryText)).setTextColor(CompatUtils.getColor(viewObj.getContext(), summaryColor));
		((TextView) viewObj.findViewById(R.id.themeSummaryText)).setText(summaryText);
	}
	
	protected abstract boolean isCardSelected(E activity, String themeTag);
	protected abstract boolean isCardDisabled(E activity, String themeTag);
	protected abstract int getDisabledReasonRes();
}
