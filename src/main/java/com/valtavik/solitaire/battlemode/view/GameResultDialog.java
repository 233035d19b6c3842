/*
 * Fills a per-round comparison table of my play against the opponent's, and its yes button
 * dismisses it. populate() sets the round title, then writes seven rows through fillScoreRow
 * (result, score, time, moves or sequences, undos, retries and points), each with its own text
 * color per side. It ends by drawing a star rating, or a fail icon, for each player. Colors come
 * from comparing the two sides field by field, as traced in the comments below.
 */
package com.valtavik.solitaire.battlemode.view;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattleRound;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.view.IngameScoreView;

import java.lang.ref.WeakReference;

public final class GameResultDialog extends ButtonDialog {

  /**
   * Round data holding both sides' values and win flags; populate is the only reader.
   */
  private BattleRound score;
  private WeakReference<BattleMenuPresenter> battleRef;

  public GameResultDialog(final BattleMenuPresenter presenter,
                          final BattleRound score) {
    super(presenter.getActivity(),
        ViewUtils.getDialogTheme(), (byte) 0);
    this.battleRef = new WeakReference<BattleMenuPresenter>(presenter);
    this.score = score;
  }

  @Override
  protected final int getLayoutResource() {
    return R.layout.multi_alert_dialog_show_game_result;
  }

  @Override
  protected final void setupWindow() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    WindowManager.LayoutParams attr = getWindow().getAttributes();
    getWindow().getDecorView().getBackground().setAlpha(0);
    getWindow().setAttributes(attr);
  }

  /**
   * The message argument is not used; all content comes from score. The yes button of this custom
   * layout gets this dialog as its click listener.
   */
  @Override
  protected final void populate(final CharSequence message) {
    findViewById(R.id.yesButton).setOnClickListener(this);
    boolean myWin = score.myWin;
    boolean opponentWin = score.opponentWin;
    // Anything other than a win is labeled as giving up, e.g. myWin false shows
    // battleScoreResultGiveup in the bad color.
    int myResultText = myWin ?
        R.string.battleScoreResultWin : R.string.battleScoreResultGiveup;
    // Same mapping for the opponent. The round title set next shows roundNum + 1, so a roundNum of
    // 0 reads as round 1, followed by the game type text.
    int opponentResultText = score.opponentWin ?
        R.string.battleScoreResultWin : R.string.battleScoreResultGiveup;
    ((TextView) findViewById(R.id.roundTitle)).setText(
        getContext().getString(R.string.multiRoundTitle,
            score.roundNum + 1, BattleMenuPresenter.gameTypeText(getContext(), score.gameType)));
    // The neutral color, used whenever values are equal or no comparison applies.
    int defaultColor = R.color.MultiRoundTextColor;
    fillScoreRow(R.id.rowScoreResult,
        getContext().getText(R.string.battleScoreResult),
        getContext().getText(myResultText),
        getContext().getText(opponentResultText),
        myWin ? R.color.MultiEndPanelOkColor : R.color.MultiEndPanelBadColor,
        opponentWin ? R.color.MultiEndPanelOkColor : R.color.MultiEndPanelBadColor
    );
    // Higher score is OK-colored. Equal scores stay neutral.
    fillScoreRow(R.id.rowScoreScore,
        getContext().getText(R.string.battleScoreScore),
        String.format("%d", score.myScore),
        String.format("%d", score.opponentScore),
        score.myScore > score.opponentScore ?
            R.color.MultiEndPanelOkColor : (score.myScore < score.opponentScore ? R.color.MultiEndPanelBadColor : defaultColor),
        score.myScore < score.opponentScore ?
            R.color.MultiEndPanelOkColor : (score.myScore > score.opponentScore ? R.color.MultiEndPanelBadColor : defaultColor));
    // Time, moves, undos and retries start neutral and stay so when neither player won. If exactly
    // one won, all four go OK for the winner and bad for the other, whatever the values. Only when
    // both won are the values compared, lower being better, e.g. myTime 95 against opponentTime
    // 110 colors my time OK and theirs bad.
    int ownTimeColor = defaultColor;
    int opponentTimeColor = defaultColor;
    int ownMovesColor = defaultColor;
    int opponentMovesColor = defaultColor;
    int ownUndosColor = defaultColor;
    int opponentUndosColor = defaultColor;
    int ownRetriesColor = defaultColor;
    int opponentRetriesColor = defaultColor;
    if (myWin || opponentWin) {
      if (myWin && !opponentWin) {
        ownTimeColor = ownMovesColor = ownUndosColor = ownRetriesColor =
            R.color.MultiEndPanelOkColor;
        opponentTimeColor = opponentMovesColor = opponentUndosColor = opponentRetriesColor =
            R.color.MultiEndPanelBadColor;
      } else if (!myWin && opponentWin) {
        ownTimeColor = ownMovesColor = ownUndosColor = ownRetriesColor =
            R.color.MultiEndPanelBadColor;
        opponentTimeColor = opponentMovesColor = opponentUndosColor = opponentRetriesColor =
            R.color.MultiEndPanelOkColor;
      } else {
        // both won: each row favours the lower value, except the sequences count
        if (score.myTime > score.opponentTime) {
          ownTimeColor = R.color.MultiEndPanelBadColor;
          opponentTimeColor = R.color.MultiEndPanelOkColor;
        } else if (score.myTime < score.opponentTime) {
          ownTimeColor = R.color.MultiEndPanelOkColor;
          opponentTimeColor = R.color.MultiEndPanelBadColor;
        }
        // Retries follow the same rule: myRetries 1 against 2 makes mine OK and the opponent's
        // bad, and equal counts stay neutral.
        if (score.myRetries > score.opponentRetries) {
          ownRetriesColor = R.color.MultiEndPanelBadColor;
          opponentRetriesColor = R.color.MultiEndPanelOkColor;
        } else if (score.myRetries < score.opponentRetries) {
          ownRetriesColor = R.color.MultiEndPanelOkColor;
          opponentRetriesColor = R.color.MultiEndPanelBadColor;
        }
        if (score.myUndos > score.opponentUndos) {
          ownUndosColor = R.color.MultiEndPanelBadColor;
          opponentUndosColor = R.color.MultiEndPanelOkColor;
        } else if (score.myUndos < score.opponentUndos) {
          ownUndosColor = R.color.MultiEndPanelOkColor;
          opponentUndosColor = R.color.MultiEndPanelBadColor;
        }
        // For TriPeaks this row counts sequences, where more is better, so the comparison is
        // reversed.
        if (SolitaireGameRules.isTriPeaks(score.gameType)) {
          // For example, 7 sequences against 5 colors mine OK and the opponent's bad.
          if (score.myMoves > score.opponentMoves) {
            ownMovesColor = R.color.MultiEndPanelOkColor;
            opponentMovesColor = R.color.MultiEndPanelBadColor;
          } else if (score.myMoves < score.opponentMoves) {
            ownMovesColor = R.color.MultiEndPanelBadColor;
            opponentMovesColor = R.color.MultiEndPanelOkColor;
          }
        } else {
          // Other game types count moves, so fewer is better: 40 moves against 52 colors mine OK.
          if (score.myMoves > score.opponentMoves) {
            ownMovesColor = R.color.MultiEndPanelBadColor;
            opponentMovesColor = R.color.MultiEndPanelOkColor;
          } else if (score.myMoves < score.opponentMoves) {
            ownMovesColor = R.color.MultiEndPanelOkColor;
            opponentMovesColor = R.color.MultiEndPanelBadColor;
          }
        }
      }
    }
    // Only the displayed text goes through formatDuration; the colors were settled above on the
    // raw values.
    fillScoreRow(R.id.rowScoreTime,
        getContext().getText(R.string.battleScoreTime),
        IngameScoreView.formatDuration(score.myTime),
        IngameScoreView.formatDuration(score.opponentTime),
        ownTimeColor, opponentTimeColor);
    // The label switches to sequences for TriPeaks, matching the reversed coloring above.
    fillScoreRow(R.id.rowScoreMoves,
        getContext().getText(SolitaireGameRules.isTriPeaks(score.gameType) ?
            R.string.battleScoreSequences : R.string.battleScoreMoves),
        String.format("%d", score.myMoves),
        String.format("%d", score.opponentMoves),
        ownMovesColor, opponentMovesColor);
    fillScoreRow(R.id.rowScoreUndos,
        getContext().getText(R.string.battleScoreUndos),
        String.format("%d", score.myUndos),
        String.format("%d", score.opponentUndos),
        ownUndosColor, opponentUndosColor);
    // Retries are shown plus one, so a stored 0 displays as 1; the coloring compares raw values,
    // and adding one to both sides keeps their order.
    fillScoreRow(R.id.rowScoreRetries,
        getContext().getText(R.string.battleScoreRetries),
        String.format("%d", score.myRetries + 1),
        String.format("%d", score.opponentRetries + 1),
        ownRetriesColor, opponentRetriesColor);
    // The points row has an empty label. While finished is below 3 both cells show "-" in the
    // neutral color; from 3 on, the higher result is OK, the lower bad, and an equal result
    // neutral, e.g. finished 3 with 2 points against 1 colors mine OK and the opponent's bad.
    fillScoreRow(R.id.rowScorePoints,
        "",
        score.finished < 3 ?
            "-" : String.format("%d", score.myResult),
        score.finished < 3 ?
            "-" : String.format("%d", score.opponentResult),
        score.finished < 3 ||
            score.myResult == score.opponentResult ?
            defaultColor :
            (score.myResult > score.opponentResult ?
                R.color.MultiEndPanelOkColor :
                R.color.MultiEndPanelBadColor),
        score.finished < 3 ||
            score.myResult == score.opponentResult ?
            defaultColor :
            (score.myResult < score.opponentResult ?
                R.color.MultiEndPanelOkColor :
                R.color.MultiEndPanelBadColor));
    // Stars are drawn only for a player who won: ownStar1 to ownStar4 are filled while the count
    // exceeds 0, 1, 2 and 3 in turn, so myStars 2 gives full, full, empty, empty.
    if (score.myWin) {
      int stars = score.myStars;
      findViewById(R.id.ownStar3).setVisibility(View.VISIBLE);
      findViewById(R.id.ownStar2).setVisibility(View.VISIBLE);
      findViewById(R.id.ownStar1).setVisibility(View.VISIBLE);
      if (stars > 0) {
        ((ImageView) findViewById(R.id.ownStar1)).setImageResource(R.drawable.full_star);
      } else {
        ((ImageView) findViewById(R.id.ownStar1)).setImageResource(R.drawable.empty_star);
      }
      if (stars > 1) {
        ((ImageView) findViewById(R.id.ownStar2)).setImageResource(R.drawable.full_star);
      } else {
        ((ImageView) findViewById(R.id.ownStar2)).setImageResource(R.drawable.empty_star);
      }
      if (stars > 2) {
        ((ImageView) findViewById(R.id.ownStar3)).setImageResource(R.drawable.full_star);
      } else {
        ((ImageView) findViewById(R.id.ownStar3)).setImageResource(R.drawable.empty_star);
      }
      if (stars > 3) {
        ((ImageView) findViewById(R.id.ownStar4)).setImageResource(R.drawable.full_star);
      } else {
        ((ImageView) findViewById(R.id.ownStar4)).setImageResource(R.drawable.empty_star);
      }
    } else {
      // Without a win, stars 1, 3 and 4 are hidden and the star 2 view is reused to show the fail
      // icon.
      findViewById(R.id.ownStar1).setVisibility(View.GONE);
      findViewById(R.id.ownStar3).setVisibility(View.GONE);
      ((ImageView) findViewById(R.id.ownStar2)).setImageResource(R.drawable.fail);
      findViewById(R.id.ownStar4).setVisibility(View.GONE);
    }
    // The opponent panel is made visible in every case and then filled by the same rules as my
    // stars, using opponentWin and opponentStars.
    findViewById(R.id.opponentStarsPanel).setVisibility(View.VISIBLE);
    if (score.opponentWin) {
      int stars = score.opponentStars;
      findViewById(R.id.opponentStar3).setVisibility(View.VISIBLE);
      findViewById(R.id.opponentStar2).setVisibility(View.VISIBLE);
      findViewById(R.id.opponentStar1).setVisibility(View.VISIBLE);
      if (stars > 0) {
        ((ImageView) findViewById(R.id.opponentStar1))
            .setImageResource(R.drawable.full_star);
      } else {
        ((ImageView) findViewById(R.id.opponentStar1))
            .setImageResource(R.drawable.empty_star);
      }
      if (stars > 1) {
        ((ImageView) findViewById(R.id.opponentStar2))
            .setImageResource(R.drawable.full_star);
      } else {
        ((ImageView) findViewById(R.id.opponentStar2))
            .setImageResource(R.drawable.empty_star);
      }
      if (stars > 2) {
        ((ImageView) findViewById(R.id.opponentStar3))
            .setImageResource(R.drawable.full_star);
      } else {
        ((ImageView) findViewById(R.id.opponentStar3))
            .setImageResource(R.drawable.empty_star);
      }
      if (stars > 3) {
        ((ImageView) findViewById(R.id.opponentStar4))
            .setImageResource(R.drawable.full_star);
      } else {
        ((ImageView) findViewById(R.id.opponentStar4))
            .setImageResource(R.drawable.empty_star);
      }
    } else {
      findViewById(R.id.opponentStar1).setVisibility(View.GONE);
      findViewById(R.id.opponentStar3).setVisibility(View.GONE);
      ((ImageView) findViewById(R.id.opponentStar2)).setImageResource(R.drawable.fail);
      findViewById(R.id.opponentStar4).setVisibility(View.GONE);
    }
  }

  /**
   * Finds the row by id, then its label, ownScore and opponentScore children inside that row, so
   * every row reuses the same three child ids. The colors are resource ids, resolved through
   * CompatUtils.getColor before being applied.
   */
  private void fillScoreRow(final int rowId, final CharSequence label,
                            final CharSequence ownScore,
                            final CharSequence opponentScore,
                            final int ownColor, final int opponentColor) {
    TableRow row = (TableRow) this.findViewById(rowId);
    ((TextView) row.findViewById(R.id.label)).setText(label);
    TextView ownText = (TextView) row.findViewById(R.id.ownScore);
    ownText.setTextColor(CompatUtils.getColor(getContext(), ownColor));
    ownText.setText(ownScore);
    TextView opponentText = (TextView) row.findViewById(R.id.opponentScore);
    opponentText.setTextColor(
        CompatUtils.getColor(getContext(), opponentColor));
    opponentText.setText(opponentScore);
  }

  @Override
  protected final void onYesClicked(View v) {
    dismiss();
  }
}
