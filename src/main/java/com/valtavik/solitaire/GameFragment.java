/*
 * Retained fragment with no view that keeps the current game screen and controller across activity
 * recreation and pauses and resumes that screen. Each screen call checks that it comes from the
 * activity the fragment is attached to, and ignores calls from any other. A pause marks a resume
 * as pending, and the next resumeGame restarts the screen. On destroy it stops the screen and
 * clears the controller held by the application.
 */
package com.valtavik.solitaire;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.common.ActivityTask;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.view.GameScreen;

public class GameFragment extends Fragment {
    
    /**
     * Starts true so the first resumeGame resumes the screen; set again by each pause.
     */
    private boolean resumePending = true;
    private GameScreen gameView;
    private SolitaireGameCtrl gameCtrl;
    
    public final void attachAchievementHelper() {
        AbstractSolitaireActivity activity = (AbstractSolitaireActivity) getActivity();
        if (activity != null) {
            // Queues ResumeAchievementsTask, which loads interstitial ads on the activity.
            AbstractSolitaireActivity.runInBackground(new ResumeAchievementsTask(activity));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        detachView(getActivity());
        ((AbstractSolitaireApplication) getActivity().getApplicationContext()).setGameCtrl(null);
    }
    
    public final void detachView(Activity activity) {
        if (activity != getActivity()) {
            return;
        }
        if (this.gameView != null) {
            this.gameView.stopGame();
            setView(activity, null);
        }
    }
    
    public final static void hideMainViews(Activity act) {
        ViewUtils.clearView(act.findViewById(R.id.CarpetView));
        ViewUtils.clearView(act.findViewById(R.id.MainContainer));
    }

    public final GameScreen getGameScreen() {
        return this.gameView;
    }
    
    public final void setView(Activity activity, GameScreen view) {
        if (activity != getActivity()) {
            return;
        }
        this.gameView = view;
    }
    
    public final void resumeGame(Activity activity) {
        if (activity != getActivity()) {
            return;
        }
        GameScreen gv = this.gameView;
        // A finished game is resumed on every call, not only after a pause. gameView must be set
        // here, since it is used without a null check.
        if (resumePending || gv.getSolitaireGameCtrl().getGameContext().isFinished()) {
            resumePending = false;
            gv.resumeGame();
        }
    }
    
    public final void pauseGame(Activity activity) {
        if (activity != getActivity()) {
            return;
        }
        GameScreen gv = this.gameView;
        resumePending = true;
        // Only a controller whose isClean is false is stopped; resumePending is set even when no
        // screen is attached.
        if (gv != null && gv.getSolitaireGameCtrl() != null && !gv.getSolitaireGameCtrl().isClean()) {
            gv.stopGame();
        }
    }

    public final SolitaireGameCtrl getGameCtrl() {
        return this.gameCtrl;
    }
    
    public final void setGameCtrl(SolitaireGameCtrl sgc) {
        this.gameCtrl = sgc;
    }
    
    private static final class ResumeAchievementsTask extends ActivityTask<Activity> {
        
        public ResumeAchievementsTask(Activity activity) {
            super(activity);
        }
        
        @Override
        protected final void runOnActivity(Activity activity) {
            AdsManager.loadInterstitialAds(activity);
        }
    }
}
