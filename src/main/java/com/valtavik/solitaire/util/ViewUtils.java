/*
 * Supports dragging and highlighting cards on the table view. It tests whether a view sits under a
 * given id below the carpet, decides whether a dropped view overlaps a target by sampling four
 * points, tints image views with fixed colors, and converts a column's screen position to a
 * vertical offset within the carpet.
 */
package com.valtavik.solitaire.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.view.CarpetView;

public final class ViewUtils {

	/**
	 * Applied with MULTIPLY, each color darkens the card image toward that hue.
	 */
	private static int lightGrayColor = Color.parseColor("#cfcfcf");
	private static int darkGrayColor = Color.parseColor("#a9a9a9");
	private static int yellowColor = Color.parseColor("#ffd52d");
	private static int blueColor = Color.parseColor("#73c9f1");

	/**
	 * Returns true for the target itself when its id matches.
	 */
	public static boolean isViewInsideCarpet(final View target, final int viewId) {
		View v = target;
		// Walk up the hierarchy until the carpet is reached; the carpet itself is not checked
		while (v != null && !(v instanceof CarpetView)) {
			if (v.getId() == viewId) {
				return true;
			}
			// A null or non-view parent at the root ends the walk, giving false when no carpet was met.
			v = v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
		}

		return false;
	}

	/**
	 * The bounds of the dropped view are tested against four points set a quarter and three
	 * quarters of a card into the destination, using card dimensions rather than the destination's
	 * own size; with a 80x120 card at (100,200) the points are (120,230), (120,290), (160,230) and
	 * (160,290), and any one inside gives true.
	 */
	public static boolean isCardOverlapping(final View destination, final View dropped) {
		final int[] dstCoords = new int[2];
		dropped.getLocationOnScreen(dstCoords);
		final Rect carpetReference = new Rect(dstCoords[0], dstCoords[1], dstCoords[0] + dropped.getWidth(), dstCoords[1] + dropped.getHeight());

		int[] imageCoords = new int[2];
		final int[] pos1;// top left quarter point
		final int[] pos2;// bottom left quarter point
		final int[] pos3;// top right quarter point
		final int[] pos4;// bottom right quarter point
		destination.getLocationOnScreen(imageCoords);
		final Context c = dropped.getContext();
		final Resources r = c.getResources();
		final int cardHeight = r.getDimensionPixelSize(R.dimen.card_height);
		final int cardWidth = r.getDimensionPixelSize(R.dimen.card_width);
		pos1 = new int[] { imageCoords[0] + cardWidth / 4, imageCoords[1] + cardHeight / 4 };
		pos2 = new int[] { imageCoords[0] + cardWidth / 4, imageCoords[1] + cardHeight * 3 / 4 };
		pos3 = new int[] { imageCoords[0] + cardWidth * 3 / 4, imageCoords[1] + cardHeight / 4 };
		pos4 = new int[] { imageCoords[0] + cardWidth * 3 / 4, imageCoords[1] + cardHeight * 3 / 4 };

		// Rect.contains excludes the right and bottom edges, so a point lying exactly on them does
		// not count.
		if (carpetReference.contains(pos1[0], pos1[1]) || carpetReference.contains(pos4[0], pos4[1]) || carpetReference.contains(pos3[0], pos3[1])
				|| carpetReference.contains(pos2[0], pos2[1]))
			return true;

		return false;
	}

	/**
	 * Passing false clears any tint, not only a gray one.
	 */
	public static void setLightGrayFilter(final ImageView view, final boolean evenViews) {
		if (evenViews)
			view.setColorFilter(lightGrayColor, PorterDuff.Mode.MULTIPLY);
		else
			view.clearColorFilter();
		view.invalidate();
	}

	public static void setDarkGrayFilter(final ImageView view) {
		view.setColorFilter(darkGrayColor, PorterDuff.Mode.MULTIPLY);
		view.invalidate();
	}

	public static void setYellowFilter(final ImageView view, final boolean evenViews) {
		if (evenViews)
			view.setColorFilter(yellowColor, PorterDuff.Mode.MULTIPLY);
		else
			view.clearColorFilter();
		view.invalidate();
	}

	public static void setBlueFilter(final ImageView view) {
		view.setColorFilter(blueColor, PorterDuff.Mode.MULTIPLY);
		view.invalidate();
	}

	/**
	 * Only the vertical coordinate is made relative to the carpet; x stays a screen coordinate.
	 */
	public static int[] getLocationInCarpet(final View column) {

		final int[] location = new int[2];
		column.getLocationOnScreen(location);
		if (column.getContext() instanceof Activity) {
			final View carpet = ((Activity) column.getContext()).findViewById(R.id.CarpetView);
			final int[] carpetLocation = new int[2];
			// When no carpet view is found its location stays at zero, leaving y unchanged.
			if (carpet != null) {
				carpet.getLocationInWindow(carpetLocation);
			}
			location[1] = location[1] - carpetLocation[1];
		}
		return location;
	}
}
