package com.handmark.pulltorefresh.library.loading;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavik.library.common.R;
import com.valtavik.library.view.CompatUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Loading layout for pull-to-refresh.
 */
public final class LoadingLayout extends FrameLayout {

	/**
	 * Header image view
	 */
	private final ImageView headerImage;
	
	/**
	 * Header title
	 */
    private final TextView titleView;

    /**
     * Header subtitle
     */
    private final TextView subTitleView;

    /**
     * Header image animation
     */
	private final Animation rotateAnimation;

	/**
	 * Labels state
	 */
	private String pullLabel;
	private String refreshingLabel;
	private String releaseLabel;

	/**
	 * Image matrix rotation
	 */
	private float pivotY;
	private float pivotX;
	private final Matrix rotateMatrix;

	/**
	 * Constructor
	 */
	public LoadingLayout(Context context, final PullToRefreshBase.Mode mode, final TypedArray a) {
		super(context);

        ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);

		// Create views
        titleView = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        subTitleView = (TextView) header.findViewById(R.id.pull_to_refresh_sub_text);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);

		// The image is rotated through its matrix
		headerImage.setScaleType(ImageView.ScaleType.MATRIX);
		rotateMatrix = new Matrix(); 
		headerImage.setImageMatrix(rotateMatrix);
		
		// Add a rotate animation
        final LinearInterpolator interpolator = new LinearInterpolator();

		rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(interpolator);
		rotateAnimation.setDuration(600);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		
		// Prepare label
		switch (mode) {
			case PULL_UP_TO_REFRESH:
				pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
				releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
				refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
				break;

			default:
				pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
				refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
				releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
				break;
		}

		// Style text
		if (a.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
			ColorStateList textColor = a.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
			if (null == textColor) {
				textColor = ColorStateList.valueOf(0xFF000000);
			}
			titleView.setTextColor(textColor);
			subTitleView.setTextColor(textColor);
		}

		if (a.hasValue(R.styleable.PullToRefresh_ptrHeaderSubTextColor)) {
			ColorStateList subTextColor = a.getColorStateList(R.styleable.PullToRefresh_ptrHeaderSubTextColor);
			if (null == subTextColor) {
				subTextColor = ColorStateList.valueOf(0xFF000000);
			}
			subTitleView.setTextColor(subTextColor);
		}

		// Apply background
		if (a.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
			final Drawable background = a.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground);
			if (null != background) {
				CompatUtils.setBackground(this, background);
			}
		}

		// Retrieve image drawable
		Drawable imageDrawable = null;
		if (a.hasValue(R.styleable.PullToRefresh_ptrDrawable)) {
			imageDrawable = a.getDrawable(R.styleable.PullToRefresh_ptrDrawable);
		}

		// If we don't have a user defined drawable, load the default
		if (null == imageDrawable) {
			imageDrawable = context.getResources().getDrawable(R.drawable.default_ptr_drawable);
		}

		// Set image drawable
		headerImage.setImageDrawable(imageDrawable);

		// Rotate around the centre of the drawable
		pivotX = imageDrawable.getIntrinsicWidth() / 2f;
		pivotY = imageDrawable.getIntrinsicHeight() / 2f;

		reset();
	}
	
	/**
	 * Reset the loading layout state
	 */
	public final void reset() {
        titleView.setText(formatLabel(pullLabel));

		headerImage.setVisibility(View.VISIBLE);
		headerImage.clearAnimation();
		resetMatrix();

		if (TextUtils.isEmpty(subTitleView.getText())) {
			subTitleView.setVisibility(View.GONE);
		} else {
			subTitleView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Show the release label
	 */
	public final void showReleaseLabel() {
        titleView.setText(formatLabel(releaseLabel));
	}

	/**
	 * Show the refreshing label
	 */
	public final void showRefreshing() {
        titleView.setText(formatLabel(refreshingLabel));
		headerImage.startAnimation(rotateAnimation);
	    subTitleView.setVisibility(View.GONE);
	}

	/**
	 * Show the pull label
	 */
	public final void showPullLabel() {
        titleView.setText(formatLabel(pullLabel));
	}

	/**
	 * Pull downward
	 */
	public final void onPull(final float scale) {
		rotateMatrix.setRotate(scale * 90, pivotX, pivotY);
		headerImage.setImageMatrix(rotateMatrix);
	}

	/**
	 * Reset the image view rotation matrix
	 */
	private void resetMatrix() {
		rotateMatrix.reset();
		headerImage.setImageMatrix(rotateMatrix);
	}

	private CharSequence formatLabel(final String text) {
		final CharSequence formattedText;

		if (!isInEditMode()) {
			formattedText = Html.fromHtml(text);
		} else {
			formattedText = text;
		}

		return formattedText;
	}

}
