/*
 * FrameLayout that holds the play area and catches failures in child drawing and touch dispatch,
 * logging them instead of letting them propagate.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valtavik.library.common.AppUtils;

public class CarpetView extends FrameLayout {

	public CarpetView(Context context) {
		super(context);
	}

	public CarpetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CarpetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			// Only a NullPointerException is caught. When it is thrown, the rest of this draw pass
			// for the children is skipped.
			super.dispatchDraw(canvas);
		} catch (NullPointerException e) {
			Log.w("CarpetView", "Error drawing child", e);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			// Any exception is logged locally and reported through AppUtils. The method then
			// returns false, so the event counts as not consumed.
			return super.dispatchTouchEvent(event);
		} catch (Exception e) {
			Log.w("CarpetView", "Cannot dispatch touch event on carpet view", e);
			AppUtils.logException(new Exception("[SILENT] Cannot dispatch touch event on carpet view", e));
		}
		return false;
	}
}
