/*
 * Shows leaderboard scores in a list, chosen with one spinner for the leaderboard and one for the
 * time span. onStart builds the layout and the ads, and onResume drives sign-in. Once signed in,
 * RestoreSelectionTask reopens the saved selection through loadLeaderboard, which starts a new row
 * list and adapter, saves the pair and requests the scores with a ScoresListener. The listener
 * drops results from older requests and passes the rest to onScoresLoaded, which fills the rows
 * through buildScoreRow, shows the signed player's rank and posts ScrollToMeTask. The exiting flag
 * links handleGoBack, onStart and onResume, so a return from an interstitial closes the screen.
 */
package com.valtavik.solitaire.social;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.ActivityTask;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.social.GameLeaderboardScore;
import com.valtavik.library.common.social.signin.SignInListener;
import com.valtavik.library.view.WebViewDialog;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.social.score.ScoreTag;
import com.valtavik.solitaire.social.score.ScoreTags;
import com.valtavik.solitaire.view.EndPanel;
import com.valtavik.solitaire.view.IngameScoreView;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SolitaireLeaderBoardActivity extends AbstractSolitaireActivity implements AdapterView.OnItemSelectedListener,
        SignInListener {

    /**
     * One map per score, keyed like the adapter's from array. loadLeaderboard replaces the list
     * object on each load, and ScoresListener compares identities to spot results from an older
     * request.
     */
    private List<Map<String, String>> scoreRows;
    private SimpleAdapter scoresAdapter;
    private Spinner leaderboardSpinner;
    private Spinner timeTypeSpinner;
    private ListView scoresList;
    private View infoMessageView;
    /**
     * Stays -1 until a load starts. Together with selectedTimeType it lets loadLeaderboard skip a
     * reload of the same pair, and onPause sets it back to -1.
     */
    private int selectedLeaderboard = -1;
    private int selectedTimeType = -1;
    private ImageManager imageManager;
    /**
     * Set when a request starts; used only to log how long building the list took.
     */
    private long lastLoadTime;
    /**
     * Set by handleGoBack. onStart then skips building the screen and onResume finishes the
     * activity.
     */
    private boolean exiting;

    /**
     * Placement key passed to AdsManager.showLowPriorityInterstitialAds when leaving.
     */
    public static String leaderboardKey = "LEADERBOARD";

    /**
     * Both menu items go through runnables that hold the activity weakly.
     */
    @Override
    protected final void populateMenu(final LinearLayout menuLayout) {

        menuLayout.addView(createShareItem(R.string.options, new OptionsRunnable(this)));
        menuLayout.addView(createShareItem(R.string.help, new HelpRunnable(this)));

    }

    @Override
    protected void onStart() {
        super.onStart();

        // After handleGoBack the screen is not rebuilt; onResume will finish the activity.
        if (exiting) {
            return;
        }

        applyOrientationPreference();

        getOrCreateAchievementHelper().connect(this);

        AdsManager.loadInterstitialAds(this);
        dismissDialog();


        this.setContentView(R.layout.leaderboard);
        if (AdsManager.hasAds()) {

            // In landscape on a screen that is not large no banner is placed, though loadAds below
            // still runs.
            if (com.valtavik.library.view.DeviceUtils.isLandscape(this) && !com.valtavik.library.view.DeviceUtils.isLargeScreen(this)) {
                //no advert
            } else {
                // The list and the info message widget get a bottom margin equal to the banner
                // height, so the banner at the bottom does not cover them.
                int heightPx = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));
                RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        heightPx);
                ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                ll.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                AdsManager.createAds(this, (ViewGroup) this.findViewById(R.id.leaderboardView), ll);
                RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) this.findViewById(R.id.leaderboardContent).getLayoutParams());
                lp.bottomMargin = ViewUtils.dpToPx(this, (int) AdsManager.getAdHeight(this));

                RelativeLayout.LayoutParams lp2 = ((RelativeLayout.LayoutParams) this.findViewById(R.id.leaderboardInfoMessageWidget)
                        .getLayoutParams());
                lp2.bottomMargin = heightPx;

            }

            AdsManager.loadAds(this);

        }

        // initialize the layout
        this.leaderboardSpinner = (Spinner) this.findViewById(R.id.leaderboardChoice);
        this.timeTypeSpinner = (Spinner) this.findViewById(R.id.timeTypeChoice);
        this.scoresList = (ListView) this.findViewById(R.id.leaderboardContent);
        // initialize the spinner
        leaderboardSpinner.setOnItemSelectedListener(this);


        // Spinner positions are passed as-is to getLeaderboardId, so the order of the leaderboards
        // array must match its cases 0 to 15.
        ArrayAdapter<CharSequence>
                adapter =
                ArrayAdapter.createFromResource(this, R.array.leaderboards, R.layout.spinner_white_style);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_white_item);
        leaderboardSpinner.setAdapter(adapter);


        // Both spinners report to onItemSelected, which tells them apart by view id.
        timeTypeSpinner.setOnItemSelectedListener(this);

        infoMessageView = this.findViewById(R.id.leaderboardInfoMessageWidget);

    }

    /**
     * On failure the listener is only removed, so the info message keeps whatever it last showed.
     */
    @Override
    public final void onSignInFailed() {
        getOrCreateAchievementHelper().removeSignInListener((SignInListener) this);
    }

    /**
     * Called directly from onResume when already signed in, or by the helper after a pending
     * sign-in. The listener is removed so a later sign-in event does not restore again. The
     * restore runs on the UI thread because it touches views.
     */
    @Override
    public final void onSignInSucceeded() {
        getOrCreateAchievementHelper().removeSignInListener((SignInListener) this);
        runOnUiThread(new RestoreSelectionTask(this));
    }

    /**
     * Given to askToUseGoogleAccount in onResume. When run, it enables sign-in, connects and
     * registers the activity as listener, so onSignInSucceeded can restore the selection.
     */
    public static final class SignInTask extends ActivityTask<Activity> {

        SignInTask(final SolitaireLeaderBoardActivity activity) {
            super(activity);
        }

        @Override
        protected final void runOnActivity(Activity activity) {
            final SolitaireLeaderBoardActivity solitaireLeaderBoardActivity = (SolitaireLeaderBoardActivity) activity;
            solitaireLeaderBoardActivity.getOrCreateAchievementHelper().enableSignIn((AbstractGameActivity) solitaireLeaderBoardActivity);
            solitaireLeaderBoardActivity.getOrCreateAchievementHelper().connect((Activity) solitaireLeaderBoardActivity);
            solitaireLeaderBoardActivity.getOrCreateAchievementHelper().addSignInListener((SignInListener) solitaireLeaderBoardActivity);
        }

    }

    /**
     * Restore previous leaderboard selection.
     */
    private static final class RestoreSelectionTask extends ActivityTask<Activity> {

        RestoreSelectionTask(final SolitaireLeaderBoardActivity activity) {
            super(activity);
        }

        /**
         * Answers false, while SignInTask and ScrollToMeTask keep the base class's answer.
         */
        @Override
        protected final boolean requiresActiveActivity() {
            return false;
        }

        @Override
        protected final void runOnActivity(final Activity activity) {
            final SolitaireLeaderBoardActivity leaderboardActivity = (SolitaireLeaderBoardActivity) activity;
            // Reads the pair saved by loadLeaderboard. The load runs before the spinner
            // selections, so when they fire onItemSelected with the same pair, loadLeaderboard
            // returns early instead of requesting again.
            int previousLeaderboard = leaderboardActivity.getIntPref("selectedLeaderboard");
            int previousTimeType = leaderboardActivity.getIntPref("selectedTimeType");
            leaderboardActivity.loadLeaderboard(previousLeaderboard, previousTimeType);
            // The spinners are null after onDestroy, which this posted task may outlive.
            if (leaderboardActivity.leaderboardSpinner != null) {
                leaderboardActivity.leaderboardSpinner.setSelection(previousLeaderboard);
            }
            if (leaderboardActivity.timeTypeSpinner != null) {
                leaderboardActivity.timeTypeSpinner.setSelection(previousTimeType);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing this defeats the same-pair check in loadLeaderboard, so the restore after the
        // next onResume requests the scores again.
        selectedLeaderboard = -1;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // back key leaves the leaderboard
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The back key takes the same path as the on-screen back button, so the interstitial
            // rule applies to both.
            handleGoBack(null);
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * handle the back button by leaving the leaderboard.
     *
     */
    public void handleGoBack(View view) {

        exiting = true;

        boolean willAdsBeDisplayed = false;
        if (AdsManager.hasAds()) {
            // ads are only tried when getDaysSinceInstall is above 10: 11 tries, 10 does not.
            int numLaunches = AppUtils.getDaysSinceInstall(this);

            willAdsBeDisplayed = (numLaunches > 10);

        }

        // The activity finishes now unless an interstitial was due and
        // showLowPriorityInterstitialAds returned true. In that case it stays open, and onResume
        // finishes it on return because exiting is set.
        if (!willAdsBeDisplayed || !AdsManager.showLowPriorityInterstitialAds(this, leaderboardKey) || !AdsManager.hasAds()) {

            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // handleGoBack already chose to leave, so coming back from the interstitial closes the
        // activity.
        if (exiting) {
            finish();
            return;
        }

        // There are three cases: already signed in restores at once; a sign-in in progress waits
        // for the listener; otherwise the user is prompted or the helper connects.
        if (getOrCreateAchievementHelper().isSignedIn()) {

            onSignInSucceeded();

        } else if (getOrCreateAchievementHelper().isSigningIn()) {

            getOrCreateAchievementHelper().addSignInListener((SignInListener) this);
            // The wait message shows with the loading icon until onSignInSucceeded or
            // onSignInFailed is called.
            showMessageRes(R.string.waitForSignin, true);


        } else {
            // If the account is not enabled and the user may still be asked, the prompt gets a
            // SignInTask. Otherwise the helper connects, and the activity listens for the outcome.
            if (!getBooleanPref("shouldUseGoogleAccount", false) && getBooleanPref("askShouldUseGoogleAccount", true)) {

                getOrCreateAchievementHelper().askToUseGoogleAccount(false, new SignInTask(this));

            } else {

                if (getOrCreateAchievementHelper() != null) {
                    getOrCreateAchievementHelper().connect(this);
                    getOrCreateAchievementHelper().addSignInListener((SignInListener) this);

                }
            }
        }
    }

    private void showMessageRes(int resId, boolean loading) {
        showMessage(this.getText(resId), loading);
    }

    /**
     * Does nothing when the layout lacks the text view. The icon is shown for loading messages and
     * hidden for errors.
     */
    private void showMessage(CharSequence message, boolean loading) {
        if (this.findViewById(R.id.leaderboardInfoMessageText) != null) {
            ((TextView) this.findViewById(R.id.leaderboardInfoMessageText)).setText(message);
            this.findViewById(R.id.leaderboardInfoMessageIcon).setVisibility(loading ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Loads leaderboard index i with time-span index t. A repeat of the current pair returns at
     * once. With no spinner (before onStart or after onDestroy) it also returns, before anything
     * is stored.
     */
    protected final synchronized void loadLeaderboard(int i, int t) {

        if (i == selectedLeaderboard && selectedTimeType == t) {
            //nothing to do
            return;
        }
        if (leaderboardSpinner == null) {
            return;
        }

        // Stored before the request, because onScoresLoaded and its variant check compare against
        // this selection.
        selectedLeaderboard = i;
        selectedTimeType = t;

        showMessageRes(R.string.waitLeaderboard, true);

        this.setLoading(true);

        // Saved so RestoreSelectionTask can reopen the same pair.
        putIntPref("selectedLeaderboard", selectedLeaderboard);
        putIntPref("selectedTimeType", selectedTimeType);

        lastLoadTime = System.currentTimeMillis();

        // A fresh list and adapter on every load. The new list identity marks earlier requests as
        // stale in ScoresListener, and the list shows empty until onScoresLoaded fills it.
        scoreRows = new ArrayList<Map<String, String>>();
        scoresAdapter = new LeaderboardAdapter(this,
                scoreRows, R.layout.leaderboard_list_item,
                new String[]{"playerPosition", "playerName", "playerScore", "playerScoreDetail"},
                new int[]{R.id.playerPosition, R.id.playerName, R.id.playerScore, R.id.playerScoreDetail});
        scoresList.setAdapter(scoresAdapter);

        String leaderboardID = getLeaderboardId(selectedLeaderboard);
        if (leaderboardID != null) {
            // The spinner position is sent in reverse order: 0 sends 2, 1 sends 1, and 2 sends 0.
            // This matches the variant check in onScoresLoaded, which pairs position 0 with
            // all-time, 1 with weekly and 2 with daily.
            final int timeType;
            if (selectedTimeType == 1) {
                timeType = 1;
            } else if (selectedTimeType == 2) {
                timeType = 0;
            } else {
                timeType = 2;
            }

            // Number of scores requested, from the topScoreNumber preference, 10 when unset.
            int maxResults = getIntPrefWithDefault("topScoreNumber", 10);

            final boolean requestSuccess = getOrCreateAchievementHelper().loadLeaderboardScores(new ScoresListener(this),
                    leaderboardID, timeType, maxResults);
            // When the helper cannot start the request, the list stays hidden and the message
            // changes to the error text without the icon.
            if (!requestSuccess) {
                Log.e("SolLB", ">>>> Cannot request leaderboard");
                showMessageRes(R.string.ErrorLeaderboard, false);
            }

        } else {

            this.showMessageRes(R.string.NoLeaderboard, false);
        }
    }

    /**
     * Receives the scores task. It holds the activity weakly and does nothing once the activity
     * has been collected.
     */
    private static final class ScoresListener implements
            OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>> {

        private WeakReference<SolitaireLeaderBoardActivity> activityRef;

        /**
         * Row list that was current when the request was made; compared by identity in onComplete.
         */
        private final List<Map<String, String>> requestRows;


        ScoresListener(SolitaireLeaderBoardActivity activity) {
            activityRef = new WeakReference<>(activity);
            requestRows = activity.scoreRows;
        }

        @Override
        public final void onComplete(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
            SolitaireLeaderBoardActivity activity = activityRef.get();
            if (activity != null) {
                final boolean success = task.b();
                // Scores are taken from the task only when success is true; otherwise null is
                // passed on.
                final LeaderboardsClient.LeaderboardScores scores = success ? task.getResult().get() : null;
                // A newer load replaced the rows, so this result belongs to an older request.
                if (activity.scoreRows != requestRows) {
                    if (scores != null) {
                        scores.release();
                    }
                    return;
                }
                activity.onScoresLoaded(success, scores);
            }
        }
    }


    /**
     * Runs on the result of the latest request. Rows are appended to scoreRows, and the Exception
     * catch turns any failure into the error message. The finally releases the scores on every
     * path that had them.
     */
    public final synchronized void onScoresLoaded(boolean success, LeaderboardsClient.LeaderboardScores leaderboardScores) {
        boolean error = !success;


        if (success) {

            try {
                Leaderboard data = leaderboardScores.getLeaderboard();
                String currentLBId = getLeaderboardId(this.selectedLeaderboard);
                // Results for another leaderboard are dropped. The return still passes through
                // finally, which releases the scores, and leaves error false, so no message
                // appears.
                if (data == null || !currentLBId.equals(data.a())) {
                    //not the current leaderboard anymore
                    return;
                }

                loadPlayerIcon(data.getIconImageUri(), ((ImageView) findViewById(R.id.leaderboardIcon)));

                // The signed player's id, used to mark their row and find their rank. When it is
                // null, no row is marked and the rank stays at the dash.
                final String playerId = getOrCreateAchievementHelper().getPlayerId();

                // copy the scores in the view collection

                LeaderboardScoreBuffer buffer = leaderboardScores.getScores();

                Iterator<LeaderboardScore> it = buffer.iterator();

                // The rank view is optional in the layout. It starts at the dash and is replaced
                // when the signed player is found.
                boolean findRank = (this.findViewById(R.id.rank) != null);
                boolean meInTopList = false;
                if (findRank) {
                    ((TextView) this.findViewById(R.id.rank)).setText(getString(R.string.leaderboardRank, "-"));

                }

                while (it.hasNext()) {
                    final LeaderboardScore s = it.next();

                    // buildScoreRow adds the me key to the signed player's row; the adapter
                    // highlights that row and ScrollToMeTask scrolls to it.
                    final Map<String, String> scoreRow = buildScoreRow(data.a(), playerId, s);
                    scoreRows.add(scoreRow);

                    if (s.getScoreHolder() != null) {
                        // if it is the signed player who is found, show its rank
                        if (findRank && playerId != null && playerId.equals(s.getScoreHolder().a())) {
                            meInTopList = true;
                            ((TextView) this.findViewById(R.id.rank)).setText(getString(R.string.leaderboardRank, s.b()));
                        }

                    }
                }


                //if it wasn't found, look at the details score to find it
                if (!meInTopList) {
                    // The first variant that matches the selected time span, with v.i() and v.d()
                    // both above 0, is wrapped in a GameLeaderboardScore for the current player.
                    // It is appended as the last row, and its v.g() is shown as the rank.
                    Iterator<LeaderboardVariant> vits = data.getVariants().iterator();
                    while (vits.hasNext()) {
                        final LeaderboardVariant v = vits.next();

                        //if it is the current leaderboard
                        if ((v.a() == LeaderboardVariant.TIME_SPAN_ALL_TIME && selectedTimeType == 0)
                                || (v.a() == LeaderboardVariant.TIME_SPAN_WEEKLY && selectedTimeType == 1)
                                || (v.a() == LeaderboardVariant.TIME_SPAN_DAILY && selectedTimeType == 2)) {

                            //if one player has some result
                            if (v.i() > 0 && v.d() > 0) {

                                final LeaderboardScore s = new GameLeaderboardScore(v, getOrCreateAchievementHelper().getPlayer());
                                final Map<String, String> scoreRow = buildScoreRow(data.a(), playerId, s);
                                scoreRows.add(scoreRow);
                                if (findRank) {
                                    ((TextView) this.findViewById(R.id.rank)).setText(getString(R.string.leaderboardRank, v.g()));
                                }
                                break;
                            }
                        }
                    }
                }

                Log.i("SolLB", "Creating leaderboard took ..." + (System.currentTimeMillis() - lastLoadTime) + "ms");

                // The adapter is notified once, after all rows are added, and the list then
                // replaces the info message.
                scoresAdapter.notifyDataSetChanged();
                this.setLoading(false);

                if (scoresList != null) {
                    // Posted to the list, so the scroll runs after this update has been handled.
                    scoresList.post(new ScrollToMeTask(this.scoresList, this));
                }

            } catch (Exception e) {
                // Failures while reading the result or building rows switch to the error path
                // below.
                Log.e("SolLB", "Cannot load scores", e);
                error = true;
            } finally {
                if (leaderboardScores != null) {
                    leaderboardScores.release();
                }
            }
        }

        // Errors show a fixed message without the icon. setLoading(true) keeps the info message
        // visible and the list hidden.
        if (error) {
            String message = "Erreur t\u00e9l\u00e9chargement classement : -1";

            showMessage(message, false);
            this.setLoading(true);
        }

    }

    /**
     * Scrolls so the signed player's row sits a few lines below the top of the list.
     */
    private static final class ScrollToMeTask extends ActivityTask<Activity> {

        private WeakReference<ListView> listRef;

        ScrollToMeTask(final ListView view, final SolitaireLeaderBoardActivity activity) {
            super(activity);
            listRef = new WeakReference<ListView>(view);
        }

        @Override
        protected final void runOnActivity(final Activity activity) {
            SolitaireLeaderBoardActivity leaderboardActivity = (SolitaireLeaderBoardActivity) activity;
            final ListView listView = listRef.get();
            if (listView != null) {
                // pos becomes the index of the first row with the me key, and stays -1 when there
                // is none.
                int pos = -1;
                if (!leaderboardActivity.scoreRows.isEmpty()) {
                    int p = 0;
                    for (Map<String, String> row : leaderboardActivity.scoreRows) {
                        if (row.get("me") != null) {
                            pos = p;
                            break;
                        }
                        p++;
                    }


                }

                if (pos >= 0) {

                    int offset;
                    if (com.valtavik.library.view.DeviceUtils.isLandscape(listView.getContext())) {
                        offset = 3;

                    } else {
                        offset = 4;
                    }

                    // Rows 0 to 3 show from the start. Otherwise the list starts offset rows above
                    // the player: pos 10 gives 6 in portrait and 7 in landscape, and pos 4 gives 0
                    // in portrait and 1 in landscape.
                    listView.setSelection(pos < 4 ? 0 : (pos - offset));
                }
            }
        }

    }


    /**
     * Maps a spinner index to GameScoreStore.getLeaderboardId for a fixed game key. Indices 0 to
     * 15 are known, and any other index returns an empty string.
     */
    private static String getLeaderboardId(final int selected) {
        switch (selected) {

            case 0:
                return GameScoreStore.getLeaderboardId("CLASSIC1CARD");
            case 1:
                return GameScoreStore.getLeaderboardId("CLASSICECARDS");
            case 2:
                return GameScoreStore.getLeaderboardId("SPIDER_1_SUIT");
            case 3:
                return GameScoreStore.getLeaderboardId("SPIDER_2_SUIT");
            case 4:
                return GameScoreStore.getLeaderboardId("SPIDER_4_SUIT");
            case 5:
                return GameScoreStore.getLeaderboardId("FREECELL");
            case 6:
                return GameScoreStore.getLeaderboardId("FREECELL_3");
            case 7:
                return GameScoreStore.getLeaderboardId("FREECELL_2");
            case 8:
                return GameScoreStore.getLeaderboardId("PYRAMID_3");
            case 9:
                return GameScoreStore.getLeaderboardId("PYRAMID_2");
            case 10:
                return GameScoreStore.getLeaderboardId("CANFIELD_1_CARD");
            case 11:
                return GameScoreStore.getLeaderboardId("CANFIELD_3_CARDS");
            case 12:
                return GameScoreStore.getLeaderboardId("TRIPEAKS");
            case 13:
                return GameScoreStore.getLeaderboardId("TRIPEAKS_DIAMOND");
            case 14:
                return GameScoreStore.getLeaderboardId("KING_SOLITAIRE");
            case 15:
                return GameScoreStore.getLeaderboardId("KING_SOLITAIRE_3C");
            default:
                return "";

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int viewId = parent.getId();
        if (viewId == R.id.leaderboardChoice) {
            loadLeaderboard(position, selectedTimeType);
        } else if (viewId == R.id.timeTypeChoice) {
            loadLeaderboard(selectedLeaderboard, position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // ignore

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches and stops listening only when a helper is returned here. Dropping imageManager
        // makes loadPlayerIcon create a new one when next needed.
        if (getAchievementHelper(false) != null) {
            getOrCreateAchievementHelper().detachActivity(this);
            getOrCreateAchievementHelper().removeSignInListener((SignInListener) this);
        }
        imageManager = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getOrCreateAchievementHelper().release(this);
        // With the spinner null, later loadLeaderboard calls return early and RestoreSelectionTask
        // skips the selections.
        leaderboardSpinner.setOnItemSelectedListener(null);
        leaderboardSpinner.setAdapter(null);
        leaderboardSpinner = null;

        com.valtavik.library.view.ViewUtils.clearView(this.findViewById(R.id.leaderboardView));
    }

    private void loadPlayerIcon(Uri iconURI, ImageView icon) {

        // Icons load only when the showPlayerIcons preference is on, true by default. A failure is
        // logged, and the view keeps what it showed.
        if (getBooleanPref("showPlayerIcons", true)) {

            if (imageManager == null) {
                imageManager = ImageManager.create(this);
            }

            try {
                imageManager.loadImage(icon, iconURI);
            } catch (Exception e) {
                Log.w("SolLB", "Cannot load image : " + e.getMessage());
            }
        }

    }

    /**
     * true shows the info message and hides the list, separator and rank; false does the reverse.
     * The error path also uses true to keep its message in view.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            ViewUtils.setViewVisibility(this.infoMessageView, View.VISIBLE);
            ViewUtils.setViewVisibility(this.scoresList, View.GONE);
            ViewUtils.setViewVisibility(this.findViewById(R.id.separator), View.GONE);
            ViewUtils.setViewVisibility(this.findViewById(R.id.rank), View.GONE);
        } else {
            ViewUtils.setViewVisibility(this.infoMessageView, View.GONE);
            ViewUtils.setViewVisibility(this.scoresList, View.VISIBLE);
            ViewUtils.setViewVisibility(this.findViewById(R.id.separator), View.VISIBLE);
            ViewUtils.setViewVisibility(this.findViewById(R.id.rank), View.VISIBLE);

        }
    }

    /**
     * Adds row highlighting and player icons to SimpleAdapter's text binding of the four score
     * keys.
     */
    private static final class LeaderboardAdapter extends SimpleAdapter {

        private WeakReference<SolitaireLeaderBoardActivity> activityRef;

        private int lineSelectColor;

        LeaderboardAdapter(SolitaireLeaderBoardActivity activity, List<? extends Map<String, ?>> data, int resource, String[]
                from, int[] to) {
            // Built on the application context. The activity is held weakly, only for loading
            // icons.
            super(activity.getApplicationContext(), data, resource, from, to);
            activityRef = new WeakReference<SolitaireLeaderBoardActivity>(activity);

            lineSelectColor = com.valtavik.library.view.CompatUtils.getColor(activity, R.color.LineSelectColor);
        }


        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            ViewGroup row = (ViewGroup) super.getView(position, convertView, parent);
            SolitaireLeaderBoardActivity activity = activityRef.get();
            if (activity != null) {

                Map data = (Map) this.getItem(position);
                final boolean isMe = (data.get("me") != null);
                // Rows are reused, so the background is set on every call: highlighted for the
                // signed player and cleared for the rest, so a reused row does not keep the
                // highlight.
                if (isMe) {
                    //we need to set the background color
                    row.setBackgroundColor(lineSelectColor);
                } else {
                    com.valtavik.library.view.CompatUtils.setBackground(row, null);
                }

                // For the same reuse reason, a row without an icon URI is given the default user
                // image.
                if (data.get("playerIconURI") != null) {

                    activity.loadPlayerIcon(Uri.parse((String) data.get("playerIconURI")),
                            (ImageView) row.findViewById(R.id.playerIcon));
                } else {

                    ((ImageView) row.findViewById(R.id.playerIcon)).setImageResource(R.drawable.user_image);
                }

            }
            return row;
        }
    }

    /**
     * Opens the leaderboard help page from the assets folder for the current language, in a
     * full-screen web view dialog titled with the app name.
     */
    public void handleHelp(View ignored) {
        String lang = LocaleHelper.getLanguage();
        String title = this.getString(R.string.helpDialog, this.getString(R.string.app_name));
        showDialog(new WebViewDialog(this, "file:///android_asset/" + lang + "/help/leaderboard.html", ViewUtils
                .getFullscreenTheme(false), true, title));
    }

    /**
     * Builds one adapter row. The me key is added only for the signed player's score, and
     * playerIconURI only when s.g() is not null; the four text keys are bound to the row views.
     */
    private Map<String, String> buildScoreRow(final String leaderboardId, final String playerId, final LeaderboardScore
            s) {
        final Map<String, String> scoreRow = new HashMap<String, String>();
        if (s.getScoreHolder() != null) {
            // mark the row of the signed player
            if (playerId != null && playerId.equals(s.getScoreHolder().a())) {
                scoreRow.put("me", "true");
            }
        }


        if (s.g() != null) {
            scoreRow.put("playerIconURI", s.g().toString());
        }

        scoreRow.put("playerPosition", s.b());
        scoreRow.put("playerName", s.f());
        StringBuilder score = new StringBuilder(s.c());
        StringBuilder detail = new StringBuilder();
        // The detail text needs a ScoreTag parsed from s.j(). When that is null, the detail stays
        // empty and the score text is left as is.
        final ScoreTag tag = ScoreTags.parse(s.j());
        if (tag != null) {
            // The date comes from s.e(), or from the tag when that is 0. If both are 0, the
            // without-date strings are used.
            long time = s.e();
            if (time == 0) {
                time = tag.getTime();
            }
            if (time == 0) {
                // TriPeaks leaderboards use the streak variants. All four strings get the tag's
                // moves and the tag's score formatted as a duration.
                if (isTripeaksLeaderboard(leaderboardId)) {
                    detail.append(getString(R.string.leaderboardScoreDetailWithoutDateWithStreak,
                            Long.valueOf(tag.getMoves()),
                            IngameScoreView
                                    .formatDuration(tag.getScore())));
                } else {

                    detail.append(getString(R.string.leaderboardScoreDetailWithoutDate,
                            Long.valueOf(tag.getMoves()),
                            IngameScoreView
                                    .formatDuration(tag.getScore())));
                }

            } else {
                if (isTripeaksLeaderboard(leaderboardId)) {
                    detail.append(getString(R.string.leaderboardScoreDetailWithStreak,
                            Long.valueOf
                                    (tag
                                            .getMoves
                                                    ()),
                            IngameScoreView
                                    .formatDuration(tag.getScore()),
                            EndPanel.formatDate(time)));
                } else {
                    detail.append(getString(R.string.leaderboardScoreDetail,
                            Long.valueOf
                                    (tag
                                            .getMoves
                                                    ()),
                            IngameScoreView
                                    .formatDuration(tag.getScore()),
                            EndPanel.formatDate(time)));
                }
            }

            // Tags marked won add the battle label after the score text.
            if (tag.isWon()) {
                score.append(" ").append(getString(R.string.leaderboardBattleDetail));
            }

        }
        scoreRow.put("playerScore", score.toString());
        scoreRow.put("playerScoreDetail", detail.toString());
        return scoreRow;
    }

    /**
     * True when the id equals one of the two TriPeaks leaderboard string resources.
     */
    private boolean isTripeaksLeaderboard(String lid_id) {
        return getString(R.string.leaderboard_tripeaks).equals(lid_id) || getString(R.string.leaderboard_tripeaks__losanges).equals(lid_id);
    }

    /**
     * Menu action that opens the help dialog. It holds the activity weakly and does nothing once
     * the activity has been collected.
     */
    private static final class HelpRunnable implements Runnable {

        WeakReference<SolitaireLeaderBoardActivity> activityRef;

        HelpRunnable(final SolitaireLeaderBoardActivity activity) {
            activityRef = new WeakReference<SolitaireLeaderBoardActivity>(activity);
        }

        @Override
        public final void run() {
            final SolitaireLeaderBoardActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleHelp(null);
            }
        }
    }

    /**
     * Menu action that opens the sign-in helper's settings, with the same weak hold on the
     * activity.
     */
    private static final class OptionsRunnable implements Runnable {

        WeakReference<SolitaireLeaderBoardActivity> activityRef;

        OptionsRunnable(final SolitaireLeaderBoardActivity activity) {
            activityRef = new WeakReference<SolitaireLeaderBoardActivity>(activity);
        }

        @Override
        public final void run() {
            final SolitaireLeaderBoardActivity activity = activityRef.get();
            if (activity != null) {
                activity.getOrCreateAchievementHelper().launchSettings(activity);
            }
        }
    }

}
