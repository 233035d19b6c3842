/*
 * Implements FreeCell on the shared solitaire context: eight face-up columns, up to four
 * single-card free cells, and the foundations, with no drawing or waste play. Moves out of a free
 * cell find the cell by object identity, then update the cell, the target, the move count and, for
 * foundations, the score. Stack moves are capped by the free cells and empty columns counted in
 * countFreeSlots. Hints and the auto-finish test reuse the same placement checks, and the free
 * cells are saved and serialised as card ids.
 */
package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FreeCellGameContext extends SolitaireGameContext {

	/**
	 * The serial version ID for this class.
	 */
	private static final long serialVersionUID = 8460679210932948559L;

	/**
	 * Free cell slots, null when empty; moves into a cell accept only the first getNumFreeCells
	 * slots. They are transient and written as card ids by writeObject.
	 */
	protected transient Card freeCell0;
	protected transient Card freeCell1;
	protected transient Card freeCell2;
	protected transient Card freeCell3;

	
	public FreeCellGameContext(SolitaireGameRules gameRules, int gameVariantId) {
		super(gameRules, gameVariantId);
	}

	
	@Override
	protected final CardColumn createColumn(int columnIndex) {
		// Columns 0 to 3 get seven face-up cards and columns 4 to 7 get six, so the eight columns
		// take 4 x 7 + 4 x 6 = 52 cards.
		return new CardColumn((columnIndex < 4)? 7 : 6, (byte) 0);
	}
	
	
	/**
	 * Moves a free-cell card to its suit's foundation and scores 200. If the card is in no cell or
	 * does not fit, it returns false and changes nothing.
	 */
	public final boolean moveFreeCellToFoundation(Card cardToMove) {
		int fcellIndex = findFreeCellIndex(cardToMove);
		
		if ((fcellIndex != -1) && (canPlaceOnFoundation(cardToMove))) {
			getFoundation(cardToMove.getSuit()).addLast(cardToMove);
			
			setFreeCell(fcellIndex, null);
			
			registerMove();
			addScore(200);
			
			return true;
		} else {
            return false;
        }
	}
	
	
	/**
	 * Same lookup as the foundation move, but a free-cell-to-column move adds no score.
	 */
	public final boolean moveFreeCellToColumn(Card cardToMove, int targetColumn) {
		int fcellIndex = findFreeCellIndex(cardToMove);

		if ((fcellIndex != -1) && (canPlaceOnColumn(cardToMove, targetColumn))) {
			CardColumn destinationColumn = columns.get(targetColumn);
			
			setFreeCell(fcellIndex, null);
			destinationColumn.addCard(cardToMove);
			
			registerMove();
			return true;
		} else {
            return false;
        }
	}

	
	@Override
	public final boolean canMoveStackToColumn(List<Card> movedCards, int targetColumn) {
		// A stack of n cards can be moved one card at a time through n - 1 free slots. The target
		// column is left out of the count: with two empty cells and one other empty column, up to
		// 4 cards may move.
		if (super.canMoveStackToColumn(movedCards, targetColumn)) {
			return movedCards.size() <= countFreeSlots(targetColumn) + 1;
		} else {
            return false;
        }
	}
	
	
	/**
	 * Matching is by reference, so an equal but distinct Card object is reported as not in any
	 * cell (-1).
	 */
	private int findFreeCellIndex(Card cardToMove) {
		if (cardToMove == null) {
			return -1;
		}
		
		if (cardToMove == freeCell0) {
            return 0;
        }
		else if (cardToMove == freeCell1) {
            return 1;
        }
		else if (cardToMove == freeCell2) {
            return 2;
        }
		else if (cardToMove == freeCell3) {
            return 3;
        }
		else {
            return -1;
        }
	}

	
	public final boolean isMovableSequence(Card firstMovedCard, int originalColumn, int firstMovedIndex) {
		// Se e' l'unica carta, e' trasportabile
		CardColumn column = columns.get(originalColumn);
		if (column.getVisibleCards().size() == firstMovedIndex + 1)
			return true;
		
		// Checks that the visible cards from firstMovedIndex to the top alternate colour and fall
		// by one rank, whatever the rules' colour setting, and then that their count fits within
		// free slots + 1. Every empty column counts here, since no target is excluded. Example:
		// five visible cards with firstMovedIndex 2 move three cards, so at least two free slots
		// are needed.
		int firstMovedSuit = firstMovedCard.getSuit();
		int lastRank = firstMovedCard.getRank();

		int totalMovedCards = column.getVisibleCards().size();
		int freeSlots = countFreeSlots(-1);

		if (totalMovedCards > firstMovedIndex) {
			for (int i = firstMovedIndex + 1; i < totalMovedCards; ++i) {
				Card currCard = column.getVisibleCards().get(i);
				
				if (Color.isDifferentColor(firstMovedSuit, currCard.getSuit())) {
					if (currCard.getRank() == (lastRank - 1)) {
						lastRank = currCard.getRank();
						firstMovedSuit = currCard.getSuit();
					}
					else {
                        return false;
                    }
				} else {
                    return false;
                }
			}
		} else {
            // A start index past the top card leaves no sequence to move.
            return false;
        }
		
		// Determina se è possibile muovere la sottosequenza (totalMovedCards - firstMovedIndex) 
		// tenendo conto dei posti liberi
		int wantedSlots = totalMovedCards - firstMovedIndex;
		
		return wantedSlots <= freeSlots + 1;
	}
	
	
	/**
	 * Counts empty free cells, then empty columns other than destinationColumn; passing -1 counts
	 * every empty column. Cell 0 counts whenever it is empty, while cells 1 to 3 count only within
	 * getNumFreeCells: with two free cells, only cells 0 and 1 are checked.
	 */
	private int countFreeSlots(int destinationColumn) {
		int freeSlots = 0;
		
		if (freeCell0 == null) {
            ++freeSlots;
        }
		if (freeCell1 == null && getGameRules().getNumFreeCells() > 1) {
            ++freeSlots;
        }
		if (freeCell2 == null && getGameRules().getNumFreeCells() > 2) {
            ++freeSlots;
        }
		if (freeCell3 == null && getGameRules().getNumFreeCells() > 3) {
            ++freeSlots;
        }
		
		for (int i = 0; i < columns.size(); ++i) {
			if (i != destinationColumn && columns.get(i).isEmptyColumn()) {
                ++freeSlots;
            }
		}
		
		return freeSlots;
	}
	
	
	public final boolean moveColumnTopToFreeCell(Card cardToMove, int targetFreeCell, int originalColumn) {
        // Cells beyond the configured count are rejected before the cell itself is read.
        if (targetFreeCell >= getGameRules().getNumFreeCells()) {
            return false;
        } else if ((getFreeCell(targetFreeCell) == null) &&
                (getColumns().get(originalColumn).getTopCard() == cardToMove)) {
            setFreeCell(targetFreeCell, cardToMove);

            // Passing false skips revealing; FreeCell columns are created with no hidden cards
            // anyway. The move adds no score.
            getColumns().get(originalColumn).removeCards(Collections.singletonList(cardToMove), false);		
            registerMove();

            return true;
        } else {
            return false;
        }
	}
	
	
	@Override
	public final boolean canDraw() {
		return false;
	}
	

	@Override
	public final boolean isAutoFinishable() {
        // Builds a fresh snapshot of this game, with duration -1 and not finished, and returns
        // whatever the AutoFinisher's finish() reports for it.
        AutoFinisher autoFinisher = new AutoFinisher(new FreeCellSavedContext(this, -1L, false));
		
		return autoFinisher.finish();
	}
	
	
	@Override
	public final List<Hint> getHints() {
		List<Hint> hints = new ArrayList<>(10);

		//
		// 1. Free cells
		//
		if (canMoveCard(freeCell0, -1, -1, true)) {
            hints.add(Hint.forDestination(freeCell0, 0));
        }
		if (canMoveCard(freeCell1, -1, -1, true)) {
            hints.add(Hint.forDestination(freeCell1, 1));
        }
		if (canMoveCard(freeCell2, -1, -1, true)) {
            hints.add(Hint.forDestination(freeCell2, 2));
        }
		if (canMoveCard(freeCell3, -1, -1, true)) {
            hints.add(Hint.forDestination(freeCell3, 3));
        }
		
		//
		// 2. Columns
		//
		int columnIndex = 0;
		for (CardColumn column : columns) {
			// For each column, takes the bottom card of the run ending at the top card. Only a
			// lone top card may also go to a foundation, and the loop stops at the first column
			// that yields a hint.
			int movableSequenceIndex = column.findRunStart(getGameRules().isAlternateColumnColors());
			if (movableSequenceIndex != -1) {
				Card movableSequenceTop = column.getVisibleCards().get(movableSequenceIndex);
				
				boolean onlyFirstCard = (movableSequenceIndex == (column.getVisibleCards().size() - 1));
				
				if (canMoveCard(movableSequenceTop, movableSequenceIndex, columnIndex, onlyFirstCard)) {
                    hints.add(Hint.forPosition(movableSequenceTop, columnIndex, movableSequenceIndex));
                    break;
                }
			}
			
			++columnIndex;
		}
		
		// Asking for hints costs 100 points and counts as one advice, but only when at least one
		// hint was found.
		if (!hints.isEmpty()) {
			this.addScore(-100);
			this.incrementAdvices();
		}
		
		return hints;
	}
	
	
	private boolean canMoveCard(Card movable, int movableSequenceIndex, int columnIndex, boolean onlyFirstCard) {
		if (movable == null) {
			return false;
		}
		
		if (columnIndex != -1 && !isMovableSequence(movable, columnIndex, movableSequenceIndex)) {
			return false;
		}
		
		if (onlyFirstCard && this.canPlaceOnFoundation(movable)) {
			return true; // -> foundation
		} else {
			// Tries all eight columns except the source; a foundation is tried first only for a
			// single card.
			for (int i = 0; i < 8; ++i) {
				if (i != columnIndex && this.canPlaceOnColumn(movable, i)) {
                    return true; // spostamento in colonna
                }
			}

            return false;
		}
	}
	
	
	public final Card getFreeCell(int slotNumber) {
		// Any slot outside 0 to 3 reads as empty.
		switch(slotNumber) {
			case 0: return freeCell0;
			case 1: return freeCell1;
			case 2: return freeCell2;
			case 3: return freeCell3;
			
			default:
				return null;
		}
	}
	
	
	private void setFreeCell(int slotNumber, Card card) {
		// Writes to slots outside 0 to 3 are ignored.
		switch(slotNumber) {
			case 0: freeCell0 = card; break;
			case 1: freeCell1 = card; break;
			case 2: freeCell2 = card; break;
			case 3: freeCell3 = card; break;
			
			default:
				break;
		}
	}
	
	@Override
	protected final int computeTimeBonus() {
		// Base 12500, plus 2500 for each free cell below four, minus 300 per retry and 20 per
		// whole second played, never below zero. Example: four cells, one retry and 95.4 s give
		// 12500 - 300 - 1900 = 10300.
		return Math.max(0, (4 - this.getGameRules().getNumFreeCells()) * 2500 + 12500 - 
				getNumRetries() * 300 - (int) (getGameDuration() / 1000L) * 20);
	}
	
	
	@Override
	public final void restoreSavedContext(SolitaireSavedContext savedContext) {
		super.restoreSavedContext(savedContext);
		
		// The saved context must be a FreeCellSavedContext, otherwise the cast throws
		// ClassCastException; the cells take the saved Card references directly.
		FreeCellSavedContext freeCellSavedContext = (FreeCellSavedContext) savedContext;
		this.freeCell0 = freeCellSavedContext.freeCell0;
		this.freeCell1 = freeCellSavedContext.freeCell1;
		this.freeCell2 = freeCellSavedContext.freeCell2;
		this.freeCell3 = freeCellSavedContext.freeCell3;
	}
	
	
	//
	// SERIALIZATION METHODS
	// ---------------------
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The four ids are written in slot order after the default fields, and readObject reads
		// them back in that same order.
		out.defaultWriteObject();
		out.writeObject(CardConverter.toCardId(freeCell0));
		out.writeObject(CardConverter.toCardId(freeCell1));
		out.writeObject(CardConverter.toCardId(freeCell2));
		out.writeObject(CardConverter.toCardId(freeCell3));
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		freeCell0 = CardConverter.toCard((Integer) in.readObject());
		freeCell1 = CardConverter.toCard((Integer) in.readObject());
		freeCell2 = CardConverter.toCard((Integer) in.readObject());
		freeCell3 = CardConverter.toCard((Integer) in.readObject());
	}

	
	@Override
	protected final int getFoundationScore(int foundationSuit) {
		// Each foundation card scores a flat 200, whatever its rank.
		return 200;
	}
	
	@Override
	public final boolean moveWasteToFoundation(Card card) {
		// canDraw is false for FreeCell, so both waste moves are always refused.
		return false;
	}
	
	@Override
	public final boolean moveWasteToColumn(Card card, int destinationColumn) {
		return false;
	}

	
	@Override
	protected final boolean requiresKingOnEmpty() {
		return false;
	}
	
	@Override
	protected final int getNumColumns() {
		return 8;
	}
	
	@Override
	protected final int getFourStarScore() {
		return 21200;
	}
	
	@Override
	protected final int getThreeStarScore() {
		return 19500;
	}
	
	@Override
	protected final int getTwoStarScore() {
		return 15000;
	}
	
	@Override
	protected final int getUndoPenalty() {
		return -100;
	}
	
	@Override
	protected final int getOneStarScore() {
		return 10000;
	}

}
