/*
 * Supplies HtmlDialog with a help page URL chosen by game type, in the current language from
 * LocaleHelper.
 */
package com.valtavik.solitaire.battlemode.view;

import com.valtavik.library.common.LocaleHelper;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.model.SolitaireGameRules;

/**
 * Html dialog whose url depends on the game type.
 */
public final class GameTypeTitleView extends HtmlDialog {
  private int gameType;

  public GameTypeTitleView(final BattleMenuPresenter presenter,
                           final int gameType) {
    super(presenter);
    this.gameType = gameType;
  }

  @Override
  protected final String getUrl() {
    String lang = LocaleHelper.getLanguage();
    // The type tests run in a fixed order (Klondike, FreeCell, Pyramid, TriPeaks, Kings, Canfield,
    // Gaps); the first match picks its help URL, and a type matching none of them falls through to
    // the Spider URL.
    return SolitaireGameRules.isKlondike(gameType) ?
        SolitaireActivity.classicHelpUrl(lang) : SolitaireGameRules.isFreeCell(gameType) ?
        SolitaireActivity.freeCellHelpUrl(lang) : SolitaireGameRules.isPyramid(gameType) ?
        SolitaireActivity.pyramidHelpUrl(lang) : SolitaireGameRules.isTriPeaks(gameType) ?
        SolitaireActivity.triPeaksHelpUrl(lang) : SolitaireGameRules.isKings(gameType) ?
        SolitaireActivity.kingsHelpUrl(lang) : SolitaireGameRules.isCanfield(gameType) ?
        SolitaireActivity.canFieldHelpUrl(lang) : SolitaireGameRules.isGaps(gameType) ?
        SolitaireActivity.gapsHelpUrl(lang) :
        SolitaireActivity.spiderHelpUrl(lang);
  }
}
