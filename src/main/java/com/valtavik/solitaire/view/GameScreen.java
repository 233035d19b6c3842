/*
 * Contract that the shown game screens implement: startGame or resumeGame marks the screen
 * started, stopGame clears that flag, and refreshScreen does nothing until a screen is started.
 */
package com.valtavik.solitaire.view;

import android.view.View;
import android.view.ViewGroup;

import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;

public interface GameScreen extends View.OnClickListener {

	int getLayoutId();

	void startGame();

	void refreshBattleState();

	void stopGame();

	void resumeGame();

	void setBlocked(boolean blocked);

	/**
	 * Passing true skips the auto-end step that shown implementations run when false.
	 */
	void refreshScreen(boolean hasToAnimateAutoEnd);

	void undo();

	void drawStock();

	boolean tryDropCard(final View targetView, final ViewGroup targetZone);

	boolean tryAutoMove();

	void showHints();

	/**
	 * Shown implementations return false while blocked or animating.
	 */
	boolean isInteractive();

	boolean isStarted();

	void clearCompactLayoutCache();

	boolean isCompactLayout();

	void showGiveUpDialog();

	boolean canUndo();

	GameFragment getFragment();

	AbstractSolitaireActivity getActivity();

	SolitaireGameCtrl getSolitaireGameCtrl();

}
