package com.valtavik.library.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * View helpers that pick the API of the running release: colours, drawables, backgrounds, text
 * appearance, display size and status bar colour.
 */
public final class CompatUtils {

	public static int getColor(final Context context, final int colorId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(colorId);
		}
		return context.getResources().getColor(colorId);
	}

	public static Drawable getDrawable(final Context context, final int drawableId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getDrawable(drawableId);
		}
		return context.getResources().getDrawable(drawableId);
	}

	/**
	 * A null drawable removes the background.
	 */
	public static void setBackground(final View view, final Drawable background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	public static void setTextAppearance(final TextView view, final int styleId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			view.setTextAppearance(styleId);
		} else {
			view.setTextAppearance(view.getContext(), styleId);
		}
	}

	public static Point getDisplaySize(final Display display) {
		final Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Takes a colour value, not a resource id. Releases before Lollipop have no coloured status bar
	 * and are left as they are.
	 */
	public static void setStatusBarColor(final Window window, final int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}
}
