package com.valtavik.library.common.settings;

/**
 * Per-application settings that follow the activities: resume() when one comes to the front,
 * pause() when it leaves. The analytics tracking id is shared by every instance.
 */
public abstract class AppSettings {

	/**
	 * Created once by AbstractGameApplication.getSettings.
	 */
	public static AppSettings instance;

	protected static String trackingId;

	public static void setTrackingId(final String id) {
		trackingId = id;
	}

	public abstract void pause();

	public abstract void resume();
}
