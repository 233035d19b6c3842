/*
 * getUrl returns the constructor's title string unchanged, so whatever is passed as title is used
 * as the URL.
 */
package com.valtavik.solitaire.battlemode.view;

/**
 * Html dialog for a given url.
 */
public final class StringTitleView extends HtmlDialog {
  private String title;

  public StringTitleView(final BattleMenuPresenter presenter, final String title) {
    super(presenter);
    this.title = title;
  }

  @Override
  protected final String getUrl() {
    return title;
  }
}
