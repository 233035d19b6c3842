/*
 * Base FragmentActivity for the games. It caches the default SharedPreferences behind typed get
 * and put helpers, tracks one current dialog, one waiting ProgressDialog and a set of named popup
 * windows, and routes onActivityResult to GDriveAdapter handlers keyed by request code. Popups are
 * registered under a name: registering a name again dismisses and replaces the old popup, and a
 * weakly held dismiss listener removes the entry afterwards. onPause closes every popup and both
 * dialogs. Subclasses supply the title, the share URLs, the version handling and the menu content.
 */
package com.valtavik.library.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.valtavik.library.ResultHandlerProvider;
import com.valtavik.library.common.ads.AdConsentCallbacks;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.gdriveadapter.GDriveAdapter;
import com.valtavik.library.common.gdriveadapter.SharePopupSource;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("CommitPrefEdits")
public abstract class AbstractGameActivity extends FragmentActivity implements ResultHandlerProvider {

    /**
     * Filled lazily by getPreferences, replaced by reloadPreferences and set to null in onDestroy
     * so that the next read loads it again.
     */
    private SharedPreferences preferences;

    /**
     * Resolved once by getMainHandler and then reused.
     */
    private Handler mainHandler;

    /**
     * The one dialog shown through showDialog. Showing another dismisses this one first.
     */
    private Dialog currentDialog;

    /**
     * Set only while a waiting dialog is tracked. While it is set, showWaitingDialog does nothing.
     */
    private ProgressDialog waitingDialog;

    /**
     * The connection of the last service bound with an ad identifier action. It is held weakly and
     * cleared when that same connection is unbound.
     */
    private WeakReference<ServiceConnection> boundConnection;

    /**
     * Open popups keyed by GAPPS, SHARE or MENU. PopupDismissListener removes an entry when its
     * popup is dismissed.
     */
    private Map<String, PopupWindow> popupWindows = new HashMap<String, PopupWindow>();

    /**
     * GDriveAdapter handlers keyed by their own request code, so that onActivityResult can hand a
     * result back to the adapter that started it.
     */
    private SparseArrayCompat<GDriveAdapter> resultHandlers = new SparseArrayCompat<GDriveAdapter>(3);

    private static final String TAG = "AbstractGameActivity";

    /**
     * The three names under which popups are registered in popupWindows.
     */
    protected final static String GAPPS = "GAPPS";

    protected final static String SHARE = "SHARE";

    protected final static String MENU = "MENU";

    /**
     * Called by checkVersionChanged with true after it has stored a new version name.
     */
    protected abstract void handleVersion(boolean newVersion);

    public abstract CharSequence getTitleText();

    protected abstract String getGooglePlusUrl();

    protected abstract String getStoreUrl();

    protected abstract String getFacebookUrl();

    /**
     * Hook for handleMenuMore: fills the vertical menu layout before the popup is shown. The
     * default adds nothing.
     */
    protected void populateMenu(LinearLayout menu) {
    }

    /**
     * Removes its popup's entry from the activity's map on dismiss. The activity is held weakly,
     * so a popup that is still alive does not keep the activity reachable.
     */
    private static final class PopupDismissListener implements OnDismissListener {
        private WeakReference<AbstractGameActivity> activityRef;

        private String key;

        public PopupDismissListener(AbstractGameActivity activity, String key) {
            activityRef = new WeakReference<AbstractGameActivity>(activity);
            this.key = key;
        }

        @Override
        public final void onDismiss() {
            // If the activity has already been collected, nothing is removed.
            final AbstractGameActivity activity = activityRef.get();
            if (activity != null) {
                final Map<String, PopupWindow> popups = activity.getPopups();
                popups.remove(key);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final GDriveAdapter handler = resultHandlers.get(requestCode);
        // A request code with no registered handler, or a result the handler declines by returning
        // false, falls through to the default handling.
        if (handler == null || !handler.onActivityResult(requestCode, resultCode)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates an adapter and registers it under its own request code. Its result comes back
     * through onActivityResult, and the caller passes that same code to releaseResultHandler when
     * it is done.
     */
    public final GDriveAdapter newResultHandler() {
        final GDriveAdapter adapter = new GDriveAdapter(this);
        // A second adapter with the same request code replaces the first one in the map.
        resultHandlers.append(adapter.getRequestCode(), adapter);
        return adapter;
    }

    @Override
    public final void releaseResultHandler(int handlerId) {
        // Unknown ids are ignored. A known adapter is removed from the map before release, so no
        // later result can reach it.
        final GDriveAdapter adapter = resultHandlers.get(handlerId);
        if (adapter != null) {
            resultHandlers.remove(handlerId);
            adapter.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Popups, the current dialog and the waiting dialog are all dismissed here, so none of
        // them stays attached to the window of an activity that is leaving the foreground.
        dismissPopups();
        dismissDialog();
        dismissWaitingDialog();
    }

    @Override
    protected void onResume() {
        // Records the activity's simple class name as a crash key. A failure here is only logged
        // and never blocks the resume.
        try {
            AppUtils.logCrashKey("CurrentActivity", this.getClass().getSimpleName());
        } catch (Exception e) {
            Log.e(TAG, "Cannot put Crash data");
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        preferences = null;
        if (resultHandlers != null) {
            resultHandlers.clear();
        }
        // Detaches the top bar click listener, but only if that view exists in the current layout.
        if (findViewById(R.id.topBarIconContainer) != null) {
            findViewById(R.id.topBarIconContainer).setOnClickListener(null);
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Only bindings whose action starts with the Google ad identifier prefix are remembered.
        if (service != null && service.getAction() != null && (service.getAction().startsWith("com.google.android.gms.ads.identifier"))) {
            boundConnection = new WeakReference<ServiceConnection>(conn);
        }

        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Clears the remembered reference only when that exact connection object is unbound.
        if (boundConnection != null && boundConnection.get() == conn) {
            boundConnection.clear();
        }
        super.unbindService(conn);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // An IllegalArgumentException from unregistering is logged and swallowed only for
        // receivers whose class lies under the Play services common, WebView or ZoomButtons
        // packages. For any other receiver it is rethrown.
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            if (receiver != null
                    && (receiver.getClass().getName().startsWith("com.google.android.gms.common")
                            || receiver.getClass().getName().startsWith("android.webkit") || receiver.getClass()
                            .getName().startsWith("android.widget.ZoomButtons"))) {
                Log.e(TAG, "[SILENT] Cannot unregister receiver : " + receiver, e);
                return;
            }
            throw e;
        }
    }

    public SharedPreferences reloadPreferences() {
        // Always reads the default preferences again and replaces the cached instance.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        return preferences;
    }

    public SharedPreferences getPreferences() {
        // Caches the default preferences of the application context on the first call.
        if (null == preferences) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        }
        return preferences;
    }

    public final void applyOrientationPreference() {
        // Reads the preferences directly rather than through the cache.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String orientation = prefs.getString("orientation", null);

        // With no stored orientation, the forceLandscapeOrientation flag decides. True stores "2"
        // (landscape) for later calls. False uses "3" without storing it, and "3" falls through to
        // the user orientation below.
        if (orientation == null) {
            final boolean forceLandscape = prefs.getBoolean("forceLandscapeOrientation", false);
            if (forceLandscape) {
                orientation = "2";
                final Editor edit = prefs.edit();
                edit.putString("orientation", orientation);
                edit.apply();
            } else {
                orientation = "3";
            }
        }

        // "1" maps to portrait, "2" to landscape, and any other value lets the user and sensor
        // decide.
        if ("1".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("2".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

    }

    public boolean getBooleanPref(final String key, final boolean defValue) {
        return getPreferences().getBoolean(key, defValue);

    }

    public String getStringPref(final String key, final String defValue) {
        return getPreferences().getString(key, defValue);
    }

    /**
     * Returns 0 both when the key is absent and when reading it throws, for example when the
     * stored value is not an int.
     */
    public int getIntPref(final String key) {
        try {
            return getPreferences().getInt(key, 0);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns -1 both when the key is absent and when reading it fails.
     */
    public long getLongPref(final String key) {
        try {
            return getPreferences().getLong(key, -1);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Accepts an int stored either as a string or as an int, and falls back to defValue.
     */
    public final int getIntPrefWithDefault(final String key, final int defValue) {
        return parseIntPref(getPreferences(), key, defValue);
    }

    /**
     * Tries the value as a string first: "42" gives 42, and an absent key parses the default's own
     * text back to defValue. If the key holds an int, getString throws and getInt returns it: a
     * stored 7 gives 7. If the key holds "abc", parseInt throws and getInt then throws on the
     * string, so defValue is kept.
     */
    private static int parseIntPref(final SharedPreferences res, final String key, final int defValue) {
        int value = defValue;
        try {
            final String svalue = res.getString(key, Integer.toString(defValue));
            value = Integer.parseInt(svalue);
        } catch (Exception e) {
            try {
                value = res.getInt(key, defValue);
            } catch (Exception e2) {
            }
        }

        return value;
    }

    /**
     * Each put helper writes a single key with apply, which updates memory at once and writes to
     * disk asynchronously.
     */
    public void putIntPref(final String key, final int value) {
        final Editor edit = getPreferences().edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public void putLongPref(final String key, final long value) {
        final Editor edit = getPreferences().edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public void putBooleanPref(final String key, final boolean value) {
        final Editor edit = getPreferences().edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public void putStringPref(final String key, final String value) {
        final Editor edit = getPreferences().edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * From API 14 the action runs on AsyncTask's shared thread pool. Older versions start a new
     * thread for each action.
     */
    public static void runInBackground(Runnable action) {
        if (Build.VERSION.SDK_INT >= 14) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(action);
        } else {
            new Thread(action).start();
        }
    }

    /**
     * Prefers the decor view's handler, which is null until the view is attached. In that case a
     * Handler is created on the calling thread's looper and cached for all later calls.
     */
    public final Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = getWindow().getDecorView().getHandler();
            if (mainHandler == null) {
                mainHandler = new Handler();
            }
        }
        return mainHandler;
    }

    /**
     * Shows at most one waiting dialog, and a call made while one is tracked is ignored, message
     * included. Because the dialog can be cancelled, a cancelled dialog still blocks new ones
     * until hideWaitingDialog or onPause clears the reference.
     */
    public final void showWaitingDialog(final int messageId) {
        final CharSequence messageText = getText(messageId);
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(this);
            waitingDialog.setMessage(messageText);
            waitingDialog.setCancelable(true);
            waitingDialog.show();
        }
    }

    public final void hideWaitingDialog() {
        dismissWaitingDialog();
    }

    private void dismissWaitingDialog() {
        // Nothing is dismissed once the activity is finished or the dialog is not showing. A dialog
        // that is no longer showing has its reference cleared.
        if (waitingDialog != null && !waitingDialog.isShowing()) {
            waitingDialog = null;
        }
        // On a finished activity the dismiss is skipped and the reference stays set.
        if (waitingDialog != null && waitingDialog.isShowing() && !CompatUtils.isActivityFinished(this)) {
            try {
                waitingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Cannot close waiting message", e);
            }
            waitingDialog = null;
        }
    }

    /**
     * This overload and the next one default showRight to 0 and the background to the platform's
     * dark colour.
     */
    public void handleMenuMore(final View v) {
        handleMenuMore(v, 0);
    }

    public void handleMenuMore(final View v, final int showRight) {
        handleMenuMore(v, showRight, android.R.color.background_dark);
    }

    /**
     * Builds a focusable dropdown that closes on an outside touch, around a vertical layout filled
     * by populateMenu. It registers the popup as MENU, which dismisses any menu already open, and
     * shows it 10 dp higher than directly below the anchor.
     */
    protected void handleMenuMore(final View v, final int showRight, final int backgroundColor) {
        final PopupWindow ppw = new PopupWindow(this);
        ppw.setFocusable(true);
        ppw.setBackgroundDrawable(com.valtavik.library.view.CompatUtils.getDrawable(this, R.drawable.menu_dropdown_panel));

        final LinearLayout menuLayout = new LinearLayout(this);
        menuLayout.setBackgroundColor(com.valtavik.library.view.CompatUtils.getColor(this, backgroundColor));
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        int paddingRight = 0;
        // The extra 20 dp of right padding applies only to devices that count as tablets and not
        // as phones.
        if (DeviceUtils.isTablet(this) && !DeviceUtils.isPhone(this)) {
            paddingRight = ViewUtils.dpToPx(this, 20);
        }
        menuLayout.setPadding(0, 0, paddingRight, ViewGroup.LayoutParams.WRAP_CONTENT);

        populateMenu(menuLayout);

        ppw.setOutsideTouchable(true);
        ppw.setContentView(menuLayout);
        ppw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        ppw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ppw.update();
        registerPopup(ppw, MENU);

        ppw.showAsDropDown(v, 0, -ViewUtils.dpToPx(this, 10));
    }

    /**
     * Builds the share popup once and reuses it while it stays registered. After a dismiss the
     * listener removes it, so the next call builds a fresh one.
     */
    protected final PopupWindow getSharePopup() {
        PopupWindow shareMenu = popupWindows.get(SHARE);
        if (shareMenu == null) {
            shareMenu = ViewUtils.createShareMenu(this);
            registerPopup(shareMenu, SHARE);
        }
        return shareMenu;
    }

    /**
     * The source is used only when the popup is built. A cached popup keeps the source it was
     * first created with.
     */
    protected final PopupWindow getGappsPopup(SharePopupSource source) {
        PopupWindow shareMenu = popupWindows.get(GAPPS);
        if (shareMenu == null) {
            shareMenu = ViewUtils.createAchievementsMenu(source);
            registerPopup(shareMenu, GAPPS);
        }
        return shareMenu;
    }

    protected final Map<String, PopupWindow> getPopups() {
        return popupWindows;
    }

    /**
     * When a popup of that name is already registered, it is dismissed and removed. The new popup
     * is then stored and given the dismiss listener.
     */
    private void registerPopup(PopupWindow ppw, String popupName) {
        PopupWindow previousPopup = popupWindows.get(popupName);
        if (previousPopup != null) {
            previousPopup.dismiss();
            popupWindows.remove(popupName);
        }
        popupWindows.put(popupName, ppw);
        ppw.setOnDismissListener(new PopupDismissListener(this, popupName));
    }

    /**
     * Inflates a clickable share row. A click closes every popup and then runs the task.
     */
    public final TextView createShareItem(int stringId, Runnable clickTask) {
        final CharSequence label = getText(stringId);
        final TextView icon = (TextView) getLayoutInflater().inflate(R.layout.sharelistitem, null);
        icon.setFocusable(true);
        icon.setClickable(true);
        icon.setOnClickListener(new DismissingClickListener(this, clickTask));
        icon.setText(label);
        return icon;
    }

    /**
     * Holds the activity weakly. Once the activity is gone, a click does nothing and the task does
     * not run.
     */
    private final static class DismissingClickListener implements View.OnClickListener {
        private Runnable task;

        private WeakReference<AbstractGameActivity> activityRef;

        public DismissingClickListener(AbstractGameActivity activity, Runnable task) {
            this.task = task;
            activityRef = new WeakReference<AbstractGameActivity>(activity);
        }

        @Override
        public final void onClick(View v) {
            final AbstractGameActivity activity = activityRef.get();
            if (activity != null) {
                // Popups are closed before the task runs, so the task starts with no popup on
                // screen.
                activity.dismissPopups();
                // Complete the action
                task.run();
            }
        }
    }

    /**
     * Works on a copy because each dismiss fires PopupDismissListener, which removes entries from
     * popupWindows and would otherwise change the map during the loop. A failing dismiss is
     * ignored, and the map is cleared at the end.
     */
    public final void dismissPopups() {
        try {
            final List<PopupWindow> copyPopups = new ArrayList<PopupWindow>(popupWindows.values());
            for (PopupWindow popup : copyPopups) {
                try {
                    popup.dismiss();
                } catch (Exception e) {
                }
            }
            popupWindows.clear();
        } catch (Exception e) {
            Log.w(TAG, "Cannot clean popups");
        }
    }

    /**
     * Keeps only one external dialog at a time by dismissing the current one first. The dialog's
     * class name is recorded as a crash key before it is shown.
     */
    public final void showDialog(Dialog dialog) {
        if (currentDialog != null) {
            dismissDialog();
        }
        currentDialog = dialog;
        AppUtils.logCrashKey("CurrentExtDialog", dialog.getClass().getName());
        currentDialog.show();
    }

    /**
     * With no current dialog, only the reference is reset. A dismiss that throws is logged, and
     * the reference is still cleared.
     */
    public final void dismissDialog() {
        try {
            if (currentDialog != null) {
                currentDialog.dismiss();
                AppUtils.logCrashKey("CloseExtDialog", currentDialog.getClass().getName());
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot close dialog : " + e.getMessage());
        }
        currentDialog = null;
    }

    protected final boolean isDialogShowing() {
        return currentDialog != null && currentDialog.isShowing() && currentDialog.isShowing();
    }

    /**
     * Opens the page for the chosen share id. Rating also stores checkGameRated_ as true. An
     * unknown id does nothing.
     */
    public final void onShareOption(int shareId) {
        if (shareId == ViewUtils.SHARE_FACEBOOK) {
            AppUtils.openMarket(this, this.getFacebookUrl());
        } else if (shareId == ViewUtils.SHARE_TWITTER) {
            AppUtils.openMarket(this, "https://twitter.com/SampleStudio");
        } else if (shareId == ViewUtils.SHARE_GPLUS) {
            AppUtils.openMarket(this, getGooglePlusUrl());
        } else if (shareId == ViewUtils.SHARE_RATE) {
            AppUtils.openMarket(this, getStoreUrl());
            this.putBooleanPref("checkGameRated_", true);
        }
    }

    /**
     * Expects the button to sit directly inside the interstitial view, whose own parent is a
     * ViewGroup. A bad cast or a missing parent is logged instead of thrown.
     */
    public void closeAutoInterstitial(View button) {
        try {
            View interstitial = (View) button.getParent();
            ViewGroup layoutContainer = (ViewGroup) button.getParent().getParent();
            if (layoutContainer != null) {
                layoutContainer.removeView(interstitial);
            }
        } catch (Exception e) {
            Log.e("Ads", "Cannot close Auto Interstitial", e);
        }

    }

    /**
     * Handles ad consent choices. The ad-free choice opens url in a new task and finishes the
     * activity, and both NPA choices reset AdsManager. The activity is held weakly, so once it has
     * been collected every callback does nothing.
     */
    public final static class AdConsentListener implements AdConsentCallbacks {

        private WeakReference<Activity> activityRef;

        private String url;

        public AdConsentListener(Activity activity, String url) {
            activityRef = new WeakReference<Activity>(activity);
            this.url = url;
        }

        @Override
        public final void useAdFreeVersion() {
            final Activity activity = activityRef.get();
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }

        @Override
        public final void useNPA() {
            final Activity activity = activityRef.get();
            if (activity != null) {
                AdsManager.reset(activity);
            }
        }

        @Override
        public final void dontUseNPA() {
            final Activity activity = activityRef.get();
            if (activity != null) {
                AdsManager.reset(activity);
            }
        }

    }

    /**
     * Reports a change only when the version name differs from the stored one and the app was
     * installed more than one day ago. It then stores the name with a timestamp and calls
     * handleVersion(true). During the first day nothing is stored, so the check repeats on later
     * launches.
     */
    protected final boolean checkVersionChanged() {
        SharedPreferences res = getPreferences();
        String currentVersion = res.getString("version", null);
        String newVersion = AppUtils.getVersionName(this);
        if (newVersion != null && !newVersion.equals(currentVersion) && AppUtils.getDaysSinceInstall(this) > 1) {

            final Editor editor = res.edit();
            editor.putString("version", newVersion);
            editor.putLong("lastVersionTS", System.currentTimeMillis());
            editor.apply();

            handleVersion(true);
            return true;
        }
        return false;
    }

    public void restartActivity() {
        // recreate runs the normal destroy and create cycle with saved state, so onDestroy and
        // onCreate both run again.
        recreate();
    }

}
