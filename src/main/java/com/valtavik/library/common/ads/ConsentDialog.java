/*
 * Consent dialog that asks the user to choose personalized ads, non-personalized ads or an ad-free
 * version, and reports the choice through AdConsentCallbacks. The constructor styles the window
 * and sets the layout; show binds the buttons and sets the width before displaying. The two ad
 * choices are stored as "0" or "1" under "useNPA", the key that AdsManager.isNpaUnset and
 * isUsingNpa read, before the callback runs, while the ad-free choice is reported without storing
 * anything. The dialog can't be cancelled, so the user closes it through a button, or with back
 * when the ad-free button is hidden.
 */
package com.valtavik.library.common.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.common.R;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.library.view.WebViewDialog;

public final class ConsentDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener, View.OnClickListener {

    private AdConsentCallbacks listener;
    private boolean adFreeAllowed;

    public ConsentDialog(Context context, boolean adFreeAllowed, AdConsentCallbacks callbacks) {
        super(context, ViewUtils.getDialogTheme());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Fullscreen defaults to true on API levels above 4; requestFeature must come before
        // setContentView, or Android rejects it.
        if (prefs.getBoolean("fullscreen", Build.VERSION.SDK_INT > 4)) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        if (getWindow() != null) {
            if (getWindow().getDecorView() != null) {
                if (getWindow().getDecorView().getBackground() != null) {
                    // With the decor background transparent, the drawable that show sets on
                    // windowContent is the visible frame.
                    getWindow().getDecorView().getBackground().setAlpha(0);
                }
            }
        }
        setCancelable(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports them here as outside events.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setAttributes(params);
        this.listener = callbacks;
        this.adFreeAllowed = adFreeAllowed;
        setContentView(R.layout.ad_consent_form_dialog);

    }

	@Override
	public void dismiss() {
		// Swallows the IllegalArgumentException Android throws when the dialog's window is no
		// longer attached, so a late dismiss does not crash.
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			Log.w("ValtavikLib", "Error closing consent ads dialog : " + e.getMessage());
		}
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d("ConsentDlg", ">>> DIALOG CANCELLED");

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (R.id.relevantAdsButton == viewId) {
            chooseRelevantAds();

        } else if (R.id.lessRelevantAdsButton == viewId) {
            // Non-personalized is stored as "1" and the callback runs before the dialog closes.
            saveChoice("1");
            listener.useNPA();
            dismiss();

        } else if (R.id.adsFreeButton == viewId) {
            listener.useAdFreeVersion();
            dismiss();

        } else if (R.id.privacyMessage == viewId) {
        	// Opens the policy page for the current language in a separate dialog; this one stays
        	// open.
        	Context context = getContext();
			String language = LocaleHelper.getLanguage();
			new WebViewDialog(context, AppUtils.getPolicyUrl(language), ViewUtils.getFullscreenTheme(false), true,
					context.getString(R.string.pref_privacyPolicy)).show();

        }

    }

    /**
     * Stores "0", meaning personalized ads; used both by its button and by the back key.
     */
    private void chooseRelevantAds() {
        saveChoice("0");
        listener.dontUseNPA();
        dismiss();

    }

    /**
     * The value is stored before the listener runs, so a listener that reads it through
     * AdsManager.isUsingNpa sees the new choice, because apply updates the in-memory preferences
     * at once.
     */
    private void saveChoice(String npaUse) {
        storeNpaChoice(getContext(), npaUse);
        showChoiceDone();
        Log.d("ConsentDlg", ">>> SET USE NPA ADS / " + npaUse);
    }

    /**
     * Writes the "useNPA" value without showing the dialog; apply queues the disk write in the
     * background.
     */
    public static void storeNpaChoice(Context ctx, String npaUse) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("useNPA", npaUse);
        edit.apply();
    }

    private void showChoiceDone() {
        Toast.makeText(getContext(), R.string.consent_choice_done, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void show() {
        setOnCancelListener(this);
        setOnKeyListener(this);
        // findViewById works here because the constructor already set the content view; the width
        // is stretched to the screen, with alert_dialog_margin applied only when positive.
        findViewById(R.id.windowContent).setBackgroundResource(R.drawable.dialog_background);

        Button relevantAds = (Button)findViewById(R.id.relevantAdsButton);
        relevantAds.setBackgroundResource(R.drawable.grey_button_selector);
        relevantAds.setOnClickListener(this);

        Button lessRelevantAds = (Button)findViewById(R.id.lessRelevantAdsButton);
        lessRelevantAds.setBackgroundResource(R.drawable.grey_button_selector);
        lessRelevantAds.setOnClickListener(this);

        Button adsFree = (Button)findViewById(R.id.adsFreeButton);
        if (adFreeAllowed) {
	        adsFree.setBackgroundResource(R.drawable.grey_button_selector);
	        adsFree.setOnClickListener(this);
        } else {
        	adsFree.setVisibility(View.GONE);
        }

        findViewById(R.id.privacyMessage).setOnClickListener(this);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)findViewById(R.id.windowContent).getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_margin);
        if (margin > 0) {
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
        }

        WindowManager.LayoutParams dialogParams = getWindow().getAttributes();
        dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(dialogParams);

        super.show();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // When the ad-free button is hidden, back counts as choosing personalized ads. Returning
        // false leaves the key unconsumed, and because the dialog is not cancelable, back does not
        // close it in any other case.
        if (!this.adFreeAllowed && (keyCode == KeyEvent.KEYCODE_BACK)) {
            chooseRelevantAds();
        }
        return false;
    }
}
