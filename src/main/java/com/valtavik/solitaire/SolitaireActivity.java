/*
 * Hosts both the solitaire main menu and the running game. It swaps between the menu layout
 * (setupMainView) and a game layout (showLayoutForScreen). The current controller and its screen
 * live in a GameFragment that is found again by tag after recreation, and they are mirrored in the
 * application object through getGameCtrl/setGameCtrl. startGameWithCtrl picks a controller from
 * the rules, and createGameView picks the matching screen. Saving, clearing and force-finishing
 * games are handed to PersistenceTasks on TaskExecutor. onPause pauses and saves, then cancels the
 * open dialog while remembering it; onResume then shows the menu (reopening that dialog or running
 * battle checks) or resumes the game.
 */
package com.valtavik.solitaire;

import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.common.TaskExecutor;
import com.valtavik.library.common.ActivityTask;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.gdriveadapter.SharePopupSource;
import com.valtavik.library.common.social.listener.SocialListener;
import com.valtavik.library.debug.DebugFlags;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.library.view.WebViewDialog;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleServerRequests;
import com.valtavik.solitaire.battlemode.SolitaireBattleActivity;
import com.valtavik.solitaire.ctrl.CanFieldGameCtrl;
import com.valtavik.solitaire.ctrl.FreeCellGameCtrl;
import com.valtavik.solitaire.ctrl.GapsGameCtrl;
import com.valtavik.solitaire.ctrl.KingSolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.PyramidGameCtrl;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.SpiderSolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.TriPeaksGameCtrl;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;
import com.valtavik.solitaire.social.PlayGamesSocialHelper;
import com.valtavik.solitaire.social.SolitaireLeaderBoardActivity;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.GameSaveUtils;
import com.valtavik.solitaire.util.PersistenceTasks;
import com.valtavik.solitaire.util.ReportUtils;
import com.valtavik.solitaire.util.SolitaireIoUtils;
import com.valtavik.solitaire.view.CardViewListener;
import com.valtavik.solitaire.view.FreeCellPresenter;
import com.valtavik.solitaire.view.GameScreen;
import com.valtavik.solitaire.view.GapsGameScreen;
import com.valtavik.solitaire.view.IngameController;
import com.valtavik.solitaire.view.KingSolitaireGameScreen;
import com.valtavik.solitaire.view.PyramidGamePresenter;
import com.valtavik.solitaire.view.SpiderSolitaireGameView;
import com.valtavik.solitaire.view.TriPeaksGameView;
import com.valtavik.solitaire.view.dialog.DialogContentBuilder;
import com.valtavik.solitaire.view.dialog.MultiplayerNotificationPopup;
import com.valtavik.solitaire.view.dialog.StartGameDialog;
import com.valtavik.solitaire.view.dialog.StartGameWarningDialog;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class SolitaireActivity extends AbstractSolitaireActivity implements
		DialogInterface.OnDismissListener, SocialListener, SharePopupSource, GameViewProvider {

	/**
	 * onActivityResult reacts only to this request code: it backs up preferences, restarts on a
	 * fullscreen change, syncs the Google sign-in state and may reopen the start dialog.
	 */
	private static final int ACTIVATE_FULLSCREEN_REQ_CODE = 100;

	/**
	 * Grey tint put on the Google apps menu icon while signed out; updateSocialButtons clears it
	 * once signed in.
	 */
	private static int gappsIconTint = Color.parseColor("#AAAAAA");

	/**
	 * Fullscreen preference captured in onPause; onActivityResult compares the current value
	 * against it to decide whether the activity must restart.
	 */
	private boolean wasFullscreen;
	private PopupWindow menuPopup;
	private PopupWindow multiplayerPopup;
	/**
	 * Set while the start or warning dialog is shown; handleStart and handleResume return at once
	 * while it is true. onDismiss, closeDialog, the battle callbacks and startGameWithCtrl reset
	 * it.
	 */
	private boolean dialogOpen = false;
	private Dialog activeDialog = null;
	/**
	 * False from the moment this activity launches another one, and true again in onStart and
	 * onActivityResult. When it is false, onStop keeps the social helper attached and forgets
	 * autoClosedDialog.
	 */
	private boolean activityActive;
	/**
	 * Simple class name of StartGameDialog when onPause cancelled an open dialog. It is kept
	 * across recreation through the saved instance state, and onResume reopens the dialog when it
	 * matches.
	 */
	private String autoClosedDialog = null;
	/**
	 * Reset on every onStart, so the interstitial delay counts from the latest start rather than
	 * from the first launch.
	 */
	private long startTimeMillis;
	/**
	 * 10 * 60 * 1000 = 600,000 ms, which is the minimum time since onStart before an interstitial
	 * for installs older than 13 days.
	 */
	private static int oldInstallDelayMillis = 10 * 60 * 1000;
	/**
	 * 600,000 * 3 / 2 = 900,000 ms, which is the longer wait for installs that are 13 days old or
	 * less.
	 */
	private static int newInstallDelayMillis = (oldInstallDelayMillis * 3 / 2);
	/**
	 * A single callback instance is shared by silent sign-in, interactive sign-in and the sign-in
	 * retried after options.
	 */
	private SocialSignInTask socialSignInTask = new SocialSignInTask(this);
	private GameFragment gameFragment;
	/**
	 * Last state from onBattleEvent. Zero means there is nothing to report; any other value opens
	 * the multiplayer popup and stops updateMultiButtonText from resetting the label.
	 */
	private int notifyState;
	/**
	 * Becomes true once the battle activity has been launched. After that, onResume skips the
	 * waiting-games check and the promo popup.
	 */
	private boolean battleLaunched;
	/**
	 * Counts games restarted in a row through onBattleEnd; an interstitial is considered only
	 * after more than 3. It goes back to 0 in onBattleStart and whenever startGameWithCtrl builds
	 * a new controller.
	 */
	private int gameRestartCount;
	/**
	 * Re-entry guard: onResume sets it around handleResume so that resuming does not start a
	 * second resume.
	 */
	private boolean resumingGame;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key. On the menu (MainContainer present) it first closes an open dialog and
		// otherwise finishes. In a started game it returns to the menu through handleGoBack, which
		// saves the game. In any other case it finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GameScreen gameView = gameFragment.getGameScreen();
			if (findViewById(R.id.MainContainer) != null) {
				// handle back key if the alert is opened
				if (dialogOpen && activeDialog != null) {
					closeDialog(false);
					return true;
				}
				finish();
				return true;
			}
			if (gameView != null && gameView.isStarted()) {
				handleGoBack(null);
				return true;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ad consent is checked before anything else. The listener gets the market URL of the
		// ad-free app.
		AdsManager.checkConsent(this,
				new AbstractGameActivity.AdConsentListener(this, AppUtils.getAdlessSolitaireMarketUrl(this)),
				true, false);
		if (getApplicationContext() instanceof AbstractSolitaireApplication) {
			getSolitaireApplication().attachAchievements(this);
		}
		// re attach on rotation
		gameFragment = (GameFragment) getSupportFragmentManager()
				.findFragmentByTag("gameFragment");
		// The fragment is added without a view and looked up by tag, so the controller and screen
		// it holds outlive configuration changes.
		if (gameFragment == null) {
			gameFragment = new GameFragment();
			getSupportFragmentManager().beginTransaction()
					.add(gameFragment, "gameFragment").commit();
		}
		// Restores which dialog onPause cancelled, so onResume can reopen it after a rotation.
		if (savedInstanceState != null) {
			autoClosedDialog = savedInstanceState.getString("AutoClosedDialog");
		}

	}

	private long elapsedMillis() {
		return System.currentTimeMillis() - startTimeMillis;
	}

	@Override
	protected void onStart() {
		super.onStart();
		startTimeMillis = System.currentTimeMillis();
		applyOrientationPreference();
		connectSocialFeatures();
		activityActive = true;
		// A battle fragment left over from an earlier session is removed whenever the activity
		// becomes visible.
		Fragment battleFragment = getSupportFragmentManager()
				.findFragmentByTag("battleFragment");
		if (battleFragment != null) {
			getSupportFragmentManager().beginTransaction()
					.remove(battleFragment).commit();
		}
	}

	public final void connectSocialFeatures() {
		// On devices without market support nothing is connected.
		if (!AppUtils.isMarketSupported(this)) {
			// google play is required to login and get achievements
			return;
		}

		// If the user has not opted into a Google account and is still to be asked, only a silent
		// sign-in is tried, and only when IMPORTED is set and no dialog is up. Otherwise the
		// existing helper is rebound to this activity as its listener.
		if (!getBooleanPref("shouldUseGoogleAccount", false)
				&& getBooleanPref("askShouldUseGoogleAccount", true)) {
			if (getBooleanPref("IMPORTED", false) && !isDialogShowing()) {
				getOrCreateAchievementHelper().signInSilently(false,
						socialSignInTask);
			}
		} else if (getOrCreateAchievementHelper() != null) {
			// ensure logged with last account
			getOrCreateAchievementHelper().setSocialListener(this);
			getOrCreateAchievementHelper().attachActivity(this);
		}
	}

	/**
	 * Sign-in completion callback. It holds the activity weakly so a late callback neither keeps a
	 * destroyed activity alive nor touches it.
	 */
	public static final class SocialSignInTask implements Runnable {

		private WeakReference<SolitaireActivity> activityRef;

		SocialSignInTask(SolitaireActivity activity) {
			this.activityRef = new WeakReference<SolitaireActivity>(activity);
		}

		@Override
		public final void run() {

			SolitaireActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// A missing network only produces a toast; the helper is still attached and given this
			// activity as listener.
			if (!AppUtils.isNetworkConnected(activity)) {
				Toast.makeText(activity, R.string.notConnected,
						Toast.LENGTH_LONG).show();
			}

			activity.getOrCreateAchievementHelper().attachGameActivity(activity);
			activity.getOrCreateAchievementHelper().setSocialListener(activity);
			activity.getOrCreateAchievementHelper().attachActivity(activity);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Both popups are tied to this activity's window, so they are dismissed whenever it stops.
		dismissMultiplayerPopup();
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
			menuPopup = null;
		}

		// The stop came from this activity launching another one (activityActive is false), so the
		// social helper stays attached and the remembered dialog is dropped.
		if (!activityActive) {

			autoClosedDialog = null;
			return;
		}

		if (getOrCreateAchievementHelper() != null) {
			try {
				getOrCreateAchievementHelper().detachActivity(this);
			} catch (Exception e) {
				// Detach failures are only logged so that onStop always completes.
				Log.e("SolActivity", "Cannot stop social features");

			}
		}
	}

	// Events --

	public void handleHelp(View view) {
		// The locale folder picks the localized asset directory, and the dialog theme follows the
		// fullscreen preference.
		String localeStr = LocaleHelper.getLocaleFolder();

		String mainHelpTitle = getString(R.string.helpDialog,
				getString(R.string.app_name));

		showDialog(new WebViewDialog(this,
				"file:///android_asset/" + localeStr + "/help/main.html",
				ViewUtils.getFullscreenTheme(getBooleanPref("fullscreen", false)),
				true, mainHelpTitle));
	}

	public static String classicHelpUrl(String localeStr) {
		return "file:///android_asset/" + localeStr + "/help/classic.html";
	}

	public static String freeCellHelpUrl(String localeStr) {
		return "file:///android_asset/" + localeStr + "/help/freecell.html";
	}

	public static String pyramidHelpUrl(String localeStr) {
		return "file:///android_asset/" + localeStr + "/help/pyramid.html";
	}

	public static String canFieldHelpUrl(String localeStr) {
		return "file:///android_asset/" + localeStr + "/help/canfield.html";
	}

	public static String triPeaksHelpUrl(String localeStr) {
		return "file:///android_asset/" + localeStr + "/help/tripeaks.html";
	}

	public static String kingsHelpUrl(String localeStr) {
		return "file:///android_asset/" + localeStr + "/help/kings.html";
	}

	public static String gapsHelpUrl(String localeStr) {
		return "file:///android_asset/" + localeStr + "/help/gaps.html";
	}

	public static String spiderHelpUrl(String localeStr) {
		return "file:///android_asset/" + localeStr + "/help/spider.html";
	}

	public void handleOptions(View view) {
		OptionsPrefsUtils.openOptions(this);
	}

	/**
	 * The compact layout cache is cleared, then the game is saved and paused before setupMainView
	 * replaces the game layout with the menu. With no game screen, only the menu is shown.
	 */
	public void handleGoBack(View view) {
		if (gameFragment.getGameScreen() != null) {
			gameFragment.getGameScreen().clearCompactLayoutCache();
			saveCurrentGame();
			gameFragment.pauseGame(this);
		}
		setupMainView();
	}

	/**
	 * Builds a plain-text send intent whose body is the game context followed by the debug report,
	 * and offers it through a chooser. Nothing happens without a screen and controller.
	 */
	public void handleEmailOnEnd(View view) {
		GameScreen gameView = gameFragment.getGameScreen();
		if (gameView == null || gameView.getSolitaireGameCtrl() == null) {
			return;
		}
		final SolitaireGameCtrl ctrl = gameView.getSolitaireGameCtrl();
		Intent sender = new Intent(android.content.Intent.ACTION_SEND);
		sender.setType("text/plain");
		sender.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "feedback@mail.example" });
		sender.putExtra(android.content.Intent.EXTRA_SUBJECT, "Solitaire Email");
		// 500 is only the starting capacity; the builder grows as the report needs.
		StringBuilder contentBld = new StringBuilder(500);
		ctrl.getGameContext().appendTo(contentBld);
		contentBld.append("\n");
		ReportUtils.appendDebugReport(this, contentBld);

		sender.putExtra(android.content.Intent.EXTRA_TEXT, (CharSequence) contentBld);
		// NEW_TASK lets the chosen mail app start in its own task.
		sender.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(Intent.createChooser(sender,
				getString(R.string.pref_debug_send_mail)));
	}

	protected final GameFragment getGameFragment() {
		return gameFragment;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Remembered so that onActivityResult can detect a fullscreen change made in the options.
		wasFullscreen = getBooleanPref("fullscreen", false);
		// Stores "finished" as true when no CarpetView exists, that is when the menu is showing;
		// onResume reads it to show the menu instead of resuming.
		putBooleanPref("finished",
				findViewById(R.id.CarpetView) == null);
		// Pause before saving so the saved state is the paused one. closeDialog(true) then cancels
		// any dialog and records it so onResume can reopen it.
		gameFragment.pauseGame(this);
		saveCurrentGame();
		closeDialog(true);
	}

	// LOGIC --

	public void handleTheme(View view) {
		try {
			// Ads are moved to the target activity before it is launched; failures are only
			// logged.
			AdsManager.moveAdsActivity(this);
			startActivity(new Intent(this, ThemeActivity.class));
		} catch (Exception ex) {
			Log.e("SolActivity", "Cannot show Theme", ex);
		}
	}

	public void handleReStart(View view) {
		GameScreen gameView = gameFragment.getGameScreen();
		if (gameFragment == null) {
			return;
		}

		// An unfinished game is force-finished with status code 3 before its view is detached. A
		// new game then starts from the rules stored in preferences, with force set so the game
		// layout is always replaced.
		if (gameView != null && !gameView.getSolitaireGameCtrl().isClean()) {
			// end current game
			forceFinishGame(3);
		}
		gameFragment.detachView(this);

		startGameWithCtrl(StartGameDialog.loadRules(getPreferences()),
				null, null, true);
		// The interstitial is shown only after the delay from hasWaitedLongEnough; otherwise only
		// the elapsed seconds and the install age are logged.
		if (hasWaitedLongEnough()) {
			AdsManager.showLowPriorityInterstitialAds(this, "SOL");
		} else {
			Log.i("SolActivity",
					">> NOT ENOUGH TIME SINCE START ("
							+ (elapsedMillis() / 1000)
							+ "s) INstall delay : "
							+ AppUtils.getDaysSinceInstall(this));
		}
	}

	@Override
	public final void onBattleStart() {
		// Battle start force-finishes the current game with status code 2, resets the restart
		// counter, clears the saved game and returns to the menu.
		if (!gameFragment.getGameScreen().getSolitaireGameCtrl().isClean()) {
			// end current game
			forceFinishGame(2);
		}
		gameRestartCount = 0;
		// remove current game hard lock
		clearSavedGame();
		gameFragment.detachView(this);

		setupMainView();

		dialogOpen = false;

		if (hasWaitedLongEnough()) {
			AdsManager.showLowPriorityInterstitialAds(this, "SOL");
		} else {
			Log.i("SolActivity",
					">> NOT ENOUGH TIME SINCE START ("
							+ (elapsedMillis() / 1000)
							+ "s) INstall delay : "
							+ AppUtils.getDaysSinceInstall(this));
		}

	}

	/**
	 * The wait depends on install age. Example: installed 20 days ago and 11 minutes since onStart
	 * gives 660,000 > 600,000, which is true; installed 5 days ago at the same time gives 660,000
	 * against 900,000, which is false.
	 */
	private boolean hasWaitedLongEnough() {
		final boolean hasWaitedLongEnough;
		if (AppUtils.getDaysSinceInstall(this) > 13) {
			hasWaitedLongEnough = elapsedMillis() > oldInstallDelayMillis;
		} else {
			hasWaitedLongEnough = elapsedMillis() > newInstallDelayMillis;
		}
		return hasWaitedLongEnough;
	}

	@Override
	public final void onBattleEnd() {
		// An unfinished game is force-finished with status code 1 before it is replayed.
		if (!gameFragment.getGameScreen().getSolitaireGameCtrl().isClean()) {
			// end current game
			forceFinishGame(1);

		}

		// Example: the fourth replay in a row brings the count to 4 > 3, so an interstitial is
		// considered from then on.
		gameRestartCount++;
		if (gameRestartCount > 3) {
			if (hasWaitedLongEnough()) {
				AdsManager.showLowPriorityInterstitialAds(this, "SOL");
			} else {
				Log.i("SolActivity",
						">> NOT ENOUGH TIME SINCE START ("
								+ (elapsedMillis() / 1000)
								+ "s) INstall delay : "
								+ AppUtils.getDaysSinceInstall(this));
			}
		}
		// The controller is read from the game screen, because clearSavedGame below empties the
		// application's copy.
		SolitaireGameCtrl ctrl = gameFragment.getGameScreen().getSolitaireGameCtrl();
		// remove current game hard lock
		clearSavedGame();
		gameFragment.detachView(this);
		dialogOpen = false;

		// The same controller is replayed with its own rules and card package. Because newCtrl is
		// not null, startGameWithCtrl neither resets gameRestartCount nor force-finishes again.
		startGameWithCtrl(ctrl.getGameRules(),
				ctrl.getCardPackage(), ctrl, true);

	}

	// GAME HANDLERS --

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written only when a dialog was auto-closed; onCreate reads the same key.
		if (autoClosedDialog != null) {
			outState.putString("AutoClosedDialog", autoClosedDialog);
		}
		super.onSaveInstanceState(outState);
	}

	// --- Save/Load Game

	private void saveCurrentGame() {
		// Works from the application's controller. A clean game clears any saved one instead of
		// writing an empty save, and an unfinished game is saved on a background task.
		final SolitaireGameCtrl ctrl = getSolitaireApplication().getGameCtrl();
		if (ctrl == null) {
			return;
		} else if (ctrl.isClean()) {
			clearSavedGame();
		} else {
			try {
				TaskExecutor.execute(
						new PersistenceTasks.SaveGameContextTask(),
						this, ctrl);
			} catch (Exception ex) {
				Log.e("SolActivity", "Cannot execute save game task", ex);
			}
		}
	}

	/**
	 * Synchronized so that concurrent clears run one at a time. It clears the game flag and the
	 * application controller, sets the LastSavedCtrlTS preference to -1 and queues AutoSaveTask.
	 */
	private synchronized void clearSavedGame() {
		getSolitaireApplication().setGameFlag(false);
		getSolitaireApplication().setGameCtrl((SolitaireGameCtrl) null);
		putLongPref("LastSavedCtrlTS", -1L);
		try {
			TaskExecutor.execute(new PersistenceTasks.AutoSaveTask(this));
		} catch (Exception ex) {
			Log.e("SolActivity", "Cannot execute remove saved game", ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A battle push intent with this collapse_key opens the battle view. The extra is removed
		// first so a later resume does not open it again; when the view opens, the rest of
		// onResume is skipped.
		if (getIntent() != null
				&& getIntent().getExtras() != null
				&& "solitaire_battle_your_turn".equals(getIntent().getExtras()
						.getString("collapse_key"))) {
			getIntent().removeExtra("collapse_key");
			if (openBattleView(getIntent().getExtras().getString(
					"login", null))) {
				return;
			}
		}

		GameScreen gameView = gameFragment.getGameScreen();
		// The menu is shown when there is no game screen or when onPause recorded that the menu
		// was showing.
		if (gameView == null || getPreferences().getBoolean("finished", false)) {
			setupMainView();

			if (StartGameDialog.class.getSimpleName().equals(autoClosedDialog)) {
				showAutoCloseDialog();

				autoClosedDialog = null;
			} else if (!battleLaunched
					&& getBooleanPref("battleShouldNotifyIngame", true)) {
				String lastLogin = getStringPref("lastLoginKey", null);
				String lastPwd = getStringPref("lastPwdKey", null);
				if (lastLogin != null && lastPwd != null) {

					BattleServerRequests.checkWaitingGames(this, lastLogin,
							lastPwd);
				} else {
					final boolean shouldOpenMulti;
					// The promo is suppressed for users who tried battle mode, have a login,
					// launched battle in this instance, or installed 6 days ago or less; an
					// install 7 days old with none of these shows it.
					if (getBooleanPref("tryNewBattleMode", false)
							|| getStringPref("lastLoginKey", null) != null
							|| battleLaunched
							|| AppUtils.getDaysSinceInstall(this) <= 6) {
						shouldOpenMulti = false;
					} else {

						shouldOpenMulti = true;
					}
					if (shouldOpenMulti) {
						openMultiplayerPopup(false);
					}

				}
			}

		} else if (!resumingGame) {
			// Resuming a live game: the application controller is filled from the screen if it was
			// emptied, then handleResume runs under the guard.
			if (getSolitaireApplication().getGameCtrl() == null) {
				getSolitaireApplication().setGameCtrl(gameView.getSolitaireGameCtrl());
			}
			resumingGame = true;
			handleResume(null);
			resumingGame = false;
		}

		// Posted to the main handler so ads load after the layout set above is in place.
		getMainHandler().post(new RefreshSystemUiTask(this));
	}

	/**
	 * Loads and shows interstitial ads through ActivityTask, which receives the activity from its
	 * base class.
	 */
	private static final class RefreshSystemUiTask extends
			ActivityTask<Activity> {
		public RefreshSystemUiTask(Activity activity) {
			super(activity);
		}

		@Override
		protected final void runOnActivity(Activity activity) {
			AdsManager.loadAds(activity);
			AdsManager.showInterstitialAds(activity);
		}
	}

	@Override
	public final void onBattleEvent(int state) {
		// The state is stored even when the popup is already showing. runOnUiThread runs the task
		// at once on the UI thread, or posts it from any other thread.
		notifyState = state;

		if (notifyState != 0
				&& (multiplayerPopup == null || !multiplayerPopup.isShowing())) {
			runOnUiThread(new OpenMultiplayerTask(this));
		}

	}

	/**
	 * Opens the multiplayer popup through a weak reference, doing nothing if the activity is gone;
	 * openAsNotification is set to false in the constructor.
	 */
	private static final class OpenMultiplayerTask implements Runnable {

		private WeakReference<SolitaireActivity> activityRef;
		private boolean openAsNotification;

		OpenMultiplayerTask(SolitaireActivity activity) {
			this.activityRef = new WeakReference<SolitaireActivity>(activity);
			openAsNotification = false;
		}

		@Override
		public void run() {
			final SolitaireActivity activity = activityRef.get();
			if (activity != null) {
				activity.openMultiplayerPopup(this.openAsNotification);
			}
		}
	}

	private void updateResumeButton() {
		Button resumeButton = (Button) findViewById(R.id.Resume);
		if (resumeButton != null) {
			resumeButton.setText(R.string.backTogame);
			GameScreen gameView = gameFragment.getGameScreen();
			// && binds tighter than ||. Resume is visible when a live screen has an unfinished
			// controller, or when there is no screen and a saved game status other than -1 exists;
			// in both cases the game flag is also set.
			if (gameView != null
					&& gameView.getSolitaireGameCtrl() != null
					&& !gameView.getSolitaireGameCtrl().isClean()
					|| gameView == null
					&& GameSaveUtils.getSavedGameStatus(this) != -1) {
				getSolitaireApplication().setGameFlag(true);
				resumeButton.setVisibility(View.VISIBLE);
			} else {
				resumeButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Marks the activity as left before launching. Launch failures are reported through
		// AppUtils instead of propagating.
		try {
			activityActive = false;
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			AppUtils.logException(new Exception("Cannot start activity ", e));
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// No try block here, so callers such as handleTheme and openBattleView catch launch
		// failures themselves.
		activityActive = false;
		super.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from a launched activity, so onStop detaches the social helper normally again.
		activityActive = true;
		switch (requestCode) {
		case ACTIVATE_FULLSCREEN_REQ_CODE:

			try {
				// Preferences may have changed in the options, so a backup is requested; failures
				// are only logged.
				new BackupManager(this).dataChanged();
			} catch (Exception e) {
				Log.e("SolActivity", "cannot backup preferences");
				AppUtils.logException(new Exception("[SILENT] Cannot backup prefs", e));
			}

			// A changed fullscreen setting needs a restart, and the rest of the handling is
			// skipped.
			if (getBooleanPref("fullscreen", false) != wasFullscreen) {
				super.restartActivity();
				return;
			}
			// Sign-in follows the preference: not signed in (and not signing in) but opted in with
			// sign-in available leads to signing in; signed in but opted out leads to
			// disconnecting.
			if (!getOrCreateAchievementHelper().isSignedIn()
					&& !getOrCreateAchievementHelper().isSigningIn()
					&& getBooleanPref("shouldUseGoogleAccount", false)
					&& PlayGamesSocialHelper.isSignInAvailable(this)) {

				socialSignInTask.run();

			} else if (getOrCreateAchievementHelper().isSignedIn()
					&& !getBooleanPref("shouldUseGoogleAccount", false)) {
				try {
					getOrCreateAchievementHelper().disconnect();
					Toast.makeText(this, "Disconnected from google account",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Log.e("SolActivity", "Cannot stop achievement helper", e);
				}
			}
			// If the options were opened from the start dialog (originExtra), the start dialog is
			// reopened.
			if (data != null
					&& StartGameDialog.class.getSimpleName().equals(
							data.getStringExtra("originExtra"))) {
				showAutoCloseDialog();
				autoClosedDialog = null;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void restartActivity() {
		super.restartActivity();
	}

	// Layouts --

	private void layoutMainContainer() {
		// Without ads the layout is left as designed.
		if (!AdsManager.hasAds()) {
			return;
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		layoutParams
				.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		// Bottom margins lift the menu views above the ad banner. Example: an ad height of 50
		// gives 50 dp under the button bar and 60 dp under the version text and the stats line,
		// each converted to pixels.
		if (findViewById(R.id.buttonBar) != null) {
			((RelativeLayout.LayoutParams) findViewById(R.id.buttonBar)
					.getLayoutParams()).bottomMargin = ViewUtils.dpToPx(this,
					(int) AdsManager.getAdHeight(this));
		}

		if (findViewById(R.id.app_version) != null) {

			((RelativeLayout.LayoutParams) findViewById(R.id.app_version)
					.getLayoutParams()).bottomMargin = ViewUtils
					.dpToPx(this,
							((int) AdsManager.getAdHeight(this)) + 10);
		}
		if (findViewById(R.id.numGameStats) != null) {

			((ViewGroup.MarginLayoutParams) findViewById(R.id.numGameStats)
					.getLayoutParams()).bottomMargin = ViewUtils
					.dpToPx(this,
							((int) AdsManager.getAdHeight(this)) + 10);
		}

		// The banner is anchored to the bottom centre of MainContainer with the parameters built
		// above.
		AdsManager.createAds(this,
				(ViewGroup) findViewById(R.id.MainContainer),
				layoutParams);
		AdsManager.loadAds(this);
	}

	private void setupMainView() {
		// Replacing the content view drops the game layout. Everything below re-binds views from
		// the new menu layout, so it must run after this call.
		setContentView(R.layout.main);

		applyOrientationPreference();

		getWindow().setBackgroundDrawable(null);

		CompatUtils.setStatusBarColor(getWindow(), CompatUtils
				.getColor(this,
						R.color.GreenStatusColor));

		// Runs before the orientation check below, because that check reads the Resume button's
		// visibility.
		updateResumeButton();

		((TextView) findViewById(R.id.app_version)).setText(AppUtils
				.getVersionName(this));

		updateSocialButtons();

		setButtonsEnabled(true);

		updateMultiButtonText();

		// In landscape the button bar is horizontal when Resume is visible or the device is not a
		// tablet. A hidden Resume becomes INVISIBLE so it still takes its slot in the row.
		if (DeviceUtils.isLandscape(this)
				&& ((findViewById(R.id.Resume) != null && findViewById(
						R.id.Resume).getVisibility() == View.VISIBLE) || !DeviceUtils
							.isTablet(this))) {
			((LinearLayout) findViewById(R.id.buttonBar))
					.setOrientation(LinearLayout.HORIZONTAL);
			if (findViewById(R.id.Resume) != null
					&& findViewById(R.id.Resume).getVisibility() != View.VISIBLE) {
				findViewById(R.id.Resume).setVisibility(View.INVISIBLE);
			}
		} else {
			((LinearLayout) findViewById(R.id.buttonBar))
					.setOrientation(LinearLayout.VERTICAL);
		}

		updateGameStatsText();

		layoutMainContainer();

		// Any dialog still attached to the old layout is dismissed, then a version change is
		// checked.
		dismissDialog();

		checkVersionChanged();
	}

	private void updateMultiButtonText() {
		Button multiButton = (Button) findViewById(R.id.Multi);
		// The label is reset only when no battle notification is pending, leaving a pending
		// notification's label in place.
		if (multiButton != null && multiButton.getVisibility() == View.VISIBLE
				&& notifyState == 0) {
			multiButton.setText(R.string.showMulti);
		}
	}

	private void showLayoutForScreen(int layoutId, boolean fixedOrientation,
			boolean force) {
		// force landscape on layouts that require it
		if (fixedOrientation) {
			System.out.println(">>> MET SCREEN LAND");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// A game layout (CarpetView) already on screen is kept unless force is set.
		if (findViewById(R.id.CarpetView) != null && !force) {
			return;
		}

		setContentView(layoutId);
		getWindow().setBackgroundDrawable(null);

	}

	@Override
	public final GameScreen getGameView() {
		return gameFragment.getGameScreen();
	}

	private void updateGameStatsText() {
		try {
			// stats widget
			float num = getStatsHelper().countAllGames();
			float numWon = getStatsHelper().countWins(-1, -1L, null);
			// Example: 40 games with 13 wins gives 13 * 100 / 40 = 32.5, shown as "32.5". With 0
			// games the division is skipped and the line is hidden.
			float percentWon = num == 0 ? 0 : (numWon * 100 / num);

			TextView statsView = (TextView) findViewById(R.id.numGameStats);
			if (num == 0) {
				statsView.setVisibility(View.GONE);
			} else {
				statsView.setVisibility(View.VISIBLE);
				statsView.setText(getString(R.string.mainMenuNumGamesStats,
						(int) num, formatPercent(percentWon)));

			}
		} catch (Exception e) {
			Log.w("SolActivity", "Error managing social buttons", e);
		}
	}

	/**
	 * Keeps at most two decimals without grouping, so 33.3333 gives "33.33"; the decimal separator
	 * follows the default locale.
	 */
	private static String formatPercent(double percentWon) {
		final DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingUsed(false);
		formatter.setMaximumFractionDigits(2);

		return formatter.format(percentWon);
	}

	private void updateSocialButtons() {
		try {
			// Each part is guarded so that a missing view only logs a warning.
			if (!getBooleanPref("activateShare", true)) {
				try {
					findViewById(R.id.share).setVisibility(View.GONE);
				} catch (Exception e) {
					Log.w("SolActivity", "Error hiding share buttons", e);
				}
			}
			if (!AppUtils.isMarketSupported(this)) {
				findViewById(R.id.gappsMenuIcon).setVisibility(View.GONE);
			} else {
				if (getOrCreateAchievementHelper().isSignedIn()) {
					ViewUtils.clearTint((ImageView) findViewById(R.id.gappsMenuIcon));
				} else {

					ViewUtils.tintImage(
							(ImageView) findViewById(R.id.gappsMenuIcon),
							gappsIconTint);
				}
			}
		} catch (Exception e) {
			Log.w("SolActivity", "Error managing social buttons", e);
		}
	}

	@Override
	protected void onDestroy() {
		// The finally block empties the application controller even if ad or fragment cleanup
		// throws. The temp folder is cleared on a background task.
		super.onDestroy();
		try {
			getSolitaireApplication().detachAchievements();
			Log.d("SolActivity", ">>>>>>>>>>> DESTROY ALL ADS !! <<<<<<<<<<<<<<");
			AdsManager.destroyAllAds(this);
			GameFragment.hideMainViews(this);
			try {
				TaskExecutor
						.execute(new PersistenceTasks.ClearTempFolderTask(this));
			} catch (Exception ex) {
				Log.e("SolActivity", "Cannot clear temp files", ex);
			}

		} finally {
			getSolitaireApplication().setGameCtrl((SolitaireGameCtrl) null);
		}
	}

	// Dialogs --

	@Override
	public final AbstractGameActivity getGameActivity() {
		return this;
	}

	/**
	 * With keepHistory true (from onPause) it records the StartGameDialog name for onResume to
	 * reopen; with no active dialog the record is cleared.
	 */
	private void closeDialog(boolean keepHistory) {
		dialogOpen = false;
		if (activeDialog != null) {
			activeDialog.cancel();
			if (keepHistory) {
				autoClosedDialog = StartGameDialog.class.getSimpleName();
			}
		} else {
			autoClosedDialog = null;
		}
		activeDialog = null;
	}

	// GAME METHODS ---

	public final void startGame(SolitaireGameRules rules) {
		startGameWithCtrl(rules, null, null, false);
	}

	/**
	 * With no card package a fresh deal starts and the previous game is force-finished with status
	 * code 4; with a package, the given controller is restarted on it.
	 */
	private void startGameWithCtrl(SolitaireGameRules rules,
			SolitaireCardPackage cardPackage, SolitaireGameCtrl newCtrl,
			boolean force) {
		if (cardPackage == null) {
			forceFinishGame(4);
		}
		if (newCtrl == null) {
			gameRestartCount = 0;
		}
		SolitaireGameCtrl ctrl;
		// Without a given controller one is built from the rules, checked in this order, falling
		// back to the base SolitaireGameCtrl.
		if (newCtrl == null) {
			if (rules.isSpider()) {
				ctrl = new SpiderSolitaireGameCtrl();
			} else if (rules.isFreeCell()) {
				ctrl = new FreeCellGameCtrl();
			} else if (rules.isPyramid()) {
				ctrl = new PyramidGameCtrl();
			} else if (rules.isCanfield()) {
				ctrl = new CanFieldGameCtrl();
			} else if (rules.isTriPeaks()) {
				ctrl = new TriPeaksGameCtrl();
			} else if (rules.isKings()) {
				ctrl = new KingSolitaireGameCtrl();
			} else if (rules.isGaps()) {
				ctrl = new GapsGameCtrl();
			} else {
				ctrl = new SolitaireGameCtrl();
			}
		} else {
			ctrl = newCtrl;
		}

		if (cardPackage == null) {
			// start
			ctrl.start(rules);
			// Winnable games other than Klondike take their deck from the stored winnable
			// deals. When setDeck rejects it and returns false, the random deal is patched with
			// fixUnwinnableDeal instead.
			if (rules.isWinnable() && !rules.isKlondike()
					&& !ctrl.getCardPackage()
							.setDeck(SolitaireIoUtils.loadWinnableCards(this, rules.getGameType()))) {
				ctrl.getGameContext().fixUnwinnableDeal();
			}
		} else {
			ctrl.restart(rules, cardPackage);
		}

		// The game key is stored and the controller is published to the application before the
		// view is built, so saves and force-finishes see it.
		putStringPref("lastGameId_", ctrl.getGameKey());

		getSolitaireApplication().setGameCtrl(ctrl);
		dialogOpen = false;

		// The screen is attached to the fragment before the layout is set, and only then is the
		// game started. Gaps forces landscape, and force lets a running game layout be replaced.
		GameScreen gameContent = createGameView(gameFragment, ctrl);
		gameFragment.setView(this, gameContent);

		showLayoutForScreen(gameContent.getLayoutId(), gameContent
				.getSolitaireGameCtrl().getGameRules().isGaps(),
				force);
		gameContent.startGame();

	}

	/**
	 * The screen class must match the controller class: a controller whose rules report Spider has
	 * to be a SpiderSolitaireGameCtrl, or the cast throws. Screens and controllers are picked by
	 * the same rule checks, in the same order except that Canfield comes before Pyramid here.
	 */
	public static GameScreen createGameView(final GameFragment fragment,
			SolitaireGameCtrl ctrl) {
		AppUtils.logCrashKey("GameType", ctrl.getGameRules().getGameType() + "");
		final GameScreen gameContent;
		if (ctrl.getGameRules().isSpider()) {
			gameContent = new SpiderSolitaireGameView(fragment,
					(SpiderSolitaireGameCtrl) ctrl);
		} else if (ctrl.getGameRules().isFreeCell()) {
			gameContent = new FreeCellPresenter(fragment,
					(FreeCellGameCtrl) ctrl);
		} else if (ctrl.getGameRules().isCanfield()) {
			gameContent = new CardViewListener(fragment,
					(CanFieldGameCtrl) ctrl);
		} else if (ctrl.getGameRules().isPyramid()) {
			gameContent = new PyramidGamePresenter(fragment,
					(PyramidGameCtrl) ctrl);
		} else if (ctrl.getGameRules().isTriPeaks()) {
			gameContent = new TriPeaksGameView(fragment,
					(TriPeaksGameCtrl) ctrl);
		} else if (ctrl.getGameRules().isKings()) {
			gameContent = new KingSolitaireGameScreen(fragment,
					(KingSolitaireGameCtrl) ctrl);
		} else if (ctrl.getGameRules().isGaps()) {
			gameContent = new GapsGameScreen(fragment, (GapsGameCtrl) ctrl);
		} else {
			gameContent = new IngameController(fragment, ctrl);
		}

		return gameContent;
	}

	// -- Events

	public void handleStart(View view) {
		// Ignored while a dialog is open, so repeated taps cannot stack dialogs.
		if (dialogOpen) {
			return;
		}

		// warn if a previous game exists
		if (getBooleanPref("warnStartedGame", true)) {
			// The saved game status is the fallback type; a live controller from the screen or the
			// application overrides it.
			int gameType = GameSaveUtils.getSavedGameStatus(this);
			SolitaireGameCtrl ctrl = gameFragment.getGameScreen() != null ? gameFragment
					.getGameScreen().getSolitaireGameCtrl()
					: getSolitaireApplication().getGameCtrl();
			if (ctrl != null) {
				gameType = ctrl.getGameRules().getGameType();
			}
			// Warns when a live, unfinished game has at least one move, or when there is no
			// controller but a saved status other than -1. The warning replaces the start dialog.
			if ((ctrl != null && !ctrl.isClean() && ctrl.getGameContext()
					.getNumMoves() != 0)
					|| (ctrl == null && gameType != -1)) {
				try {
					dialogOpen = true;
					ButtonDialog alert = new StartGameWarningDialog(this);
					alert.setOnDismissListener(this);
					activeDialog = alert;
					activeDialog.show();
				} catch (Exception ex) {
					Log.e("SolActivity", "Cannot open warn dialog", ex);
				}
				return;
			}
		}
		showAutoCloseDialog();

	}

	public void handleResume(View view) {
		if (dialogOpen) {
			return;
		}
		// Buttons are disabled so no second action starts while loading.
		setButtonsEnabled(false);

		GameScreen gameView = gameFragment.getGameScreen();
		// With no screen the button shows the loading text and GameLoadTask is posted, so the
		// label can draw before the save is loaded.
		if (gameView == null) {
			((Button) view).setText(R.string.loading);
			getMainHandler().post(new GameLoadTask(this));
			return;
		} else if (gameView.isStarted()
				&& gameView.getSolitaireGameCtrl() != null) {
			// A running game is paused before resumeGame resumes it.
			gameFragment.pauseGame(this);

		}

		resumeGame();

	}

	public void handleShare(View view) {
		// The negative offset pulls the popup 8 dp up, over the share button's edge.
		getSharePopup().showAsDropDown(findViewById(R.id.share), 0,
				-ViewUtils.dpToPx(this, 8));
	}

	public void handleVersion(View view) {
		handleVersion(false);
	}

	@Override
	protected void handleVersion(boolean logExport) {
		String localeStr = LocaleHelper.getLocaleFolder();
		String confInfo = ReportUtils.getVersionName(this);

		showDialog(new DialogContentBuilder(this, localeStr, confInfo,
				logExport));
	}

	public final SolitaireGameCtrl getCurrentGameCtrl() {
		return gameFragment != null ? gameFragment.getGameCtrl()
				: null;
	}

	protected final void resumeGame() {
		// The layout comes from the fragment's screen. If resuming throws, the game is dropped and
		// the menu is shown again through handleGoBack.
		showLayoutForScreen(gameFragment.getGameScreen().getLayoutId(), gameFragment
				.getGameScreen().getSolitaireGameCtrl().getGameRules()
				.isGaps(), false);
		try {

			gameFragment.resumeGame(this);
		} catch (Exception e) {
			Log.e("SolActivity", "Cannot resume game", e);
			AppUtils.logException(e);
			// drop the game that could not be resumed
			gameFragment.setGameCtrl((SolitaireGameCtrl) null);
			gameFragment.detachView(this);
			handleGoBack(null);
		}
	}

	/**
	 * Uses the application's controller, or else loads the saved game when its status is not -1.
	 * Only unfinished games are sent to ForceFinishTask, which receives the status code.
	 */
	private void forceFinishGame(int statusFinishedAuto) {
		SolitaireGameCtrl ctrl = null;
		if (getSolitaireApplication().getGameCtrl() != null) {

			ctrl = getSolitaireApplication().getGameCtrl();
		} else if (GameSaveUtils.getSavedGameStatus(this) != -1) {
			ctrl = GameSaveUtils.loadGame(this, false);
		}
		if (ctrl != null && !ctrl.isClean()) {
			try {

				if (DebugFlags.isDebugMode(this)) {
					Toast.makeText(this, ">>> Force finish game",
							Toast.LENGTH_SHORT).show();
				}
				TaskExecutor
				// responsible of updating status when finishing game
						.execute(
								new PersistenceTasks.ForceFinishTask(
										statusFinishedAuto), this, ctrl);
			} catch (Exception ex) {
				Log.e("SolActivity", "Cannot execute force finish task", ex);
			}
		}
	}

	// Tasks --

	public final void showAutoCloseDialog() {
		// Marks the dialog as open before showing it; onDismiss clears it.
		dialogOpen = true;
		activeDialog = new StartGameDialog(this);
		activeDialog.setOnDismissListener(this);
		activeDialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// activeDialog is cleared only when it is the dialog being dismissed, so a late dismiss of
		// an older dialog keeps the newer reference.
		ViewUtils.clearDialogListeners(dialog);
		if (dialog == activeDialog) {
			activeDialog = null;
		}
		dialogOpen = false;
	}

	// --- UI

	@Override
	protected final void populateMenu(LinearLayout menuLayout) {
	}

	// -- Social

	@Override
	public final void onSocialStateChanged() {
		runOnUiThread(new SocialButtonsUpdater(this));
	}

	/**
	 * Refreshes the sign-in icon and share button on the UI thread. requiresActiveActivity tells
	 * ActivityTask the activity must be active.
	 */
	private static final class SocialButtonsUpdater
			extends ActivityTask {
		@Override
		protected final void runOnActivity(Activity activity) {
			((SolitaireActivity) activity).updateSocialButtons();
		}

		SocialButtonsUpdater(SolitaireActivity context) {
			super(context);
		}

		@Override
		protected final boolean requiresActiveActivity() {
			return true;
		}
	}

	@Override
	public final void onSignedOut() {
	}

	private void setButtonsEnabled(boolean enabled) {
		try {

			// No StartButton means the menu is not showing, so there is nothing to toggle.
			if (findViewById(R.id.StartButton) == null) {
				return;
			}
			findViewById(R.id.StartButton).setEnabled(enabled);
			findViewById(R.id.Resume).setEnabled(enabled);
			findViewById(R.id.Stats).setEnabled(enabled);
			findViewById(R.id.Multi).setEnabled(enabled);
		} catch (Exception ex) {
			Log.e("SolActivity", "Cannot update buttons state", ex);
		}
	}

	public static void restoreSavedGame(SolitaireActivity activity,
			GameFragment fragment, GameScreen gameView) {

		// The controller is taken from the application first, then from the fragment, and is
		// loaded from storage only when neither the fragment nor the screen holds one.
		if (activity.getSolitaireApplication().getGameCtrl() != null) {

			fragment.setGameCtrl(activity.getSolitaireApplication().getGameCtrl());
		}
		SolitaireGameCtrl ctrl = fragment.getGameCtrl();
		if (ctrl == null
				&& (gameView == null || gameView.getSolitaireGameCtrl() == null)) {

			ctrl = GameSaveUtils.loadGame(activity, true);
			if (ctrl != null) {
				fragment.setGameCtrl(ctrl);
			}
		}
		if (ctrl != null) {
			try {
				// A save from an older game version cannot be resumed: every reference is dropped,
				// the file is deleted and a centered toast explains why.
				if (!ctrl.isCurrentVersion()) {
					fragment.setGameCtrl((SolitaireGameCtrl) null);
					activity.getSolitaireApplication().setGameCtrl(
							(SolitaireGameCtrl) null);
					activity.getSolitaireApplication().setGameFlag(false);
					GameSaveUtils.deleteSavedGame(activity, true);
					Toast toast = Toast
							.makeText(
									activity,
									R.string.cannotResumePreviousVersionGame,
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					activity.getSolitaireApplication().setGameCtrl(ctrl);
				}
			} catch (Exception e) {
				// A failing version check only drops the fragment's controller.
				Log.e("SolActivity", "Error in check saved game version", e);
				fragment.setGameCtrl((SolitaireGameCtrl) null);
			}

		}
	}

	private final static class GameLoadTask extends
			ActivityTask<SolitaireActivity> {
		GameLoadTask(SolitaireActivity activity) {
			super(activity);
		}

		@Override
		protected final void runOnActivity(SolitaireActivity activity) {
			// Runs only when no game layout and no screen exist. It restores the save, builds a
			// screen for it, and then shows the menu or resumes.
			if (activity.findViewById(R.id.CarpetView) == null
					&& activity.getGameView() == null) {

				GameFragment fragment = activity.getGameFragment();
				restoreSavedGame(activity, fragment, activity.getGameView());
				if (activity.getGameView() == null
						&& activity.getCurrentGameCtrl() != null) {
					fragment.setView(activity, createGameView(fragment,
							activity.getCurrentGameCtrl()));
				}
				if (activity.getGameView() == null) {
					activity.setupMainView();
				} else {
					// The screen now holds the controller, and resumeGame reads it through the
					// screen, so the fragment's copy is cleared.
					fragment.setGameCtrl((SolitaireGameCtrl) null);
					activity.resumeGame();
				}
			}
		}

		@Override
		protected final boolean requiresActiveActivity() {
			return true;
		}
	}

	public void handleShowStats(View view) {

		try {
			AdsManager.moveAdsActivity(this);
			startActivity(new Intent(this, SolitaireStatsActivity.class));
		} catch (Exception ex) {
			Log.e("SolActivity", "Cannot show stats", ex);
		}
	}

	public void handleShowMulti(View view) {
		openBattleView(null);
	}

	public final PopupWindow openMultiplayerPopup(boolean showFull) {
		// Any earlier popup is dismissed first. Returns null if the popup could not be created.
		if (multiplayerPopup != null) {
			dismissMultiplayerPopup();
		}
		PopupWindow popup = null;
		try {
			AppUtils.logCrashKey("MultiplayerNotif", "Open");

			multiplayerPopup = popup = new MultiplayerNotificationPopup(this,
					showFull);
		} catch (Exception e) {
			Log.w("SolActivity", "Cannot open multiplayer notif", e);
		}
		return popup;
	}

	public final void dismissMultiplayerPopup() {
		// Also logs the close as a crash key.
		if (multiplayerPopup != null && multiplayerPopup.isShowing()) {
			AppUtils.logCrashKey("MultiplayerNotif", "Close");
			multiplayerPopup.dismiss();
			multiplayerPopup = null;
		}
	}

	public final boolean openBattleView(String login) {
		try {

			AdsManager.moveAdsActivity(this);
			dismissDialog();
			Intent intent = new Intent(this, SolitaireBattleActivity.class);
			if (login != null) {

				intent.putExtra("login", login);
			}
			// REORDER_TO_FRONT brings an existing battle activity forward instead of stacking a
			// new one. On success the pending notification is cleared and battleLaunched is set.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			notifyState = 0;
			battleLaunched = true;
			return true;
		} catch (Exception ex) {
			Log.e("SolActivity", "Cannot show battle view", ex);
		}
		// False lets onResume carry on with its normal path when the battle view could not open.
		return false;
	}

	public void handleGAppsMenu(View view) {
		getGappsPopup(this).showAsDropDown(
				findViewById(R.id.gappsMenuIcon),
				0, -ViewUtils.dpToPx(this, 8));
	}

	@Override
	public final void showAchievements() {
		// achievements
		PlayGamesSocialHelper helper = getOrCreateAchievementHelper();
		if (helper != null) {

			// Achievements open when signed in or opted in; otherwise an interactive sign-in
			// starts, with socialSignInTask as its callback.
			if (helper.isSignedIn()
					|| getBooleanPref("shouldUseGoogleAccount", false)) {
				dismissDialog();
				helper.showAchievements(this);
			} else {
				int message = R.string.askSigninGoogleAccountWithoutOnlineMessage;
				helper.signIn(true, socialSignInTask);
			}
		}
	}

	@Override
	public final void showLeaderboard() {
		// leaderboard
		PlayGamesSocialHelper helper = getOrCreateAchievementHelper();
		if (helper != null) {
			// Same rule as showAchievements, except that a leaderboard activity is launched.
			if (helper.isSignedIn()
					|| getBooleanPref("shouldUseGoogleAccount", false)) {
				dismissDialog();
				startActivity(new Intent(this,
						SolitaireLeaderBoardActivity.class));
			} else {
				int message = R.string.askSigninGoogleAccountWithoutOnlineMessage;
				helper.signIn(true, socialSignInTask);
			}
		}
	}
}
