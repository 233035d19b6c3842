/*
 * A dialog that inflates a fixed layout with a title, message, optional custom view and up to
 * three buttons (yes, no, neutral), with the window set up before the content is added. Setters
 * only store state or change button text; show() calls populate() to apply the stored title,
 * message, visibility, backgrounds and width to the views just before the window appears. Clicks
 * on any button land in onClick, which calls the matching hook; each hook runs the caller's
 * listener and then closes the dialog. clearListeners detaches the views and stored listeners.
 */
package com.valtavik.library.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavik.library.common.R;

public class ButtonDialog extends Dialog implements View.OnClickListener {

	/**
	 * The no button starts enabled and the neutral button disabled; populate() hides whichever
	 * flag is false.
	 */
	private boolean hasNeutralButton, hasNoButton = true, matchWidth;
	private View.OnClickListener noListener, yesListener, neutralListener;
	private CharSequence title, message;
	private View customView;
	private int messageColor;

	/**
	 * setupWindow() must run before setContentView, because Window.requestFeature throws once
	 * content has been added.
	 */
	public ButtonDialog(Context context) {
		super(context, ViewUtils.getDialogTheme());
		setupWindow();
		setContentView(getLayoutResource());
	}

	public ButtonDialog(Context context, int theme) {
		super(context, theme);
		setupWindow();
		setContentView(getLayoutResource());
	}

	/**
	 * Same as (context, theme); every caller passes 0 for the byte.
	 */
	public ButtonDialog(Context context, int theme, byte unused) {
		this(context, theme);
	}

	protected int getLayoutResource() {
		return R.layout.alert_dialog;
	}

	protected void setupWindow() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext()
				.getApplicationContext());
		// Fullscreen defaults to true on any SDK above 4 when the preference has never been
		// stored.
		boolean fullscreenMode = preferences.getBoolean("fullscreen", Build.VERSION.SDK_INT > 4);
		if (fullscreenMode) {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		if (getWindow() != null && getWindow().getDecorView() != null
				&& getWindow().getDecorView().getBackground() != null) {
			// Sets the decor background fully transparent so only the layout's own background
			// (getDialogBackground) shows.
			getWindow().getDecorView().getBackground().setAlpha(0);
		}
		// Resize the content when the keyboard is shown
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Not-touch-modal plus watch-outside-touch lets touches outside the dialog reach the
		// windows behind it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.gravity = Gravity.CENTER;
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setAttributes(layoutParams);
	}

	public final void disableNoButton() {
		hasNoButton = false;
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			Log.w("GameLib", "Error closing modal dialog : " + e.getMessage());
		}
	}

	public final void enableMatchWidth() {
		matchWidth = true;
	}

	public final void setMessage(CharSequence msg) {
		message = msg;
	}

	public final void setMessage(int resId) {
		message = getContext().getText(resId);
	}

	@Override
	public void setTitle(CharSequence s) {
		title = s;
	}

	@Override
	public void setTitle(int resId) {
		title = getContext().getText(resId);
	}

	protected int getDialogBackground() {
		return R.drawable.dialog_background;
	}

	protected int getButtonSelector() {
		return R.drawable.grey_button_selector;
	}

	/**
	 * Runs on every show(), so each step is written to be repeatable: hidden views stay hidden and
	 * the custom view is added once.
	 */
	protected void populate(CharSequence msg) {
		// Show title
		if (title == null) {
			findViewById(R.id.windowTitle).setVisibility(View.GONE);
			findViewById(R.id.windowTitleSeparator).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.windowTitle)).setText(title);
		}
		// Show message if set
		if (msg == null) {
			findViewById(R.id.message).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.message)).setText(msg);
			if (messageColor != 0)
				CompatUtils.setTextAppearance((TextView) findViewById(R.id.message), messageColor);
		}
		findViewById(R.id.windowContent).setBackgroundResource(getDialogBackground());
		// Set up buttons, hiding the unused ones
		LinearLayout buttonBar = (LinearLayout) findViewById(R.id.buttonBar);
		findViewById(R.id.yesButton).setOnClickListener(this);
		findViewById(R.id.yesButton).setBackgroundResource(getButtonSelector());
		if (!hasNeutralButton) {
			// The weight sum is reduced only while the button is still visible; e.g. with a weight
			// sum of 3 and both extra buttons hidden it drops to 1, and a second show() leaves it
			// at 1.
			if (findViewById(R.id.neutralButton).getVisibility() != View.GONE)
				buttonBar.setWeightSum(buttonBar.getWeightSum() - 1);
			findViewById(R.id.neutralButton).setVisibility(View.GONE);
		} else {
			findViewById(R.id.neutralButton).setOnClickListener(this);
			findViewById(R.id.neutralButton).setBackgroundResource(getButtonSelector());
		}
		if (!hasNoButton) {
			if (findViewById(R.id.noButton).getVisibility() != View.GONE)
				buttonBar.setWeightSum(buttonBar.getWeightSum() - 1);
			findViewById(R.id.noButton).setVisibility(View.GONE);
		} else {
			findViewById(R.id.noButton).setOnClickListener(this);
			findViewById(R.id.noButton).setBackgroundResource(getButtonSelector());
		}
		// Add custom view if any
		if (customView != null && customView.getParent() == null) {
			((LinearLayout) findViewById(R.id.alertDialogContainter)).addView(customView,
					new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Apply custom margins if any
		if (matchWidth) {
			// Assumes windowContent's parent gives it margin layout params; the cast fails
			// otherwise.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(R.id.windowContent)
					.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			int marginSide = getContext().getResources().getDimensionPixelSize(
					R.dimen.alert_dialog_margin);
			// A zero margin resource leaves the layout's existing side margins untouched.
			if (marginSide > 0) {
				lp.leftMargin = marginSide;
				lp.rightMargin = marginSide;
			}
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			getWindow().setAttributes(layoutParams);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.yesButton == id) {
			onYesClicked(v);
		} else if (R.id.noButton == id) {
			onNoClicked(v);
		} else if (R.id.neutralButton == id) {
			onNeutralClicked(v);
		}
	}

	protected void onYesClicked(View v) {
		if (yesListener != null)
			yesListener.onClick(v);
		dismiss();
	}

	protected void onNoClicked(View v) {
		if (noListener != null)
			noListener.onClick(v);
		// cancel() rather than dismiss(), so a cancel listener fires for the no button as it would
		// for back.
		cancel();
	}

	protected void onNeutralClicked(View v) {
		if (neutralListener != null)
			neutralListener.onClick(v);
		dismiss();
	}

	public final void setCustomView(View view) {
		customView = view;
	}

	/**
	 * Null or empty text keeps the label from the layout; works at any time because the content
	 * view is set in the constructor.
	 */
	private void setButtonText(int buttonId, CharSequence text) {
		Button button = (Button) findViewById(buttonId);
		if (button != null && text != null && text.length() > 0) {
			button.setText(text);
		}
	}

	public final void setNeutralButton(int resId) {
		this.setButtonText(R.id.neutralButton, getContext().getString(resId));
		// The neutral button takes no listener, so clicking it only dismisses.
		this.neutralListener = null;
		this.hasNeutralButton = true;
	}

	public final void setYesButton(int resId, View.OnClickListener listener) {
		this.setButtonText(R.id.yesButton, getContext().getString(resId));
		this.yesListener = listener;
	}

	public final void setNoButton(int resId, View.OnClickListener listener) {
		this.setButtonText(R.id.noButton, getContext().getString(resId));
		this.noListener = listener;
	}

	@Override
	public void show() {
		populate(message);
		super.show();
	}

	/**
	 * Nulls both the view click listeners and the stored callbacks so neither keeps outside
	 * objects reachable.
	 */
	public final void clearListeners() {
		findViewById(R.id.neutralButton).setOnClickListener(null);
		neutralListener = null;
		findViewById(R.id.noButton).setOnClickListener(null);
		noListener = null;
		findViewById(R.id.yesButton).setOnClickListener(null);
		yesListener = null;
	}
}
