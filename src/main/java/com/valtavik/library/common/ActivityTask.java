package com.valtavik.library.common;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * A Runnable bound to an activity held weakly: it does nothing once the activity is collected,
 * and, when requiresActiveActivity says so, once it is finishing or destroyed.
 */
public abstract class ActivityTask<T extends Activity> implements Runnable {

	private final WeakReference<T> activityRef;

	public ActivityTask(T activity) {
		activityRef = new WeakReference<T>(activity);
	}

	@Override
	public final void run() {
		final T activity = activityRef.get();
		if (activity == null) {
			return;
		}
		if (requiresActiveActivity() && (activity.isFinishing() || CompatUtils.isActivityFinished(activity))) {
			return;
		}
		runOnActivity(activity);
	}

	protected abstract void runOnActivity(T activity);

	protected boolean requiresActiveActivity() {
		return false;
	}
}
