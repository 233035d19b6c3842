/*
 * Shows the battle-mode opponent panel, which holds a random-opponent button, a find-opponent
 * button, an invite button and one row per friend from the battle state. attachController keeps
 * the presenter through a weak reference, wires the three buttons, shows the panel and its ad,
 * then calls loadFriends. loadFriends reuses the existing friend rows and adds or removes rows so
 * the row count matches the friend count. onClick sends each tap to the presenter as a random
 * game, the leaderboard, an invitation share or a game against the tapped friend.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattlePlayer;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lets the user choose among all his friends to battle with.
 */
public class MultiNewGameView extends RelativeLayout implements View.OnClickListener, BattleViewListener {
    /**
     * Android identifier for the panel root.
     */
    public static final int VIEW_ID = R.id.multiNewGamePanel;

    /**
     * Null until attachController runs; get() returns null once the presenter has been collected.
     */
    private WeakReference<BattleMenuPresenter> listener;

    public MultiNewGameView(Context context) {
        super(context);
    }

    public MultiNewGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiNewGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiNewGameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Factory method to find the view in an activity.
     */
    public static final MultiNewGameView fromActivity(Activity activity) {
        // Returns null when the activity's hierarchy has no view with this id, and the cast fails
        // if that id belongs to another view type.
        return (MultiNewGameView) activity.findViewById(VIEW_ID);
    }

    @Override
    public final void attachController(BattleMenuPresenter presenter) {
        this.listener = new WeakReference<>(presenter);
        findViewById(R.id.RandomOpponenButton).setOnClickListener(this);
        findViewById(R.id.FindOpponentButton).setOnClickListener(this);
        findViewById(R.id.multiInviteFriends).setOnClickListener(this);

        this.setVisibility(VISIBLE);
        BattleMenuPresenter.showAd(presenter);

        // The panel is already visible when friends are loaded, so the rows update on screen.
        loadFriends(presenter);
    }

    @Override
    public final void refresh() {
        if (this.getVisibility() == VISIBLE) {
            if (this.listener != null && this.listener.get() != null) {
                final BattleMenuPresenter presenter = this.listener.get();
                BattleMenuPresenter.empty();
            }

            findViewById(R.id.RandomOpponenButton).setOnClickListener(null);
            findViewById(R.id.FindOpponentButton).setOnClickListener(null);
            findViewById(R.id.multiInviteFriends).setOnClickListener(null);
            this.setVisibility(GONE);
        }
    }

    /**
     * Example: with a title plus 3 rows and 5 friends, mutualIdx is 3, so the 3 existing rows are
     * rebound and 2 new ones are created. With a title plus 5 rows and 2 friends, 2 rows are
     * rebound and 3 are removed.
     */
    public final void loadFriends(BattleMenuPresenter presenter) {
        final ViewGroup friendsList = (ViewGroup) findViewById(R.id.multiFriendListPanel);
        // Child 0 is the title, so every row index below is shifted by one.
        final int childAmount = friendsList.getChildCount() - 1; // Forget the title
        final List<BattlePlayer> friends = presenter.getBattle().getBattleState().getFriends();
        final int friendAmount = friends.size();
        final int mutualIdx = Math.min(childAmount, friendAmount);
        for (int friendIdx = 0; friendIdx < mutualIdx; ++friendIdx) {
            final FrameLayout playerUI = (FrameLayout) friendsList.getChildAt(friendIdx + 1); // Forget the title
            final BattlePlayer player = friends.get(friendIdx);
            MultiFindOpponentView.bindPlayerView(player, playerUI, R.drawable.friend);
            // Friend rows share this listener and are told apart in onClick by their tag, not
            // their id.
            playerUI.setOnClickListener(this);
        }
        if (friendAmount > mutualIdx) {
            for (int friendIdx = mutualIdx; friendIdx < friendAmount; ++friendIdx) {
                final FrameLayout playerUI = MultiFindOpponentView
                        .createPlayerView(getContext(), friends.get(friendIdx), friendsList, R.drawable.friend);
                playerUI.setOnClickListener(this);
            }
        } else if (childAmount > mutualIdx) {
            for (int friendIdx = mutualIdx; friendIdx < childAmount; ++friendIdx) {
                // The index stays fixed because each removal shifts the following rows down into
                // this slot.
                friendsList.removeViewAt(mutualIdx + 1); // Forget the title
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Never assigned, so the random button passes null, which asks for an opponent without a
        // specific id.
        String opponentId = null;
        final BattleMenuPresenter presenter = listener.get();
        if ((presenter != null) && presenter.isIdle()) {
            final int id = view.getId();
            if (id == R.id.RandomOpponenButton) {
                presenter.onGameSelected(opponentId);
            } else if (id == R.id.FindOpponentButton) {
                presenter.goToLeaderboard();
            } else if (id == R.id.multiInviteFriends) {
                final AbstractSolitaireActivity activity = presenter.getActivity();
                final String inviteCode = presenter.getBattle().getBattleId();
                // The inviteCode embedded in the message text is the battle id.
                long timestampInvit = System.currentTimeMillis();

                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_SUBJECT, activity.getText(R.string.mailInvitationTitle));
                email.putExtra(Intent.EXTRA_TEXT, (CharSequence) activity.getString(R.string.mailInvitation, inviteCode));
                email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser lets the user pick any app that can send plain text, and the result
                // comes back under this request code.
                activity.startActivityForResult(Intent.createChooser(email, activity.getText(R.string.sendInvitation)),
                        776);
                // The dialog is dismissed right after the chooser is launched.
                activity.dismissDialog();
            } else {
                // Any view not matched above counts as a friend row only if its tag starts with
                // Player:; other taps are ignored.
                final String tag = (String) view.getTag();
                if ((tag != null) && tag.startsWith("Player:")) {
                    try {
                        if ((presenter != null) && presenter.isIdle()) {
                            final String[] splits = tag.split(":");
                            // split(":")[1] is the text between the first and second colon, so
                            // Player:abc gives abc. A bare Player: tag has no second element, and
                            // the exception is caught and logged.
                            presenter.onGameSelected(splits[1]);
                        }
                    } catch (Exception e) {
                        Log.e("FindOppView", "Cannot click on view " + tag);
                    }
                }
            }
        }
    }
}
