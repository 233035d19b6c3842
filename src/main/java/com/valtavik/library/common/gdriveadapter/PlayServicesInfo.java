package com.valtavik.library.common.gdriveadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.games.connection.ConnectionCallback;
import com.valtavik.library.common.gsignin.GoogleAccountDialog;
import com.valtavik.library.common.social.listener.SocialListener;
import com.valtavik.library.common.social.signin.SignInListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Play Games for one app: sign-in (silent, or interactive with request code 776, optionally after
 * the Google-account question of GoogleAccountDialog), the Play Games clients while signed in,
 * achievements (also marked in the local SavedStore), and an offline queue of records that are
 * handed to dispatchRecord once signed in. The activities it works with are held weakly.
 * Preferences: shouldUseGoogleAccount / askShouldUseGoogleAccount (the player's answer),
 * disableLeaderboard and disableAchievement (options).
 */
public abstract class PlayServicesInfo {

	private static final String TAG = "PlayServices";

	/**
	 * Request code of the interactive sign-in.
	 */
	public static final int RC_SIGN_IN = 776;

	private static final int RC_ACHIEVEMENTS = 9995;

	/**
	 * The Play Games clients of the signed-in account; null while signed out.
	 */
	protected PlayServices playServices;

	private final Context context;
	private WeakReference<AbstractGameActivity> gameActivityRef;
	private WeakReference<Activity> activityRef;
	private SavedStore store;
	private Player player;
	private boolean signingIn;
	private Runnable pendingTask;
	private SocialListener socialListener;
	private ConnectionCallback connectionCallback;
	private final List<SignInListener> signInListeners = new ArrayList<SignInListener>();
	private final List<SyncRecord> queue = new ArrayList<SyncRecord>();

	public PlayServicesInfo(AbstractGameActivity activity) {
		context = activity.getApplicationContext();
		setActivity(activity);
	}

	public static int getVersion() {
		return GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
	}

	public static boolean isAvailable(Activity activity) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == 0;
	}

	/**
	 * Play services usable on a device that has the Play Store (see AppUtils.isMarketSupported).
	 */
	public static boolean isSignInAvailable(Activity activity) {
		return AppUtils.isMarketSupported(activity);
	}

	public final boolean isAvailable() {
		final Activity activity = getAnyActivity();
		return activity != null && isAvailable(activity);
	}

	protected abstract SavedStore parseStore(byte[] data);

	protected abstract SavedStore loadStore(SharedPreferences prefs, String keyPrefix);

	/**
	 * Sends one record that waited in the queue.
	 */
	protected abstract void dispatchRecord(SyncRecord record);

	protected abstract String getKeyPrefix();

	// ---------------------------------------------------------------------------------------------
	// Activities and listeners
	// ---------------------------------------------------------------------------------------------

	public final void setActivity(AbstractGameActivity activity) {
		gameActivityRef = new WeakReference<AbstractGameActivity>(activity);
		activityRef = new WeakReference<Activity>(activity);
	}

	public final AbstractGameActivity getActivity() {
		return gameActivityRef == null ? null : gameActivityRef.get();
	}

	public final void attachGameActivity(AbstractGameActivity activity) {
		gameActivityRef = new WeakReference<AbstractGameActivity>(activity);
	}

	/**
	 * Works with this activity from now on and reconnects to the account already signed in.
	 */
	public final void attachActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
		if (activity instanceof AbstractGameActivity) {
			attachGameActivity((AbstractGameActivity) activity);
		}
		connect();
	}

	/**
	 * Forgets the activity if it is the current one; the player stays signed in.
	 */
	public final void detachActivity(Activity activity) {
		if (activityRef != null && activityRef.get() == activity) {
			activityRef = null;
		}
		if (gameActivityRef != null && gameActivityRef.get() == activity) {
			gameActivityRef = null;
		}
	}

	/**
	 * As detachActivity, and drops the listeners and the task that belong to that activity.
	 */
	public final void release(Activity activity) {
		detachActivity(activity);
		if (activity instanceof SignInListener) {
			signInListeners.remove(activity);
		}
		if (socialListener == activity) {
			socialListener = null;
		}
		if (connectionCallback == activity) {
			connectionCallback = null;
		}
		pendingTask = null;
	}

	public final void setSocialListener(SocialListener listener) {
		socialListener = listener;
	}

	public final void setCallback(ConnectionCallback callback) {
		connectionCallback = callback;
	}

	public final void addSignInListener(SignInListener listener) {
		if (!signInListeners.contains(listener)) {
			signInListeners.add(listener);
		}
	}

	public final void removeSignInListener(SignInListener listener) {
		signInListeners.remove(listener);
	}

	// ---------------------------------------------------------------------------------------------
	// Sign-in
	// ---------------------------------------------------------------------------------------------

	public final boolean isSignedIn() {
		return playServices != null && GoogleSignIn.a(context) != null;
	}

	public final boolean isSigningIn() {
		return signingIn;
	}

	public final boolean isClientReady() {
		return playServices != null;
	}

	/**
	 * A sign-in is under way, or the player chose to use the account: records are kept for it.
	 */
	public final boolean isAwaitingSignIn() {
		return signingIn || getPrefs().getBoolean("shouldUseGoogleAccount", false);
	}

	public final boolean canSubmitScores() {
		return !getPrefs().getBoolean("disableLeaderboard", false);
	}

	/**
	 * Records the player's wish to use the Google account, as a yes in GoogleAccountDialog does.
	 */
	public final void enableSignIn(AbstractGameActivity activity) {
		activity.putBooleanPref("askShouldUseGoogleAccount", false);
		activity.putBooleanPref("shouldUseGoogleAccount", true);
	}

	/**
	 * Builds the clients when an account is signed in already; nothing else happens otherwise.
	 */
	public final void connect() {
		final GoogleSignInAccount account = GoogleSignIn.a(context);
		if (account != null && playServices == null) {
			onSignedIn(account);
		}
	}

	/**
	 * Works with this activity and signs in without a screen when the player chose to use the
	 * account; sign-in listeners hear how it ends.
	 */
	public final void connect(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
		if (isSignedIn()) {
			notifySignIn(true);
		} else if (getPrefs().getBoolean("shouldUseGoogleAccount", false)) {
			signInSilently(false, null);
		} else {
			notifySignIn(false);
		}
	}

	public final void ensureSignedIn(Activity activity) {
		if (!isSignedIn() && !signingIn && getPrefs().getBoolean("shouldUseGoogleAccount", false)) {
			activityRef = new WeakReference<Activity>(activity);
			signInSilently(false, null);
		}
	}

	/**
	 * Signs in with the account already used on this device; onSignedIn runs once signed in. When
	 * that fails, an interactive sign-in follows if interactiveOnFailure, else listeners are told.
	 */
	public final void signInSilently(final boolean interactiveOnFailure, final Runnable onSignedIn) {
		signingIn = true;
		pendingTask = onSignedIn;
		buildSignInClient().b().a(new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void a(Task<GoogleSignInAccount> task) {
				if (task.b()) {
					onSignedIn(task.d());
				} else if (interactiveOnFailure) {
					startSignInIntent();
				} else {
					onSignInFailed();
				}
			}
		});
	}

	/**
	 * Interactive sign-in. With askFirst, a player who has not chosen to use the account is asked
	 * first (GoogleAccountDialog); a no ends it there.
	 */
	public final void signIn(final boolean askFirst, final Runnable onSignedIn) {
		if (askFirst && !getPrefs().getBoolean("shouldUseGoogleAccount", false)) {
			askToUseGoogleAccount(true, onSignedIn);
		} else {
			pendingTask = onSignedIn;
			startSignInIntent();
		}
	}

	public final void signIn(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
		signIn(false, null);
	}

	/**
	 * Asks whether to use the Google account. On yes, onAccept runs; with signInNow, an
	 * interactive sign-in starts and onAccept runs once signed in instead.
	 */
	public final void askToUseGoogleAccount(final boolean signInNow, final Runnable onAccept) {
		final AbstractGameActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.showDialog(new GoogleAccountDialog(activity, new Runnable() {
			@Override
			public void run() {
				if (signInNow) {
					signIn(false, onAccept);
				} else if (onAccept != null) {
					onAccept.run();
				}
			}
		}));
	}

	/**
	 * Takes the interactive sign-in result (request code RC_SIGN_IN).
	 */
	public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			handleSignInResult();
		}
	}

	public final void handleSignInResult() {
		final GoogleSignInAccount account = GoogleSignIn.a(context);
		if (account != null) {
			onSignedIn(account);
		} else {
			onSignInFailed();
		}
	}

	/**
	 * Signs out and drops the clients.
	 */
	public final void disconnect() {
		buildSignInClient().c();
		playServices = null;
		player = null;
		signingIn = false;
		if (socialListener != null) {
			socialListener.onSignedOut();
		}
		if (connectionCallback != null) {
			connectionCallback.onDisconnected();
		}
	}

	private void startSignInIntent() {
		final Activity activity = getAnyActivity();
		if (activity == null) {
			onSignInFailed();
			return;
		}
		signingIn = true;
		activity.startActivityForResult(buildSignInClient().a(), RC_SIGN_IN);
	}

	private GoogleSignInClient buildSignInClient() {
		final Activity activity = getAnyActivity();
		return GoogleSignIn.a(activity, GoogleSignInOptions.f);
	}

	private void onSignedIn(GoogleSignInAccount account) {
		signingIn = false;
		playServices = new PlayServices(context, account);
		playServices.players.getCurrentPlayer().a(new OnSuccessListener<Player>() {
			@Override
			public void onSuccess(Player result) {
				player = result;
			}
		});
		notifySignIn(true);
		if (socialListener != null) {
			socialListener.onSocialStateChanged();
		}
		if (connectionCallback != null) {
			connectionCallback.onConnected();
		}
		final Runnable task = pendingTask;
		pendingTask = null;
		if (task != null) {
			task.run();
		}
		flushQueue();
	}

	private void onSignInFailed() {
		signingIn = false;
		pendingTask = null;
		notifySignIn(false);
	}

	private void notifySignIn(boolean succeeded) {
		for (SignInListener listener : new ArrayList<SignInListener>(signInListeners)) {
			if (succeeded) {
				listener.onSignInSucceeded();
			} else {
				listener.onSignInFailed();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Player, achievements, store and queue
	// ---------------------------------------------------------------------------------------------

	public final Player getPlayer() {
		return player;
	}

	public final String getPlayerId() {
		return player == null ? null : player.a();
	}

	public final void showAchievements(final Activity activity) {
		if (playServices == null) {
			return;
		}
		playServices.achievements.getAchievementsIntent().a(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				activity.startActivityForResult(intent, RC_ACHIEVEMENTS);
			}
		});
	}

	public final void revealAchievement(String achievementId) {
		if (playServices != null && achievementsEnabled()) {
			playServices.achievements.reveal(achievementId);
		}
	}

	public final void unlockAchievement(String achievementId) {
		if (playServices != null && achievementsEnabled()) {
			playServices.achievements.unlock(achievementId);
			getStore().unlock(achievementId);
			getStore().save(getPrefs(), getKeyPrefix());
		}
	}

	public final void incrementAchievement(String achievementId, int numSteps) {
		if (playServices != null && achievementsEnabled()) {
			playServices.achievements.increment(achievementId, numSteps);
			getStore().addToValue(achievementId, numSteps);
			getStore().save(getPrefs(), getKeyPrefix());
		}
	}

	private boolean achievementsEnabled() {
		return !getPrefs().getBoolean("disableAchievement", false);
	}

	/**
	 * Loaded from preferences on first use.
	 */
	public final SavedStore getStore() {
		if (store == null) {
			store = loadStore(getPrefs(), getKeyPrefix());
		}
		return store;
	}

	public final String getString(int resId) {
		return context.getString(resId);
	}

	public final void enqueue(SyncRecord record) {
		queue.add(record);
	}

	/**
	 * Hands every queued record to dispatchRecord while signed in; they stay queued otherwise.
	 */
	public final void flushQueue() {
		if (!isSignedIn()) {
			return;
		}
		final List<SyncRecord> records = new ArrayList<SyncRecord>(queue);
		queue.clear();
		for (SyncRecord record : records) {
			try {
				dispatchRecord(record);
			} catch (Exception e) {
				Log.e(TAG, "Cannot send queued record", e);
				queue.add(record);
			}
		}
	}

	private Activity getAnyActivity() {
		final Activity activity = activityRef == null ? null : activityRef.get();
		return activity != null ? activity : getActivity();
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The Play Games clients of one signed-in account.
	 */
	protected static final class PlayServices {
		private final GamesClient client;
		private final LeaderboardsClient leaderboards;
		private final AchievementsClient achievements;
		private final com.google.android.gms.games.PlayersClient players;

		PlayServices(Context context, GoogleSignInAccount account) {
			client = Games.getGamesClient(context, account);
			leaderboards = Games.getLeaderboardsClient(context, account);
			achievements = Games.getAchievementsClient(context, account);
			players = Games.getPlayersClient(context, account);
		}

		public GamesClient getClient() {
			return client;
		}

		public LeaderboardsClient getLeaderboards() {
			return leaderboards;
		}
	}
}
