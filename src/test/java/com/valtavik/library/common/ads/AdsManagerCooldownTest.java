package com.valtavik.library.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Low-priority interstitials through AdsManager: 4 minutes between any two, 13 minutes between two
 * of the same source, none while paused. The backend marks a source shown, as the ad wrappers do.
 * AdsManager is instrumented so that its clock is the test clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valtavik.library.common.ads", application = Application.class)
public class AdsManagerCooldownTest {

	/** Shows every interstitial it is asked for and records its source. */
	private static final class RecordingProvider implements AdProvider {
		final List<String> shown = new ArrayList<String>();

		@Override
		public boolean showLowPriorityInterstitialAds(Activity activity, String source) {
			shown.add(source);
			AdsManager.markLowPriorityShown(source);
			return true;
		}

		@Override public boolean loadAds(Activity activity) { return false; }
		@Override public float getAdHeight(Activity activity) { return 0; }
		@Override public void loadInterstitialAds(Activity activity, boolean fromSplash, Runnable runnable) { }
		@Override public void initApp(Application app) { }
		@Override public boolean createAds(Activity activity, ViewGroup adContainerView, ViewGroup.LayoutParams layoutParams) { return false; }
		@Override public void initAds(Activity activity) { }
		@Override public void onCreateActivity(Activity activity) { }
		@Override public void onStartActivity(Activity activity) { }
		@Override public void onStopActivity(Activity activity) { }
		@Override public void onPauseActivity(Activity activity) { }
		@Override public void onResumeActivity(Activity activity) { }
		@Override public void onDestroyActivity(Activity activity) { }
		@Override public void moveAdsActivity(Activity activity) { }
		@Override public boolean onBackPressed(Activity activity) { return false; }
		@Override public void destroyAllAds(Activity activity) { }
		@Override public void showRewardVideoAds(Activity activity) { }
		@Override public void loadRewardVideoAds(Activity activity, RewardVideoListener listener) { }
		@Override public boolean hasAds() { return true; }
		@Override public boolean showInterstitialAds(Activity activity) { return false; }
		@Override public void checkConsentInformation(Activity activity, AdConsentCallbacks callbacks, boolean testMode, boolean tagForUnderAgeOfConsent) { }
	}

	/** AdsManager keeps its backend for the process: the first test installs it. */
	private static final RecordingProvider provider = new RecordingProvider();

	private Activity activity;

	@Before
	public void setUp() {
		AdsManager.init(RuntimeEnvironment.getApplication(), provider, new NullAdsConfig());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdsManager.reset(activity);
		AdsManager.onResume(activity);
		provider.shown.clear();
	}

	private static void minutesPass(long minutes) {
		ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
	}

	@Test
	public void lowPriorityInterstitialsAreSpacedBySourceAndOverall() {
		assertTrue(AdsManager.showLowPriorityInterstitialAds(activity, "stats"));
		// another source within 4 minutes
		minutesPass(3);
		assertFalse(AdsManager.showLowPriorityInterstitialAds(activity, "themes"));
		minutesPass(2);
		assertTrue(AdsManager.showLowPriorityInterstitialAds(activity, "themes"));
		// the first source again after 10 minutes: 4 minutes since any show, but not 13 since its own
		minutesPass(5);
		assertFalse(AdsManager.showLowPriorityInterstitialAds(activity, "stats"));
		minutesPass(4);
		assertTrue(AdsManager.showLowPriorityInterstitialAds(activity, "stats"));
		assertEquals(3, provider.shown.size());
	}

	@Test
	public void noInterstitialWhilePaused() {
		AdsManager.onPause(activity);
		assertFalse(AdsManager.showLowPriorityInterstitialAds(activity, "stats"));
		AdsManager.onResume(activity);
		assertTrue(AdsManager.showLowPriorityInterstitialAds(activity, "stats"));
		assertEquals(1, provider.shown.size());
	}
}
