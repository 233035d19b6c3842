/*
 * A dialog that lets a player relaunch the game, watch a reward video to earn a relaunch, start a
 * new game, or give up, with a second confirming step for giving up. buildContent creates the
 * radio views the first time and afterwards only refreshes their text and visibility, switching
 * layouts on the confirming flag. onYesClicked acts on whichever choice is checked. The video path
 * hands a RewardAdCallback to AdsManager; when the ad starts, the callback grants a relaunch and
 * refreshes the options. Weak references to the fragment and dialog are checked for null before
 * each use.
 */
package com.valtavik.solitaire.view.dialog;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.RewardVideoListener;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleFragment;
import com.valtavik.solitaire.view.GameScreen;

import java.lang.ref.WeakReference;

public final class GiveUpDialog extends ButtonDialog {
  private boolean battleMode;
  /**
   * Number of relaunches left; zero disables the relaunch choice and can swap in the video choice.
   */
  private int relaunchCountdown;
  private WeakReference<GameFragment> activityRef;

  /**
   * True while the give-up confirmation is shown in place of the list of choices.
   */
  private boolean confirming;
  private RadioButton relaunchChoice;
  private RadioButton giveUpGameChoice;
  private RadioButton launchNewGameChoice;
  private RadioButton showVideoAdChoice;

  public GiveUpDialog(GameScreen gameScreen, boolean isBattle, int relaunchCount) {
    super(gameScreen.getActivity(), ViewUtils.getDialogTheme(), (byte) 0);
    battleMode = isBattle;
    relaunchCountdown = relaunchCount;
    activityRef = new WeakReference<GameFragment>(gameScreen.getFragment());
  }

  /**
   * The content is rebuilt on every show. Making the dialog not cancelable stops the back key from
   * dismissing it.
   */
  @Override public final void show() {
    setCustomView(buildContent());
    setCancelable(false);
    super.show();
  }

  /**
   * Existing views are found by id and reused; otherwise new ones are created. The radio buttons
   * are null-checked fields, so they are added to the group only once.
   */
  private RadioGroup buildContent() {
    RadioGroup contentLayout = (RadioGroup) findViewById(R.id.giveUPDialogRadioGroup);
    if (contentLayout == null) {
      contentLayout = new RadioGroup(getContext());
      contentLayout.setId(R.id.giveUPDialogRadioGroup);
      contentLayout.setOrientation(RadioGroup.VERTICAL);
    }

    TextView explanationTextView = (TextView) findViewById(R.id.giveUPDialogTextMessage);
    if (explanationTextView == null) {
      explanationTextView = new TextView(getContext());
      explanationTextView.setId(R.id.giveUPDialogTextMessage);
      explanationTextView.setTextColor(CompatUtils.getColor(getContext(), android.R.color.white));
      CompatUtils.setTextAppearance(explanationTextView, R.style.ContentTextSize);
      RadioGroup.LayoutParams config =
          new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
      config.leftMargin = 15;
      config.topMargin = 10;
      config.bottomMargin = 25;
      contentLayout.addView(explanationTextView, config);
    }

    CharSequence message;
    StringBuilder messageBuilder = new StringBuilder();
    if (battleMode) {
      messageBuilder.append(getContext().getText(R.string.giveupBattleGameExplanation));
    } else {
      messageBuilder.append(getContext().getText(R.string.giveupGameExplanation));
    }
    if (confirming) {
      messageBuilder.append(getContext().getText(R.string.giveupConfirmExplanation));
    }
    message = messageBuilder;
    explanationTextView.setText(message);

    int radioButtonMargin = this.getContext().getResources().getDimensionPixelSize(R.dimen.giveup_radio_button_margin_h);

    // The confirming layout hides all four choices, leaving only the message and the buttons. It
    // relies on the buttons already existing from an earlier build without confirming.
    if (confirming) {
      relaunchChoice.setVisibility(View.GONE);
      launchNewGameChoice.setVisibility(View.GONE);
      giveUpGameChoice.setVisibility(View.GONE);
      showVideoAdChoice.setVisibility(View.GONE);
    } else {
      if (relaunchChoice == null) {
        relaunchChoice = new RadioButton(getContext());
        CompatUtils.setTextAppearance(relaunchChoice, R.style.RadioButtonDialogTextStyle);
        RadioGroup.LayoutParams config =
            new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        config.topMargin = radioButtonMargin;
        config.bottomMargin = radioButtonMargin;
        contentLayout.addView(relaunchChoice, config);
      }

      if (showVideoAdChoice == null) {
        showVideoAdChoice = new RadioButton(getContext());
        showVideoAdChoice.setText(R.string.showVideoAdToRelaunch);
        CompatUtils.setTextAppearance(showVideoAdChoice, R.style.RadioButtonDialogTextStyle);
        RadioGroup.LayoutParams config =
            new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        config.topMargin = radioButtonMargin;
        config.bottomMargin = radioButtonMargin;
        contentLayout.addView(showVideoAdChoice, config);
      }
      // This runs only after both the relaunch and video buttons exist, since
      // updateRelaunchOptions does nothing until both are set.
      updateRelaunchOptions();

      if (launchNewGameChoice == null) {
        launchNewGameChoice = new RadioButton(getContext());
        launchNewGameChoice.setText(getContext().getText(R.string.giveupLaunchNewGameChoice));
        CompatUtils.setTextAppearance(launchNewGameChoice, R.style.RadioButtonDialogTextStyle);
        RadioGroup.LayoutParams config =
            new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        config.topMargin = radioButtonMargin;
        config.bottomMargin = radioButtonMargin;
        contentLayout.addView(launchNewGameChoice, config);
      }
      launchNewGameChoice.setVisibility(battleMode ? View.GONE : View.VISIBLE);

      if (giveUpGameChoice == null) {
        giveUpGameChoice = new RadioButton(getContext());
        giveUpGameChoice.setText(getContext().getText(R.string.giveupGameChoice));
        CompatUtils.setTextAppearance(giveUpGameChoice, R.style.RadioButtonDialogTextStyle);
        RadioGroup.LayoutParams config =
            new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        config.topMargin = radioButtonMargin;
        config.bottomMargin = radioButtonMargin;
        contentLayout.addView(giveUpGameChoice, config);
        // The default check is set only when the give-up button is first created, so later
        // rebuilds keep the player's selection.
        if (battleMode) {
          giveUpGameChoice.setChecked(true);
        } else {
          launchNewGameChoice.setChecked(true);
        }
      }
      giveUpGameChoice.setVisibility(View.VISIBLE);
    }

    // Confirming mode labels the buttons yes/no; otherwise they read ok/cancel.
    setYesButton(confirming ? R.string.yes : R.string.ok, null);
    setNoButton(confirming ? R.string.no : R.string.cancel, null);

    return contentLayout;
  }

  /**
   * Example: a countdown of 2 gives the label "<relaunch text> (2)". At zero the label has no
   * count and the choice is disabled. videoDisabled is false when the fragment or its activity is
   * gone, or when the "IsVideoLessInt" pref is unset.
   */
  protected final void updateRelaunchOptions() {
    if (relaunchChoice != null && showVideoAdChoice != null) {
      GameFragment fragment = this.activityRef.get();
      final boolean videoDisabled = fragment != null
          && (AbstractSolitaireActivity) fragment.getActivity() != null
          && ((AbstractSolitaireActivity) fragment.getActivity()).getBooleanPref(
          "IsVideoLessInt", false);
      StringBuilder relaunchBuilder = new StringBuilder(15);
      relaunchBuilder.append(this.getContext().getText(R.string.relaunchGameChoice));
      if (relaunchCountdown > 0) {
        relaunchBuilder.append(" (").append(relaunchCountdown).append(")");
      }
      relaunchChoice.setText(relaunchBuilder);
      relaunchChoice.setEnabled(relaunchCountdown != 0);
      // In battle mode with no relaunch left, offer a video ad instead.
      if (battleMode && !videoDisabled && relaunchCountdown == 0) {
        showVideoAdChoice.setVisibility(View.VISIBLE);
        relaunchChoice.setVisibility(View.GONE);
      } else {
        showVideoAdChoice.setVisibility(View.GONE);
        relaunchChoice.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The checks run in order, with confirming first. The video and give-up paths return without
   * dismissing, and so does the final else. That final else is reached when nothing is checked, or
   * when new game is checked but the activity is not a SolitaireActivity. The dialog closes only
   * after the battle-start, battle-end or restart calls, or when the fragment or activity is gone.
   */
  @Override protected final void onYesClicked(View whichTab) {
    GameFragment fragment = activityRef.get();
    if (fragment != null) {
      AbstractSolitaireActivity activity = (AbstractSolitaireActivity) fragment.getActivity();
      if (activity != null) {
        if (confirming) {
          activity.onBattleStart();
        } else if (relaunchChoice.isChecked()) {
          activity.onBattleEnd();
        } else if (showVideoAdChoice.isChecked()) {
          final GameFragment referer = activityRef.get();
          if (referer != null && referer.getActivity() != null) {
            if (referer instanceof BattleFragment) {
              if (showVideoAdChoice != null) {
                // Unchecking the choice while the ad loads means a second OK finds nothing checked
                // and just returns.
                showVideoAdChoice.setText(R.string.loadingVideoAd);
                showVideoAdChoice.setEnabled(false);
                showVideoAdChoice.setChecked(false);
              }

              // The callback shows the ad once it loads, but only if this dialog is still showing.
              AdsManager.loadRewardVideoAds(
                  referer.getActivity(), new RewardAdCallback(this, (BattleFragment) referer));
            }
          }
          return;
        } else if (launchNewGameChoice.isChecked() && activity instanceof SolitaireActivity) {
          ((SolitaireActivity) activity).handleReStart(whichTab);
        } else if (giveUpGameChoice.isChecked()) {
          // Rebuilding with confirming set swaps the choices for the confirmation text and the
          // yes/no buttons.
          confirming = true;
          buildContent();
          return;
        } else {
          return;
        }
      }
    }
    this.dismiss();
  }

  /**
   * In confirming mode, No returns to the list of choices instead of closing the dialog.
   */
  @Override protected final void onNoClicked(View whichTab) {
    if (confirming) {
      confirming = false;
      buildContent();
    } else {
      super.onNoClicked(whichTab);
    }
  }

  /**
   * Responds to reward-video events for a single ad request. rewarded stops onStarted from
   * granting twice, including when onClosed calls it again. lastShownTime records the last failure
   * and starts at zero.
   */
  public static final class RewardAdCallback implements RewardVideoListener {
    private WeakReference<GiveUpDialog> dialogRef;
    private WeakReference<BattleFragment> battleActivityRef;
    private boolean rewarded;
    private long lastShownTime;

    RewardAdCallback(GiveUpDialog dialog, BattleFragment activity) {
      dialogRef = new WeakReference<GiveUpDialog>(dialog);
      battleActivityRef = new WeakReference<BattleFragment>(activity);
    }

    @Override public final void onLoaded() {
      final GiveUpDialog dialog = dialogRef.get();
      final BattleFragment activity = battleActivityRef.get();
      if (dialog != null && activity != null && activity.getActivity() != null && dialog.isShowing()) {
        AdsManager.showRewardVideoAds(activity.getActivity());
      }
    }

    @Override public final void onFailed() {
      lastShownTime = System.currentTimeMillis();
    }

    /**
     * The reward is granted when the ad starts. It enables a relaunch in the game controller,
     * counts the reward in REWARD_TOTAL and, if the dialog is still open, preselects the relaunch
     * choice.
     */
    @Override public final void onStarted() {
      if (rewarded) {
        return;
      }
      final BattleFragment activity = battleActivityRef.get();
      if (activity != null && activity.getActivity() != null) {
        AbstractSolitaireActivity solitaireActivity = (AbstractSolitaireActivity) activity.getActivity();
        activity.getGameScreen().getSolitaireGameCtrl().allowRelaunch();
        rewarded = true;
        Toast.makeText(solitaireActivity, R.string.relaunchGameAllowed, Toast.LENGTH_SHORT).show();
        solitaireActivity.putIntPref("REWARD_TOTAL", solitaireActivity.getIntPref("REWARD_TOTAL") + 1);
        final GiveUpDialog dialog = dialogRef.get();
        if (dialog != null && dialog.isShowing()) {
          // A countdown of 2 makes updateRelaunchOptions hide the video choice and show the
          // relaunch choice enabled.
          dialog.relaunchCountdown = 2;
          dialog.updateRelaunchOptions();
          dialog.showVideoAdChoice.setChecked(false);
          dialog.giveUpGameChoice.setChecked(false);
          dialog.launchNewGameChoice.setChecked(false);
          dialog.relaunchChoice.setChecked(true);
        }
      }
    }

    @Override public final void onClosed() {
      // A close within 5 seconds of a failure is ignored.
      if (System.currentTimeMillis() - lastShownTime < 5000L) {
        return;
      }
      final BattleFragment activity = battleActivityRef.get();
      if (activity != null && activity.getActivity() != null) {
        AbstractSolitaireActivity solitaireActivity = (AbstractSolitaireActivity) activity.getActivity();
        final int totalRewarded = solitaireActivity.getIntPref("REWARD_TOTAL");
        final int totalDestroyed = solitaireActivity.getIntPref("REWARD_DESTROYED");
        // Grant the reward anyway while early closes remain rare.
        if ((totalRewarded < 4) || (((float) totalDestroyed / totalRewarded) < 0.5f)) {
          onStarted();
          solitaireActivity.putIntPref("REWARD_DESTROYED", totalDestroyed + 1);
        } else {
          final GiveUpDialog dialog = dialogRef.get();
          if (dialog != null && dialog.isShowing()) {
            dialog.updateRelaunchOptions();
          }
        }
      }
    }

    /**
     * Here onRewarded only marks the video choice with the error text and disables it; granting
     * happens in onStarted.
     */
    @Override public final void onRewarded() {
      final GiveUpDialog dialog = dialogRef.get();
      if (dialog != null && dialog.isShowing()) {
        if (dialog.showVideoAdChoice != null) {
          dialog.showVideoAdChoice.setText(R.string.videoAdError);
          dialog.showVideoAdChoice.setEnabled(false);
        }
      }
    }
  }
}
