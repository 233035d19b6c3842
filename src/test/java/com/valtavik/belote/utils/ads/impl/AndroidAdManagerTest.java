package com.valtavik.belote.utils.ads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import com.bravotra.sdk.banner.Banner;
import com.bravotra.sdk.interstitial.InterstitialActivity;
import com.bravotra.sdk.request.AdServer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.ads.reward.StandInRewardedVideoAd;
import com.mopub.mobileads.MoPubView;
import com.valtavik.library.common.ads.AdConsentCallbacks;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.ConsentDialog;
import com.valtavik.library.common.ads.RewardVideoListener;
import com.valtavik.solitaire.SolitaireActivity;

/**
 * The app's ads through AdsManager and AndroidAdManager, as the screens call them. The in-house
 * network gets its ads from an ad server on the loopback address; the other networks are the
 * stand-ins, which have no ads, except the video network of the reward test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidAdManagerTest.VideoNetworkShadow.class, AndroidAdManagerTest.WebDebuggingShadow.class},
		instrumentedPackages = "com.google.android.gms.ads.reward")
public class AndroidAdManagerTest {

	/** The game's ad ids. */
	static final class GameAdsConfig extends AbstractAdsCustomInfosProvider {
		@Override public int getAdsLoadMode() { return -1; }
		@Override public String getAdUnitId(Context context, String key) { return "unit-" + key; }
		@Override public String getSecondaryAdUnitId(Context context) { return "secondary-unit"; }
		@Override public String getAppKey() { return "app-key"; }
		@Override public String getStartAppId(Context context) { return "startapp-id"; }
		@Override public String getAdMobBannerUnitId() { return "admob-banner"; }
		@Override public String getAdMobInterstitialUnitId() { return "admob-interstitial"; }
		@Override public String getAdMobAppId() { return "admob-app"; }
		@Override public String getSecondaryAppKey() { return "secondary-key"; }
		@Override public String getAdMobNativeUnitId() { return "admob-native"; }
		@Override public String getAdMobRewardedUnitId() { return "admob-rewarded"; }
	}

	private Activity activity;
	private AndroidAdManager manager;
	private LocalAdServer server;

	@Before
	public void startApp() throws Exception {
		// AdsManager keeps its provider for the process: each test starts a new one.
		setAdsManagerField("adProvider", null);
		setAdsManagerField("config", null);
		manager = new AndroidAdManager();
		AdsManager.init(RuntimeEnvironment.getApplication(), manager, new GameAdsConfig());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdsManager.reset(activity);
		AdsManager.onResume(activity);
		server = new LocalAdServer();
		VideoNetworkShadow.requestedUnits.clear();
		WebDebuggingShadow.enabled = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void bannerFillsFromTheAdServerAndHidesThePlaceholder() throws Exception {
		setPref(AdServer.ADDRESS_KEY, server.address());
		ViewGroup container = showBanner();
		assertEquals(View.VISIBLE, manager.imageView.getVisibility());

		AdsManager.loadAds(activity);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return manager.imageView.getVisibility() == View.GONE;
			}
		});

		Banner banner = (Banner) bannerView(container);
		assertEquals(1, server.queries.size());
		assertTrue(server.queries.get(0).contains("placement_id=YOUR_BRAVOTRA_ZONE_ID"));
		assertTrue(server.queries.get(0).contains("gdpr_consent=1"));
		WebView page = (WebView) banner.getChildAt(0);
		assertEquals(LocalAdServer.PAGE, shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void bannerOpensTheBrowserOnlyAfterATouch() throws Exception {
		setPref(AdServer.ADDRESS_KEY, server.address());
		ViewGroup container = showBanner();
		AdsManager.loadAds(activity);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return manager.imageView.getVisibility() == View.GONE;
			}
		});
		WebView page = (WebView) ((Banner) bannerView(container)).getChildAt(0);
		WebViewClient client = shadowOf(page).getWebViewClient();

		// The user taps the ad, then the page navigates by script again.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		client.shouldOverrideUrlLoading(page, "https://advertiser.example/");
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		client.shouldOverrideUrlLoading(page, "https://advertiser.example/");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void bannerMovedToTheNextScreenStaysWhenTheFirstCloses() {
		showBanner();
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		AdsManager.moveAdsActivity(activity);
		FrameLayout container = new FrameLayout(next);
		next.setContentView(container);
		AdsManager.createAds(next, container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		idle(1);

		AdsManager.onDestroy(activity);
		assertEquals(1, container.getChildCount());
		assertTrue(bannerView(container) instanceof Banner);
	}

	@Test
	public void failingBannerSystemIsReplacedByTheNext() throws Exception {
		// No ad server is set, so every in-house request reports no ad; the MoPub stand-in has
		// none either.
		ViewGroup container = showBanner();
		failLoads(9);
		assertTrue(bannerView(container) instanceof Banner);
		failLoads(1);
		assertTrue(bannerView(container) instanceof MoPubView);

		// MoPub loads as it comes in, which is its first no fill; its fifth makes way for AdMob.
		failLoads(3);
		assertTrue(bannerView(container) instanceof MoPubView);
		failLoads(1);
		assertTrue(bannerView(container) instanceof com.google.android.gms.ads.AdView);
		failLoads(3);
		assertTrue(bannerView(container) instanceof com.google.android.gms.ads.AdView);
		assertEquals(View.VISIBLE, manager.imageView.getVisibility());
	}

	@Test
	public void interstitialIsLoadedShownThenHeldBackWithinItsCooldown() throws Exception {
		useInHouseNetwork();
		AdsManager.loadState(activity);
		loadInterstitial(activity);

		AdsManager.showInterstitialAds(activity);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertNotNull(shown);
		InterstitialActivity page = Robolectric.buildActivity(InterstitialActivity.class, shown).create().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) root.getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.address()));
		assertTrue(url, url.contains("placement_id=YOUR_BRAVOTRA_INTERSTITIAL_ID"));
		assertTrue(url, url.contains("r_floor=30"));
		assertFalse("release build opens its ad pages to web debugging", WebDebuggingShadow.enabled);

		int requests = server.queries.size();
		AdsManager.showInterstitialAds(activity);
		idle(20);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(requests, server.queries.size());
	}

	@Test
	public void interstitialLoadedForOneScreenIsLoadedAgainForTheNext() throws Exception {
		useInHouseNetwork();
		AdsManager.loadState(activity);
		loadInterstitial(activity);

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		loadInterstitial(next);
		AdsManager.showInterstitialAds(next);
		assertNotNull(shadowOf(next).getNextStartedActivity());
	}

	@Test
	public void rewardedVideoGrantsItsRewardToTheCaller() throws Exception {
		AdsManager.loadState(activity);
		final List<String> heard = new ArrayList<String>();
		AdsManager.loadRewardVideoAds(activity, new RewardVideoListener() {
			@Override public void onRewarded() { heard.add("unavailable"); }
			@Override public void onStarted() { heard.add("reward"); }
			@Override public void onClosed() { heard.add("closed"); }
			@Override public void onFailed() { heard.add("started or closed"); }

			@Override
			public void onLoaded() {
				heard.add("loaded");
				AdsManager.showRewardVideoAds(activity);
			}
		});
		idle(5);

		assertEquals("admob-rewarded", VideoNetworkShadow.requestedUnits.get(0));
		assertEquals("[loaded, started or closed, reward, closed]", heard.toString());
	}

	@Test
	public void consentIsAskedAtStartUpOnlyUntilAnsweredAndAlwaysFromTheOptions() throws Exception {
		AdConsentCallbacks callbacks = new AdConsentCallbacks() {
			@Override public void useAdFreeVersion() { }
			@Override public void useNPA() { }
			@Override public void dontUseNPA() { }
		};
		AdsManager.checkConsent(activity, callbacks, true, false);
		Dialog asked = ShadowDialog.getLatestDialog();
		assertTrue(asked instanceof ConsentDialog);
		assertTrue(asked.isShowing());
		asked.findViewById(com.valtavik.library.common.R.id.lessRelevantAdsButton).performClick();
		assertTrue(AdsManager.isUsingNpa(activity));

		AdsManager.checkConsent(activity, callbacks, true, false);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		AdsManager.checkConsent(activity, callbacks, false, true);
		Dialog options = ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		assertEquals(View.GONE, options.findViewById(com.valtavik.library.common.R.id.adsFreeButton).getVisibility());
	}

	@Test
	public void menuShownAgainRightAfterAnInterstitialShowsNone() throws Exception {
		ActivityController<SolitaireActivity> menu = launchMenu();
		assertEquals(InterstitialActivity.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());

		// The user closes the ad and the menu comes back.
		int requests = server.queries.size();
		menu.pause().resume();
		idle(5);
		Thread.sleep(200);
		idle(5);
		assertNull(shadowOf(menu.get()).getNextStartedActivity());
		assertEquals(requests, server.queries.size());
	}

	@Test
	public void requestsAfterTheConsentAnswerCarryIt() throws Exception {
		ActivityController<SolitaireActivity> menu = launchMenu();
		assertTrue(server.queries.get(1), server.queries.get(1).contains("gdpr_consent=1"));

		// "Less relevant ads" in the consent dialog of the start, then the menu comes back.
		ShadowDialog.getLatestDialog().findViewById(com.valtavik.library.common.R.id.lessRelevantAdsButton).performClick();
		menu.pause().resume();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.queries.size() >= 4;
			}
		});
		assertTrue(server.queries.get(2), server.queries.get(2).contains("gdpr_consent=0"));
		assertTrue(server.queries.get(3), server.queries.get(3).contains("gdpr_consent=0"));
	}

	/**
	 * The main menu, launched as the launcher does, with the in-house network for banners and
	 * interstitials; returns once its banner has loaded and its interstitial is shown.
	 */
	private ActivityController<SolitaireActivity> launchMenu() throws Exception {
		useInHouseNetwork();
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		final ActivityController<SolitaireActivity> menu = Robolectric.buildActivity(SolitaireActivity.class, intent).setup();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return manager.imageView != null && manager.imageView.getVisibility() == View.GONE
						&& shadowOf(menu.get()).peekNextStartedActivity() != null;
			}
		});
		return menu;
	}

	/** Banners and interstitials from the in-house network, served by the local ad server. */
	private void useInHouseNetwork() {
		setPref(AdServer.ADDRESS_KEY, server.address());
		setPref(AndroidAdManager.FORCED_AD_SYSTEM, AndroidAdManager.BRAVOTRA);
	}

	/** Loads an interstitial for the screen and waits until it has arrived. */
	private void loadInterstitial(Activity screen) throws Exception {
		final boolean[] loaded = new boolean[1];
		manager.loadInterstitialAds(screen, false, new Runnable() {
			@Override
			public void run() {
				loaded[0] = true;
			}
		});
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded[0];
			}
		});
	}

	private ViewGroup showBanner() {
		AdsManager.loadState(activity);
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		AdsManager.createAds(activity, container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return container;
	}

	/** The banner of the holder in container, on top of the placeholder. */
	private static View bannerView(ViewGroup container) {
		ViewGroup holder = (ViewGroup) container.getChildAt(0);
		assertEquals(2, holder.getChildCount());
		return holder.getChildAt(1);
	}

	/** Asks for a banner count times, as screens do, each answered before the next. */
	private void failLoads(int count) {
		for (int i = 0; i < count; i++) {
			AdsManager.loadAds(activity);
			idle(2);
		}
	}

	private void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit();
	}

	private static void idle(int times) {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper until done, while the ad server answers on other threads. */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static void setAdsManagerField(String name, Object value) throws Exception {
		Field field = AdsManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Records whether a page turned on web debugging for the whole app. */
	@Implements(WebView.class)
	public static class WebDebuggingShadow extends ShadowWebView {
		static boolean enabled;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			WebDebuggingShadow.enabled = enabled;
		}
	}

	/**
	 * A video network with a video for every request: it loads at once, and a show plays it to
	 * the end, as AdMob reports a watched video.
	 */
	@Implements(StandInRewardedVideoAd.class)
	public static class VideoNetworkShadow {
		static final List<String> requestedUnits = new ArrayList<String>();
		private RewardedVideoAdListener listener;
		private boolean loaded;

		@Implementation
		public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
			this.listener = listener;
		}

		@Implementation
		public void loadAd(String adUnitId, AdRequest request) {
			requestedUnits.add(adUnitId);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					loaded = true;
					listener.onRewardedVideoAdLoaded();
				}
			});
		}

		@Implementation
		public boolean isLoaded() {
			return loaded;
		}

		@Implementation
		public void show() {
			loaded = false;
			listener.onRewardedVideoAdOpened();
			listener.onRewardedVideoStarted();
			listener.onRewardedVideoCompleted();
			listener.onRewarded(new RewardItem() {
				@Override public String getType() { return "relaunch"; }
				@Override public int getAmount() { return 1; }
			});
			listener.onRewardedVideoAdClosed();
		}
	}
}
