/*
 * Static helpers for the game's views: theme choice by SDK level, visibility and tint shortcuts,
 * detaching views and dialog listeners, pixel and screen-size conversions, building two popup
 * menus and capturing a view as an image. The popup builders inflate one item layout per entry,
 * give each a square icon sized by share_menu_icon_size, and route clicks either to the activity's
 * onShareOption with one of the SHARE_* codes or to methods on the clicked view's context. The
 * capture methods copy the view's drawing cache, optionally draw a watermark through
 * drawWatermark, then either write a PNG file or build a scaled share photo.
 */
package com.valtavik.library.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.IoUtils;
import com.valtavik.library.common.R;
import com.valtavik.library.common.gdriveadapter.SharePopupSource;
import com.facebook.share.model.SharePhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class ViewUtils {

	/**
	 * Item codes passed to AbstractGameActivity.onShareOption by the share menu items.
	 */
	public static int SHARE_FACEBOOK = 1;
	public static int SHARE_GPLUS = 2;
	public static int SHARE_RATE = 3;
	public static int SHARE_TWITTER = 4;

	/**
	 * HONEYCOMB and later get the holo-based transparent style; older SDKs a dialog-based one.
	 */
	public static int getDialogTheme() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return R.style.ThemeHoloTransparent;
		else
			return R.style.ThemeDialogTransparent;
	}

	public static int getTransparentTheme() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return R.style.ThemeHoloTransparent;
		else
			return R.style.Theme_Transparent;
	}

	/**
	 * Credit line under the help and version pages; with the link, the web site follows the name.
	 */
	public static String getCredit(boolean withLink) {
		return withLink ? "&copy; Valtavik - <a href=\"http://www.gamesite.example\">www.gamesite.example</a>"
				: "&copy; Valtavik";
	}

	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static void setViewVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void tintImage(ImageView view, int color) {
		if (view != null) {
			view.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			view.invalidate();
		}
	}

	public static void clearTint(ImageView view) {
		if (view != null) {
			view.clearColorFilter();
			view.invalidate();
		}
	}

	/**
	 * Clears the background's callback and the background before removing the view from its
	 * parent, so the drawable stops referencing the view; a view without a parent is left alone.
	 */
	public static void clearView(View view) {
		try {
			if (view != null && view.getParent() != null) {
				if (view.getBackground() != null) {
					view.getBackground().setCallback(null);
					CompatUtils.setBackground(view, null);
				}
				((ViewGroup) view.getParent()).removeView(view);
			}
		} catch (Exception ex) {
			Log.e("ViewUtils", "Cannot clear view " + view, ex);
		}
	}

	/**
	 * Safe to call with any DialogInterface: each instanceof branch applies only what that type
	 * supports, and any Throwable is logged and passed to AppUtils.logException instead of
	 * propagating.
	 */
	public static void clearDialogListeners(DialogInterface dialog) {
		try {
			if (dialog instanceof Dialog) {
				((Dialog) dialog).setOnCancelListener(null);
				((Dialog) dialog).setOnDismissListener(null);
			}
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				if (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(null);
				}
				if (alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
					alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(null);
				}
				if (alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
					alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(null);
				}
			}
			if (dialog instanceof ButtonDialog) {
				((ButtonDialog) dialog).clearListeners();
			}
		} catch (Throwable t) {
			Log.e("ViewUtils", "Cannot clean dialog listeners", t);
			AppUtils.logException(t);
		}
	}

	/**
	 * Adds 0.5 before truncating to round to the nearest pixel; e.g. 3 dp at density 1.5 gives 4.5
	 * + 0.5 = 5 px.
	 */
	public static int dpToPx(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Returns the screen width in pixels
	 * 
	 * @param activity
	 * @return the width in pixels
	 */
	public static int getScreenWidth(Activity activity) {
		// Below N the width comes from the application resources' metrics; from N on it is read
		// from the default display through CompatUtils.
		if(Build.VERSION.SDK_INT< Build.VERSION_CODES.N) {
			return activity.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		}
        else{
            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			return CompatUtils.getDisplaySize(display).x;
		}
	}

	/**
	 * Returns the screen height in dp
	 * 
	 * @param context
	 * @return the height in dp
	 */
	public static int getScreenHeightDp(Context context) {
		DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		// Truncates toward zero; e.g. 1920 px at density 3.0 gives 640 dp.
		return (int) (metrics.heightPixels / metrics.density);
	}

	/**
	 * The popup has two items, achievements and leaderboard, and is returned unshown for the
	 * caller to anchor.
	 */
	public static PopupWindow createAchievementsMenu(final SharePopupSource sharePopupSource) {
		final AbstractGameActivity activity = sharePopupSource.getGameActivity();
		final PopupWindow popupWindow = new PopupWindow(activity);
		popupWindow.setBackgroundDrawable(CompatUtils.getDrawable(activity, R.drawable.menu_dropdown_panel));
		final LinearLayout list = new LinearLayout(activity);
		list.setBackgroundColor(CompatUtils.getColor(activity, android.R.color.background_dark));
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(0, 0, 0, 0);
		int margin = activity.getResources().getDimensionPixelSize(R.dimen.share_menu_icon_size);

		TextView textView = (TextView) activity.getLayoutInflater().inflate(
				R.layout.sharelistitem_withicon, list, false);
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		Drawable drawable = CompatUtils.getDrawable(activity, R.drawable.achievements_icon);
		// Bounds must be set by hand because setCompoundDrawables, unlike the intrinsic-bounds
		// variant, draws using the drawable's existing bounds.
		drawable.setBounds(0, 0, margin, margin);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(R.string.achievements);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks go to whatever the clicked view's context is, not the captured
				// sharePopupSource, and do nothing when that context is not a SharePopupSource.
				if (v.getContext() instanceof SharePopupSource) {
					((SharePopupSource) v.getContext()).showAchievements();
				}
			}
		});
		list.addView(textView);

		textView = (TextView) activity.getLayoutInflater().inflate(R.layout.sharelistitem_withicon, list,
				false);
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		drawable = CompatUtils.getDrawable(activity, R.drawable.leaderboard_icon);
		drawable.setBounds(0, 0, margin, margin);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(R.string.leaderboard);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getContext() instanceof SharePopupSource) {
					((SharePopupSource) v.getContext()).showLeaderboard();
				}
			}
		});
		list.addView(textView);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(list);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.update();
		return popupWindow;
	}

	/**
	 * Builds six items in order: SHARE_TWITTER, SHARE_FACEBOOK, SHARE_GPLUS, mail to support,
	 * SHARE_RATE and the web site. Share and rate items go through ActivityItemClickListener; mail
	 * and web site act directly on the clicked view's context.
	 */
	public static PopupWindow createShareMenu(final AbstractGameActivity activity) {
		final PopupWindow popupWindow = new PopupWindow(activity);
		popupWindow.setBackgroundDrawable(CompatUtils.getDrawable(activity, R.drawable.menu_dropdown_panel));
		final LinearLayout list = new LinearLayout(activity);
		list.setBackgroundColor(CompatUtils.getColor(activity, android.R.color.background_dark));
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(0, 0, 0, 0);
		TextView textView = (TextView) activity.getLayoutInflater().inflate(
				R.layout.sharelistitem_withicon, list, false);
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		int margin = activity.getResources().getDimensionPixelSize(R.dimen.share_menu_icon_size);

		textView.setOnClickListener(new ActivityItemClickListener(activity, SHARE_TWITTER));
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		Drawable drawable;
		drawable = CompatUtils.getDrawable(activity, R.drawable.twitter);
		drawable.setBounds(0, 0, margin, margin);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(R.string.twitter);
		list.addView(textView);
		textView = (TextView) activity.getLayoutInflater().inflate(R.layout.sharelistitem_withicon,
				list, false);
		drawable = CompatUtils.getDrawable(activity, R.drawable.logo_facebook);
		drawable.setBounds(0, 0, margin, margin);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(R.string.facebook);
		textView.setOnClickListener(new ActivityItemClickListener(activity, SHARE_FACEBOOK));
		list.addView(textView);
		textView = (TextView) activity.getLayoutInflater().inflate(R.layout.sharelistitem_withicon,
				list, false);
		textView.setOnClickListener(new ActivityItemClickListener(activity, SHARE_GPLUS));
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		drawable = CompatUtils.getDrawable(activity, R.drawable.logo_gplus);
		drawable.setBounds(0, 0, margin, margin);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(R.string.gplus);
		list.addView(textView);

		textView = (TextView) activity.getLayoutInflater().inflate(R.layout.sharelistitem_withicon,
				list, false);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mail item needs an AbstractGameActivity context to get the title text; any
				// other context makes the click a no-op.
				if (v.getContext() instanceof AbstractGameActivity) {
					AppUtils.sendMail((Activity) v.getContext(),
							((AbstractGameActivity) v.getContext()).getTitleText());
				}
			}
		});
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		drawable = CompatUtils.getDrawable(activity, R.drawable.logo_email);
		drawable.setBounds(0, 0, margin, margin);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(R.string.mailToSupport);
		list.addView(textView);

		textView = (TextView) activity.getLayoutInflater().inflate(R.layout.sharelistitem_withicon,
				list, false);
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		drawable = CompatUtils.getDrawable(activity, R.drawable.ic_launcher);
		drawable.setBounds(0, 0, margin, margin);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(R.string.rateGame);
		textView.setOnClickListener(new ActivityItemClickListener(activity, SHARE_RATE));
		list.addView(textView);

		textView = (TextView) activity.getLayoutInflater().inflate(R.layout.sharelistitem_withicon,
				list, false);
		textView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
				R.dimen.menu_item_icon_padding_right));
		drawable = CompatUtils.getDrawable(activity, R.drawable.logo_playnywhere_site);
		drawable.setBounds(0, 0, margin, margin);
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(R.string.goToWebSite);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Casts the context to Activity without checking, unlike the other items.
				AppUtils.openMarket(((Activity) v.getContext()), "http://www.gamesite.example");
			}
		});
		list.addView(textView);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(list);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.update();
		return popupWindow;
	}

	/**
	 * Holds the activity weakly so a popup kept alive elsewhere does not keep a finished activity
	 * in memory; once the activity is collected, clicks do nothing.
	 */
	private static final class ActivityItemClickListener implements View.OnClickListener {

		private int itemId;
		private WeakReference<AbstractGameActivity> activityRef;

		public ActivityItemClickListener(AbstractGameActivity activity, int itemId) {
			super();
			this.activityRef = new WeakReference<AbstractGameActivity>(activity);
			this.itemId = itemId;
		}

		@Override
		public final void onClick(View v) {
			AbstractGameActivity activity = activityRef.get();
			if (activity != null) {
				activity.onShareOption(itemId);
			}
		}
	}

	/**
	 * Saves the current view to file
	 * 
	 * @param view the view we want to save
	 * @param screenshotFile the File to store the screenshot to.
	 * @param text optional watermark text
	 * @throws IOException if the image can't be written to a file
	 */
	public static void saveScreenshot(View view, File screenshotFile, String text)
			throws IOException {
		FileOutputStream fos = null;
		try {
			view.setDrawingCacheEnabled(true);
			// createBitmap copies the cache, so the copy stays valid after the drawing cache is
			// disabled below.
			Bitmap originalBitmap = Bitmap.createBitmap(view.getDrawingCache());
			Bitmap watermarkedBitmap;
			if (text != null) {
				watermarkedBitmap = drawWatermark(originalBitmap, text, Color.parseColor("#44FFFFFF"), 17);
			} else {
				watermarkedBitmap = originalBitmap;
			}
			view.setDrawingCacheEnabled(false);

			screenshotFile.deleteOnExit();
			fos = new FileOutputStream(screenshotFile);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			watermarkedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			System.out.println(">>> Taille image : " + screenshotFile.length());
		} catch (Throwable ex) {
			Log.e("ViewUtils", "Cannot write image", ex);
			IoUtils.closeQuietly(fos);
			throw new IOException("Cannot export to file");
		}
	}

	/**
	 * Creates a photo of the current view, scaled down, for sharing
	 * 
	 * @param view the view we want to capture
	 * @param text optional watermark text
	 * @throws IOException if the image can't be created
	 */
	public static SharePhoto createSharePhoto(View view, String text)
			throws IOException {
		try {
			view.setDrawingCacheEnabled(true);
			Bitmap originalBitmap = Bitmap.createBitmap(view.getDrawingCache());
			Bitmap watermarkedBitmap;
			if (text != null) {
				// Unlike saveScreenshot, the watermark here is opaque white at size 22.
				watermarkedBitmap = drawWatermark(originalBitmap, text, Color.parseColor("#FFFFFF"), 22);
			} else {
				watermarkedBitmap = originalBitmap;
			}
			view.setDrawingCacheEnabled(false);
			SharePhoto.Builder builder = new SharePhoto.Builder();
			int width = watermarkedBitmap.getWidth();
			int height = watermarkedBitmap.getHeight();
			Matrix matrix = new Matrix();
			float scale = 0.75f;
			matrix.postScale(scale, scale);
			// Scales both sides to three quarters; e.g. a 1080 x 1920 capture becomes 810 x 1440.
			Bitmap scaledBitmap = Bitmap.createBitmap(watermarkedBitmap, 0, 0, width, height, matrix, false);
			// Recycling is allowed because the scaled bitmap is a new one; without text this frees
			// the copied cache bitmap, never the view's own cache.
			watermarkedBitmap.recycle();
			return builder.setBitmap(scaledBitmap).build();
		} catch (Throwable ex) {
			Log.e("ViewUtils", "Cannot write image", ex);
			throw new IOException("Cannot export to file");
		}
	}

	/**
	 * Returns a new bitmap the size of the original, with the original drawn in first and the text
	 * on top; the original is left unchanged.
	 */
	private static Bitmap drawWatermark(Bitmap originalBitmap, String text, int color, int textSize) {
		int w = originalBitmap.getWidth();
		int h = originalBitmap.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, originalBitmap.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(originalBitmap, 0, 0, null);

		Paint paint = new Paint();
		paint.setColor(color);
		// A negative skew slants the text to the right like italics.
		paint.setTextSkewX(-0.25f);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		paint.setUnderlineText(false);
		// The baseline sits 13 px from the left and 20 px above the bottom; e.g. for a 1920 px
		// high bitmap it is drawn at y = 1900.
		canvas.drawText(text, 13, h - 20, paint);

		return result;
	}


	/**
	 * Both choices are holo light themes without an action bar; only the flag decides whether the
	 * status bar is hidden too.
	 */
	public static int getFullscreenTheme(boolean fullScreenMode) {
		if(fullScreenMode){
			return android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
		}else return android.R.style.Theme_Holo_Light_NoActionBar;
	}
}
