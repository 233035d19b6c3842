/*
 * Shows the battle-mode panel of game buttons, revealing only the game families the current battle
 * level unlocks, and turns a tapped button into a game index for the presenter. attachController
 * keeps the presenter through a weak reference, wires the buttons, hides locked families, then
 * makes the panel visible and shows an ad. onClick is reachable only after that wiring, and it
 * forwards a tap only while the presenter still exists and is idle. refresh reverses the setup by
 * clearing every listener and hiding the panel, but only if the panel is currently visible.
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtavik.solitaire.base.R;

import java.lang.ref.WeakReference;

/**
 * Lets the user choose among the available games to battle in battle mode.
 */
public class MultiNewGameChoiceView extends RelativeLayout implements View.OnClickListener, BattleViewListener {
    /**
     * Android identifier for the panel root.
     */
    public static final int VIEW_ID = R.id.multiNewGameChoicePanel;

    /**
     * Null until attachController runs; get() can return null once the presenter has been
     * collected, and onClick and refresh both check for that.
     */
    private WeakReference<BattleMenuPresenter> listener;

    public MultiNewGameChoiceView(Context context) {
        super(context);
    }

    public MultiNewGameChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiNewGameChoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiNewGameChoiceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Connect the UI and the controller.
     */
    @Override
    public final void attachController(BattleMenuPresenter presenter) {
        // Every later step reads the battle level from this presenter, so the presenter must
        // already hold a battle when it is attached.
        this.listener = new WeakReference<>(presenter);
        // The random button maps to no game in onClick, so it reaches checkGameRound with index -1.
        findViewById(R.id.newGameRandomButton).setOnClickListener(this);

        findViewById(R.id.newGameClassic1CardButton).setOnClickListener(this);
        findViewById(R.id.newGameClassic3CardsButton).setOnClickListener(this);
        findViewById(R.id.newGameSpider1SuitButton).setOnClickListener(this);
        findViewById(R.id.newGameSpider2SuitsButton).setOnClickListener(this);
        findViewById(R.id.newGameSpider4SuitsButton).setOnClickListener(this);
        findViewById(R.id.newGameFreeCell4CellsButton).setOnClickListener(this);
        findViewById(R.id.newGameFreeCell3CellsButton).setOnClickListener(this);
        findViewById(R.id.newGameFreeCell2CellsButton).setOnClickListener(this);

        // Unlock thresholds are pyramid 4, canfield 5, tri peaks 6, kings 7 and gaps 9. For
        // example, level 5 shows pyramid and canfield and hides tri peaks, kings and gaps. Only
        // this first check uses the cached value; the later ones read getBattleLevel() again.
        final int unlockedGames = presenter.getBattle().getBattleLevel();
        // The landscape panel is null-checked because the current layout may not contain it. Its
        // weight sum goes from 3 to 4 once pyramid is unlocked.
        if (findViewById(R.id.newGameChoiceLandPanel) != null) {
            ((LinearLayout) findViewById(R.id.newGameChoiceLandPanel)).setWeightSum(unlockedGames >= 4 ? 4 : 3);
        }

        // Only unlocked buttons get a listener, so a locked game can never reach onClick.
        if (unlockedGames >= 4) {
            findViewById(R.id.newGamePyramid3CardButton).setOnClickListener(this);
            findViewById(R.id.newGamePyramid2CardsButton).setOnClickListener(this);
        } else {
            // Hide pyramid from the UI.
            if (findViewById(R.id.multiPyramidPanel) != null) {
                // The panel, separator and tab may be missing from the current layout and are
                // null-checked, while the buttons are assumed to exist. GONE removes them from
                // layout entirely instead of leaving blank space.
                findViewById(R.id.multiPyramidPanel).setVisibility(GONE);
            }
            if (findViewById(R.id.multiPyramidSeparator) != null) {
                findViewById(R.id.multiPyramidSeparator).setVisibility(GONE);
            }
            if (findViewById(R.id.multiPyramidTab) != null) {
                findViewById(R.id.multiPyramidTab).setVisibility(GONE);
            }
            findViewById(R.id.newGamePyramid3CardButton).setVisibility(GONE);
            findViewById(R.id.newGamePyramid2CardsButton).setVisibility(GONE);
        }

        // Canfield needs level 5 or above, one step past pyramid.
        if (presenter.getBattle().getBattleLevel() >= 5) {
            findViewById(R.id.newGameCanfield1CardButton).setOnClickListener(this);
            findViewById(R.id.newGameCanfield3CardsButton).setOnClickListener(this);
        } else {
            // Hide canfield from the UI.
            if (findViewById(R.id.multiCanfieldPanel) != null) {
                findViewById(R.id.multiCanfieldPanel).setVisibility(GONE);
            }
            if (findViewById(R.id.multiCanfieldSeparator) != null) {
                findViewById(R.id.multiCanfieldSeparator).setVisibility(GONE);
            }
            if (findViewById(R.id.multiCanfieldTab) != null) {
                findViewById(R.id.multiCanfieldTab).setVisibility(GONE);
            }
            findViewById(R.id.newGameCanfield1CardButton).setVisibility(GONE);
            findViewById(R.id.newGameCanfield3CardsButton).setVisibility(GONE);
        }

        // Tri peaks has a single button and needs level 6.
        if (presenter.getBattle().getBattleLevel() >= 6) {
            findViewById(R.id.newGameTriPeaksCardsButton).setOnClickListener(this);
        } else {
            // Hide tri peaks from the UI.
            if (findViewById(R.id.multiTriPeaksPanel) != null) {
                findViewById(R.id.multiTriPeaksPanel).setVisibility(GONE);
            }
            if (findViewById(R.id.multiTriPeaksSeparator) != null) {
                findViewById(R.id.multiTriPeaksSeparator).setVisibility(GONE);
            }
            if (findViewById(R.id.multiTriPeaksTab) != null) {
                findViewById(R.id.multiTriPeaksTab).setVisibility(GONE);
            }
            findViewById(R.id.newGameTriPeaksCardsButton).setVisibility(GONE);
        }

        // Kings needs level 7.
        if (presenter.getBattle().getBattleLevel() >= 7) {
            findViewById(R.id.newGameKings1CardsButton).setOnClickListener(this);
            findViewById(R.id.newGameKings3CardsButton).setOnClickListener(this);
        } else {
            // Hide kings from the UI.
            if (findViewById(R.id.multiKingsPanel) != null) {
                findViewById(R.id.multiKingsPanel).setVisibility(GONE);
            }
            if (findViewById(R.id.multiKingsSeparator) != null) {
                findViewById(R.id.multiKingsSeparator).setVisibility(GONE);
            }
            if (findViewById(R.id.multiKingsTab) != null) {
                findViewById(R.id.multiKingsTab).setVisibility(GONE);
            }
            findViewById(R.id.newGameKings1CardsButton).setVisibility(GONE);
            findViewById(R.id.newGameKings3CardsButton).setVisibility(GONE);
        }

        // Gaps needs level 9, so level 8 unlocks nothing beyond kings.
        if (presenter.getBattle().getBattleLevel() >= 9) {
            findViewById(R.id.newGameGapsButton).setOnClickListener(this);
            findViewById(R.id.newGameGapsBeforeButton).setOnClickListener(this);
        } else {
            // Hide Gaps from the UI.
            if (findViewById(R.id.multiGapsPanel) != null) {
                findViewById(R.id.multiGapsPanel).setVisibility(GONE);
            }
            if (findViewById(R.id.multiGapsSeparator) != null) {
                findViewById(R.id.multiGapsSeparator).setVisibility(GONE);
            }
            if (findViewById(R.id.multiGapsTab) != null) {
                findViewById(R.id.multiGapsTab).setVisibility(GONE);
            }
            findViewById(R.id.newGameGapsButton).setVisibility(GONE);
            findViewById(R.id.newGameGapsBeforeButton).setVisibility(GONE);
        }

        // The panel becomes visible only after every locked entry has been hidden.
        this.setVisibility(VISIBLE);
        BattleMenuPresenter.showAd(presenter);
    }

    /**
     * Disconnect the UI from the controller and hide it.
     */
    @Override
    public final void refresh() {
        // When the panel is already hidden this does nothing, so refresh can safely be called
        // repeatedly or on a panel that was never attached.
        if (this.getVisibility() == VISIBLE) {
            if (this.listener != null && this.listener.get() != null) {
                final BattleMenuPresenter presenter = this.listener.get();
                // empty() is called statically, so the retrieved presenter is not passed to it.
                BattleMenuPresenter.empty();
            }

            // Listeners are cleared on all buttons, including locked ones that never got one, so
            // the locked buttons must also exist in the layout.
            findViewById(R.id.newGameRandomButton).setOnClickListener(null);
            findViewById(R.id.newGameClassic1CardButton).setOnClickListener(null);
            findViewById(R.id.newGameClassic3CardsButton).setOnClickListener(null);
            findViewById(R.id.newGameSpider1SuitButton).setOnClickListener(null);
            findViewById(R.id.newGameSpider2SuitsButton).setOnClickListener(null);
            findViewById(R.id.newGameSpider4SuitsButton).setOnClickListener(null);
            findViewById(R.id.newGameFreeCell4CellsButton).setOnClickListener(null);
            findViewById(R.id.newGameFreeCell3CellsButton).setOnClickListener(null);
            findViewById(R.id.newGameFreeCell2CellsButton).setOnClickListener(null);
            findViewById(R.id.newGamePyramid3CardButton).setOnClickListener(null);
            findViewById(R.id.newGamePyramid2CardsButton).setOnClickListener(null);
            findViewById(R.id.newGameCanfield1CardButton).setOnClickListener(null);
            findViewById(R.id.newGameCanfield3CardsButton).setOnClickListener(null);
            findViewById(R.id.newGameTriPeaksCardsButton).setOnClickListener(null);
            findViewById(R.id.newGameKings1CardsButton).setOnClickListener(null);
            findViewById(R.id.newGameKings3CardsButton).setOnClickListener(null);
            findViewById(R.id.newGameGapsBeforeButton).setOnClickListener(null);
            findViewById(R.id.newGameGapsButton).setOnClickListener(null);

            // Hiding last ensures the visibility guard above blocks a second teardown.
            this.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        BattleMenuPresenter presenter = listener.get();
        // Taps are ignored while the presenter is busy or gone, so rapid double taps cannot start
        // two rounds.
        if ((presenter != null) && presenter.isIdle()) {
            final int id = view.getId();
            int gameIdx;
            // These indexes are passed as they are to checkGameRound, so they must stay in step
            // with what it expects.
            if (id == R.id.newGameClassic1CardButton) {
                gameIdx = 0;
            } else if (id == R.id.newGameClassic3CardsButton) {
                gameIdx = 1;
            } else if (id == R.id.newGameSpider1SuitButton) {
                gameIdx = 2;
            } else if (id == R.id.newGameSpider2SuitsButton) {
                gameIdx = 3;
            } else if (id == R.id.newGameSpider4SuitsButton) {
                gameIdx = 4;
            } else if (id == R.id.newGameFreeCell4CellsButton) {
                gameIdx = 5;
            } else if (id == R.id.newGameFreeCell3CellsButton) {
                gameIdx = 6;
            } else if (id == R.id.newGameFreeCell2CellsButton) {
                gameIdx = 7;
            } else if (id == R.id.newGamePyramid3CardButton) {
                gameIdx = 8;
            } else if (id == R.id.newGamePyramid2CardsButton) {
                gameIdx = 9;
            } else if (id == R.id.newGameCanfield1CardButton) {
                gameIdx = 10;
            } else if (id == R.id.newGameCanfield3CardsButton) {
                gameIdx = 11;
            } else if (id == R.id.newGameTriPeaksCardsButton) {
                gameIdx = 12;
            } else if (id == R.id.newGameKings1CardsButton) {
                    // Kings starts at 14, so no button on this panel produces index 13.
                    gameIdx = 14;
            } else if (id == R.id.newGameKings3CardsButton) {
                gameIdx = 15;
            } else if (id == R.id.newGameGapsButton) {
                gameIdx = 16;
            } else if (id == R.id.newGameGapsBeforeButton) {
                gameIdx = 17;
            } else {
                // Any unlisted view, not only the random button, ends up here.
                gameIdx = -1;
            }
            // checkGameRound receives the index unchanged, with -1 meaning no specific game.
            presenter.checkGameRound(gameIdx);
        }
    }
}
