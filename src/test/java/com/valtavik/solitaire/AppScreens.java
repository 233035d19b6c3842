package com.valtavik.solitaire;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.valtavik.solitaire.base.R;

/**
 * What the screen tests share: the app started as the launcher starts it, a game dealt through the
 * start dialog, a view found by its text, and screenshots saved under target/.
 */
public final class AppScreens {

	private AppScreens() {
	}

	/** Starts the manifest's launcher activity with the launcher's intent, and lets it settle. */
	public static ActivityController<? extends SolitaireActivity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("the manifest declares a launcher activity", intent);
		ActivityController<? extends SolitaireActivity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(SolitaireActivity.class), intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Deals the start dialog's game type at position, with the TriPeaks form when form >= 0. */
	public static SolitaireActivity deal(int position, int form) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a new deal over a played one, without the "game in progress" question
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("warnStartedGame", false).commit();
		SolitaireActivity activity = launch().get();
		activity.findViewById(R.id.StartButton).performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.gameType)).setSelection(position);
		ShadowLooper.idleMainLooper();
		if (form >= 0) {
			((Spinner) dialog.findViewById(R.id.form)).setSelection(form);
		}
		dialog.findViewById(R.id.startButton).performClick();
		// the action panel shows itself and closes after 500 ms
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	public static View findByText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lays the view out on 480 x 800 px and saves what it draws as target/name. */
	public static File screenshot(View screen, String name) throws Exception {
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Saves the activity's window as it is laid out now, at its own size, as target/name. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
