package com.valtavik.library.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valtavik.library.common.AbstractGameActivity;

import java.lang.ref.WeakReference;

/**
 * Popup shown at the bottom of the activity as soon as it is built. Its close button calls
 * onClose, a tap anywhere else on it calls onPopupClick; both run only while the activity lives.
 */
public abstract class AbstractPopup extends PopupWindow implements View.OnClickListener {

	private final WeakReference<AbstractGameActivity> activityRef;

	public AbstractPopup(AbstractGameActivity activity) {
		super(activity);
		activityRef = new WeakReference<AbstractGameActivity>(activity);
		setContentView(activity.getLayoutInflater().inflate(getLayoutId(), null));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		getContentView().setOnClickListener(this);
		final View closeButton = getContentView().findViewById(getCloseButtonId());
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}
		showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public final void onClick(View v) {
		final AbstractGameActivity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		if (v.getId() == getCloseButtonId()) {
			onClose(activity);
		} else {
			onPopupClick(activity);
		}
	}

	protected abstract void onClose(AbstractGameActivity activity);

	protected abstract void onPopupClick(AbstractGameActivity activity);

	protected abstract int getLayoutId();

	protected abstract int getCloseButtonId();
}
