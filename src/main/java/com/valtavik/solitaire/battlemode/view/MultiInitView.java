/*
 * Shows the entry panel with a login button and a create-account button. attachController stores
 * the presenter weakly, wires both buttons to this view, shows the panel and hides the ad; refresh
 * clears both listeners and hides the panel, but only when it is visible. A click reaches
 * presenter.showLogin or showNewAccount only while the presenter is still reachable and idle.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valtavik.solitaire.base.R;

import java.lang.ref.WeakReference;

public class MultiInitView extends LinearLayout implements View.OnClickListener, BattleViewListener {
	public static final int VIEW_ID = R.id.multiInit;
	private WeakReference<BattleMenuPresenter> presenterRef ;
	

	@TargetApi(21)
	public MultiInitView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public MultiInitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MultiInitView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiInitView(Context context) {
		super(context);
	}
	
	@Override public final void attachController(BattleMenuPresenter presenter) {
		this.presenterRef = new WeakReference<BattleMenuPresenter>(presenter);
		
		findViewById(R.id.LoginButton).setOnClickListener(this);
		findViewById(R.id.CreateAccountButton).setOnClickListener(this);
		
		setVisibility(View.VISIBLE);
		BattleMenuPresenter.hideAd(presenter);
	}
	
	@Override public final void refresh() {
		// Refresh on a hidden panel does nothing, so calling it again after hiding has no effect.
		if (getVisibility()==View.VISIBLE) {
			findViewById(R.id.LoginButton).setOnClickListener(null);
			findViewById(R.id.CreateAccountButton).setOnClickListener(null);
			setVisibility(View.GONE);
		}
	}
	
	@Override public void onClick(View v) {
        BattleMenuPresenter presenter = presenterRef.get();
		// Clicks are dropped when the weak reference has been cleared or the presenter is busy;
		// ids other than the two buttons are ignored.
		if (presenter!=null && presenter.isIdle()) {
			int id = v.getId();
			if (id==R.id.LoginButton) {
				presenter.showLogin();
			} else if (id==R.id.CreateAccountButton) {
				presenter.showNewAccount();
			}
		}
	}
}
