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

  /**
   * Chooses the help page by game type group, tested in this order. A type in none of the listed
   * groups falls through to the spider page. The current LocaleHelper language selects the page
   * language.
   */
  @Override
  protected final String getUrl() {
    String lang = LocaleHelper.getLanguage();
    return SolitaireGameRules.isTypeGroupOne(gameType) ?
        SolitaireActivity.classicHelpUrl(lang) : SolitaireGameRules.isTypeGroupFive(gameType) ?
        SolitaireActivity.freeCellHelpUrl(lang) : SolitaireGameRules.isTypeGroupEight(gameType) ?
        SolitaireActivity.pyramidHelpUrl(lang) : SolitaireGameRules.isTypeGroupTwelve(gameType) ?
        SolitaireActivity.triPeaksHelpUrl(lang) : SolitaireGameRules.isTypeGroupFourteen(gameType) ?
        SolitaireActivity.kingsHelpUrl(lang) : SolitaireGameRules.isTypeGroupTen(gameType) ?
        SolitaireActivity.canFieldHelpUrl(lang) : SolitaireGameRules.isTypeGroupSixteen(gameType) ?
        SolitaireActivity.gapsHelpUrl(lang) :
        SolitaireActivity.spiderHelpUrl(lang);
  }
}
