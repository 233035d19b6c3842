/*
 * Pack area for Gaps with a shuffle button that shows how many shuffles remain. setupShuffleButton
 * attaches this view as the button's click listener, and clicks are passed to the presenter's
 * shufflePack while it is interactive.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.theme.ThemeActivity;

import java.lang.ref.WeakReference;

public class GapsPackZoneView extends RelativeLayout implements View.OnClickListener {
	public static final int PACK_ZONE_ID = R.id.packZone;
	protected WeakReference<GapsGameScreen> presenterRef;

	public GapsPackZoneView(Context context) {
		super(context);
		bindPresenter(context);
	}

	public GapsPackZoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindPresenter(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public GapsPackZoneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindPresenter(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GapsPackZoneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		bindPresenter(context);
	}

	public static GapsPackZoneView findPackZone(final Activity activity) {
		return (GapsPackZoneView) activity.findViewById(PACK_ZONE_ID);
	}

	private void bindPresenter(final Context context) {
		if (context instanceof GameViewProvider)
			presenterRef = new WeakReference<>((GapsGameScreen) ((GameViewProvider) context).getGameView());
	}

	public final void setupShuffleButton() {
		// The listener is attached before the presenter check, but the themed background is
		// applied only while a presenter is available.
		findViewById(R.id.shuffle_pack).setOnClickListener(this);
		GapsGameScreen presenter = presenterRef.get();
		if (presenter == null) {
			return;
		}
		findViewById(R.id.shuffle_pack).setBackgroundResource(
				ThemeActivity.reloadShuffleGapSelectorResource(presenter));
	}

	private TextView getShuffleButton() {
		return (TextView) findViewById(R.id.shuffle_pack);
	}

	public final void setShuffleCount(int count) {
		getShuffleButton().setText(String.valueOf(count));
		// A count of zero or less disables the button; the text always shows the number.
		getShuffleButton().setEnabled(count > 0);
	}

	@Override
	public void onClick(View view) {
		GapsGameScreen presenter = presenterRef.get();
		// Does nothing when the presenter has been collected or is not interactive.
		if (presenter == null || !presenter.isInteractive()) {
			return;
		}
		if (view.getId() == R.id.shuffle_pack) {
			presenter.shufflePack();
		}
	}
}
