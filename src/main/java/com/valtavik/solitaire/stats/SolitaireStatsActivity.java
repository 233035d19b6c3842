/*
 * Shows the player's Solitaire statistics for the game type and time period picked in two
 * spinners, and offers reset, delete, import, export and Dropbox sync of the stats database. Each
 * selection is saved to preferences and passed to StatsLoadTask, which checks it against the
 * request keys kept in statsCache, runs the database queries on the application executor, and
 * merges the results into that cache on the UI thread. StatsViewFillTask then reads the cache and
 * writes every label, so a layout rebuilt by onStart can be filled again without querying. Once
 * handleGoBack sets leaving, onStart and onResume stop rebuilding the screen and the activity only
 * waits to finish.
 */
package com.valtavik.solitaire.stats;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.library.common.ActivityTask;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.TaskExecutor;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.dropbox.DropboxFragment;
import com.valtavik.library.common.dropbox.DropboxHost;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.dropbox.DropboxSyncHelper;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.stats.dialogs.ExportStatsDialog;
import com.valtavik.solitaire.stats.dialogs.ImportStatsDialog;
import com.valtavik.solitaire.stats.dialogs.ResetGameStatsDialog;
import com.valtavik.solitaire.stats.dialogs.ResetStatsDialog;
import com.valtavik.solitaire.util.ReportUtils;
import com.valtavik.solitaire.util.SolitaireIoUtils;
import com.valtavik.solitaire.view.IngameScoreView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;

/*
 * Activity for handling Solitaire Stats
 */
@SuppressLint("DefaultLocale")
public class SolitaireStatsActivity extends AbstractSolitaireActivity implements
		AdapterView.OnItemSelectedListener, DropboxHost {
	/**
	 * Set by handleGoBack and never cleared on this instance; it makes onStart skip building the
	 * layout and onResume finish at once, for example after an interstitial ad shown on the way
	 * out is closed.
	 */
	private boolean leaving;
	/**
	 * Spinner position of the current type and period code of the current request; -1 means
	 * nothing has been requested since the last onPause.
	 */
	private int selectedType = -1;
	private long selectedPeriod = -1;

	private Spinner typeSpinner;
	private Spinner periodSpinner;
	
	/**
	 * Shared result store of the load and fill tasks, keyed by number: 1002, 997 and 998 hold the
	 * type, period and start time of the latest request, and 1 to 61 hold query results. It stays
	 * null until the first StatsLoadTask.onPreExecute, and is only read or written from UI-thread
	 * callbacks.
	 */
	SparseArray<Object> statsCache;

	/**
	 * Builds a fresh layout on every visible start, which is why the fill task must run again even
	 * when the cached numbers are still valid.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!leaving) {
			applyOrientationPreference();
			setContentView(R.layout.stats);
			AdsManager.loadInterstitialAds(this);
			dismissDialog();

			// The bottom banner is skipped only for tablets held in portrait; in every case with
			// ads, loadAds is still called.
			if (AdsManager.hasAds()) {
				// show Ads at the bottom, except for tablets in portrait mode
				if (!DeviceUtils.isTablet(this) || DeviceUtils.isLandscape(this)) {
					RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// -1 is the value of RelativeLayout.TRUE, so both rules are switched on.
					adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
					adsParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					AdsManager.createAds(this, (ViewGroup) findViewById(R.id.statsView), adsParams);
					
					// update bottom margin
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) findViewById(R.id.statsScrollContainer).getLayoutParams();
					// Pushes the scrolling stats up by the ad height, converted from dp to pixels,
					// so the banner does not cover the last rows.
					layout.bottomMargin = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));
				}
				AdsManager.loadAds(this);
			}
			typeSpinner = (Spinner) findViewById(R.id.statChoice);
			periodSpinner = (Spinner) findViewById(R.id.statPeriodChoice);
		}
	}

	/**
	 * Back is always consumed here; whether the ads manager reacted to it is only logged, and
	 * handleGoBack decides whether the activity ends now or after an interstitial.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (AdsManager.onBackPressed(this)) {
				Log.i("AdsBelote", "Back pressed on Ads");
			}
			handleGoBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes a View so a layout click can call it; the back key passes null. The flag is set first
	 * so that, if an ad is shown, the return to this activity ends in onResume instead of a
	 * rebuilt screen.
	 */
	public void handleGoBack(View v) {
		leaving = true;
		int deviceDays = AppUtils.getDaysSinceInstall(this);
		// The low-priority interstitial is tried only when more than 10 days have passed since
		// install; for example on day 5 loaded is false and the activity finishes at once.
		boolean loaded = deviceDays > 10 && AdsManager.showLowPriorityInterstitialAds(this, STATS_NAME);
		if (!loaded || !AdsManager.hasAds()) {
			finish();
		}
	}

	/**
	 * Formats without thousands grouping and with at most maxDigitToDisplay fraction digits,
	 * trailing zeros dropped, using the default locale's symbols: 12345.678 with 1 digit gives
	 * "12345.7" and 35.0 with 2 digits gives "35".
	 */
	static protected String formatNumber(double number, int maxDigitToDisplay) {
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMaximumFractionDigits(maxDigitToDisplay);
		return decimalFormat.format(number);
	}

	/**
	 * Both spinners report here and are told apart by view id; each branch keeps the other
	 * spinner's last value, taken from selectedType or selectedPeriod.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		final int parentId = parent.getId();
		if (parentId == R.id.statPeriodChoice) {
			// this is called when period spinner is modified
			long date = -1;
			// Positions 1, 2 and 3 become the period codes of the same value; position 0 or any
			// other keeps -1, which periodStart turns into no lower bound.
			switch(pos) {
			case 3:
				date = 3;
				break;
			case 2:
				date = 2;
				break;
			case 1:
				date = 1;
				break;
			}
			
			loadStats(selectedType, date);
		} else if (parentId == R.id.statChoice) {
			// this is called when type spinner is modified
			loadStats(pos, selectedPeriod);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}

	/**
	 * Clears the current selection while the activity is not in front; onResume sets both values
	 * again through loadStats.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		selectedType = -1;
		selectedPeriod = -1;
	}

	/**
	 * Restores the saved type and period, fills both spinners and starts the first load.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The user already chose to leave, so the screen is not rebuilt and the activity ends
		// here.
		if (leaving) {
			// return directly to parent activity
			finish();
			return;
		}

		final int type = getIntPref("statsType_");
		final long period = getLongPref("statsTime_");
		// Only the codes 1 to 3 have a spinner row of their own; any other stored period selects
		// row 0.
		final int periodStart;
		if (period == 1) {
			periodStart = 1;
		} else if (period == 2) {
			periodStart = 2;
		} else if (period == 3) {
			periodStart = 3;
		} else {
			periodStart = 0;
		}
		
		// Adapters are made again on each resume because onStart replaced the layout and its
		// spinners.
		ArrayAdapter<CharSequence> statsType = ArrayAdapter.createFromResource(this.getApplicationContext(),
				R.array.statsType, R.layout.spinner_white_style);
		statsType.setDropDownViewResource(R.layout.spinner_dropdown_white_item);
		typeSpinner.setAdapter(statsType);
		typeSpinner.setSelection(type);
		ArrayAdapter<CharSequence> statsPeriod = ArrayAdapter.createFromResource(this.getApplicationContext(),
				R.array.statsPeriods, R.layout.spinner_white_style);
		statsPeriod.setDropDownViewResource(R.layout.spinner_dropdown_white_item);
		periodSpinner.setAdapter(statsPeriod);
		periodSpinner.setSelection(periodStart);
		// Loads with the raw stored period, not with periodStart, so a value outside 1 to 3 still
		// reaches periodStart, which turns it into -1.
		loadStats(type, period);
		// Listeners are attached last, so the setSelection calls above run while no listener is
		// set.
		periodSpinner.setOnItemSelectedListener(this);
		typeSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Records the selection in fields and preferences, turns the period code into a start time,
	 * and hands all of it to a new StatsLoadTask.
	 */
	private void loadStats(final int type, final long period) {
		final long periodStart = periodStart(period);
		
		selectedType = type;
		selectedPeriod = period;
		// Saved before the task starts so a later onResume restores this choice even if the load
		// fails; apply writes in the background.
		SharedPreferences.Editor edit = getPreferences().edit();
		edit.putInt("statsType_", selectedType);
		edit.putLong("statsTime_", period);
		edit.apply();
		
		// If the executor refuses the task, the failure is only logged; the screen keeps whatever
		// it showed before.
		try {
			// try to execute async
			TaskExecutor.executeOnExecutor(
					getSolitaireApplication().getExecutor(),
					new StatsLoadTask(this, selectedType, period, periodStart));
		} catch (Exception e) {
			// cannot execute task async
			Log.e("SolitaireStats", "Cannot execute stats get db async data");
			AppUtils.logException(new Exception("[SILENT] Cannot execute async get data: " + e.getMessage(), e));
		}
	}

	/**
	 * Period 1 is today's midnight, period 2 is seven days back, and period 3 is one month back.
	 * Any other code returns -1, meaning no lower bound.
	 */
	private static long periodStart(final long period) {
		// Results are epoch milliseconds from the default-zone calendar. For codes 2 and 3 the
		// value moves with the clock, so two requests for the same period made at different
		// moments carry different start times and the cache check treats them as different.
		final Calendar now = Calendar.getInstance();
		if (period == 1) {
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			return now.getTime().getTime();
		} else if (period == 2) {
			final Calendar before = Calendar.getInstance();
			before.add(Calendar.DATE, -7);
			return before.getTime().getTime();
		} else if (period == 3) {
			final Calendar before = Calendar.getInstance();
			before.add(Calendar.MONTH, -1);
			return before.getTime().getTime();
		} else {
			return -1;
		}
	}

	/**
	 * Detaches listeners and adapters from both spinners and drops the references before clearing
	 * the root stats view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		typeSpinner.setOnItemSelectedListener(null);
		typeSpinner.setAdapter(null);
		periodSpinner.setOnItemSelectedListener(null);
		periodSpinner.setAdapter(null);
		periodSpinner = null;
		typeSpinner = null;
		
		ViewUtils.clearView(findViewById(R.id.statsView));
	}

	/**
	 * Runs one stats request: onPreExecute on the UI thread checks the request against the cache
	 * keys and records it, the queries run on the executor, and onPostExecute publishes the
	 * results only if this request is still the latest.
	 */
	private static final class StatsLoadTask extends AsyncTask<Object, Void, Integer> {
		/**
		 * Starts true so that a task whose activity is already gone in onPreExecute is not
		 * mistaken for a cache hit.
		 */
		private boolean reloadNeeded = true;
		/**
		 * Results built off the UI thread; null when nothing was queried.
		 */
		private SparseArray<Object> loaded;
		/**
		 * Held weakly so a running query does not keep a closed activity alive; each step checks
		 * for null.
		 */
		private WeakReference<SolitaireStatsActivity> activityRef;
		private int statsType;
		private long period;
		private long since;

		StatsLoadTask(final SolitaireStatsActivity activity, final int statsType, final long period, final long since) {
			activityRef = new WeakReference<SolitaireStatsActivity>(activity);
			this.statsType = statsType;
			this.period = period;
			this.since = since;
		}
		
		@Override
		protected final void onPreExecute() {
			// Compares this request's type, period and start time with the keys in the cache; any
			// missing or different key forces a reload.
			final SolitaireStatsActivity activity = activityRef.get();
			if (activity != null) {
				// load cache data
				SparseArray<Object> cache = activity.statsCache;
				if (cache != null) {
					final Integer stype = (Integer) cache.get(1002);
					final Long speriod = (Long) cache.get(997);
					final Long ssince = (Long) cache.get(998);
					reloadNeeded = stype == null || statsType != stype || speriod == null || period != speriod || ssince == null || since != ssince;
					
				} else {
					// The first request of this activity creates the cache, so it always loads
					// from the database.
					activity.statsCache = cache = new SparseArray<Object>(60);
					reloadNeeded = true;
				}
				// The new request is written before the load finishes, so an older task still in
				// flight sees different keys in onPostExecute and discards its result. Example:
				// picking type 2 then type 3 quickly leaves 1002 at 3, and the type 2 results are
				// never merged.
				cache.put(1002, statsType);
				cache.put(997, period);
				cache.put(998, since);
				
				// No dialog is shown on a cache hit; the fill task hides the dialog in either
				// case.
				if (reloadNeeded) {
					activity.showWaitingDialog(R.string.waitStats);
				}
			}
		}

		/**
		 * Runs on the application executor given to TaskExecutor in loadStats.
		 */
		@Override
		protected final Integer doInBackground(Object... args) {
			// get stats data from database and store into cache
			return loadStatsData();
		}

		/**
		 * Returns -1 when the activity is gone, 0 on success or on a cache hit, and -2 when any
		 * query throws. The two early returns come before the try, so the helper is not closed on
		 * those paths.
		 */
		private Integer loadStatsData() {
			final SolitaireStatsActivity activity = activityRef.get();
			if (activity == null) {
				// onPostExecute then does nothing.
				return -1;
			}
			if (!reloadNeeded) {
				// The cache is still valid: 0 makes onPostExecute fill the views from it, since
				// onStart set a fresh layout.
				return 0;
			}
			// Results go into a new local map, not activity.statsCache, so this thread never
			// writes the shared cache; onPostExecute merges them on the UI thread.
			final GameStats statsHelper = activity.getStatsHelper();
			Long value;
			try {
				SparseArray<Object> cache = new SparseArray<Object>(60);
				if (reloadNeeded) {
					// Spinner position 0 becomes -1 for the stats helper and every later position
					// moves down by one, so position 3 queries type 2.
					final int type = statsType == 0 ? -1 : statsType - 1;
					final long since = this.since;
					
					// The same eight figures are stored three times at keys 1 to 8, 11 to 18 and
					// 21 to 28, with null, FALSE and TRUE as the last argument; the fill task
					// reads each group at the same offsets.
					cache.put(1, statsHelper.countGames(type, since, null));
					cache.put(2, statsHelper.countWins(type, since, null));
					value = statsHelper.sumDurations(type, since, null);
					cache.put(3, value);
					value = statsHelper.sumMovesOfWins(type, since, null);
					cache.put(4, value);
					value = statsHelper.sumUndosOfWins(type, since, null);
					cache.put(5, value);
					value = statsHelper.sumWinDurations(type, since, null);
					cache.put(6, value);
					// The streak queries take no start time, so they cover every recorded game of
					// the type whatever period is chosen.
					cache.put(7, statsHelper.getBestStreak(type, null));
					cache.put(8, statsHelper.getWorstStreak(type, null));
					
					// random deals
					cache.put(11, statsHelper.countGames(type, since, Boolean.FALSE));
					cache.put(12, statsHelper.countWins(type, since, Boolean.FALSE));
					value = statsHelper.sumDurations(type, since, Boolean.FALSE);
					cache.put(13, value);
					value = statsHelper.sumMovesOfWins(type, since, Boolean.FALSE);
					cache.put(14, value);
					value = statsHelper.sumUndosOfWins(type, since, Boolean.FALSE);
					cache.put(15, value);
					value = statsHelper.sumWinDurations(type, since, Boolean.FALSE);
					cache.put(16, value);
					cache.put(17, statsHelper.getBestStreak(type, Boolean.FALSE));
					cache.put(18, statsHelper.getWorstStreak(type, Boolean.FALSE));

					// winnable deals
					cache.put(21, statsHelper.countGames(type, since, Boolean.TRUE));
					cache.put(22, statsHelper.countWins(type, since, Boolean.TRUE));
					value = statsHelper.sumDurations(type, since, Boolean.TRUE);
					cache.put(23, value);
					value = statsHelper.sumMovesOfWins(type, since, Boolean.TRUE);
					cache.put(24, value);
					value = statsHelper.sumUndosOfWins(type, since, Boolean.TRUE);
					cache.put(25, value);
					value = statsHelper.sumWinDurations(type, since, Boolean.TRUE);
					cache.put(26, value);
					cache.put(27, statsHelper.getBestStreak(type, Boolean.TRUE));
					cache.put(28, statsHelper.getWorstStreak(type, Boolean.TRUE));
					
					// load best scores and times summary
					cache.put(31, statsHelper.queryTopScores(type, since, 5));
					cache.put(41, statsHelper.getFewestMoves(type, since));
					// Sequence records exist only for TriPeaks. Any other type stores
					// null, and populateBestSequences hides that card.
					cache.put(51, !SolitaireGameRules.isTriPeaks(type) ? null : statsHelper.getBestSequences(type, since));
					cache.put(61, statsHelper.getShortestDurations(type, since));
					loaded = cache;
				}
				return 0; // success
			} catch (Exception e) {
				Log.e("SolitaireStats", "Cannot load stats data", e);
				return -2;
			} finally {
				// Runs for success and failure alike on the query path.
				activity.closeStatsHelper(false);
			}
		}

		/**
		 * On the UI thread, drops the result when newer keys are in the cache, merges loaded
		 * results on success, or hides the dialog and reports a database error.
		 */
		@Override
		protected final void onPostExecute(Integer result) {
			final SolitaireStatsActivity activity = activityRef.get();
			if (activity != null) {
				final SparseArray<Object> cache = activity.statsCache;
				// A result or failure for a request that is no longer current is dropped.
				if (!Integer.valueOf(statsType).equals(cache.get(1002)) || !Long.valueOf(period).equals(cache.get(997))
						|| !Long.valueOf(since).equals(cache.get(998))) {
					return;
				}
				// Result 0 covers both a fresh load and a cache hit; in the second case loaded is
				// null and the existing cached values are shown.
				if (result >= 0) {
					if (loaded != null) {
						for (int i = 0; i < loaded.size(); i++) {
							cache.put(loaded.keyAt(i), loaded.valueAt(i));
						}
					}
					// load data from cache
					new StatsViewFillTask(activity, statsType).run();
				} else {
					// hide waiting dialog
					activity.hideWaitingDialog();

					// handle errors
					if (result == -2) {
						// Removing the type key forces the next request for this same selection to
						// query again instead of trusting a cache that was marked for it.
						cache.remove(1002);
						// database error
						Toast.makeText(activity, R.string.databaseError,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Writes the cached results into the current layout on the activity; it expects the cache to
	 * hold the full set of keys written by loadStatsData.
	 */
	private static final class StatsViewFillTask extends ActivityTask<SolitaireStatsActivity> {
		private int typeIndex;
		
		StatsViewFillTask(final SolitaireStatsActivity activity, final int statsType) {
			super(activity);
			typeIndex = statsType;
		}

		@Override
		protected final void runOnActivity(final SolitaireStatsActivity activity) {
			try {
				SparseArray<Object> cache = activity.statsCache;
				// Gives up quietly when the layout does not contain the stats labels or no request
				// has created the cache.
				if (activity.findViewById(R.id.totalPlayedLabel) == null || cache == null) {
					return;
				}
				// Same shift from spinner position to stored type as in the loader; it decides
				// whether the sequence records card is shown.
				final int type = typeIndex == 0 ? -1 : typeIndex - 1;
		
				// The counts are read as Float, the duration and move sums as Long and the streaks
				// as Integer; any other stored type throws and ends in the catch below.
				float number = (Float) cache.get(1);
				((TextView) activity.findViewById(R.id.totalPlayedValue)).setText(String.format("%d", (int) number));
				float totalPlayed = number;
				number = (Float) cache.get(2);
				// Win rate in percent, zero when no game was played: 7 wins out of 20 games gives
				// 35 and shows "7 (35 %)".
				float totalPercent = totalPlayed == 0 ? 0 : number * 100 / totalPlayed;
				TextView view = (TextView) activity.findViewById(R.id.totalWon);
				view.setText(String.format("%d", (int) number) + " (" + formatNumber(totalPercent, 2) + " %)");
				long durationValue = (Long) cache.get(3);
				((TextView) activity.findViewById(R.id.totalTimeValue)).setText(IngameScoreView.formatLongDuration(durationValue));
				// averages are computed on won games
				durationValue = (Long) cache.get(4);
				// Moves, undos and durations are averaged over won games only, with number holding
				// the win count: 1234 moves over 10 wins shows "123.4", and no wins shows 0.
				float totalnumber = number == 0 ? 0 : durationValue / number;
				((TextView) activity.findViewById(R.id.total_averageNumMoves)).setText(formatNumber(totalnumber, 1));
				durationValue = (Long) cache.get(5);
				totalnumber = number == 0 ? 0 : durationValue / number;
				((TextView) activity.findViewById(R.id.total_averageNumUndos)).setText(formatNumber(totalnumber, 1));
				durationValue = (Long) cache.get(6);
				// Cast to long, so the average time is truncated: 100000 over 3 wins gives 33333.
				long averageDuration = number == 0 ? 0 : (long) (durationValue / number);
				((TextView) activity.findViewById(R.id.total_averageDuration)).setText(IngameScoreView.formatDuration(averageDuration));
				Integer totalBestStreak = (Integer) cache.get(7);
				((TextView) activity.findViewById(R.id.total_bestWinStreakValue)).setText(String.format("%d", totalBestStreak));
				Integer totalWorstStreak = (Integer) cache.get(8);
				((TextView) activity.findViewById(R.id.total_worstLoseStreakValue)).setText(String.format("%d", totalWorstStreak));

				number = (Float) cache.get(11);
				((TextView) activity.findViewById(R.id.random_PlayedValue)).setText(String.format("%d", (int) number));
				float randomPlayed = number;
				number = (Float) cache.get(12);
				float randomPercent = randomPlayed == 0 ? 0 : number * 100 / randomPlayed;
				view = (TextView) activity.findViewById(R.id.random_Won);
				view.setText(String.format("%d", (int) number) + " (" + formatNumber(randomPercent, 2) + " %)");
				durationValue = (Long) cache.get(13);
				((TextView) activity.findViewById(R.id.random_TimeValue)).setText(IngameScoreView.formatLongDuration(durationValue));
				durationValue = (Long) cache.get(14);
				float randomnumber = number == 0 ? 0 : durationValue / number;
				((TextView) activity.findViewById(R.id.random_averageNumMoves)).setText(formatNumber(randomnumber, 1));
				durationValue = (Long) cache.get(15);
				randomnumber = number == 0 ? 0 : durationValue / number;
				((TextView) activity.findViewById(R.id.random_averageNumUndos)).setText(formatNumber(randomnumber, 1));
				durationValue = (Long) cache.get(16);
				averageDuration = number == 0 ? 0 : (long) (durationValue / number);
				((TextView) activity.findViewById(R.id.random_averageDuration)).setText(IngameScoreView.formatDuration(averageDuration));
				Integer randomBestStreak = (Integer) cache.get(17);
				((TextView) activity.findViewById(R.id.random_bestWinStreakValue)).setText(String.format("%d", randomBestStreak));
				Integer randomWorstStreak = (Integer) cache.get(18);
				((TextView) activity.findViewById(R.id.random_worstLoseStreakValue)).setText(String.format("%d", randomWorstStreak));

				number = (Float) cache.get(21);
				((TextView) activity.findViewById(R.id.winnable_PlayedValue)).setText(String.format("%d", (int) number));
				float winnablePlayed = number;
				number = (Float) cache.get(22);
				float winnablePercent = winnablePlayed == 0 ? 0 : (float) 100 * number / winnablePlayed;
				view = (TextView) activity.findViewById(R.id.winnable_Won);
				view.setText(String.format("%d", (int) number) + " (" + formatNumber(winnablePercent, 2) + " %)");
				durationValue = (Long) cache.get(23);
				((TextView) activity.findViewById(R.id.winnable_TimeValue)).setText(IngameScoreView.formatLongDuration(durationValue));
				durationValue = (Long) cache.get(24);
				float winnableNumber = number == 0 ? 0 : durationValue / number;
				((TextView) activity.findViewById(R.id.averageNumMoves)).setText(formatNumber(winnableNumber, 1));
				durationValue = (Long) cache.get(25);
				winnableNumber = number == 0 ? 0 : durationValue / number;
				((TextView) activity.findViewById(R.id.averageNumUndos)).setText(formatNumber(winnableNumber, 1));
				durationValue = (Long) cache.get(26);
				averageDuration = number == 0 ? 0 : (long) (durationValue / number);
				((TextView) activity.findViewById(R.id.averageDuration)).setText(IngameScoreView.formatDuration(averageDuration));
				Integer bestStreak = (Integer) cache.get(27);
				((TextView) activity.findViewById(R.id.bestWinStreakValue)).setText(String.format("%d", bestStreak));
				Integer worstStreak = (Integer) cache.get(28);
				((TextView) activity.findViewById(R.id.worstLoseStreakValue)).setText(String.format("%d", worstStreak));

				// best score values
				populateBestScores(cache, activity);

				// best moves values
				populateBestMoves(cache, activity);
				
				// best sequences values
				populateBestSequences(cache, activity, type);

				// best times values
				populateBestTimes(cache, activity);
				
				// Reached only when every label was set; after any failure the catch logs it and
				// the waiting dialog is left as it was.
				activity.hideWaitingDialog();

			} catch (Throwable e) {
				Log.e("SolitaireStats", "cannot load Stats", e);
			} finally {
				// Runs after every attempt, including the early return when the views or cache are
				// missing.
				activity.closeDbHelper();
			}
		}

		/**
		 * Each record holds the score at index 0, the date at 1 and the game type at 5; a record
		 * whose score is not positive shows placeholders. A null array leaves the five rows as
		 * they are.
		 */
		private static void populateBestScores(final SparseArray<Object> cache, final SolitaireStatsActivity activity) {
			int gameIndex = 0;
			long value;
			long[][] topScores = (long[][]) cache.get(31);
			if (topScores != null) {
				for (long[] record : topScores) {
					if (record[0] > 0) {
						value = record[0];
						((TextView) activity.findViewById(bestScoreViewId(gameIndex)))
						.setText(String.format("%d", value));
						value = record[1]; // date
						((TextView) activity.findViewById(bestScoreDateViewId(gameIndex)))
							.setText(ReportUtils.formatDate(value));
						value = record[5];
						((TextView) activity.findViewById(bestScoreTypeViewId(gameIndex)))
							.setText(gameTypeText(activity, (int) value));
					} else {
						((TextView) activity
								.findViewById(bestScoreTypeViewId(gameIndex))).setText("--");
						((TextView) activity.findViewById(bestScoreViewId(gameIndex))).setText("--");
						((TextView) activity
								.findViewById(bestScoreDateViewId(gameIndex))).setText("-- / --");
					}
					gameIndex++;
				}
				
				// Rows past the end of the array, up to five, get the same placeholders so no old
				// values stay visible.
				while (gameIndex < 5) {
					((TextView) activity.findViewById(bestScoreViewId(gameIndex))).setText("--");
					((TextView) activity
							.findViewById(bestScoreTypeViewId(gameIndex))).setText("--");
					((TextView) activity
							.findViewById(bestScoreDateViewId(gameIndex))).setText("-- / --");
					gameIndex++;
				}
			}
		}


		/**
		 * Maps a row index to its view id; indexes 0 to 4 have a row and any other index gives -1.
		 * The other id helpers below follow the same rule.
		 */
		private static int bestScoreViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestScore1;
			case 1: return R.id.bestScore2;
			case 2: return R.id.bestScore3;
			case 3: return R.id.bestScore4;
			case 4: return R.id.bestScore5;
			}
			return -1;
		}
		
		private static int bestScoreDateViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestScoreDate1;
			case 1: return R.id.bestScoreDate2;
			case 2: return R.id.bestScoreDate3;
			case 3: return R.id.bestScoreDate4;
			case 4: return R.id.bestScoreDate5;
			}
			return -1;
		}
		
		private static int bestScoreTypeViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestScoreGameType1;
			case 1: return R.id.bestScoreGameType2;
			case 2: return R.id.bestScoreGameType3;
			case 3: return R.id.bestScoreGameType4;
			case 4: return R.id.bestScoreGameType5;
			}
			return -1;
		}
		
		/**
		 * The card is visible only for TriPeaks types; for other types nothing else is filled,
		 * which matches the null stored at key 51 for them.
		 */
		private static void populateBestSequences(final SparseArray<Object> cache, final SolitaireStatsActivity activity, final int type) {
			final boolean isSequenceType = SolitaireGameRules.isTriPeaks(type);
			if (!isSequenceType) {
				activity.findViewById(R.id.recordSequenceCard).setVisibility(View.GONE);
			} else {
				activity.findViewById(R.id.recordSequenceCard).setVisibility(View.VISIBLE);
				
				long value;
				int gameIndex = 0;
				// Record layout here is sequence length at index 0, date at 1 and game type at 2.
				long[][] bestSequences = (long[][]) cache.get(51);
				if (bestSequences != null) {
					for (long[] record : bestSequences) {
						if (record[0] > 0) {
							value = record[2];
							((TextView) activity
									.findViewById(bestSequenceTypeViewId(gameIndex))).setText(gameTypeText(activity, (int) value));
							value = record[0];
							((TextView) activity.findViewById(bestSequenceViewId(gameIndex)))
									.setText(String.format("%d", value));
							value = record[1];
							((TextView) activity.findViewById(bestSequenceDateViewId(gameIndex)))
									.setText(ReportUtils.formatDate(value));
						} else {
							((TextView) activity.findViewById(bestSequenceViewId(gameIndex)))
									.setText("--");
							((TextView) activity
									.findViewById(bestSequenceTypeViewId(gameIndex))).setText("--");
							((TextView) activity.findViewById(bestSequenceDateViewId(gameIndex)))
									.setText("-- / --");
						}
						gameIndex++;
					}
					
					for (int i = gameIndex; i < 5; i++) {
						((TextView) activity
								.findViewById(bestSequenceTypeViewId(i))).setText("--");
						((TextView) activity.findViewById(bestSequenceViewId(i)))
								.setText("--");
						((TextView) activity.findViewById(bestSequenceDateViewId(i)))
								.setText("-- / --");
					}
				}
			}
		}
		
		private static int bestSequenceViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestSequence1;
			case 1: return R.id.bestSequence2;
			case 2: return R.id.bestSequence3;
			case 3: return R.id.bestSequence4;
			case 4: return R.id.bestSequence5;
			}
			return -1;
		}
		
		private static int bestSequenceDateViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestSequenceDate1;
			case 1: return R.id.bestSequenceDate2;
			case 2: return R.id.bestSequenceDate3;
			case 3: return R.id.bestSequenceDate4;
			case 4: return R.id.bestSequenceDate5;
			}
			return -1;
		}

		private static int bestSequenceTypeViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestSequenceGameType1;
			case 1: return R.id.bestSequenceGameType2;
			case 2: return R.id.bestSequenceGameType3;
			case 3: return R.id.bestSequenceGameType4;
			case 4: return R.id.bestSequenceGameType5;
			}
			return -1;
		}
		
		/**
		 * Record layout is move count at index 0, date at 1 and game type at 2; a count that is
		 * not positive shows placeholders, and rows after the last record are blanked up to five.
		 */
		private static void populateBestMoves(final SparseArray<Object> cache, final SolitaireStatsActivity activity) {
			int gameIndex = 0;
			long value;
			final long[][] bestMoves = (long[][]) cache.get(41);
			if (bestMoves != null) {
				for (final long[] record : bestMoves) {
					if (record[0] > 0) {
						value = record[2];
						((TextView) activity.findViewById(bestMovesTypeViewId(gameIndex))).setText(gameTypeText(activity, (int) value));
						value = record[0];
						((TextView) activity.findViewById(bestMovesViewId(gameIndex)))
								.setText(String.format("%d", value));
						value = record[1]; // date
						((TextView) activity.findViewById(bestMovesDateViewId(gameIndex)))
								.setText(ReportUtils.formatDate(value));
					} else {
						((TextView) activity.findViewById(bestMovesViewId(gameIndex)))
								.setText("--");
						((TextView) activity.findViewById(bestMovesTypeViewId(gameIndex))).setText("--");
						((TextView) activity.findViewById(bestMovesDateViewId(gameIndex)))
								.setText("-- / --");
					}
					gameIndex++;
				}
				
				for (int i = gameIndex; i < 5; i++) {
					((TextView) activity.findViewById(bestMovesTypeViewId(i))).setText("--");
					((TextView) activity.findViewById(bestMovesViewId(i)))
							.setText("--");
					((TextView) activity.findViewById(bestMovesDateViewId(i)))
							.setText("-- / --");
				}
			}
		}
		
		private static int bestMovesViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestMoves1;
			case 1: return R.id.bestMoves2;
			case 2: return R.id.bestMoves3;
			case 3: return R.id.bestMoves4;
			case 4: return R.id.bestMoves5;
			}
			return -1;
		}
		
		private static int bestMovesDateViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestMovesDate1;
			case 1: return R.id.bestMovesDate2;
			case 2: return R.id.bestMovesDate3;
			case 3: return R.id.bestMovesDate4;
			case 4: return R.id.bestMovesDate5;
			}
			return -1;
		}

		private static int bestMovesTypeViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestMovesGameType1;
			case 1: return R.id.bestMovesGameType2;
			case 2: return R.id.bestMovesGameType3;
			case 3: return R.id.bestMovesGameType4;
			case 4: return R.id.bestMovesGameType5;
			}
			return -1;
		}
		
		/**
		 * Record layout is duration at index 0, shown with formatDuration, date at 1 and game type
		 * at 2, with the same placeholder rules as the other record tables.
		 */
		private static void populateBestTimes(final SparseArray<Object> cache, final SolitaireStatsActivity activity) {
			int gameIndex = 0;
			long value;
			long[][] bestTimes = (long[][]) cache.get(61);
			if (bestTimes != null) {
				for (long[] record : bestTimes) {
					if (record[0] > 0) {
						value = record[0];
						((TextView) activity.findViewById(bestTimeViewId(gameIndex))).setText(IngameScoreView.formatDuration(value));
						value = record[1]; // date
						((TextView) activity.findViewById(bestTimeDateViewId(gameIndex)))
								.setText(ReportUtils.formatDate(value));
						value = record[2];
						((TextView) activity.findViewById(bestTimeTypeViewId(gameIndex)))
								.setText(gameTypeText(activity, (int) value));
					} else {
						((TextView) activity.findViewById(bestTimeViewId(gameIndex)))
								.setText("--");
						((TextView) activity
								.findViewById(bestTimeTypeViewId(gameIndex))).setText("--");
						((TextView) activity.findViewById(bestTimeDateViewId(gameIndex)))
								.setText("-- / --");
					}
					gameIndex++;
				}
				
				for (int i = gameIndex; i < 5; i++) {
					((TextView) activity.findViewById(bestTimeViewId(i)))
							.setText("--");
					((TextView) activity
							.findViewById(bestTimeTypeViewId(i))).setText("--");
					((TextView) activity.findViewById(bestTimeDateViewId(i)))
							.setText("-- / --");
				}
			}
		}
		
		private static int bestTimeViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestTime1;
			case 1: return R.id.bestTime2;
			case 2: return R.id.bestTime3;
			case 3: return R.id.bestTime4;
			case 4: return R.id.bestTime5;
			}
			return -1;
		}
		
		private static int bestTimeDateViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestTimeDate1;
			case 1: return R.id.bestTimeDate2;
			case 2: return R.id.bestTimeDate3;
			case 3: return R.id.bestTimeDate4;
			case 4: return R.id.bestTimeDate5;
			}
			return -1;
		}

		private static int bestTimeTypeViewId(final int gameIndex) {
			switch(gameIndex) {
			case 0: return R.id.bestTimeGameType1;
			case 1: return R.id.bestTimeGameType2;
			case 2: return R.id.bestTimeGameType3;
			case 3: return R.id.bestTimeGameType4;
			case 4: return R.id.bestTimeGameType5;
			}
			return -1;
		}
		
		/**
		 * Builds the label from a family name and a variant passed to the gametypeText format
		 * string. The checks run in order and the first matching family wins; anything that
		 * matches none is labelled as the classic game.
		 */
		private static String gameTypeText(final Activity activity, int type) {
			CharSequence textValue;
			CharSequence sequenceValue;
			if (SolitaireGameRules.isFreeCell(type)) {
				textValue = activity.getText(R.string.freecellGameType);
				// Within the FreeCell branch, code 7 means two cells, 6 three cells and any other
				// code four cells.
				sequenceValue = type == 7 ? activity.getText(R.string.twoCells) : type == 6 ? activity.getText(R.string.threeCells) : activity.getText(R.string.fourCells);
			} else if (SolitaireGameRules.isSpider(type)) {
				textValue = activity.getText(R.string.spiderGameType);
				// Within the Spider branch, code 2 means one suit, 3 two suits and any other code
				// four suits.
				sequenceValue = type == 2 ? activity.getText(R.string.oneSuit) : type == 3 ? activity.getText(R.string.twoSuits) : activity.getText(R.string.fourSuits);
			} else if (SolitaireGameRules.isPyramid(type)) {
				textValue = activity.getText(R.string.pyramidGameType);
				sequenceValue = type == 8 ? activity.getText(R.string.threeCards) : activity.getText(R.string.twoCards);
			} else if (SolitaireGameRules.isKings(type)) {
				textValue = activity.getText(R.string.kingSolitaireGameType);
				sequenceValue = type == 15 ? activity.getText(R.string.threeCards) : activity.getText(R.string.twoCards);
			} else if (SolitaireGameRules.isGaps(type)) {
				textValue = activity.getText(R.string.gapsSolitaireGameType);
				// Gaps has no variant, so the empty string fills the second slot of the format.
				sequenceValue = "";
			} else if (SolitaireGameRules.isTriPeaks(type)) {
				textValue = activity.getText(R.string.triPeaksGameType);
				sequenceValue = type == 12 ? activity.getText(R.string.tripeaks_classic) : activity.getText(R.string.tripeaks_diamond);
			} else if (SolitaireGameRules.isCanfield(type)) {
				textValue = activity.getText(R.string.canfieldGameType);
				sequenceValue = type == 11 ? activity.getText(R.string.threeCards) : activity.getText(R.string.oneCard);
			} else {
				// Code 1 means three cards drawn; every other unmatched code is labelled one card.
				textValue = activity.getText(R.string.classicGameType);
				sequenceValue = type == 1 ? activity.getText(R.string.threeCards) : activity.getText(R.string.oneCard);
			}
			return activity.getString(R.string.gametypeText, textValue, sequenceValue);
		}
	}
	
	/**
	 * Passed as the placement name when the exit interstitial is requested in handleGoBack.
	 */
	public static String STATS_NAME = "STATS";
	
	/**
	 * Adds the four menu rows; each row's task runs with the activity it was created with.
	 */
	@Override
	protected final void populateMenu(LinearLayout v) {
		// selectedType - 1 turns the spinner position into the stored type index, as in the
		// loader, so position 0 gives -1.
		v.addView(createShareItem(R.string.stats_delete_current_type_menu,
				new DeleteStatsTypeItem(this, selectedType - 1)));
		v.addView(createShareItem(R.string.stats_reset_menu,
				new ResetStatsItem(this)));
		
		v.addView(createShareItem(R.string.pref_import_stats,
				new ImportStatsItem(this)));
		v.addView(createShareItem(R.string.pref_export_stats,
				new ExportStatsItem(this)));
	}
	
	/**
	 * Checks, through SolitaireIoUtils, the same relative location that export writes to and
	 * import reads from.
	 */
	public static boolean hasStatsFile() {
		return SolitaireIoUtils.existsOnSdCard("SolitaireAndr/SolitaireStats");
	}
	
	/**
	 * Menu action that opens the delete dialog for the type index captured when the menu was
	 * built.
	 */
	private final static class DeleteStatsTypeItem extends ActivityTask<Activity> {
		private int typeIndex;

		DeleteStatsTypeItem(final Activity activity, final int type) {
			super(activity);
			this.typeIndex = type;
		}
		
		@Override
		protected final void runOnActivity(Activity activity) {
			showDeleteTypeDialog(activity, typeIndex);
		}
	}
	
	private final static class ResetStatsItem extends ActivityTask<Activity> {

		ResetStatsItem(final Activity activity) {
			super(activity);
		}
		
		@Override
		protected final void runOnActivity(final Activity activity) {
			showResetDialog(activity);
		}
	}
	
	/**
	 * Codes: 203 is export, 201 is import with restart, and 202 is import without restart. Only
	 * the first grant result is checked; an empty array (request cancelled) counts as denied.
	 */
	public static boolean handlePermissionsResult(final Activity activity, int requestCode, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 203:
				exportStats(activity);
				return true;
				
			case 201:
				importStats(activity, true);
				return true;
				
			case 202:
				importStats(activity, false);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Before API 23 the storage permission is granted at install time, so the file is written
	 * without a runtime check.
	 */
	public static void exportStats(final Activity activity) {
		// check storage permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			exportStatsChecked(activity);
		} else {
			exportStatsToFile(activity);
		}
	}

	/**
	 * Writes at once when permission is held; otherwise asks for it with code 203, and
	 * handlePermissionsResult calls exportStats again once it is granted.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void exportStatsChecked(final Activity activity) {
		// check storage permissions
		if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			exportStatsToFile(activity);
		} else {
			activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 203);
		}
	}

	/**
	 * Hands the stats database path and the shared relative location to
	 * SolitaireIoUtils.exportPrefs and toasts the path on success. A failure is only logged, with
	 * no message to the user.
	 */
	private static void exportStatsToFile(final Activity activity) {
		final String path = getStatsFilePath(activity);
		try {
			SolitaireIoUtils.exportPrefs(path, "SolitaireAndr/SolitaireStats");
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.stats_exported, path), Toast.LENGTH_SHORT).show();
		} catch (IOException ex) {
			Log.e("SolitaireStats",
					"Cannot export stats", ex);
		}
	}
	
	/**
	 * Path of the app's private database named SolStats; the file need not exist yet.
	 */
	public static String getStatsFilePath(final Activity activity) {
		return activity.getDatabasePath("SolStats").getPath();
	}

	/**
	 * Same permission split as exportStats, using the read permission; restart chooses whether the
	 * stats screen is rebuilt after a successful import.
	 */
	public static void importStats(final Activity activity, final boolean restart) {
		// check read permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			importStatsChecked(activity, restart);
		} else {
			importStatsFromFile(activity, restart);
		}
	}

	/**
	 * The request code carries the restart flag through the permission prompt: 201 for restart and
	 * 202 without it.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void importStatsChecked(final Activity activity, final boolean restart) {
		// check read permissions
		if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			importStatsFromFile(activity, restart);
		} else {
			activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, restart ? 201 : 202);
		}
	}
	
	/**
	 * Both success and failure are shown as a toast, the failure with the exception message.
	 */
	private static void importStatsFromFile(final Activity activity, final boolean restart) {
		String path = getStatsFilePath(activity);
		try {
			SolitaireIoUtils.importPrefs(path, "SolitaireAndr/SolitaireStats");
			Toast.makeText(
					activity.getApplicationContext(),
					activity.getString(R.string.prefs_import_ok),
					Toast.LENGTH_SHORT).show();
			
			// The cast requires that restart is true only when called from a
			// SolitaireStatsActivity.
			if (restart) {
				((SolitaireStatsActivity) activity).restartActivity();
			}
		} catch (IOException ex) {
			Toast.makeText(
					activity.getApplicationContext(),
					activity.getString(R.string.prefs_import_error, ex.getMessage()),
					Toast.LENGTH_SHORT).show();
			Log.e("SolitaireStats",
					"Cannot export stats", ex);
		}
	}
	
	/**
	 * These four helpers open the matching dialog for the given activity; the menu items below and
	 * the static callers share them.
	 */
	public static void showResetDialog(final Activity activity) {
		new ResetStatsDialog(activity).show();
	}
	
	public static void showDeleteTypeDialog(final Activity activity, final int type) {
		new ResetGameStatsDialog(activity, type).show();
	}
	
	public static void showExportDialog(final Activity activity) {
		new ExportStatsDialog(activity).show();
	}

	public static void showImportDialog(final Activity activity) {
		new ImportStatsDialog(activity).show();
	}
	
	/**
	 * Menu action that opens the export dialog.
	 */
	private static final class ExportStatsItem extends ActivityTask<Activity> {

		ExportStatsItem(final Activity activity) {
			super(activity);
		}
		
		@Override
		protected final void runOnActivity(Activity activity) {
			showExportDialog(activity);
		}
	}

	/**
	 * Menu action that opens the import dialog.
	 */
	private static final class ImportStatsItem extends ActivityTask<Activity> {

		ImportStatsItem(final Activity activity) {
			super(activity);
		}
		
		@Override
		protected final void runOnActivity(Activity activity) {
			showImportDialog(activity);
		}
	}

	/**
	 * Headless fragment that runs Dropbox transfers; created on demand and dropped when an export
	 * or import ends.
	 */
	private DropboxFragment dropBoxFragment;

	/**
	 * A transfer start exports the local stats file to Dropbox through the fragment.
	 */
	@Override
	public final void onTransferStarted() {
		// export stat file on DropBox
		ensureDropBoxFragment();
		dropBoxFragment.exportStats();
	}

	@Override
	public final void onExportFinished() {
		removeDropBoxFragment();
	}

	/**
	 * Linking an account triggers an export; unlinking, below, triggers an import through
	 * onTransferPaused.
	 */
	public static void notifyDropBoxLinked(final DropboxHost activity) {
		activity.onTransferStarted();
	}

	public static void notifyDropBoxUnlinked(final DropboxHost activity) {
		activity.onTransferPaused();
	}
	
	/**
	 * Finds the fragment by the shared tag so an instance restored by the FragmentManager is
	 * removed too; a failed removal is logged and the field is cleared anyway.
	 */
	private void removeDropBoxFragment() {
		try {
			Fragment fragment = getFragmentManager().findFragmentByTag("DropBoxExpFragment");
			if (fragment != null) {
				getFragmentManager().beginTransaction().remove(fragment).commit();
			}
		} catch(Exception ex) {
			// cannot clear fragment
			Log.d("SolitaireStats", "Cannot clear DB fragment", ex);
		}
		dropBoxFragment = null;
	}

	@Override
	public final void onAuthRequired() {
		// nothing to do
	}

	/**
	 * A paused transfer imports the stats file from Dropbox through the fragment.
	 */
	@Override
	public final void onTransferPaused() {
		// import stat file from DropBox
		ensureDropBoxFragment();
		dropBoxFragment.importStats();
	}
	
	/**
	 * Reuses a fragment already registered under the tag before creating one, so no second
	 * instance is added.
	 */
	private void ensureDropBoxFragment() {
		if (dropBoxFragment == null) {
			dropBoxFragment = (DropboxFragment) getFragmentManager().findFragmentByTag("DropBoxExpFragment");
			if (dropBoxFragment == null) {
				dropBoxFragment = new DropboxSyncHelper();
				getFragmentManager().beginTransaction().add(dropBoxFragment, "DropBoxExpFragment").commit();
				// Runs the add at once so the fragment is attached before exportStats or
				// importStats is called on it.
				getFragmentManager().executePendingTransactions();
			}
		}
	}

	@Override
	public final void onTransferResumed() {
		// nothing to do
	}

	/**
	 * Result 0 recreates the activity; the new instance starts with no cache and loads the
	 * imported data from the database.
	 */
	@Override
	public final void onImportResult(final int result) {
		removeDropBoxFragment();
		if (result == 0) {
			// restart activity
			recreate();
		}
	}
	
	/**
	 * Lets the Dropbox code reach this activity through the DropboxHost interface.
	 */
	@Override
	public final Activity getActivity() {
		return this;
	}
}
