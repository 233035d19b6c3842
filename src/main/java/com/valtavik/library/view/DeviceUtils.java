package com.valtavik.library.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Screen and device classes read from the current configuration: orientation, smallest width
 * (tablets from 600dp, large tablets from 720dp), screen size and aspect classes, and hardware
 * features.
 */
public final class DeviceUtils {

	public static boolean isLandscape(final Context context) {
		return config(context).orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isTablet(final Context context) {
		return isSmallTablet(context);
	}

	/**
	 * True from a 600dp smallest width, so every large tablet is a small tablet too.
	 */
	public static boolean isSmallTablet(final Context context) {
		return config(context).smallestScreenWidthDp >= 600;
	}

	public static boolean isLargeTablet(final Context context) {
		return config(context).smallestScreenWidthDp >= 720;
	}

	/**
	 * A device that can place calls, whatever its size.
	 */
	public static boolean isPhone(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isLargeScreen(final Context context) {
		return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isSmallScreen(final Context context) {
		return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	public static boolean isWideScreen(final Context context) {
		return (config(context).screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES;
	}

	public static boolean isTouchDevice(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	/**
	 * Game zones stack their cards vertically in landscape, where they sit beside the columns.
	 */
	public static boolean useVerticalLayout(final Context context) {
		return isLandscape(context);
	}

	/**
	 * Large tablets leave the banner its own height.
	 */
	public static boolean useWrapContentAdHeight(final Context context) {
		return isLargeTablet(context);
	}

	private static int screenSize(final Context context) {
		return config(context).screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	private static Configuration config(final Context context) {
		return context.getResources().getConfiguration();
	}
}
