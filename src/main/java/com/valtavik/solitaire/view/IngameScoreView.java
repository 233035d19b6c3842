/*
 * Shows the running game's score, move count, elapsed time, game id, an optional TriPeaks sequence
 * line and a short-lived score-difference popup. bind copies a game context into the child text
 * views and starts a GameTimerTask. That task runs once a second on the screen's main handler,
 * shows the time, writes it back into the game context and refreshes the score. Popups are hidden
 * or faded by delayed tasks that act only if their timestamp still matches lastScoreDiffTime.
 * Every task reaches the screen through a weak reference and finds this view again by scoreZoneId,
 * and detaching from the window cancels the timer.
 */
package com.valtavik.solitaire.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.library.view.CompatUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.TriPeaksGameContext;
import com.valtavik.solitaire.theme.ThemeActivity;

import java.lang.ref.WeakReference;

public class IngameScoreView extends RelativeLayout {
	
	/**
	 * Id under which fromActivity, and therefore every delayed task, looks this view up in the
	 * activity.
	 */
	public static int scoreZoneId = R.id.ScoreZone;
	
	/** activity current while this view is active */
	private WeakReference<GameScreen> activityRef;
	/** timer that handles game running time */
	private GameTimerTask timer;
	/** saved value of last time we decreased/increased score */
    private long lastScoreDiffTime = 0;
    private int cachedValue = -1;
    private long lastScore = -1;
    /** fade animator of the latest score diff popup, if any */
    private ObjectAnimator scoreDiffAnimator;

	public IngameScoreView(Context context) {
		super(context);
		captureActivity(context);
	}

	public IngameScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		captureActivity(context);
	}

	public IngameScoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		captureActivity(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public IngameScoreView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		captureActivity(context);
	}
	
	/**
	 * Returns null when the activity's layout has no view with scoreZoneId.
	 */
	public static IngameScoreView fromActivity(Activity activity) {
		return (IngameScoreView)activity.findViewById(scoreZoneId);
	}
	
	/**
	 * Each score label takes the theme's score text color and the game id its own color; any
	 * exception, such as a missing label, is logged, and the labels after the failing one keep
	 * their old colors.
	 */
	public final void updateTextColors() {
		try {
			((TextView)findViewById(R.id.numMoves)).setTextColor(CompatUtils.getColor(
					getContext(),
					ThemeActivity.scoreTextColorResource(activityRef.get())));
			((TextView)findViewById(R.id.gameScore)).setTextColor(CompatUtils.getColor(
					getContext(),
					ThemeActivity.scoreTextColorResource(activityRef.get())));
			((TextView)findViewById(R.id.gameId)).setTextColor(CompatUtils.getColor(
					getContext(),
					ThemeActivity.gameIdColorResource(activityRef.get())));
			((TextView)findViewById(R.id.gameTime)).setTextColor(CompatUtils.getColor(
					getContext(),
					ThemeActivity.scoreTextColorResource(activityRef.get())));
			((TextView)findViewById(R.id.scoreDiff)).setTextColor(CompatUtils.getColor(
					getContext(),
					ThemeActivity.scoreTextColorResource(activityRef.get())));
			((TextView)findViewById(R.id.gameScoreLabel)).setTextColor(CompatUtils.getColor(getContext(), ThemeActivity.scoreTextColorResource(activityRef.get())));
			// The sequence label exists only in some layouts, so it alone is checked for null.
			if(findViewById(R.id.gameSequence) != null)
				((TextView)findViewById(R.id.gameSequence)).setTextColor(CompatUtils.getColor(getContext(),
						ThemeActivity.scoreTextColorResource(activityRef.get())));
		} catch(Exception e) {
			Log.w("SolScoreView", "Cannot update init zone", e);
		}
	}

	/**
	 * activityRef stays unset when the context is not a GameViewProvider.
	 */
	private void captureActivity(Context context) {
		if(context instanceof GameViewProvider) {
			activityRef = new WeakReference<>(((GameViewProvider)context).getGameView());
		}
	}
	
	/**
	 * Refreshes all labels from gameContext. The clock starts only once the game has a move and
	 * stops when it finishes, and a game with no moves shows 00mn00s. When canPop is true and the
	 * last move changed the score, the difference is shown and scheduled to disappear.
	 */
	public final void bind(SolitaireGameContext gameContext, String gameIdLabel, boolean canPop) {
		if(gameContext.getNumMoves() > 0) {
			if(!gameContext.isFinished()) {
				// A new timer is made only when none is running, so repeated binds never stack
				// timers. Starting from the stored duration lets a resumed game keep counting, and
				// the direct run shows the time at once and schedules the next tick.
				if(timer == null || timer.isCancelled()) {
					timer = new GameTimerTask(activityRef.get(), gameContext.getGameDuration());
					timer.run();
				}
			} else {
				// The cancelled timer stays in the field, so a later bind of an unfinished game
				// replaces it.
				if(timer != null) timer.cancel();
			}
		} else {
			updateTime(0);
		}
		final TextView gameIdView = (TextView)findViewById(R.id.gameId);
		if(gameIdView != null)
			gameIdView.setText("#" + String.valueOf(gameIdLabel));
		updateScore(gameContext.getTotalScore());
		long moves = gameContext.getNumMoves();
		TextView numMoves = (TextView)findViewById(R.id.numMoves);
		if(numMoves != null)
			numMoves.setText(getContext().getString(R.string.gameMoves, String.valueOf(moves)));
		
		if(canPop) {
			int diff = gameContext.getLastScoreDiff();
			if(diff != 0) {
				TextView diffLabel = (TextView) findViewById(R.id.scoreDiff);
		        diffLabel.setVisibility(View.VISIBLE);
		        
	            // Stops the fade of an earlier popup and restores full opacity so the new value is
	            // shown at once.
	            if(scoreDiffAnimator != null) {
	                scoreDiffAnimator.cancel();
	                scoreDiffAnimator = null;
	            }
	            diffLabel.setAlpha(1f);

		        // A negative diff already carries its minus sign and a positive one gets a plus,
		        // so 10 shows "+10" and -5 shows "-5".
		        diffLabel.setText(diff < 0 ? String.valueOf(diff) : "+" + String.valueOf(diff));
		        
		        // The stamp ties the delayed task to this popup; a newer popup changes it, so the
		        // older task then does nothing.
		        lastScoreDiffTime = System.currentTimeMillis();
	            // ObjectAnimator.setAutoCancel, used by the fade task, needs API 18; older devices
	            // just hide the label. Either way the popup stays fully visible for 1.8 s first.
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	                postDelayed(new ScoreDiffFadeTask(activityRef.get(), lastScoreDiffTime), 1800);
	            } else {
	                // no fade animation: hide diff once the fade would have ended
	                postDelayed(new ScoreDiffHideTask(activityRef.get(), lastScoreDiffTime), 1800 + 1000);
	            }
			}
		}
		if(gameContext instanceof TriPeaksGameContext) {
			TriPeaksGameContext triPeaksGameContext = (TriPeaksGameContext)gameContext;
			TextView gameSequence = (TextView)findViewById(R.id.gameSequence);
			if(gameSequence != null)
				gameSequence.setText(getContext().getString(R.string.score_sequence, triPeaksGameContext.getCurrentSequence(), triPeaksGameContext.getBestSequence()));
		}
	}
	
	private void updateScore(long score) {
		TextView textView = (TextView)findViewById(R.id.gameScore);
		if(textView != null) {
			setNumberText(R.id.gameScore, score);
			lastScore = score;
		}
	}

	private void updateTime(long duration) {
		TextView textView = (TextView)findViewById(R.id.gameTime);
		if(textView != null) {
			textView.setText(formatDuration(duration));
		}
	}
	
	/**
	 * Splits milliseconds into whole minutes and leftover seconds, dropping the remaining
	 * milliseconds; 125000 gives 2 minutes and 5 seconds, shown as "02mn05s".
	 */
	public static String formatDuration(long duration) {
		long minute = duration / (1000 * 60);
    	long second = (duration - minute * 1000l * 60) / 1000;
		return new StringBuilder().append(padTwoDigits(minute)).append("mn").append(padTwoDigits(second)).append("s").toString();
	}
	
	/**
	 * Works like formatDuration with hours split off first and left unpadded; 3725000 gives "1h
	 * 02mn05s".
	 */
	public static String formatLongDuration(long duration) {
		long hour = duration / (1000 * 60 * 60);
		long minute = duration - hour * 1000l * 60 * 60;
		minute = minute / (1000 * 60);
    	long second = (duration - hour * 1000l * 60 * 60 - minute * 1000l * 60) / 1000;
		return new StringBuilder().append(hour).append("h").append(" ").append(padTwoDigits(minute)).append("mn").append(padTwoDigits(second)).append("s").toString();   	
	}
	
	private void setNumberText(int numberTextId, long value) {
		final TextView gameScoreView = (TextView)findViewById(numberTextId);
        // String.format uses the default locale, so the digits follow that locale's number format.
        gameScoreView.setText(String.format("%d", value));
	}
	
	private static String padTwoDigits(long paramInt) {
		// Only single digits get a leading zero; 125 stays "125".
		if (paramInt < 10)
			return "0" + String.valueOf(paramInt);
		return String.valueOf(paramInt);
	}
	
	/**
	 * Self-rescheduling clock: each run shows baseTime plus the time since its first run, stores
	 * that as the game duration and posts itself again one second later. cancel only sets a flag,
	 * so the next run returns without reposting and the loop ends; a missing screen ends it the
	 * same way.
	 */
	private static final class GameTimerTask implements Runnable {

		private long baseTime;
		private long startTime;
		private WeakReference<GameScreen> activityRef;
		private boolean stopped;

		public GameTimerTask(GameScreen activity, long baseTime) {
			this.activityRef = new WeakReference<>(activity);
			this.baseTime = baseTime;
		}

		@Override
		public final void run() {
			if(stopped) return;
			GameScreen activity = activityRef.get();
			if(activity == null || activity.getActivity() == null)
				return;
			// The first run fixes the start; with baseTime 60000, a run 2500 ms later gives 62500,
			// shown as "01mn02s".
			if(startTime == 0) {
				startTime = System.currentTimeMillis();
			}
			long time = baseTime + (System.currentTimeMillis() - startTime);
			IngameScoreView.fromActivity(activity.getActivity()).updateTime(time);
			activity.getSolitaireGameCtrl().getGameContext().setGameDuration(time);
			IngameScoreView.fromActivity(activity.getActivity()).updateScore(activity.getSolitaireGameCtrl().getGameContext().getTotalScore());
			activity.getActivity().getMainHandler().postDelayed(this, 1000);
		}
		
		public final void cancel() {
			this.stopped = true;
		}
		
		public final boolean isCancelled() {
			return stopped;
		}
		
	}

	/**
	 * Simply hides scoreDiff zone (for API < 18, without fade animation)
	 */
	private static final class  ScoreDiffHideTask implements Runnable {
		private WeakReference<GameScreen> activityRef;
		private long scheduledTime;

		public ScoreDiffHideTask(GameScreen activity, long time) {
			this.activityRef = new WeakReference<>(activity);
			this.scheduledTime = time;
		}

		@Override
		public final void run() {
			GameScreen activity = activityRef.get();
			if(activity == null || activity.getActivity() == null || activity.getActivity().findViewById(R.id.scoreDiff) == null) return;
			IngameScoreView scoreView = IngameScoreView.fromActivity(activity.getActivity());
			if(scoreView != null) {
				// Hides the label only if no newer popup has been shown since this task was
				// posted.
				if(scoreView.lastScoreDiffTime == scheduledTime)
					scoreView.findViewById(R.id.scoreDiff).setVisibility(View.INVISIBLE);
			}
		}
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static final class ScoreDiffFadeTask implements Runnable {
        private WeakReference<GameScreen> activityRef;
        private long scheduledTime;

        public ScoreDiffFadeTask(GameScreen activity, long time) {
            this.activityRef = new WeakReference<>(activity);
            this.scheduledTime = time;
        }

        @Override
        public final void run() {
            GameScreen activity = activityRef.get();
            if(activity == null || activity.getActivity() == null || activity.getActivity().findViewById(R.id.scoreDiff) == null) return;
            IngameScoreView scoreView = IngameScoreView.fromActivity(activity.getActivity());
            if(scoreView != null) {
                // Fades the label from opaque to transparent over one second, only for the popup
                // this task was posted for; the animator is stored so bind can cancel it when a
                // newer popup arrives.
                if(scoreView.lastScoreDiffTime == scheduledTime) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(
                            scoreView.findViewById(R.id.scoreDiff), View.ALPHA, 1f, 0f)
                            .setDuration(1000);
                    // Starting this animator cancels any other active ObjectAnimator on the same
                    // label with the same property.
                    anim.setAutoCancel(true);
                    scoreView.scoreDiffAnimator = anim;
                    anim.start();
                }
            }
        }
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Cancelling here ends the once-a-second loop when the view leaves the screen.
		cancelTimer();
	}
	
	/**
	 * Clearing the field lets the next bind of an unfinished game start a fresh timer.
	 */
	public final void cancelTimer() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
}
