/*
 * Runs the end-of-game panel: a star rating, a streak line, and a two-tab score table with the
 * player's own top scores or the Play Games leaderboard, plus a popup menu for sharing the result.
 * After initViews wires the touch and click listeners, showResult reveals the stars, sets the
 * streak text and selects the personal tab. Tab touches go through onTouch and selectTab into
 * refreshTabContent, which fills up to five fixed table rows from the stats helper or from the
 * cached leaderboard rows in scoreRows. Leaderboard data arrives later through LeaderboardCallback
 * into onLeaderboardLoaded, and sign-in completion arrives through onConnected; both end in
 * another refresh. The nested tasks and listeners hold the panel and game screen only weakly, so a
 * pending callback does nothing once either is gone.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.games.connection.ConnectionCallback;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.social.GameScoreStore;
import com.valtavik.solitaire.social.PlayGamesSocialHelper;
import com.valtavik.solitaire.social.score.ScoreTag;
import com.valtavik.solitaire.social.score.ScoreTags;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.SolitaireIoUtils;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Panel that shows at end of game.
 */
public class EndPanel extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, ConnectionCallback
{

    /**
     * Posted to the main handler by onConnected after a sign-in. It reports the finished game to
     * the achievement helper, then redraws whichever tab is selected so the leaderboard tab can
     * swap its sign-in button for scores.
     */
    private static final class RefreshTask implements Runnable
    {
        /**
         * Weak so that a task still queued on the handler does not keep a discarded panel alive; a
         * cleared reference turns run into a no-op.
         */
        private WeakReference<EndPanel> end;

        RefreshTask(final EndPanel panel)
        {
            end = new WeakReference<EndPanel>(panel);
        }

        @Override
        public final void run()
        {
            final EndPanel panel = end.get();
            if (panel != null) {
                final GameScreen activity = panel.activityRef.get();
                if (activity != null) {
                    // Both the game key and the game context come from the same controller, so the
                    // achievement helper sees the game that just ended.
                    activity.getActivity().getOrCreateAchievementHelper().onGameFinished(activity.getSolitaireGameCtrl()
                        .getGameKey(), activity.getSolitaireGameCtrl().getGameContext());
                    panel.refreshTabContent(activity);
                }
            }
        }
    }

    /**
     * Handles one entry of the share popup; shareOption picks the branch and must be one of the
     * SHARE_ constants, otherwise a click does nothing.
     */
    private static final class ShareClickListener implements OnClickListener
    {

        private WeakReference<EndPanel> panelRef;
        private WeakReference<GameScreen> activityRef;
        /**
         * Compared against the static SHARE_ values at click time, not at construction.
         */
        private int shareOption;

        ShareClickListener(final EndPanel view, final GameScreen activity, final int option)
        {
            panelRef = new WeakReference<EndPanel>(view);
            activityRef = new WeakReference<GameScreen>(activity);
            shareOption = option;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final void onClick(final View v)
        {
            final EndPanel panel = panelRef.get();
            final GameScreen activity = activityRef.get();
            if ((panel != null) && (activity != null)) {
                // The Facebook path tries richer content first: a screenshot of the panel with a
                // watermark through ShareDialog, then a store link through MessageDialog, and
                // finally a toast when neither content type can be shown.
                if (shareOption == SHARE_FACEBOOK) {
                    try {
                        activity.getActivity().dismissDialog();
                        // The photo is built from the panel's own pixels, so the panel must still
                        // be laid out and visible when the item is clicked.
                        if (ShareDialog.canShow(SharePhotoContent.class)) {
                            final SharePhoto photo = ViewUtils.createSharePhoto(panel,
                                panel.getContext().getString(R.string.shareonFacebookWaterMark));
                            final SharePhotoContent photoContent = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();
                            ShareDialog.show(activity.getActivity(), photoContent);
                        } else if (ShareDialog.canShow(ShareLinkContent.class)) {
                            // The description reuses the streak text with streak -1, which always
                            // picks the short form without a streak count in buildStreakText.
                            final ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentTitle(panel.getContext().getString(R.string.solitaireShareTitle))
                                .setContentDescription(panel.getContext().getString(R.string.shareGplus,
                                    panel.buildStreakText(activity.getSolitaireGameCtrl().getGameContext(), -1)))
                                .setContentUrl(Uri.parse(AppUtils.getPlayStoreUrl(activity.getActivity())))
                                .build();
                            MessageDialog.show(activity.getActivity(), linkContent);

                        } else {
                            // Reached when the Facebook SDK can show neither photos nor links on
                            // this device.
                            Toast.makeText(panel.getContext(), R.string.cannotShareOnFacebook, Toast.LENGTH_SHORT)
                                .show();
                        }
                    } catch (final Throwable e) {
                        // Any throwable, including one from building the screenshot bitmap, ends
                        // in a toast instead of crashing the click handler.
                        Log.e("EndPanel", ">>> Cannot write image", e);
                        Toast.makeText(panel.getContext(), R.string.cannotExportImage, Toast.LENGTH_SHORT).show();
                    }
                } else if (shareOption == SHARE_GPLUS) {
                    activity.getActivity().dismissDialog();

                    // May return null when writing fails; the share below then goes out without an
                    // image.
                    final File screenShot = panel.saveScreenshot();

                    final String message = panel.getContext().getString(R.string.shareGplus,
                        panel.buildStreakText(activity.getSolitaireGameCtrl().getGameContext(), -1));

                    // A null Uri is passed through when no screenshot was written, so the post
                    // carries text only.
                    AppUtils.shareToGooglePlus(activity.getActivity(), message, screenShot != null ? Uri
                        .fromFile(screenShot) : null);
                    // The dialog is dismissed both before and after the share call; the second
                    // call covers a dialog reopened while the share was being prepared.
                    activity.getActivity().dismissDialog();
                } else if (shareOption == SHARE_TWITTER) {
                    try {
                        final File screenShot = panel.saveScreenshot();

                        final String message = panel.getContext().getString(R.string.shareTwitter,
                            panel.buildStreakText(activity.getSolitaireGameCtrl().getGameContext(), -1));

                        // ACTION_SEND with an image/png type and a stream extra lets any
                        // image-sharing app handle it; the loop below narrows it to one app when
                        // it can.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, (CharSequence) message);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenShot));
                        shareIntent.setType("image/png");
                        // Set only when a matching app is found; it decides between targeting that
                        // app directly and showing a chooser.
                        boolean found = false;

                        final PackageManager pm = activity.getActivity().getPackageManager();
                        // MATCH_DEFAULT_ONLY limits the list to activities that accept the default
                        // category, which startActivity needs for an implicit intent.
                        final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (final ResolveInfo app : activityList) {
                            // Matches on the activity class name, not the package, and takes the
                            // first hit; for example a class name containing "twitter" makes the
                            // intent explicit through setClassName.
                            if (app.activityInfo.name.contains("twitter")) {
                                final ActivityInfo activityInfo = app.activityInfo;
                                shareIntent.setClassName(activityInfo.packageName, activityInfo.name);
                                found = true;
                                break;
                            }
                        }

                        // With no match the user picks from every app that accepts the intent, so
                        // sharing still works without the app installed.
                        if (!found)
                            shareIntent = Intent.createChooser(shareIntent, "Choose one");

                        activity.getActivity().startActivity(shareIntent);
                    } catch (final Exception e) {
                        Log.d("SolScore", "Cannot share on twitter", e);
                        Toast.makeText(panel.getContext(), R.string.cannotExportImage, Toast.LENGTH_SHORT).show();
                    }
                } else if (shareOption == SHARE_RATE) {
                    // Rating is handed to the activity's generic share handler instead of being
                    // built here.
                    activity.getActivity().onShareOption(ViewUtils.SHARE_RATE);
                }
            }
        }
    }

    /**
     * Posted with growing delays by showResult so the stars fill one after another; each task
     * fills only the star its index names.
     */
    private static final class StarRevealTask implements Runnable
    {

        private int starIndex;
        private WeakReference<EndPanel> panelRef;

        StarRevealTask(final EndPanel panel, final int star)
        {
            starIndex = star;
            panelRef = new WeakReference<EndPanel>(panel);
        }

        @Override
        public final void run()
        {
            final EndPanel panel = panelRef.get();
            if (panel != null) {
                // Index 0 to 3 maps to stars 1 to 4; any other index changes nothing.
                if (starIndex == 0)
                    ((ImageView) panel.findViewById(R.id.endPanelStar1)).setImageResource(R.drawable.full_star);
                if (starIndex == 1)
                    ((ImageView) panel.findViewById(R.id.endPanelStar2)).setImageResource(R.drawable.full_star);
                if (starIndex == 2)
                    ((ImageView) panel.findViewById(R.id.endPanelStar3)).setImageResource(R.drawable.full_star);
                if (starIndex == 3)
                    ((ImageView) panel.findViewById(R.id.endPanelStar4)).setImageResource(R.drawable.full_star);
            }
        }
    }

    /**
     * Receives the leaderboard query started in populateScores and forwards it to
     * onLeaderboardLoaded while the panel is still reachable.
     */
    private static final class LeaderboardCallback implements
        OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>
    {

        private WeakReference<EndPanel> panelRef;

        LeaderboardCallback(final EndPanel panel)
        {
            panelRef = new WeakReference<EndPanel>(panel);
        }

        @Override
        public final void onComplete(final Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task)
        {
            final EndPanel panel = panelRef.get();
            // The completion is dropped when the panel is gone or when the task's first check
            // fails, so onLeaderboardLoaded then never runs and the tab keeps its loading text.
            if ((panel != null) && (task.a())) {
                final Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> res = task;
                // The task's second check is passed as the success flag and also decides whether
                // the result is read or null is passed, so a failed load never touches the result.
                panel.onLeaderboardLoaded(task.b(), task.b() ? res.d() : null);
            }
        }

    }

    /**
     * Used by fromActivity to locate the panel in an activity's layout.
     */
    public static int endPanelViewId = R.id.endPanel;
    /**
     * Share option codes compared by ShareClickListener; each popup entry passes one of them.
     */
    public static int SHARE_FACEBOOK = 1;

    public static int SHARE_GPLUS = 2;

    public static int SHARE_RATE = 3;

    public static int SHARE_TWITTER = 4;

    /**
     * Formats a millisecond timestamp as a two-digit year, month and day date, ordering the fields
     * by the default locale's language.
     */
    public static String formatDate(final long gameTimestamp)
    {
        @SuppressWarnings("deprecation")
        final String us = Locale.getDefault().getLanguage();

        // English puts the year first (yy/MM/dd); every other language gets day first (dd/MM/yy).
        final String dateFormat = "en".equals(us) ? "yy/MM/dd" : "dd/MM/yy";
        // SimpleDateFormat is built fresh on each call, so the method keeps no shared formatter
        // state between callers.
        final java.text.DateFormat format = new SimpleDateFormat(dateFormat);
        return format.format(new Date(gameTimestamp));
    }

    /**
     * Maps a zero-based row index to one of the five fixed table row ids in the layout; for
     * example index 2 gives the third row.
     */
    private static int rowIdFor(final int numRow)
    {
        switch (numRow) {
            case 0:
                return R.id.rowScore1;
            case 1:
                return R.id.rowScore2;
            case 2:
                return R.id.rowScore3;
            case 3:
                return R.id.rowScore4;
            case 4:
                return R.id.rowScore5;
            default:
                // Indices outside 0 to 4 give -1, which matches no row.
                return -1;
        }
    }

    /**
     * Set only by bindActivity; it stays null when the panel is inflated in a context that is not
     * a GameViewProvider.
     */
    private WeakReference<GameScreen> activityRef;
    /**
     * Leaderboard rows built by onLeaderboardLoaded, one array of seven values per entry. Within
     * this class it is only assigned there, so once filled, later refreshes of the world tab reuse
     * it without a new request.
     */
    private Object[][] scoreRows;

    /**
     * Id of the tab currently shown; 0 means no tab has been selected yet, which selectTab uses to
     * skip restyling a previous tab.
     */
    private int selectedTabId;

    public EndPanel(final Context context)
    {
        super(context);
        bindActivity(context);
    }

    public EndPanel(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        bindActivity(context);
    }

    @TargetApi(11)
    public EndPanel(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        bindActivity(context);
    }

    @TargetApi(21)
    public EndPanel(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        bindActivity(context);
    }

    /**
     * Every constructor funnels through here, so the game screen is captured once at construction
     * from the hosting context.
     */
    private void bindActivity(final Context context)
    {
        if (context instanceof GameViewProvider)
            activityRef = new WeakReference<GameScreen>(((GameViewProvider) context).getGameView());
    }

    /**
     * Must run before the panel is used: it attaches the listeners that onTouch and onClick rely
     * on.
     */
    public final void initViews(final AbstractSolitaireActivity activity)
    {
        findViewById(R.id.personnalRecordTab).setOnTouchListener(this);
        findViewById(R.id.shareSolitaireScore).setOnClickListener(this);
        // Without Play Games support the whole tab bar is hidden, so only the personal scores can
        // ever be shown and the world tab gets no touch listener.
        if (!activity.getOrCreateAchievementHelper().isAvailable()) {
            findViewById(R.id.recordsTabBar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.worldRecordTab).setOnTouchListener(this);
            findViewById(R.id.signinButton).setOnClickListener(this);
        }

        // The email button is shown only when the sendEmailOnEnd preference is explicitly true.
        if (!activity.getBooleanPref("sendEmailOnEnd", false)) {
            findViewById(R.id.EmailButton).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v)
    {
        // Clicks are ignored once the game screen has been released.
        final GameScreen activity = activityRef.get();
        if (activity != null) {
            final int id = v.getId();
            // Sign-in records that the user chose a Google account and stops further prompts, then
            // registers this panel as the connection callback so onConnected can refresh the tab.
            if (R.id.signinButton == id) {
                activity.getActivity().putBooleanPref("askShouldUseGoogleAccount", false);
                activity.getActivity().putBooleanPref("shouldUseGoogleAccount", true);
                final PlayGamesSocialHelper helper = activity.getActivity().getOrCreateAchievementHelper();
                helper.setActivity(activity.getActivity());
                // Registered before signIn so a connection that completes quickly still reaches
                // this panel.
                helper.setCallback(this);
                helper.signIn(activity.getActivity());
            }

            else if (R.id.shareSolitaireScore == id) {

                // Builds the share menu each time the button is clicked; entries are added top to
                // bottom in a vertical layout.
                final PopupWindow pw = new PopupWindow(getContext());
                pw.setBackgroundDrawable(CompatUtils.getDrawable(getContext(),
                    R.drawable.menu_dropdown_panel));
                final LinearLayout content = new LinearLayout(getContext());

                content.setBackgroundColor(CompatUtils.getColor(getContext(),
                    android.R.color.background_dark));
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(0, 0, 0, 0);
                final int iconSize = getContext().getResources().getDimensionPixelSize(
                    R.dimen.share_menu_icon_size);
                // The Twitter entry appears only when an app can take the share; the Facebook
                // entry below follows the same rule.
                if (AppUtils.hasTwitterShareTarget(activity.getActivity())) {
                    final TextView option = (TextView) activity.getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.sharelistitem_withicon, content, false);
                    option.setCompoundDrawablePadding(getContext().getResources()
                        .getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
                    option.setOnClickListener(new ShareClickListener(this, activity, SHARE_TWITTER));
                    option.setCompoundDrawablePadding(getContext().getResources()
                        .getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
                    final Drawable logo = CompatUtils.getDrawable(getContext(),
                        R.drawable.twitter);
                    logo.setBounds(0, 0, iconSize, iconSize);
                    option.setCompoundDrawables(logo, null, null, null);
                    option.setText(getContext().getString(R.string.shareScoreOn,
                        getContext().getText(R.string.twitter)));
                    content.addView(option);
                }
                // Facebook entry, added after Twitter when present.
                if (AppUtils.hasFacebookShareTarget(activity.getActivity())) {
                    final TextView option = (TextView) activity.getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.sharelistitem_withicon, content, false);
                    final Drawable logo = CompatUtils.getDrawable(getContext(),
                        R.drawable.logo_facebook);
                    logo.setBounds(0, 0, iconSize, iconSize);
                    option.setCompoundDrawables(logo, null, null, null);
                    option.setText(getContext().getString(R.string.shareScoreOn,
                        getContext().getText(R.string.facebook)));
                    option.setOnClickListener(new ShareClickListener(this, activity, SHARE_FACEBOOK));
                    content.addView(option);
                }
                // The Google+ entry is always added, whatever apps are installed.
                final TextView option = (TextView) activity.getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.sharelistitem_withicon, content, false);
                option.setOnClickListener(new ShareClickListener(this, activity, SHARE_GPLUS));
                option.setCompoundDrawablePadding(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
                final Drawable logo = CompatUtils.getDrawable(getContext(), R.drawable.logo_gplus);
                logo.setBounds(0, 0, iconSize, iconSize);
                option.setCompoundDrawables(logo, null, null, null);
                option.setText(getContext().getString(R.string.shareScoreOn,
                    getContext().getText(R.string.gplus)));
                content.addView(option);

                // The rate entry is always last and reuses the launcher icon.
                final TextView rate = (TextView) activity.getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.sharelistitem_withicon, content, false);
                rate.setCompoundDrawablePadding(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.menu_item_icon_padding_right));
                final Drawable icon = CompatUtils.getDrawable(getContext(), R.drawable.ic_launcher);
                icon.setBounds(0, 0, iconSize, iconSize);
                rate.setCompoundDrawables(icon, null, null, null);
                rate.setText(R.string.rateGame);
                rate.setOnClickListener(new ShareClickListener(this, activity, SHARE_RATE));
                content.addView(rate);
                // Outside touches dismiss the popup; WRAP_CONTENT sizes it to the widest entry.
                pw.setOutsideTouchable(true);
                pw.setContentView(content);
                pw.setWidth(LayoutParams.WRAP_CONTENT);
                pw.setHeight(LayoutParams.WRAP_CONTENT);
                pw.update();
                // Anchored under the share button, shifted 8dp upward so it overlaps the button
                // edge.
                pw.showAsDropDown(v, 0, -ViewUtils.dpToPx(getContext(), 8));
            }
        }
    }

    /**
     * Gives the two score tabs button-like feedback: pressed background on down, plain background
     * on up or cancel, and a tab switch only when the finger lifts inside the tab.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(final View view, final MotionEvent event)
    {
        final GameScreen activity = activityRef.get();
        final int id = view.getId();
        // Touches on the tab already shown are consumed without any change, so its selected
        // background is never overwritten by pressed or unselected styling.
        if (id == selectedTabId)
            return true;
        if ((R.id.personnalRecordTab == id) || (R.id.worldRecordTab == id)) {
            switch (event.getAction()) {

                // Shows the pressed state while the finger is down on an unselected tab.
                case MotionEvent.ACTION_DOWN: {
                    final int bgId = ThemeActivity.unselectedPressedEndPanelTabBackResource(activity);
                    setTabBackground(id, bgId);
                }
                    break;
                // The background is restored first; the check below then decides whether the
                // release counts as a click.
                case MotionEvent.ACTION_UP: {
                    final int bgId = ThemeActivity.unselectedEndPanelTabBackResource(activity);
                    setTabBackground(id, bgId);

                    // only switch tab when the finger is released inside the tab
                    final int[] location = new int[2];
                    // Screen coordinates are compared with getRawX and getRawY because the raw
                    // values are also screen based; for example a 200px wide tab placed at x=40
                    // accepts a release with raw x from 40 up to 239.
                    view.getLocationOnScreen(location);
                    final Rect hitRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

                    if ((activity != null)
                        && hitRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        selectTab(activity, id);

                    }

                }
                    break;
                // A cancelled gesture only restores the unselected look and never switches tabs.
                case MotionEvent.ACTION_CANCEL:
                    setTabBackground(id, ThemeActivity.unselectedEndPanelTabBackResource(activity));
                    break;

            }
            // Returning true for both tabs keeps the following move, up and cancel events coming
            // to this listener.
            return true;
        }
        return false;
    }

    /**
     * Makes a tab the selected one, restyles the old and new tab, then fills the table for the new
     * tab.
     */
    private void selectTab(final GameScreen activity, final int id)
    {
        // Reselecting the current tab just refreshes its content, which showResult relies on when
        // the personal tab is already selected.
        if (selectedTabId == id) {
            refreshTabContent(activity);
            return;
        }
        // Skipped on the first selection, when no previous tab exists to unstyle.
        if (selectedTabId != 0) {
            final int unselectedTabBg = ThemeActivity.unselectedEndPanelTabBackResource(activity);
            setTabBackground(selectedTabId, unselectedTabBg);
            ((TextView) findViewById(selectedTabId)).setTextColor(CompatUtils.getColor(
                getContext(), R.color.scoreUnselectedTabTextColor));
        }
        // Updated before refreshTabContent so the refresh fills the table for the new tab.
        selectedTabId = id;
        final int selectedTabBg = ThemeActivity.selectedEndPanelTabBackResource(activity);
        setTabBackground(selectedTabId, selectedTabBg);
        ((TextView) findViewById(selectedTabId)).setTextColor(CompatUtils.getColor(getContext(),
            R.color.White));

        refreshTabContent(activity);
    }

    /**
     * Swaps a view's background while keeping its current padding.
     */
    @SuppressWarnings("deprecation")
    private void setTabBackground(final int id, final int backgroundResource)
    {
        // Setting a background resource can replace the view's padding with the drawable's own, so
        // all four values are read first and reapplied after the swap.
        final int oldPaddingTop = findViewById(id).getPaddingTop();
        final int oldPaddingBottom = findViewById(id).getPaddingBottom();
        final int oldPaddingLeft = findViewById(id).getPaddingLeft();
        final int oldPaddingRight = findViewById(id).getPaddingRight();
        findViewById(id).setBackgroundResource(backgroundResource);
        findViewById(id).setPadding(oldPaddingLeft, oldPaddingTop, oldPaddingRight,
            oldPaddingBottom);
    }

    /**
     * Dispatches on selectedTabId; with no tab selected (0) nothing is drawn.
     */
    private void refreshTabContent(final GameScreen activity)
    {
        if (selectedTabId == R.id.personnalRecordTab) {
            populatePersonalScores(activity);
        } else if (selectedTabId == R.id.worldRecordTab) {
            populateScores(activity, scoreRows);
        }
    }

    /**
     * Leaderboard tab with three outcomes: a sign-in button when signed out, the table when rows
     * are cached, or a loading text plus a new request when they are not.
     */
    private void populateScores(final GameScreen activity, final Object[][] score)
    {
        final SolitaireGameContext ctx = activity.getSolitaireGameCtrl().getGameContext();
        final PlayGamesSocialHelper helper = activity.getActivity()
            .getOrCreateAchievementHelper();

        // The sign-in button is the only visible element in this state; the table and loading text
        // are hidden.
        if (!helper.isSignedIn()) {
            findViewById(R.id.loadingText).setVisibility(View.INVISIBLE);
            findViewById(R.id.scoreTableZone).setVisibility(View.INVISIBLE);
            findViewById(R.id.signinButton).setVisibility(View.VISIBLE);
            return;
        }
        // Cached rows are drawn directly without querying again.
        if (score != null) {
            findViewById(R.id.loadingText).setVisibility(View.INVISIBLE);
            findViewById(R.id.scoreTableZone).setVisibility(View.VISIBLE);
            findViewById(R.id.signinButton).setVisibility(View.INVISIBLE);
            // Row layout as read here: column 0 rank, 1 name, 5 the me flag, and columns 2, 6, 4
            // and 3 feed the score, date, duration and moves slots that bindRow reads.
            for (int i = 0; i < score.length; i++) {
                // A missing value becomes 0; a row whose score slot is 0 is left unfilled by
                // bindRow. The fifth element is never read by bindRow.
                final long[] scoreValues = new long[] {
                    score[i][2] == null ? 0 : (Long) score[i][2]
                        , score[i][6] == null ? 0 : (Long) score[i][6]
                            , score[i][4] == null ? 0 : (Long) score[i][4]
                                , score[i][3] == null ? 0 : (Long) score[i][3], 1
                };

                // The current player's entry gets the highlighted background through bindRow's
                // onScore argument.
                final boolean isMe = (score[i][5] != null) && (Boolean) score[i][5];

                // Marks the entry that matches this game by equal total score and equal value in
                // the duration slot; it only changes text colour.
                final boolean isThisScore = (ctx.getTotalScore() == scoreValues[0])
                    && (ctx.getGameDuration() == scoreValues[2]);

                // The player's own name is replaced by the localized "me" text; others are
                // shortened for narrow screens.
                final CharSequence name = isMe ? getContext().getText(R.string.me)
                    : truncateName((String) score[i][1]);
                bindRow(score[i][0] == null ? 0 : (Integer) score[i][0], name, getRow(i),
                    scoreValues, isMe, isThisScore);
            }
            // Rows between the number of entries and the row count show placeholders; for example
            // two entries on a phone fill rows 1 and 2 and clear rows 3 to 5.
            for (int i = score.length; i < getRowCount(); i++) {
                clearRow(getRow(i));
            }
            // Rows past the device's row count are hidden; on a non-wide tablet rows 4 and 5
            // disappear.
            for (int i = getRowCount(); i < 5; i++) {
                getRow(i).setVisibility(View.GONE);
            }
            // The world tab shows player names, so the name cell of the current-game row is made
            // visible again after the personal tab hid it.
            findViewById(R.id.currentRowScore).findViewById(R.id.scoreLineName).setVisibility(
                View.VISIBLE);

            return;
        }
        // Loading state: only the loading text is visible until LeaderboardCallback answers.
        findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
        findViewById(R.id.scoreTableZone).setVisibility(View.INVISIBLE);
        findViewById(R.id.signinButton).setVisibility(View.INVISIBLE);
        final String gameId = GameScoreStore.getGameId(ctx.getType());
        // Requests as many entries as the table can show, for the leaderboard of this game type.
        helper.loadPlayerScore(new LeaderboardCallback(this),
            GameScoreStore.getLeaderboardId(gameId), getRowCount());
    }

    /**
     * Non-wide tablets show 3 rows; phones and wide tablets show 5, the number of rows in the
     * layout.
     */
    private int getRowCount()
    {
        return DeviceUtils.isTablet(getContext()) && !DeviceUtils.isWideScreen(getContext()) ? 3 : 5;
    }

    /**
     * Personal tab: fills rows from the locally stored top scores for this game type and
     * highlights the one that matches the game just played.
     */
    private void populatePersonalScores(final GameScreen activity)
    {
        findViewById(R.id.loadingText).setVisibility(View.INVISIBLE);
        findViewById(R.id.scoreTableZone).setVisibility(View.VISIBLE);
        findViewById(R.id.signinButton).setVisibility(View.INVISIBLE);
        final SolitaireGameContext ctx = activity.getSolitaireGameCtrl().getGameContext();
        // Each entry is a long array read by bindRow as score, date, duration and moves in slots 0
        // to 3; at most getRowCount entries are requested.
        final long[][] scores = activity.getActivity()
            .getStatsHelper().getTopScores(ctx.getGameRules().getGameType(), getRowCount());
        boolean onScore = false;
        int i = 0;
        // Position numbers start at 1 and follow the order the stats helper returns.
        for (; i < scores.length; i++) {
            boolean isThisScore = false;
            // A stored score matches this game only when both the total score and the duration are
            // equal; the matching row gets both highlight styles.
            if ((ctx.getTotalScore() == scores[i][0]) && (ctx.getGameDuration() == scores[i][2])) {
                isThisScore = true;
                onScore = true;
            }
            bindRow(i + 1, null, getRow(i), scores[i], isThisScore, isThisScore);
        }
        // Continues from where the data ended, so fewer stored scores than rows leave placeholder
        // rows.
        for (; i < getRowCount(); i++) {
            clearRow(getRow(i));
        }
        // Same hiding rule as the world tab: rows beyond the device's count are removed from
        // layout.
        for (i = getRowCount(); i < 5; i++) {
            getRow(i).setVisibility(View.GONE);
        }
        // Personal scores have no names, so the current-game row hides its name cell.
        findViewById(R.id.currentRowScore).findViewById(R.id.scoreLineName).setVisibility(
            View.GONE);
        // The extra current-game row is needed only when this game is not already one of the
        // listed top scores.
        showCurrentRow(onScore, ctx);
    }

    /**
     * Shortens a leaderboard name on phones that are neither tablets nor small screens, adding a
     * period when text was cut.
     */
    private String truncateName(final String name)
    {
        String displayedName = name;
        // Tablets and small screens keep the full name.
        if (!DeviceUtils.isTablet(getContext()) && !DeviceUtils.isSmallScreen(getContext())) {
            final int maxChar = DeviceUtils.isWideScreen(getContext()) ? 8 : 6;
            displayedName = name.substring(0, Math.min(name.length(), maxChar));
            // For example "PlayerNumber" on a narrow phone (limit 6) becomes "Player."; a name of
            // 6 characters or fewer is left unchanged with no period.
            if (!displayedName.equals(name)) {
                displayedName += ".";
            }
        }
        return displayedName;
    }

    /**
     * Fills the extra table row with this game's score, moves, duration and the current time, all
     * in red.
     */
    private void showCurrentRow(final boolean onScore, final SolitaireGameContext ctx)
    {
        // INVISIBLE rather than GONE keeps the row's space when this game is already listed, so
        // the table height does not change.
        findViewById(R.id.currentRowScore).setVisibility(onScore ? View.INVISIBLE : View.VISIBLE);
        final TableRow row = (TableRow) findViewById(R.id.currentRowScore);
        ((TextView) row.findViewById(R.id.scoreLinePosition)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.scoreLineRed));
        ((TextView) row.findViewById(R.id.scoreLineName)).setText(R.string.thisGame);
        ((TextView) row.findViewById(R.id.scoreLineName)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.scoreLineRed));
        ((TextView) row.findViewById(R.id.scoreLineScore)).setText(String.format("%d",
            ctx.getTotalScore()));
        ((TextView) row.findViewById(R.id.scoreLineScore)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.scoreLineRed));

        ((TextView) row.findViewById(R.id.numMoves)).setText(getContext().getString(
            R.string.numMoves, String.format("%d", ctx.getNumMoves())));
        ((TextView) row.findViewById(R.id.numMoves)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.scoreLineRed));

        ((TextView) row.findViewById(R.id.scoreLineDuration)).setText(IngameScoreView
            .formatDuration(ctx.getGameDuration()));
        ((TextView) row.findViewById(R.id.scoreLineDuration)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.scoreLineRed));

        ((TextView) row.findViewById(R.id.scoreLineDate)).setText(formatDate(System
            .currentTimeMillis()));
        ((TextView) row.findViewById(R.id.scoreLineDate)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.scoreLineRed));
    }

    /**
     * Looks the panel up by endPanelViewId; it returns whatever view has that id, and the cast
     * fails if that view is not an EndPanel.
     */
    public static EndPanel fromActivity(final Activity activity)
    {
        return (EndPanel) activity.findViewById(endPanelViewId);
    }

    /**
     * Entry point after a game: styles the panel for the theme, shows the stars and streak text,
     * and opens the personal scores tab.
     */
    public final void showResult(final SolitaireGameContext ctx)
    {
        final GameScreen activity = activityRef.get();
        if (activity != null) {
            int streak = 0;
            // A failing stats lookup only costs the streak count; the streak falls back to 0 and
            // the short streak text.
            try {
                streak = activity.getActivity().getStatsHelper().getCurrentStreak(ctx.getType(),
                    ctx.isActuallyWinnable());
            } catch (final Exception e2) {
                Log.e(EndPanel.class.getSimpleName(), "Cannot show streak", e2);
                streak = 0;
            }
            findViewById(R.id.endPanel).setBackgroundResource(
                ThemeActivity.endPanelBackResource(activity));
            findViewById(R.id.scoreZoneViewSwitcher).setBackgroundResource(
                ThemeActivity.endPanelScoreTableBackResource(activity));

            final AbstractSolitaireActivity solitaire = activity.getActivity();

            // Each star from 1 to 4 is filled when count reaches its position; for example 3 fills
            // stars 1 to 3 and leaves star 4 empty.
            final int count = ctx.getStars();
            // With animations on, all stars start empty and fill 500, 750, 1000 and 1200 ms later
            // through StarRevealTask on the main handler.
            if (solitaire.getBooleanPref("showAnimations", true)) {
                ((ImageView) findViewById(R.id.endPanelStar1)).setImageResource(R.drawable.empty_star);
                ((ImageView) findViewById(R.id.endPanelStar2)).setImageResource(R.drawable.empty_star);
                ((ImageView) findViewById(R.id.endPanelStar3)).setImageResource(R.drawable.empty_star);
                ((ImageView) findViewById(R.id.endPanelStar4)).setImageResource(R.drawable.empty_star);
                if (count > 0)
                    solitaire.getMainHandler().postDelayed(new StarRevealTask(this, 0), 500);
                if (count >= 2)
                    solitaire.getMainHandler().postDelayed(new StarRevealTask(this, 1), 750);
                if (count >= 3)
                    solitaire.getMainHandler().postDelayed(new StarRevealTask(this, 2), 1000);
                if (count >= 4)
                    solitaire.getMainHandler().postDelayed(new StarRevealTask(this, 3), 1200);
            } else {
                // Without animations the same stars are filled at once. Stars left empty from an
                // earlier result are not reset on this branch.
                if (count > 0) {
                    ((ImageView) findViewById(R.id.endPanelStar1)).setImageResource(R.drawable.full_star);
                }
                if (count >= 2) {
                    ((ImageView) findViewById(R.id.endPanelStar2)).setImageResource(R.drawable.full_star);
                }
                if (count >= 3) {
                    ((ImageView) findViewById(R.id.endPanelStar3)).setImageResource(R.drawable.full_star);
                }
                if (count >= 4) {
                    ((ImageView) findViewById(R.id.endPanelStar4)).setImageResource(R.drawable.full_star);
                }
            }
            // The streak count only appears in the text when it is above 1.
            findViewById(R.id.streakText).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.streakText)).setText(buildStreakText(ctx, streak));
            // The world tab is forced back to the unselected look because the personal tab is
            // always selected next.
            final int unselectedTabBg = ThemeActivity.unselectedEndPanelTabBackResource(activity);
            findViewById(R.id.worldRecordTab).setBackgroundResource(unselectedTabBg);
            // If the personal tab is already selected this only refreshes it, so the new game's
            // row is drawn either way.
            selectTab(activity, R.id.personnalRecordTab);
        }
    }

    /**
     * Builds the line describing the game variant and deal, with the streak count only when it is
     * above 1.
     */
    private String buildStreakText(final SolitaireGameContext ctx, final int streak)
    {

        CharSequence ruleName = null;
        CharSequence ruleCombo = null;
        // The variant text is chosen by the rule family and then by the numeric game type; a type
        // that is not listed falls to the last option of its family, for example a spider game of
        // any type other than 2 or 3 reads as four suits.
        if (ctx.getGameRules().isFreeCell()) {
            ruleName = getContext().getText(R.string.freecellGameType);
            if (ctx.getType() == 7)
                ruleCombo = getContext().getText(R.string.twoCells);
            else if (ctx.getType() == 6)
                ruleCombo = getContext().getText(R.string.threeCells);
            else
                ruleCombo = getContext().getText(R.string.fourCells);
        } else if (ctx.getGameRules().isSpider()) {
            ruleName = getContext().getText(R.string.spiderGameType);
            if (ctx.getType() == 2)
                ruleCombo = getContext().getText(R.string.oneSuit);
            else if (ctx.getType() == 3)
                ruleCombo = getContext().getText(R.string.twoSuits);
            else
                ruleCombo = getContext().getText(R.string.fourSuits);
        } else if (ctx.getGameRules().isPyramid()) {
            ruleName = getContext().getText(R.string.pyramidGameType);
            if (ctx.getType() == 8)
                ruleCombo = getContext().getText(R.string.threeCards);
            else
                ruleCombo = getContext().getText(R.string.twoCards);
        } else if (ctx.getGameRules().isCanfield()) {
            ruleName = getContext().getText(R.string.canfieldGameType);
            if (ctx.getType() == 11)
                ruleCombo = getContext().getText(R.string.threeCards);
            else
                ruleCombo = getContext().getText(R.string.oneCard);
        } else if (ctx.getGameRules().isTriPeaks()) {
            ruleName = getContext().getText(R.string.triPeaksGameType);
            if (ctx.getType() == 12)
                ruleCombo = getContext().getText(R.string.tripeaks_classic);
            else
                ruleCombo = getContext().getText(R.string.tripeaks_diamond);
        } else if (ctx.getGameRules().isKings()) {
            ruleName = getContext().getText(R.string.kingSolitaireGameType);
            ruleCombo = "";
        } else if (ctx.getGameRules().isGaps()) {
            ruleName = getContext().getText(R.string.gapsSolitaireGameType);
            ruleCombo = "";
        } else {
            ruleName = getContext().getText(R.string.classicGameType);
            if (ctx.getType() == 1)
                ruleCombo = getContext().getText(R.string.threeCards);
            else
                ruleCombo = getContext().getText(R.string.oneCard);
        }
        // The deal text is added only for Klondike games: a winnable deal or a random one. Other
        // variants pass an empty string.
        CharSequence dealType = "";
        if (ctx.getGameRules().isKlondike()) {
            if (ctx.isActuallyWinnable())
                dealType = getContext().getText(R.string.winDeal);
            else
                dealType = getContext().getText(R.string.randomDeal);
        }
        // For example a streak of 3 formats "3" into the long string; 0, 1 and the -1 passed by
        // the share code use the short string without a count.
        if (streak > 1)
            return getContext().getString(R.string.streakText,
                String.format("%d", streak), ruleName, ruleCombo, dealType);
        return getContext().getString(R.string.smallStreak, ruleName, ruleCombo, dealType);
    }

    /**
     * Gets the table row for a zero-based index through rowIdFor.
     */
    private TableRow getRow(final int numRow)
    {
        return (TableRow) findViewById(rowIdFor(numRow));
    }

    /**
     * Fills one table row from a score array. onScore sets the highlighted background and
     * isThisScore paints the text red; the world tab passes different flags for the two, the
     * personal tab the same one.
     */
    @SuppressWarnings("deprecation")
    private void bindRow(final int numRow, final CharSequence name, final TableRow row,
                         final long[] scoreValues, final boolean onScore, final boolean isThisScore)
    {
        row.setVisibility(View.VISIBLE);
        // A score of 0 or less leaves the row's old text and colours in place, only making the row
        // visible.
        if (scoreValues[0] > 0) {
            ((TextView) row.findViewById(R.id.scoreLinePosition)).setText(String.format("%d.",
                numRow));
            ((TextView) row.findViewById(R.id.scoreLineScore)).setText(String.format("%d",
                scoreValues[0]));

            ((TextView) row.findViewById(R.id.numMoves)).setText(getContext().getString(
                R.string.numMoves, String.format("%d", scoreValues[3])));

            ((TextView) row.findViewById(R.id.scoreLineDuration)).setText(IngameScoreView
                .formatDuration(scoreValues[2]));
            ((TextView) row.findViewById(R.id.scoreLineDate)).setText(formatDate(scoreValues[1]));
            // A null name hides the name cell, as the personal tab does; any other value shows it.
            if (name == null) {
                row.findViewById(R.id.scoreLineName).setVisibility(View.GONE);
            } else {
                row.findViewById(R.id.scoreLineName).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.scoreLineName)).setText(name);
            }

            // Clearing the background is required because rows are reused between refreshes and
            // tabs.
            if (onScore) {
                row.setBackgroundResource(R.drawable.current_score_back);
            } else {
                CompatUtils.setBackground(row, null);
            }
            // Every text field is recoloured in both branches so a row highlighted by an earlier
            // refresh does not keep red text.
            if (isThisScore) {
                ((TextView) row.findViewById(R.id.scoreLineName)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.scoreLineRed));
                ((TextView) row.findViewById(R.id.scoreLinePosition)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.scoreLineRed));
                ((TextView) row.findViewById(R.id.scoreLineScore)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.scoreLineRed));
                ((TextView) row.findViewById(R.id.scoreLineDuration)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.scoreLineRed));
                ((TextView) row.findViewById(R.id.scoreLineDate)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.scoreLineRed));
                ((TextView) row.findViewById(R.id.numMoves)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.scoreLineRed));
            } else {
                ((TextView) row.findViewById(R.id.scoreLinePosition)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.White));
                ((TextView) row.findViewById(R.id.scoreLineScore)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.White));
                ((TextView) row.findViewById(R.id.scoreLineDuration)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.White));
                ((TextView) row.findViewById(R.id.scoreLineDate)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.White));
                ((TextView) row.findViewById(R.id.numMoves)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.White));
                ((TextView) row.findViewById(R.id.scoreLineName)).setTextColor(CompatUtils
                    .getColor(getContext(), R.color.White));
            }
        }
    }

    /**
     * Resets a row to dash placeholders in white with no background, undoing any highlight from an
     * earlier fill.
     */
    @SuppressWarnings("deprecation")
    private void clearRow(final TableRow row)
    {
        ((TextView) row.findViewById(R.id.scoreLinePosition)).setText("--");
        ((TextView) row.findViewById(R.id.scoreLineScore)).setText("--");
        ((TextView) row.findViewById(R.id.scoreLineDate)).setText("--/--/--");

        ((TextView) row.findViewById(R.id.numMoves)).setText("--");
        ((TextView) row.findViewById(R.id.scoreLineDuration)).setText("--");
        // The name cell is made visible because the personal tab may have hidden it.
        row.findViewById(R.id.scoreLineName).setVisibility(View.VISIBLE);
        ((TextView) row.findViewById(R.id.scoreLineName)).setText("--");
        ((TextView) row.findViewById(R.id.scoreLinePosition)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.White));
        ((TextView) row.findViewById(R.id.scoreLineScore)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.White));
        ((TextView) row.findViewById(R.id.scoreLineDuration)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.White));
        ((TextView) row.findViewById(R.id.scoreLineDate)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.White));
        ((TextView) row.findViewById(R.id.numMoves)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.White));
        ((TextView) row.findViewById(R.id.scoreLineName)).setTextColor(CompatUtils.getColor(
            getContext(), R.color.White));
        CompatUtils.setBackground(row, null);
    }

    /**
     * Called after a sign-in; the refresh is posted to the main handler so the views are touched
     * only on the UI thread.
     */
    @Override
    public final void onConnected()
    {
        final GameScreen activity = activityRef.get();
        // Nothing is posted once the game screen has been released.
        if (activity != null)
            activity.getActivity().getMainHandler().post(new RefreshTask(this));
    }

    /**
     * Disconnection changes nothing here; the tab keeps its current content until the next
     * refresh.
     */
    @Override
    public final void onDisconnected()
    {}

    /**
     * Turns the leaderboard response into scoreRows and redraws the world tab; a response that
     * arrives while the personal tab is showing is discarded, leaving scoreRows null so the next
     * world-tab selection requests it again.
     */
    public final void onLeaderboardLoaded(final boolean success,
                                          final AnnotatedData<LeaderboardsClient.LeaderboardScores> lb)
    {
        final GameScreen activity = activityRef.get();
        if (activity != null)
            if (success) {
                // Checked at arrival time, not at request time, because the user may have switched
                // tabs while the query ran.
                final boolean shouldShow = selectedTabId == R.id.worldRecordTab;
                if (shouldShow) {
                    // A null scores object leaves the tab in its loading state.
                    final LeaderboardsClient.LeaderboardScores scores = lb.a();
                    if (scores != null) {
                        try {
                            final LeaderboardScoreBuffer buffer = scores.c();
                            final Iterator<LeaderboardScore> it = buffer.iterator();
                            // Seven columns per entry, sized from the buffer so every entry
                            // returned gets a row.
                            final Object[][] map = new Object[buffer.a()][7];
                            int i = 0;
                            while (it.hasNext()) {
                                final LeaderboardScore score = it.next();
                                // Compares the signed-in player's id with the id of the entry's
                                // player to mark the user's own row.
                                final boolean isMe = activity.getActivity()
                                    .getOrCreateAchievementHelper().getPlayerId()
                                    .equals(score.i().a());
                                final String scorTag = score.j();
                                // Column 0 holds the rank used as the row position; columns 1, 2
                                // and 6 come straight from the entry.
                                map[i][0] = (int) score.a();
                                map[i][1] = score.f();
                                map[i][2] = score.d();
                                map[i][6] = score.e();
                                // The score tag carries extra values; when it cannot be parsed
                                // both tag columns fall back to 0.
                                final ScoreTag tag = ScoreTags.parse(scorTag);
                                if (tag != null) {
                                    map[i][4] = tag.getScore();
                                    map[i][3] = tag.getMoves();
                                } else {
                                    map[i][3] = 0L;
                                    map[i][4] = 0L;
                                }
                                map[i][5] = isMe;
                                i++;
                            }
                            // Cached before refreshing so refreshTabContent draws from these rows
                            // instead of starting another request.
                            scoreRows = map;
                            refreshTabContent(activity);
                        } finally {
                            // The finally block calls A_ on the scores object whether building the
                            // rows succeeded or threw, so it always runs once per loaded result.
                            scores.A_();
                        }
                    }
                }
            } else if (activityRef.get() != null) {
                ((TextView) findViewById(R.id.loadingText)).setText("Error retrieving best scores : -1");
            }
    }

    /**
     * Writes a PNG of the panel into the temporary pictures directory and returns the file, or
     * null when anything fails.
     */
    private File saveScreenshot()
    {
        File screenShot = null;
        try {
            // The name contains the current time in milliseconds, so two shares at least a
            // millisecond apart never overwrite each other's image.
            screenShot = new File(SolitaireIoUtils.getTempPictureDir(getContext()), "temp_"
                + (System.currentTimeMillis()) + ".png");
            ViewUtils.saveScreenshot(EndPanel.this, screenShot,
                getContext().getString(R.string.app_name));

        } catch (final Throwable e) {
            // Any throwable is logged and turned into a null result, which the share paths treat
            // as no image.
            Log.e("EndPanel", "Cannot write image", e);
            screenShot = null;
        }
        return screenShot;
    }
}
