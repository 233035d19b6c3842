/*
 * Views implementing this receive a BattleMenuPresenter and a no-argument refresh call.
 */
package com.valtavik.solitaire.battlemode.view;

public interface BattleViewListener {
  void attachController(BattleMenuPresenter controller);

  void refresh();
}
