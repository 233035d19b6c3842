/*
 * Holds the state and rules of a Gaps layout: four rows of 13 slots storing card codes, with -1
 * marking an empty slot (a gap). dealCardPack fills the rows. A move goes through checkMove and
 * then moveCard, which updates the rows and scores runs. shuffle redeals every card outside each
 * row's leading run and spends one of a limited number of shuffles. getMoveTargets reads a gap's
 * neighbours to list the cards that may fill it, and getHints builds on it. isWon needs every row
 * to be a same-suit run from 2 to King starting at column 0.
 */
package com.valtavik.solitaire.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GapsGameContext extends SolitaireGameContext {
    private static final long serialVersionUID = -2933303705516500901L;
    /**
     * Scoring constants are static and non-final, so they are shared by every instance.
     */
    private static int movePoints = 50;
    private static int foundationStartBonus = 250;
    private static int shuffleScore = 3000;
    private static int fullLineBonus = 1500;

    /**
     * Each row holds 13 card codes, and -1 means a gap; rows are reached by index 0–3 through
     * getLine.
     */
    protected int[] line1;
    protected int[] line2;
    protected int[] line3;
    protected int[] line4;
    /**
     * Starts at the rules' maximum, drops by one on each shuffle, and each remaining shuffle adds
     * to the time bonus.
     */
    protected int remainingShuffle;

    public GapsGameContext(SolitaireGameRules rules, int id) {
        super(rules, id);
        remainingShuffle = rules.getGapsMaxShuffle();
    }

    public final int getShuffleCount() {
        return remainingShuffle;
    }

    @Override
    public final void dealCardPack(SolitaireCardPackage pack) {
        Card current;
        int i, j;

        // New arrays mean that a redeal throws away the previous layout.
        line1 = new int[13];
        line2 = new int[13];
        line3 = new int[13];
        line4 = new int[13];

        i = 0;
        if (getGameRules().isGapsAutoPlaceTwos()) {
            int suit;
            // metto i 2 all'inizio delle righe, togliendoli dal mazzo
            int[] suits = Color.getColorOrder();
            // The suit value is used as a row index, so each 2 opens the row numbered by its suit,
            // and getLine returns null for any value outside 0–3.
            for (i = 0; i < 4; i++) {
                suit = suits[i];
                int[] line = getLine(suit);
                current = SolitaireCardPackage.getCard(2, suit);
                pack.getDeck().remove(current);// lo tolgo dal mazzo
                line[0] = current.getCode();// lo metto in colonna 0
            }
            // With the 2s already placed, dealing fills columns 1–12 only; otherwise it starts at
            // column 0.
            i = 1;// partiro' da 1 sulle righe, per via dei 2
        }

        for (j = 0; j < 4; j++) {
            int[] line = getLine(j);
            for (int k = i; k < 13; k++) {
                // Cards are taken from the front of the deck, which must hold 4 × (13 − i) cards
                // or remove(0) fails.
                current = pack.getDeck().remove(0);
                if (current.getFigure().getValue() == 1) {// gli assi diventano buchi
                    line[k] = -1;
                } else {
                    line[k] = current.getCode();
                }
            }
        }
    }

    private boolean isGapsType() {
        // Game type 17 turns on the extra rules in checkMove and getMoveTargets: any card may fill
        // column 0, and a card may be placed just before its higher neighbour.
        return getGameRules().getGameType() == 17;
    }

    private int[] getLine(int i) {
        switch (i) {
            case 0:
                return line1;

            case 1:
                return line2;

            case 2:
                return line3;

            case 3:
                return line4;

            default:
                return null;
        }
    }

    public final Card cardAt(int line, int idx) {
        int[] l = getLine(line);
        if (l != null && l.length > idx && l[idx] != -1) {
            return SolitaireCardPackage.getCardById(l[idx]);
        } else {
            return null;
        }
    }

    private boolean isSequenceAt(int[] coo) {
        return isSequenceBuilt(coo[0], coo[1]);
    }

    /**
     * True when slots 0..idx hold 2, 3, …, idx+2 of one suit; for example 2♠ 3♠ 4♠ with idx 2 is
     * true, while 2♠ 3♠ 4♥ is false. An idx of 11 means a full run from 2 to King.
     */
    public final boolean isSequenceBuilt(int line, int idx) {
        // Column 12 can never be part of a run, because the value it would need (14) is beyond
        // King.
        if (idx >= 13) {
            return false;
        }
        int x = -1;
        Card current;
        int[] l = getLine(line);
        for (int i = 0; i <= idx; i++) {
            if (l[i] == -1) {
                return false;
            } else {
                current = SolitaireCardPackage.getCardById(l[i]);
            }

            // The first card, which must be a 2, fixes the suit that the rest of the run must
            // match.
            if (x == -1) {
                x = current.getSuit();
            }

            if (current.getFigure().getValue() != i + 2 || current.getSuit() != x) {
                return false;
            }
        }

        return true;
    }

    public final boolean updateVisibleWaste() {
        return remainingShuffle > 0;
    }

    public final void shuffle() {
        int idx[] = new int[4];
        int[] line;
        int x;
        int i, j;
        Card current;
        // Same scan as isSequenceBuilt; j ends at the first slot that breaks the leading run.
        for (i = 0; i < 4; i++) {
            line = getLine(i);
            x = -1;
            for (j = 0; j < 13; j++) {
                if (line[j] != -1) {
                    current = SolitaireCardPackage.getCardById(line[j]);
                } else {
                    break;
                }

                if (x == -1) {
                    x = current.getSuit();
                }
                if (current.getFigure().getValue() != j + 2 || current.getSuit() != x) {
                    break;
                }
            }

            // For example, a row 2♥ 3♥ 5♠ … gives idx 2, so the first two slots stay fixed.
            idx[i] = j;
        }

        // ho trovato gli indici per ogni riga in modo che le successioni
        // esistenti rimangano fisse
        List<Integer> rest;
        // The ace codes go back into the pool so that the gaps land in random places after the
        // redeal.
        rest = new ArrayList<Integer>(52);
        rest.add(SolitaireCardPackage.DIAMONDS_ACE.getCode());
        rest.add(SolitaireCardPackage.HEARTS_ACE.getCode());
        rest.add(SolitaireCardPackage.CLUBS_ACE.getCode());
        rest.add(SolitaireCardPackage.SPADES_ACE.getCode());

        int k;
        // The scan stops at a gap, so every gap lies at or after idx; with the four gaps that
        // dealing leaves, the pool size equals the number of slots to refill.
        for (i = 0; i < 4; i++) {
            k = idx[i];
            line = getLine(i);
            for (; k < 13; k++) {
                if (line[k] != -1)// non aggiungo i buchi
                {
                    rest.add(line[k]);
                }
            }
        }

        // a questo punto ho messo in lista tutte le carte rimaste (e libere) e
        // le mischio
        Collections.shuffle(rest);

        // Refill in row order; any ace drawn becomes a gap again.
        for (i = 0; i < 4; i++) {
            k = idx[i];
            line = getLine(i);
            for (; k < 13; k++) {
                j = rest.remove(0);
                current = SolitaireCardPackage.getCardById(j);
                if (current.getFigure().getValue() == 1) {
                    line[k] = -1;
                } else {
                    line[k] = j;
                }
            }
        }

        remainingShuffle--;
        registerMove();
    }

    public final boolean moveCard(Card card, int line, int idx) {
        // Validating first means an illegal move leaves the board and score untouched.
        if (checkMove(card, line, idx) != 0) {
            return false;
        }

        int[] loc = locateCard(card);
        if (loc == null) {
            return false;
        }

        int[] mo = getLine(line);
        int[] or = getLine(loc[0]);

        int code = or[loc[1]];
        // The source slot becomes a gap, so the number of gaps stays the same.
        or[loc[1]] = -1;// tolgo la carta dall'origine
        mo[idx] = code;// la inserisco nella nuova posizione
        registerMove();

        // Points come only when the placed card extends a run from column 0; for example, placing
        // a 5 gives 50 + 5 × 10 = 100.
        if (isSequenceBuilt(line, idx)) {
            int additional = movePoints + (card.getFigure().getValue() * 10);

            if (isSequenceBuilt(line, 11)) {
                additional += fullLineBonus;
            }

            // Placing a 2 earns the foundation bonus once all four rows start with a 2.
            if (card.getFigure().getValue() == 2) {
                boolean complete = true;
                for (int i = 0; i < 4; i++) {
                    Card c = cardAt(i, 0);
                    if (c == null || c.getFigure().getValue() != 2) {
                        complete = false;
                    }
                }

                if (complete) {
                    additional += foundationStartBonus;
                }
            }
            addScore(additional);
        }
        return true;
    }

    public final List<Card> getMoveTargets(int line, int idx) {
        List<Card> ls = new ArrayList<Card>(3);
        // Out-of-range coordinates give an empty list.
        if (line < 0 || line > 3 || idx < 0 || idx >= 13) {
            return ls;
        }

        boolean gap = false;
        if (getGameRules().getGameType() == 17) {
            gap = true;
        }

        Card go = null;
        // In column 0 the candidates are the 2s not already in column 0, because isSequenceAt is
        // true only for a 2 at column 0.
        if (idx == 0) {
            int[] v = Color.getColorOrder();
            for (int i = 0; i < 4; i++) {
                go = SolitaireCardPackage.getCard(2, v[i]);
                if (!isSequenceAt(locateCard(go))) ls.add(go);
            }

            if (!gap) {
                return ls;
            }
        } else {
            // The left neighbour allows the next higher card of its suit (7♣ allows 8♣); a King or
            // a gap allows nothing.
            int code = getLine(line)[idx - 1];
            if (code != -1) {
                go = SolitaireCardPackage.getCardById(code);
            } else {
                go = null;
            }

            if (go != null) {
                if (go.getFigure().getValue() != 13) {
                    ls.add(SolitaireCardPackage.getCard(go.getFigure().getValue() + 1, go.getSuit()));
                }
            }
        }

        // In the extended rules, the right neighbour allows the next lower card of its suit,
        // unless that neighbour is a 2.
        if (gap && idx < 12) {
            int code = getLine(line)[idx + 1];
            if (code != -1) {
                go = SolitaireCardPackage.getCardById(code);
            } else {
                go = null;
            }

            if (go != null) {
                if (go.getFigure().getValue() != 2) {
                    ls.add(SolitaireCardPackage.getCard(go.getFigure().getValue() - 1, go.getSuit()));
                }
            }
        }

        return ls;
    }

    /**
     * Linear search that returns {row, column} of the code, or null if it is absent.
     */
    private int[] locateCard(Card card) {
        if (card == null) {
            return null;
        }
        int code = card.getCode();
        int[] l;
        for (int i = 0; i < 4; i++) {
            l = getLine(i);
            for (int j = 0; j < 13; j++) {
                if (l[j] == code) {
                    return new int[]{i, j};
                }
            }
        }

        return null;
    }

    // 0 se la mossa e' consentita, altrimenti un codice d'errore negativo
    public final int checkMove(Card card, int line, int idx) {
        // Returns 0 when legal; -5099 means the card or row was not found, -5000 a non-empty
        // target, -5001 an empty source, and the later codes name the rule that failed.
        int[] loc = locateCard(card);
        if (loc == null) {
            return -5099;
        }

        int[] to = getLine(line);
        int[] from = getLine(loc[0]);
        if (to == null || from == null) {
            return -5099;
        }

        if (to[idx] != -1) {
            return -5000;
        }

        int c = from[loc[1]];
        if (c == -1) {
            return -5001;
        }

        Card moved = SolitaireCardPackage.getCardById(c);
        boolean generic = isGapsType();

        // Any 2 may fill column 0.
        if (idx == 0) {
            if (moved.getFigure().getValue() == 2) {
                return 0;
            }

            if (!generic) {
                return -5004;
            }
        } else {
            c = to[idx - 1];
            Card other;
            if (c != -1) {
                other = SolitaireCardPackage.getCardById(c);
            } else {
                other = null;
            }

            // Without the extended rules, a slot after a King is reported as its own error.
            if (!generic && other != null && other.getFigure().getValue() == 13) {
                return -5005;
            }

            // Legal when the left neighbour has the same suit and is one lower, for example 6♦
            // then 7♦.
            if (other != null && other.getSuit() == moved.getSuit()) {
                if (other.getFigure().getValue() == moved.getFigure().getValue() - 1) {
                    return 0;
                }
            }
        }

        // Extended rules: nothing may go before a 2, but a card one lower and of the same suit as
        // the right neighbour may.
        if (generic && idx < 12) {
            c = to[idx + 1];
            Card other;
            if (c != -1) {
                other = SolitaireCardPackage.getCardById(c);
            } else {
                other = null;
            }
            if (other != null && other.getFigure().getValue() == 2) {
                return -5007;
            }

            if (other != null && other.getSuit() == card.getSuit()) {
                if (other.getFigure().getValue() == card.getFigure().getValue() + 1) {
                    return 0;
                }
            }
        }

        return -5002;
    }

    @Override
    public final List<Hint> getHints() {
        List<Hint> hints = new ArrayList<Hint>(10);
        int[] line;
        int[] pos;
        for (int i = 0; i < 4; i++) {
            line = getLine(i);
            for (int j = 0; j < 13; j++) {
                // Only gaps produce targets; each target becomes a hint at the card's current
                // position.
                if (line[j] == -1) {
                    List<Card> ls = getMoveTargets(i, j);
                    for (Card c : ls) {
                        pos = locateCard(c);
                        addHintIfNew(hints, Hint.forPositionAlt(c, pos[0], pos[1]));
                    }
                }
            }
        }

        return hints;
    }

    /**
     * Duplicates are compared by card reference, so the first hint for a card is the one kept.
     */
    private static void addHintIfNew(List<Hint> hints, Hint h) {
        for (Hint o : hints) {
            if (o.card == h.card) {
                return;
            }
        }
        hints.add(h);
    }

    @Override
    protected final int computeTimeBonus() {
        int am = 130;
        int time = 210;
        // Seconds left of 210; for example, after 60 s with 2 shuffles, 80 moves, 1 retry and no
        // undos: 150 × 130 + 6000 − (100 + 1600) = 23800, and the result never goes below 0.
        int secs = (int) Math.max(0, time - getGameDuration() / 1000);
        int time_bonus = secs * am;
        time_bonus += shuffleScore * remainingShuffle;

        int penalty = 100 * getNumRetries();
        penalty += 20 * getNumMoves();
        penalty += 300 * getNumUndos();

        time_bonus -= penalty;
        System.out.println(">>> TIME BONUS : " + time_bonus);
        return Math.max(0, time_bonus);
    }

    @Override
    public final void restoreSavedContext(SolitaireSavedContext context) {
        // The cast needs a GapsSavedContext, otherwise it throws ClassCastException.
        super.restoreSavedContext(context);
        GapsSavedContext gap = (GapsSavedContext) context;

        // The rows are copied, so later play does not change the saved snapshot.
        line1 = new int[13];
        System.arraycopy(gap.line1, 0, line1, 0, gap.line1.length);
        line2 = new int[13];
        System.arraycopy(gap.line2, 0, line2, 0, gap.line2.length);
        line3 = new int[13];
        System.arraycopy(gap.line3, 0, line3, 0, gap.line3.length);
        line4 = new int[13];
        System.arraycopy(gap.line4, 0, line4, 0, gap.line4.length);
        remainingShuffle = gap.remainingShuffle;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
    }

    @Override
    public final boolean canDraw() {
        return false;
    }

    @Override
    public final boolean isWon() {
        // Column 11 is the King; column 12 plays no part in winning.
        for (int i = 0; i < 4; i++) {
            if (!isSequenceBuilt(i, 11)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected final int getFourStarScore() {
        // Star thresholds are compared against the final score by the base class.
        return 25000;
    }

    @Override
    protected final int getThreeStarScore() {
        return 22500;
    }

    @Override
    protected final int getTwoStarScore() {
        return 16000;
    }

    @Override
    protected final int getUndoPenalty() {
        return -150;
    }

    @Override
    protected final int getOneStarScore() {
        return 8000;
    }
}
