/*
 * Shows a bottom action panel that slides between an expanded and a collapsed position by changing
 * only its bottom margin: 0 is expanded and -getCollapsedOffset() is collapsed. init() wires the
 * buttons, expands the panel and posts a CollapseTask that collapses it 500 ms later. Touches on
 * the opener button drive a drag: ACTION_DOWN records the start, ACTION_MOVE shifts the margin
 * within limits, and ACTION_UP settles on expand or collapse as a tap or a swipe. The other
 * buttons forward to the GameScreen held weakly, and a tracked GiveUpDialog is cancelled when the
 * panel leaves the window.
 */
package com.valtavik.solitaire.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;
import com.valtavik.solitaire.view.dialog.GiveUpDialog;

import java.lang.ref.WeakReference;

public class ActionPanel extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	public static int actionPanelId = R.id.actionPanel;
	private WeakReference<GameScreen> gameRef;
	private WeakReference<GiveUpDialog> dialogRef;
	
	private long pressTime;
	/**
	 * Bottom margin captured on ACTION_DOWN; 0 means the gesture began expanded, which picks both
	 * the allowed drag direction and the swipe rule on release.
	 */
	private int startMargin = 100;
	/**
	 * Zero until the first expand() measures the panel; once set, getCollapsedOffset() and the
	 * upward drag limit also include the ad height.
	 */
	private int expandedHeight;
	private int deltaY;
	private int deltaX;
	private int downX;
	private int downY;
	/**
	 * Tap tolerance in pixels, read lazily from resources on the first short release; 0 means not
	 * yet read.
	 */
	private int clickThreshold;
	
	public ActionPanel(Context context) {
		super(context);
		bindGame(context);
	}

	public ActionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindGame(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ActionPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindGame(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ActionPanel(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
		bindGame(context);
	}
	
	/**
	 * Only a context that implements GameViewProvider gets a game reference, and it is weak so the
	 * panel does not keep the game screen alive.
	 */
	private void bindGame(Context context){
		if (context instanceof GameViewProvider){
			gameRef = new WeakReference<>(((GameViewProvider)context).getGameView());
		}
	}
	
	/**
	 * Looks up its children by id, so it must run after they are inflated, and the Activity cast
	 * needs an Activity context. The expand-then-delayed-collapse happens only for an
	 * AbstractGameActivity, which supplies the main handler.
	 */
	public final void init(){		
		findViewById(R.id.actionPanelOpenButton).setOnTouchListener(this);
		findViewById(R.id.helpActionButton).setOnClickListener(this);
		findViewById(R.id.optionActionButton).setOnClickListener(this);
		findViewById(R.id.undoActionButton).setOnClickListener(this);
		findViewById(R.id.giveUpActionButton).setOnClickListener(this);
		
		AdsManager.moveAdsActivity((Activity) getContext());
		
		if (getContext() instanceof AbstractGameActivity){
			expand();

			//Collapse panel after 500 milliseconds
			ActionPanel.CollapseTask task = new ActionPanel.CollapseTask(this);
			((AbstractGameActivity)getContext()).getMainHandler().postDelayed(task, 500);
		}
	}

	@Override
	public void onClick(View v) {
		GameScreen game = gameRef.get();
		// Clicks are dropped while the game is not interactive. Each branch re-checks the
		// reference before use.
		if (game == null || game.isInteractive()){
			int id = v.getId();
			if (id == R.id.optionActionButton){
				game = gameRef.get(); if (game!=null){ game.clearCompactLayoutCache();
				OptionsPrefsUtils.openOptions(game.getActivity());}
			}else if (id== R.id.giveUpActionButton){
				collapse();
				game = gameRef.get(); if (game != null) game.showGiveUpDialog();
			}else if (id== R.id.undoActionButton){
				game = gameRef.get(); if (game != null) {game.undo();}
			}
			else if (id== R.id.helpActionButton){
				game = gameRef.get(); if (game != null) {game.showHints();}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		GameScreen game = gameRef.get();
		// A non-interactive game consumes the touch without moving the panel, so neither drag nor
		// tap-toggle happens.
		if (game != null && !game.isInteractive()){
			//Disable swipe
			return true;
		}
		
		int action = event.getAction();
		switch (action){
			case MotionEvent.ACTION_DOWN:
				pressTime = System.currentTimeMillis();
				v.setPressed(true);
				downX = (int) event.getRawX();
				deltaX = 0;
				downY = (int) event.getRawY();
				deltaY = 0;
				startMargin = ((MarginLayoutParams) getLayoutParams()).bottomMargin;
				break;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				long pressDuration = System.currentTimeMillis() - pressTime;
				// A press held 400 ms or longer fails the tap test anyway, so the threshold is
				// only needed, and loaded, for shorter ones.
				if (pressDuration < 400 && clickThreshold == 0){
					clickThreshold = getContext().getResources().getDimensionPixelSize(R.dimen.allowed_action_panel_delta_click);
				}
				// Tap: a bottom margin within 10 px of 0 counts as expanded and collapses; any
				// other margin expands.
				if (pressDuration < 400 && Math.abs(deltaY) < clickThreshold){
					//Consider as click
					
					if (Math.abs(( (MarginLayoutParams) getLayoutParams()).bottomMargin) <= 10){
						collapse();
					}else {
						expand();
					}
					
				}else {
					//Consider like swipe
					if (startMargin == 0){
						// Swipe from expanded: collapse when dragged down by more than a third of
						// action_panel_height; with a 60 px height that is 20 px, so deltaY 25
						// collapses and deltaY 15 snaps back open.
						if (deltaY > getContext().getResources().getDimensionPixelSize(R.dimen.action_panel_height) / 3)
							collapse();
						else expand();
					} else{
						// Swipe from collapsed: an upward drag has negative deltaY, so -deltaY
						// above the third expands, otherwise it stays collapsed.
						if (-deltaY > getContext().getResources().getDimensionPixelSize(R.dimen.action_panel_height) / 3)
							expand();
						else collapse();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
					deltaX = (int) event.getRawX() - downX;
					deltaY = (int) event.getRawY() - downY;
					
					int shifting = 0;
					
					int computeY = deltaY;
					ViewGroup.MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
					// From expanded only downward drags move the panel: margin is -deltaY, floored
					// at the collapsed position. With an offset of 150 px, deltaY 40 gives -40 and
					// deltaY 200 gives -150. Upward drags are consumed with no change.
					if (startMargin == 0){
						if (computeY >= 0){
							shifting = Math.max(-getCollapsedOffset(), startMargin - computeY);
							params.bottomMargin = shifting;
						}
						else return true;
					}else{
						// From collapsed only upward drags move it: margin is -offset - deltaY,
						// capped at 0, or at minus the ad height in pixels once expandedHeight is
						// known. With offset 150 and deltaY -100 the margin becomes -50.
						if (computeY <= 0){
							shifting = Math.min( expandedHeight != 0?
									-ViewUtils.dpToPx(getContext(), (int) AdsManager.getAdHeight((Activity) getContext()))
									:0 , -getCollapsedOffset() - computeY);
							params.bottomMargin = shifting;
						}else return true;
					}
					
					
					setLayoutParams(params);
					ViewGroup parent = (ViewGroup) getParent();
					parent.invalidate();
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Moves the panel to the collapsed margin and swaps the opener to the open-arrow icon; the
	 * parent has to be a ViewGroup.
	 */
	public final void collapse(){
		MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
		params.bottomMargin = -getCollapsedOffset();
		ImageView opener = (ImageView) findViewById(R.id.actionPanelOpenButton);
		opener.setImageResource(R.drawable.arrow_open_action);
		setLayoutParams(params);
		ViewGroup parent = (ViewGroup) getParent();
		parent.invalidate();
	}
	
	/**
	 * Does nothing without ads. The ad is created in this panel at full width and at the ad height
	 * converted from dp; any failure is logged and reported through AppUtils instead of
	 * propagating.
	 */
	private void showMenuAd(){		
		if (!AdsManager.hasAds()){
			return;
		}
				
		try {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), (int) AdsManager.getAdHeight((Activity) getContext())));
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			AdsManager.createAds((Activity) getContext(), this, params);
			AdsManager.loadAds((Activity) getContext());
		} catch (Exception e) {
			Log.e("ActionPanel", "Cannot create menu Ad", e);
    		AppUtils.logException(new Exception("Cannot create menu Ad", e));
		}
		
	}
	
	/**
	 * Sets margin 0 and the close-arrow icon, and runs showMenuAd() on every call.
	 */
	private void expand(){
		MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
		params.bottomMargin = 0;
		// The first call fixes expandedHeight: the measured height, or before layout (height 0)
		// the panel plus opener button dimensions. The layout height then becomes that value plus
		// the ad height in pixels.
		if (expandedHeight == 0)
		{
			//Read size from UI, falling back to the dimension resources
			expandedHeight = getHeight();
			if (expandedHeight == 0){
				expandedHeight = getContext().getResources().getDimensionPixelSize(R.dimen.action_panel_height) +
						getContext().getResources().getDimensionPixelSize(R.dimen.action_panel_open_button_height);
			}
			(( MarginLayoutParams) getLayoutParams()).height =
					expandedHeight + ViewUtils.dpToPx(getContext(), (int) AdsManager.getAdHeight((Activity) getContext()));
		}
		ImageView opener = (ImageView) findViewById(R.id.actionPanelOpenButton);
		opener.setImageResource(R.drawable.arrow_close_action);
		setLayoutParams(params);
		showMenuAd();
		ViewGroup parent = (ViewGroup) getParent();
		parent.invalidate();
	}

	public final void refreshOptionButton(){
		// Enables the option button only while the game reports canUndo(); with no live game the
		// button is left as it was.
		GameScreen game = gameRef.get();
		if (game != null){
			View optionButton = findViewById(R.id.optionActionButton);
			if (game.canUndo()){
				optionButton.setEnabled(true);
			}else {
				optionButton.setEnabled(false);
			}
		}
	}

	public final void updateVisibility() {
		// On tablets at least 550 dp tall with ads, the panel stays expanded with its opener and
		// buttons invisible but still taking space; otherwise the whole panel is removed from
		// layout with GONE.
		if (AdsManager.hasAds() && ViewUtils.getScreenHeightDp(getContext()) >= 550 && DeviceUtils.isTablet(getContext())){
			expand();
			findViewById(R.id.actionPanelOpenButton).setVisibility(INVISIBLE);
			findViewById(R.id.actionPanelButtonContainer).setVisibility(INVISIBLE);
		}else {
			this.setVisibility(GONE);
		}
	}


	private int getCollapsedOffset() {
	   // Distance the margin moves down to collapse: the action_panel_height dimension, plus the
	   // ad height in pixels once expand() has set expandedHeight. With 60 px and a 50 px ad that
	   // is 110 px.
	   int buttonHeight = getContext().getResources().getDimensionPixelSize(R.dimen.action_panel_height);
	   return expandedHeight != 0 ?
			buttonHeight + ViewUtils.dpToPx(getContext(), (int) AdsManager.getAdHeight((Activity) getContext()))
			: buttonHeight;
	}
	
	/** Lookup the ActionPanel view from within an Activity */
	public static ActionPanel find(Activity activity){
		return (ActionPanel) activity.findViewById(ActionPanel.actionPanelId);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		dismissDialogs();
	}

	public final void trackDialog(GiveUpDialog dialog) {
		dialogRef = new WeakReference<>(dialog);
	}

	public final void dismissDialogs() {
		// Cancels the tracked dialog only if it is still referenced and showing, then forgets it;
		// any exception is logged and swallowed.
		try {
			if (dialogRef != null){
				GiveUpDialog dialog = dialogRef.get();
				if (dialog != null && dialog.isShowing()){
					dialog.cancel();
				}
				
				dialogRef = null;
			}
		}catch(Exception e){Log.e("Actionpanel", "Cannot close dialogs");}

	}
	
	/** Runnable to collapse the action panel later **/
	public static final class CollapseTask implements Runnable{
		/**
		 * Weak so a delayed handler post does not keep the panel alive; if the panel was
		 * collected, run() does nothing.
		 */
		private WeakReference<ActionPanel> panelRef;
		public CollapseTask(ActionPanel panel) {
			panelRef = new WeakReference<>(panel);
		}
	
		@Override
		public final void run() {
			ActionPanel panel = panelRef.get();
			if (panel != null){
				panel.collapse();
			}
		}
	};
}
