/*
 * Shows two theme lists, table backgrounds and card backs, one visible at a time, and stores the
 * tapped value in the tableBackTheme or cardBackTheme string preference. Building a list fills it
 * from paired title and value string arrays. It then posts a delayed task that highlights the row
 * whose tag equals the stored preference, and selectedTag remembers that row so the next selection
 * can clear it. Static helpers turn the stored theme into drawable or color resource ids, finding
 * drawables by reflected field name with the theme as a suffix. Back navigation sets
 * exitRequested, and later lifecycle calls check it to finish instead of rebuilding the screen.
 */
package com.valtavik.solitaire.theme;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.ActivityTask;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.themes.ThemeCardAdapter;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.Color;
import com.valtavik.solitaire.view.GameScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeActivity extends AbstractSolitaireActivity implements AdapterView.OnItemClickListener {

	/**
	 * Deferred highlight of the row tagged tag in the list viewId. The two list builders post it
	 * 200 ms after setting their adapters.
	 */
	private static final class SelectThemeAction extends ActivityTask<Activity> {

		private int viewId;
		private String tag;

		public SelectThemeAction(ThemeActivity context, int viewId, String tag) {
			super(context);
			this.tag = tag;
			this.viewId = viewId;
		}

		@Override
		protected void runOnActivity(Activity context) {
			((ThemeActivity) context).selectThemeTag(viewId, tag);
		}
	}

	/**
	 * Run from the toolbar reset item. It writes the default table and card themes back into
	 * preferences, then rebuilds whichever list is visible so the highlight follows the new
	 * values.
	 */
	private static final class ResetThemeAction extends ActivityTask<Activity> {

		public ResetThemeAction(ThemeActivity context) {
			super(context);
		}

		@Override
		protected void runOnActivity(Activity context) {
			ThemeActivity activity = ((ThemeActivity) context);
			activity.putStringPref("tableBackTheme", "green");
			activity.putStringPref("cardBackTheme", "red");
			activity.refreshThemeLists();
		}
	}

	/**
	 * Tag of the row last highlighted by selectThemeTag, used to clear that row before marking the
	 * next. A single field serves both lists.
	 */
	private String selectedTag;
	/**
	 * Set only by handleGoBack. Once true, onStart no longer rebuilds the screen and onResume
	 * finishes the activity.
	 */
	private boolean exitRequested;

	@Override
	protected void onStart() {
		super.onStart();
		// After back was pressed, the activity can be restarted or resumed while an interstitial
		// closes, so the whole UI setup is skipped.
		if (!exitRequested) {
			applyOrientationPreference();
			getOrCreateAchievementHelper().attachActivity(this);
			AdsManager.loadInterstitialAds(this);

			dismissDialog();
			setContentView(R.layout.theme);
			CompatUtils.setStatusBarColor(getWindow(), CompatUtils.getColor(this, R.color.AppearanceStatusBarColor));
			// Must follow setContentView, because refreshThemeLists looks up the list views in the
			// inflated layout.
			refreshThemeLists();

			if (AdsManager.hasAds()) {
				// The banner is placed only in portrait or on tablets. loadAds below still runs in
				// every case where hasAds is true.
				if (!DeviceUtils.isLandscape(this) || DeviceUtils.isTablet(this)) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this)));
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT);
					// Each list gets a bottom margin equal to the banner height, converted to
					// pixels, so the banner does not cover its last rows.
					AdsManager.createAds(this, (ViewGroup) findViewById(R.id.ThemeContainer), params);
					((RelativeLayout.LayoutParams) findViewById(R.id.themeCardList).getLayoutParams()).bottomMargin = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));
					((RelativeLayout.LayoutParams) findViewById(R.id.themeTableList).getLayoutParams()).bottomMargin = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));
				}
				AdsManager.loadAds(this);
			}
		}
	}

	/**
	 * With a null screen or activity the theme stays null. cardBackResourceByTheme then looks up
	 * plain "cardback", the same drawable as the default red theme.
	 */
	public static int cardBackResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("cardBackTheme", "red");
		}
		return cardBackResourceByTheme(theme);
	}

	/**
	 * Despite the name, this resolves the card_placeholder_back drawable for the stored table
	 * theme.
	 */
	public static int tableBackResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return placeholderResourceByTheme(theme);
	}

	/**
	 * "green" and null map to the bare name; any other theme is appended as a suffix. For example,
	 * "blue" looks up card_placeholder_back_blue, and if that field is missing drawableIdByName
	 * falls back to card_placeholder_back.
	 */
	private static int placeholderResourceByTheme(String theme) {
		return drawableIdByName("card_placeholder_back", "green".equals(theme) ? null : theme);
	}

	public static int gapsCardPlaceholderResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return gapsCardPlaceholderResourceByTheme(theme);
	}

	private static int gapsCardPlaceholderResourceByTheme(String theme) {
		return drawableIdByName("gaps_card_placeholder_back", "green".equals(theme) ? null : theme);
	}

	/**
	 * Same pattern as the other table-themed getters: read tableBackTheme when a screen and
	 * activity exist, otherwise pass null and get the green drawable.
	 */
	public static int cardBottomLineResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return cardBottomLineResourceByTheme(theme);
	}

	private static int cardBottomLineResourceByTheme(String theme) {
		return drawableIdByName("card_bottom_line", "green".equals(theme) ? null : theme);
	}

	public static int cardRightLineResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return cardRightLineResourceByTheme(theme);
	}

	private static int cardRightLineResourceByTheme(String theme) {
		return drawableIdByName("card_right_line", "green".equals(theme) ? null : theme);
	}

	public static int reloadResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return reloadResourceByTheme(theme);
	}

	private static int reloadResourceByTheme(String theme) {
		return drawableIdByName("reload", "green".equals(theme) ? null : theme);
	}

	public static int reloadFirstResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return reloadFirstResourceByTheme(theme);
	}

	private static int reloadFirstResourceByTheme(String theme) {
		return drawableIdByName("reload_1", "green".equals(theme) ? null : theme);
	}

	public static int reloadSecondResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return reloadSecondResourceByTheme(theme);
	}

	private static int reloadSecondResourceByTheme(String theme) {
		return drawableIdByName("reload_2", "green".equals(theme) ? null : theme);
	}

	public static int endedPackResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return endedPackResourceByTheme(theme);
	}

	private static int endedPackResourceByTheme(String theme) {
		return drawableIdByName("ended_pack", "green".equals(theme) ? null : theme);
	}

	public static int endPanelBackResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return endPanelBackResourceByTheme(theme);
	}

	private static int endPanelBackResourceByTheme(String theme) {
		return drawableIdByName("end_panel_back", "green".equals(theme) ? null : theme);
	}

	public static int selectedEndPanelTabBackResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return selectedEndPanelTabBackResourceByTheme(theme);
	}

	private static int selectedEndPanelTabBackResourceByTheme(String theme) {
		return drawableIdByName("selected_end_panel_tab_back", "green".equals(theme) ? null : theme);
	}

	public static int unselectedEndPanelTabBackResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return unselectedEndPanelTabBackResourceByTheme(theme);
	}

	private static int unselectedEndPanelTabBackResourceByTheme(String theme) {
		return drawableIdByName("unselected_end_panel_tab_back", "green".equals(theme) ? null : theme);
	}

	public static int endPanelScoreTableBackResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return endPanelScoreTableBackResourceByTheme(theme);
	}

	private static int endPanelScoreTableBackResourceByTheme(String theme) {
		return drawableIdByName("end_panel_score_table_back", "green".equals(theme) ? null : theme);
	}

	public static int unselectedPressedEndPanelTabBackResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return unselectedPressedEndPanelTabBackResourceByTheme(theme);
	}

	private static int unselectedPressedEndPanelTabBackResourceByTheme(String theme) {
		return drawableIdByName("unselected_pressed_end_panel_tab_back", "green".equals(theme) ? null : theme);
	}

	/**
	 * suitIndex is passed through Color.getSuitName to form the middle of the name. For a suit
	 * name s and theme "brown", the lookup is final_s_slot_back_brown, then final_s_slot_back.
	 */
	public static int finalSlotBackResource(GameScreen screen, int suitIndex) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return finalSlotBackResourceByTheme(theme, suitIndex);
	}

	private static int finalSlotBackResourceByTheme(String theme, int suitIndex) {
		return drawableIdByName("final_" + Color.getSuitName(suitIndex) + "_slot_back", "green".equals(theme) ? null : theme);
	}

	/**
	 * Unlike the table drawables, the card back treats "red" as the suffix-free default.
	 */
	private static int cardBackResourceByTheme(String theme) {
		return drawableIdByName("cardback", "red".equals(theme) ? null : theme);
	}

	/**
	 * Reads the preference without a null check, so activity must be non-null.
	 */
	public static int tableBackgroundResource(AbstractGameActivity activity) {
		String theme = activity.getStringPref("tableBackTheme", "green");
		return tableBackgroundResourceByTheme(theme);
	}

	private static int tableBackgroundResourceByTheme(String theme) {
		return drawableIdByName("table_background", "green".equals(theme) ? null : theme);
	}

	private static int reloadShuffleGapSelectorResourceByTheme(String theme) {
		return drawableIdByName("reload_shuffle_gap_selector", "green".equals(theme) ? null : theme);
	}

	public static int reloadShuffleGapSelectorResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return reloadShuffleGapSelectorResourceByTheme(theme);
	}

	/**
	 * Only "blue" and "brown" get their own colors; "green", an unknown value or null all give
	 * GreenStatusColor.
	 */
	public static int statusBarColorResource(AbstractGameActivity activity) {
		String theme = activity.getStringPref("tableBackTheme", "green");
		int colorId;
		if ("blue".equals(theme)) {
			colorId = R.color.BlueStatusBarColor;
		} else if ("brown".equals(theme)) {
			colorId = R.color.BrownStatusBarColor;
		} else {
			colorId = R.color.GreenStatusColor;
		}
		return colorId;
	}

	public static int scoreTextColorResource(GameScreen screen) {
		String theme = null;
		if (screen != null && screen.getActivity() != null) {
			theme = screen.getActivity().getStringPref("tableBackTheme", "green");
		}
		return scoreTextColorResourceByTheme(theme);
	}

	private static int scoreTextColorResourceByTheme(String theme) {
		int colorId;
		if ("blue".equals(theme)) {
			colorId = R.color.ScoreTextColorBlue;
		} else if ("brown".equals(theme)) {
			colorId = R.color.ScoreTextColorBrown;
		} else {
			colorId = R.color.ScoreTextColor;
		}
		return colorId;
	}

	/**
	 * GameIdColor is used only when no screen or activity is available. Otherwise the id text
	 * shares the theme's score text color.
	 */
	public static int gameIdColorResource(GameScreen screen) {
		if (screen != null && screen.getActivity() != null) {
			String theme = screen.getActivity().getStringPref("tableBackTheme", "green");
			return scoreTextColorResourceByTheme(theme);
		}
		return R.color.GameIdColor;
	}

	/**
	 * Turns a drawable name into its R.drawable field value by reflection, so a themed variant
	 * exists only if a drawable with that exact name is packaged. Any failure, including a missing
	 * field, is caught and logged.
	 */
	private static int drawableIdByName(String drawableName, String colorValue) {
		// On failure, retry once without the theme suffix before giving up
		do {
			try {
				StringBuilder sb = new StringBuilder(50);
				sb.append(drawableName);
				if (colorValue != null) {
					sb.append("_");
					sb.append(colorValue);
				}
				Field f = R.drawable.class.getField(sb.toString());
				return f.getInt(null);
			} catch (Throwable t) {
				Log.w("GameUtils", "Cannot get reflected drawable as string " + drawableName + " (theme : " + colorValue + ")");
			}
		} while (colorValue != null && (colorValue = null) == null);
		// Reached only when both names fail, for example when neither reload_blue nor reload
		// exists. Callers receive -1.
		return -1;
	}

	/**
	 * Only the visible list is rebuilt. A hidden list is built when handleShowTableCards makes it
	 * visible and calls this again.
	 */
	public final void refreshThemeLists() {
		if (findViewById(R.id.themeTableList).getVisibility() == View.VISIBLE) {
			buildTableThemeList();
		}
		if (findViewById(R.id.themeCardList).getVisibility() == View.VISIBLE) {
			buildCardThemeList();
		}
	}

	/**
	 * Rows are built from titles and values paired by index; extra entries in the longer array are
	 * dropped. Each row map holds the icon id as a decimal string, the title, and the theme value
	 * under "tag".
	 */
	private void buildCardThemeList() {
		String[] titles = getResources().getStringArray(R.array.cardBackTheme);
		String[] values = getResources().getStringArray(R.array.cardBackThemeValues);
		String selected = getStringPref("cardBackTheme", "red");

		List<Map<String, String>> backList = new ArrayList<Map<String, String>>();
		for (int i = 0, l = Math.min(titles.length, values.length); i < l; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("themeBackIcon", Integer.toString(cardBackResourceByTheme(values[i])));
			item.put("themeTitleText", titles[i]);
			item.put("tag", values[i]);
			backList.add(item);
		}

		// Only the icon and title keys are bound to views; "tag" is left out of from.
		final int[] slotIds = new int[] { R.id.themeBackIcon, R.id.themeTitleText };
		final String[] from = new String[] { "themeBackIcon", "themeTitleText" };
		final CardThemeAdapter adapter = new CardThemeAdapter(this, backList, R.layout.theme_card_item, from, slotIds);

		final ListView cardThemList = (ListView) findViewById(R.id.themeCardList);
		cardThemList.setAdapter(adapter);
		cardThemList.setOnItemClickListener(this);
		// Highlighting is deferred rather than done here. If no row carries the tag when the task
		// runs, selectThemeTag does nothing.
		getMainHandler().postDelayed(new SelectThemeAction(this, R.id.themeCardList, selected), 200);
	}

	protected static int cardBackNotAvailableString() {
		return R.string.cardBackNotAvailable;
	}

	/**
	 * A null theme is rejected before the value scan.
	 */
	protected final boolean isValidCardTheme(String theme) {
		return theme != null && isCardThemeValue(theme);
	}

	/**
	 * Reloads the value array from resources on every call and compares each entry by equals.
	 */
	private boolean isCardThemeValue(String themeCode) {
		for (String tag : getResources().getStringArray(R.array.cardBackThemeValues)) {
			if (tag.equals(themeCode)) {
				return true;
			}
		}
		return false;
	}

	private void buildTableThemeList() {
		String[] titles = getResources().getStringArray(R.array.tableBackTheme);
		String[] values = getResources().getStringArray(R.array.tableBackThemeValues);
		String selected = getStringPref("tableBackTheme", "green");

		List<Map<String, String>> backList = new ArrayList<Map<String, String>>();
		for (int i = 0, l = Math.min(titles.length, values.length); i < l; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("themeBackIcon", Integer.toString(tableBackgroundResourceByTheme(values[i])));
			item.put("themeTitleText", titles[i]);
			item.put("tag", values[i]);
			backList.add(item);
		}

		final int[] slotIds = new int[] { R.id.themeBackIcon, R.id.themeTitleText };
		final String[] from = new String[] { "themeBackIcon", "themeTitleText" };
		final TableThemeAdapter adapter = new TableThemeAdapter(this, backList, R.layout.theme_table_item, from, slotIds);

		final ListView tableThemList = (ListView) findViewById(R.id.themeTableList);
		tableThemList.setAdapter(adapter);
		tableThemList.setOnItemClickListener(this);
		getMainHandler().postDelayed(new SelectThemeAction(this, R.id.themeTableList, selected), 200);
	}

	/**
	 * Returns the same string resource as cardBackNotAvailableString.
	 */
	protected static int tableBackNotAvailableString() {
		return R.string.cardBackNotAvailable;
	}

	protected final boolean isValidTableTheme(String theme) {
		return theme != null && isTableThemeValue(theme);
	}

	private boolean isTableThemeValue(String themeCode) {
		for (String tag : getResources().getStringArray(R.array.tableBackThemeValues)) {
			if (tag.equals(themeCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only when the list is visible and a row with this tag is found; otherwise selectedTag
	 * stays as it was. The new row is scrolled to 30 dp below the list top before it is marked
	 * selected.
	 */
	private void selectThemeTag(int listId, String tag) {
		ListView list = (ListView) findViewById(listId);
		if (list != null && list.getVisibility() == View.VISIBLE) {
			final View v = list.findViewWithTag(tag);
			if (v != null) {
				// The previously highlighted row is looked up by its tag and cleared before the
				// new one is marked.
				if (selectedTag != null) {
					((ThemeCardAdapter) list.getAdapter()).applyCardState(list.findViewWithTag(selectedTag), false, false);
				}
				final int selectedPosition = list.getPositionForView(v);
				list.setSelectionFromTop(selectedPosition, ViewUtils.dpToPx(this, 30));
				((ThemeCardAdapter) list.getAdapter()).applyCardState(v, true, false);
				selectedTag = tag;
			}
		}
	}

	/**
	 * Toggles which list is shown and swaps the button image. trick_icon appears while the table
	 * list is visible, and table_icon while the card list is visible.
	 */
	public void handleShowTableCards(View target) {
		View tableList = findViewById(R.id.themeTableList);
		View cardList = findViewById(R.id.themeCardList);
		if (tableList != null) {
			if (tableList.getVisibility() == View.GONE) {
				tableList.setVisibility(View.VISIBLE);
				cardList.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.showTableCards)).setImageResource(R.drawable.trick_icon);
			} else {
				tableList.setVisibility(View.GONE);
				cardList.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.showTableCards)).setImageResource(R.drawable.table_icon);
			}
			// Builds the list that just became visible and posts its highlight.
			refreshThemeLists();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so it follows the same ad-aware exit path as the on-screen back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleGoBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers returning from an interstitial shown by handleGoBack that did not finish the
		// activity itself.
		if (exitRequested) {
			finish();
		}
	}

	/**
	 * Finishes at once when AdsManager.onBackPressed returns true, when no low-priority
	 * interstitial is shown, or when there are no ads. Short-circuiting means the interstitial is
	 * requested only if onBackPressed returned false. Otherwise the activity stays open until
	 * closeAutoInterstitial or onResume finishes it.
	 */
	public void handleGoBack(View target) {
		exitRequested = true;
		if (AdsManager.onBackPressed(this) || !AdsManager.showLowPriorityInterstitialAds(this, "THEME") || !AdsManager.hasAds()) {
			finish();
		}
	}

	@Override
	public void closeAutoInterstitial(View target) {
		super.closeAutoInterstitial(target);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Detaches only when getAchievementHelper(false) returns a helper, pairing with the attach
		// done in onStart.
		if (getAchievementHelper(false) != null) {
			getOrCreateAchievementHelper().detachActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getAchievementHelper(false) != null) {
			getOrCreateAchievementHelper().release(this);
		}
		// Clears the root container view as the activity is destroyed.
		ViewUtils.clearView(findViewById(R.id.ThemeContainer));
	}

	@Override
	protected final void populateMenu(LinearLayout toolbarMenu) {
		// The toolbar holds a single item, which runs ResetThemeAction.
		toolbarMenu.addView(createShareItem(R.string.pref_reset_theme, new ResetThemeAction(this)));
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		String tag = (String) v.getTag();
		int listId = l.getId();
		// The tapped tag must be a value of the list it came from. A tag from the other list, or a
		// click from any other view, is ignored.
		boolean valid = (listId == R.id.themeTableList && isTableThemeValue(tag))
				|| (listId == R.id.themeCardList && isCardThemeValue(tag));
		if (valid) {
			if (l.getId() == R.id.themeCardList) {
				putStringPref("cardBackTheme", tag);
			} else if (l.getId() == R.id.themeTableList) {
				putStringPref("tableBackTheme", tag);
			}
			// The preference is written first, then the row is highlighted and becomes
			// selectedTag.
			selectThemeTag(l.getId(), tag);
		}
	}

}
