package com.valtavik.library.common.settings;

import android.os.SystemClock;
import android.util.Log;

/**
 * Analytics stand-in: no analytics service is used. Each stretch of time an activity is in front
 * is measured from resume() to pause() and logged under the tracking id.
 */
public class DefaultAppSettings extends AppSettings {

	private long resumedAt = -1;

	@Override
	public void pause() {
		if (resumedAt != -1) {
			Log.d("AppSettings", "[" + trackingId + "] session of " + (SystemClock.elapsedRealtime() - resumedAt) + " ms");
			resumedAt = -1;
		}
	}

	@Override
	public void resume() {
		resumedAt = SystemClock.elapsedRealtime();
	}
}
