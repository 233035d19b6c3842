package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Game context with a second set of four suit foundations on top of the base ones, so every suit
 * has two foundations and is won only when all eight hold 13 cards.
 */
public class KingSolitaireGameContext extends SolitaireGameContext {

    private static final long serialVersionUID = -3090493032816241660L;

    /**
     * Transient because writeObject and readObject store these lists as card id arrays after the
     * default fields.
     */
    protected transient LinkedList<Card> spadeFoundation;
    protected transient LinkedList<Card> heartFoundation;
    protected transient LinkedList<Card> clubFoundation;
    protected transient LinkedList<Card> diamondFoundation;

    public KingSolitaireGameContext(SolitaireGameRules rules, int seed) {
        super(rules, seed);
    }

    @Override
    protected final CardColumn createColumn(int pIndex) {
        // Every column is a KingSolitaireCardColumn whatever the index; the casts throughout this
        // class rely on that.
        return new KingSolitaireCardColumn();
    }
    
    private KingSolitaireCardColumn getKingColumn(int pIndex)
    {
    	// An index outside the column list gives null, not an exception.
    	if (columns.size() <= pIndex || pIndex < 0)
    	{
    		return null;
    	}
    	else
    	{
    		return (KingSolitaireCardColumn) columns.get(pIndex);
    	}
    }

    @Override
    protected final void initialize() {
        // The base state is set up first, then the four extra foundations start empty.
        super.initialize();
        spadeFoundation = new LinkedList<Card>();
        heartFoundation = new LinkedList<Card>();
        clubFoundation = new LinkedList<Card>();
        diamondFoundation = new LinkedList<Card>();
    }

    @Override
    protected final int getFoundationScore(int pFoundationIndex) {
        // Every foundation is worth the same 100.
        return 100;
    }
    
    @Override
    public final boolean canPlaceOnFoundation(Card pCard) {
        if(pCard == null) {
            return false;
        } 
        // getFoundation is the base foundation of the suit and foundationAt the extra one; either
        // one accepting the card is enough.
        return isNextInSequence(getFoundation(pCard.getSuit()), pCard) || isNextInSequence(foundationAt(pCard.getSuit()), pCard);
    }
    
    /**
     * Check if a card can be placed on each foundation
     * 
     * @param pCard
     *            The card we want to place
     * @param pFoundationIndex
     *            The foundation index ( 0 : first foundation, 1 : second
     *            foundation)
     * @return true if we can place the card to the given foundation
     */
    public final boolean canPlaceOnFoundation(Card pCard, int pFoundationIndex) {
        if(pCard == null) {
            return false;
        } 
        // Any index other than 0 selects the extra foundation.
        if (pFoundationIndex == 0)
        {
        	return isNextInSequence(getFoundation(pCard.getSuit()), pCard);
        }
        else
        {
        	return isNextInSequence(foundationAt(pCard.getSuit()), pCard);
        }
    }
    
    @Override
    public final boolean moveColumnToFoundation(Card pCard, int pColumnIndex) {
        if (canPlaceOnFoundation(pCard))
        {
            CardColumn column = columns.get(pColumnIndex);

            // Only the column's top card may move, and it is compared by reference.
            if(column.getTopCard() == pCard)
            {
            	// When both foundations accept the card, the base one wins.
            	if(canPlaceOnFoundation(pCard, 0))
            	{
            		 getFoundation(pCard.getSuit()).addLast(pCard);
            	}
            	else if (canPlaceOnFoundation(pCard, 1))
            	{
            		foundationAt(pCard.getSuit()).addLast(pCard);
            	}
               
                registerMove();
                // The card is already on its foundation, so it counts towards the eight-foundation
                // bonus.
                int addedScore = foundationScore(pCard);
                // A move earns the foundation bonus plus 150 when removeCards returns true, else
                // plus 100.
                if(column.removeCards(Collections.singletonList(pCard), getGameRules().isAutoOpenColumnCard()))
                {
                    addedScore += 150;
                    addScore(addedScore);
                }
                else
                {
                	addedScore += 100;
                    addScore(addedScore);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Move a card from a column to the foundation
     * 
     * @param pCard
     *            The card selected 
     * @param pColumnIndex
     *            The source column index
     * @param pFoundationIndex
     *            The target foundation index
     * @return True if the operation can be performed
     */
    public final boolean moveCardToColumn(Card pCard, int pColumnIndex, int pFoundationIndex) {
        if (canPlaceOnFoundation(pCard, pFoundationIndex))
        {
            CardColumn column = columns.get(pColumnIndex);

            if(column.getTopCard() == pCard)
            {
            	// 0 targets the base foundation; any other index targets the extra one.
            	if(pFoundationIndex == 0)
            	{
            		 getFoundation(pCard.getSuit()).addLast(pCard);
            	}
            	else
            	{
            		foundationAt(pCard.getSuit()).addLast(pCard);
            	}
               
                registerMove();
                int addedScore = foundationScore(pCard);
                if(column.removeCards(Collections.singletonList(pCard), getGameRules().isAutoOpenColumnCard()))
                {
                    addedScore += 150;
                    addScore(addedScore);
                }
                else
                {
                	addedScore += 100;
                    addScore(addedScore);
                }
                return true;
            }
        }
        return false;
    }
    
    // Bonus only when all eight foundations have reached the value of the card
    private int foundationScore(Card  pCard)
    {
    	   int foundVal = pCard.getFigure().getValue();

           int nbrOfFull = 0;
           
           // Each base foundation is paired with the extra foundation of the same suit: 3 with
           // spades, 2 with hearts, 1 with diamonds and 0 with clubs.
           ArrayList<LinkedList<Card>> fullFoundation = new ArrayList<LinkedList<Card>>(8);
           fullFoundation.add(foundationSuit3);
           fullFoundation.add(spadeFoundation);
           fullFoundation.add(foundationSuit2);
           fullFoundation.add(heartFoundation);
           fullFoundation.add(foundationSuit1);
           fullFoundation.add(diamondFoundation);
           fullFoundation.add(foundationSuit0);
           fullFoundation.add(clubFoundation);
           
           for(LinkedList<Card> iter : fullFoundation)
           {
        	   // The scan stops at the first empty foundation or the first whose top is below the
        	   // card's value.
        	   if(!iter.isEmpty() && iter.getLast().getFigure().getValue() >= foundVal)
        	   {
        		   nbrOfFull++;
        	   }
        	   else
        	   {
        		   break;
        	   }
           }
           
           // For example, a card of value 5 with all eight tops at value 5 or more gives 500;
           // seven qualifying foundations give 0.
           if (nbrOfFull == 8)
           {
        	   return foundVal * 100;
           }
           else
           {
        	   return 0;
           }
    }

    @Override
    public final boolean moveWasteToFoundation(Card pCard) {
        if(isWasteTop(pCard) && canPlaceOnFoundation(pCard))
        {
        	// The base foundation is preferred when both accept the card.
        	if(canPlaceOnFoundation(pCard, 0))
        	{
        		 getFoundation(pCard.getSuit()).addLast(pCard);
        	}
        	else if (canPlaceOnFoundation(pCard, 1))
        	{
        		foundationAt(pCard.getSuit()).addLast(pCard);
        	}
           

          
            // The waste top is its last element, so removeLast drops exactly the moved card.
            waste.removeLast();
            visibleWaste.remove(pCard);
            refreshVisibleWaste();
            registerMove();
            // The bonus is computed after the card is placed, plus a flat 100 for any waste move.
            addScore(foundationScore(pCard) + 100);
            return true;
        }
        return false;
    }
    
    /**
     * Move the card from the waste to the foundation at a given index
     * 
     * @param pCard
     *            The card to move
     * @param pFoundationIndex
     *            The foundation index ( 0 : first foundation, 1 : second
     *            foundation)
     * @return True if the operation can be done
     */
    public final boolean moveToPile(Card pCard, int pFoundationIndex) {
        if(isWasteTop(pCard) && canPlaceOnFoundation(pCard, pFoundationIndex))
        {
        	if(pFoundationIndex == 0)
        	{
        		getFoundation(pCard.getSuit()).addLast(pCard);
        	}
        	else
        	{
        		foundationAt(pCard.getSuit()).addLast(pCard);
        	}
           
            waste.removeLast();
            visibleWaste.remove(pCard);
            refreshVisibleWaste();
            registerMove();
            addScore(foundationScore(pCard) + 100);
            return true;
        }
        return false;
    }
    
    /**
     * Get the card on top of a foundation given its index 
     * 
     * @param pFoundationIndex
     * @return The card on top of the foundation, null for an empty pile
     */
    public final Card topCard(int pFoundationIndex)
    {
    	// The index goes through foundationAt, so only the extra foundations are read, and only 0
    	// to 3 map to a pile.
    	LinkedList<Card> pile =  foundationAt(pFoundationIndex);
    	
    	if (pile.isEmpty())
    	{
    		return null;
    	}
    	else
    	{
    		return pile.getLast();
    	}
    }
    
    /**
     * Get the card just under the top of a foundation given its index 
     * 
     * @param pFoundationIndex
     * @return The card just under the top of the foundation, null for a one card or an empty pile
     */
    public final Card secondCard(int pFoundationIndex)
    {
    	LinkedList<Card> pile =  foundationAt(pFoundationIndex);
    	
    	if (pile.size() <= 1)
    	{
    		return null;
    	}
    	else
    	{
    		// The card just below the top is the second-to-last element.
    		return pile.get(pile.size() - 2);
    	}
    }

    /**
     * Check if a card at a given column and card index is face down
     * 
     * @param pColumnIndex
     *            The column index
     * @param pCardIndex
     *            The card index
     * @return True if the card is hidden
     */
    public final boolean isCardHidden(int pColumnIndex, int pCardIndex) {
    	// A column index out of range gives false; otherwise the column's isHidden answer for that
    	// card is returned.
    	if (columns.size() <= pColumnIndex || pColumnIndex < 0)
    	{
    		return false;
    	}
    	else
    	{
    		return getKingColumn(pColumnIndex).isHidden(pCardIndex);
    	}
    }

    /**
     * Check if a run is valid from a given index to the end
     * 
     * @param pCard
     *            The card given by pIndex
     * @param pColumnIndex
     *            The column index
     * @param pIndex
     *            The index from which we want to check
     * @return True if the run is valid
     */
    public final boolean isValidRun(Card pCard, int pColumnIndex, int pIndex) {
    	
    	// pColumnIndex must be in range, since getKingColumn returns null otherwise. pCard is
    	// taken as the card at pIndex and starts the chain.
    	KingSolitaireCardColumn column = getKingColumn(pColumnIndex);
    	
    	// A card that is last among the visible cards forms a run on its own.
    	if (column.getVisibleCards().size() == pIndex + 1)
        {
            return true;
        }
        
        int lastSuit = pCard.getSuit();
        int lastRank = pCard.getRank();
        
        //Do not accept armed stack in the middle of the column
        if (column.getVisibleCards().size() > pIndex)
        {
        	// Every later card must be shown, of the other color and exactly one rank lower. For
        	// example, a red 7 followed by a black 6 and a red 5 is valid.
        	for (int i = pIndex + 1; i < column.getVisibleCards().size(); i++)
            {
            	if(column.isHidden(i))
            	{
            		return false;
            	}
            	else
            	{
            		Card card = 	column.getVisibleCards().get(i);
            		int suit = card.getSuit();
                	int rank = card.getRank();
                	boolean alternateColors = Color.isBlack(lastSuit) != Color.isBlack(suit);
                	
                	if (alternateColors && rank == lastRank - 1)
                	{
                		lastRank =  card.getRank();
                		lastSuit = card.getSuit();
                	}
                	else
                	{
                		return false;
                	}
            	}
            	
            }
            
            return true;
        }
        else
        {
        	// An index past the visible cards is never a run.
        	return false;
        }
        
        
    }

    /**
     * Maps a suit index to its extra foundation: 0 clubs, 1 diamonds, 2 hearts, 3 spades. Any
     * other value gives null.
     */
    private LinkedList<Card> foundationAt(int pFoundationIndex) {
        LinkedList<Card> result = null;
        switch (pFoundationIndex) {
            case 1:
                result = diamondFoundation;
                break;
            case 3:
                result = spadeFoundation;
                break;
            case 2:
                result = heartFoundation;
                break;
            case 0:
                result = clubFoundation;
                break;
        }
        return result;
    }

    @Override
    protected final CardColumn copyColumn(CardColumn pColumn) {
        return new KingSolitaireCardColumn((KingSolitaireCardColumn) pColumn);
    }

    @Override
    public final boolean isAutoFinishable() {
    	
    	// A finished game never offers an auto finish.
    	if (this.finished == false)
        {
    		 // Any hidden card in a column blocks the auto finish.
    		 for (CardColumn column : columns) {
     			if(((KingSolitaireCardColumn)column).hasHiddenCards())
     			{
     				return false;
     			}
     		}
     		
     		
             // These track, per suit, the highest rank met so far; suits outside 0 to 3 are not
             // checked.
             int lastHeartsWaste = -1, lastSpadesWaste = -1, lastClubsWaste = -1, lastDiamondWaste = -1;
             
             if (!waste.isEmpty())
             {
            	 // The waste is read from its top down. Each suit's ranks must rise strictly, so
            	 // two cards of the same suit and rank also refuse the auto finish.
            	 for (int i = waste.size() - 1; i >= 0; i--) {
                     Card card = waste.get(i);
                     int suit = card.getSuit();
                     int rank = card.getRank();
                     if(suit == 3)
                     {
                     	if(lastSpadesWaste < rank)
                     	{
                     		lastSpadesWaste =  rank;
                     	}
                     	else
                     	{
                     		return false;
                     	}
                     }
                     else if(suit == 1)
                     {
                     	if(lastDiamondWaste < rank)
                     	{
                     		lastDiamondWaste =  rank;
                     	}
                     	else
                     	{
                     		return false;
                     	}
                     }
                     else if(suit == 0)
                     {
                     	if(lastClubsWaste < rank)
                     	{
                     		lastClubsWaste =  rank;
                     	}
                     	else
                     	{
                     		return false;
                     	}
                     }
                     else if(suit == 2)
                     {
                     	if(lastHeartsWaste < rank)
                     	{
                     		lastHeartsWaste =  rank;
                     	}
                     	else
                     	{
                     		return false;
                     	}
                     }
                 }
             }
             
             if (!stock.isEmpty())
             {
            	 // With one open card, the stock is read from its end with the same trackers, so
            	 // its order must continue the waste's.
            	 if(getGameRules().getNumOpenCards() == 1)
                 {
                 	for (int i = stock.size() - 1; i >= 0; i--) {
                         Card card = stock.get(i);
                         int suit = card.getSuit();
                         int rank = card.getRank();
                         if(suit == 3)
                         {
                         	if(lastSpadesWaste < rank)
                         	{
                         		lastSpadesWaste =  rank;
                         	}
                         	else
                         	{
                         		return false;
                         	}
                         }
                         else if(suit == 1)
                         {
                         	if(lastDiamondWaste < rank)
                         	{
                         		lastDiamondWaste =  rank;
                         	}
                         	else
                         	{
                         		return false;
                         	}
                         }
                         else if(suit == 0)
                         {
                         	if(lastClubsWaste < rank)
                         	{
                         		lastClubsWaste =  rank;
                         	}
                         	else
                         	{
                         		return false;
                         	}
                         }
                         else if(suit == 2)
                         {
                         	if(lastHeartsWaste < rank)
                         	{
                         		lastHeartsWaste =  rank;
                         	}
                         	else
                         	{
                         		return false;
                         	}
                         }
                     }
                 }
                 else if (stock.size() > 1)
                 {
                	 // With more than one open card, the stock may hold at most one card.
                	 return false;
                 }
             }
             
             return true;
        }
    	else
    	{
    		return false;
    	}
        
    }

    @Override
    public final List<Hint> getHints() {
		List<Hint> hints = new ArrayList<Hint>(10);

		// Only the waste top is considered for the waste hints.
		Card card = waste.isEmpty() ? null : waste.getLast();

		// We check what we can play
		if (card != null) {
			// a/ if the card can be placed on foundation
			boolean canGo1stFoundation = canPlaceOnFoundation(card, 0);
			boolean canGo2ndFoundation = canPlaceOnFoundation(card, 1);
			if (canGo1stFoundation || canGo2ndFoundation) {
				hints.add(Hint.forCard(card));
			}
			// b/ check if we don't play it on another column
			else {
				// if you can't play it, then search if it can be played on any
				// column
				for (int i = 0; i < columns.size(); i++) {
					if (canPlaceOnColumn(card, i)) {
						hints.add(Hint.forCard(card));
						break;
					}
				}
			}
		}

		int columnIndex = 0;
		for (CardColumn column : columns) {
			KingSolitaireCardColumn kingColumn = (KingSolitaireCardColumn) column;
			Card lastCard = column.getTopCard();

			// c/ check if we can play the last card on the foundation
			if (canPlaceOnFoundation(lastCard)) {
				hints.add(Hint.forColumn(column.getTopCard(), columnIndex));
			}

			// When there is at least 1 card
			if (!column.getVisibleCards().isEmpty()) {
				// d/ check if we can play a sub-set of cards on another column
				int subsetIndex = kingColumn
						.findRunStart(getGameRules().isAlternateColumnColors());

				// findRunStart returns -1 when the column has no run to move.
				if (subsetIndex != -1) {
					Card subsetCard = kingColumn.getVisibleCards().get(
							subsetIndex);

					for (int i = 0; i < columns.size(); i++) {
						// A run is never hinted onto its own column, and one target column is
						// enough.
						if (i != columnIndex && canPlaceOnColumn(subsetCard, i)) {
							hints.add(Hint.forPosition(subsetCard, columnIndex,
									subsetIndex));
							break;
						}
					}
				}
			}
			columnIndex++;
		}

		// Asking for hints costs 100 points and counts as one piece of advice, but only when at
		// least one hint is found.
		if (!hints.isEmpty()) {
			addScore(-100);
			incrementAdvices();
		}

		return hints;
	}

    @Override
    public final boolean isWon() {
        // Beyond the base check, each extra foundation must hold all 13 cards of its suit.
        return super.isWon()
                && spadeFoundation.size() == 13
                && diamondFoundation.size() == 13
                && heartFoundation.size() == 13
                && clubFoundation.size() == 13;
    }

    @Override
    protected final int computeGiveupBonus() {
        int score = 0;
        int armedColumnCount = 0;
        for (CardColumn column : getColumns()) {
            score += column.getLongestRun(getGameRules().isAlternateColumnColors());
            if(((KingSolitaireCardColumn)column).hasHiddenCards())
            {
            	armedColumnCount++;
            }
        }
        // Each run card is worth 30 and each column still holding hidden cards 100. For example,
        // runs of 3 and 2 with one such column give 5*30+100 = 250.
        return score * 30 + armedColumnCount * 100;
    }

    // Bonus for time left, moves left and retries, never below zero
    @Override
    protected final int computeTimeBonus() {
        // The long difference is narrowed to int before the division. Duration 420000, 200 moves
        // and 1 retry give 20000 + 4500 - 300 = 24200. Each part is floored at 0, and so is the
        // total.
        return Math.max(0, Math.max(0, (int) (720000L
                - getGameDuration()) / 15)
                + Math.max(0,(500
                - getNumMoves()) * 15)
                - getNumRetries() * 300);
    }

    @Override
    public final void loadState(SolitaireSavedContext pContext) {
        // pContext must be a KingSolitaireSavedContext. The game keeps its own list objects and
        // only their contents are replaced.
        super.loadState(pContext);
        spadeFoundation.clear();
        spadeFoundation.addAll(((KingSolitaireSavedContext) pContext).spadeFoundation);
        heartFoundation.clear();
        heartFoundation.addAll(((KingSolitaireSavedContext) pContext).heartFoundation);
        clubFoundation.clear();
        clubFoundation.addAll(((KingSolitaireSavedContext) pContext).clubFoundation);
        diamondFoundation.clear();
        diamondFoundation.addAll(((KingSolitaireSavedContext) pContext).diamondFoundation);
    }
    
    /**
     * Serialization of the object
     * 
     * @serialData Default serializable fields followed by the foundations as card id arrays.
     * @param out
     *            The outpustream
     * @throws IOException
     *             For I/O errors
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order spade, heart, diamond, club must match readObject exactly, since the arrays
        // carry no names.
        out.defaultWriteObject();
        out.writeObject(CardConverter.toIdArray(spadeFoundation));
        out.writeObject(CardConverter.toIdArray(heartFoundation));
        out.writeObject(CardConverter.toIdArray(diamondFoundation));
        out.writeObject(CardConverter.toIdArray(clubFoundation));
    }
    
    /**
     * Deserialization of the object
     * 
     * @param pIn
     *            The input stream
     * @throws IOException
     *             For I/O errors
     * @throws ClassNotFoundException
     *             If a class cannot be deserialized
     */
    private void readObject(ObjectInputStream pIn) throws ClassNotFoundException, IOException {
        // Reads the four arrays in the order writeObject wrote them, rebuilding the transient
        // lists.
        pIn.defaultReadObject();
        spadeFoundation = CardConverter.toCardList((int[]) pIn.readObject());
        heartFoundation = CardConverter.toCardList((int[]) pIn.readObject());
        diamondFoundation = CardConverter.toCardList((int[]) pIn.readObject());
        clubFoundation = CardConverter.toCardList((int[]) pIn.readObject());
    }

	/**
	 * Score thresholds for the star ratings, from four stars down to one.
	 */
	@Override
	protected final int getFourStarScore() {
		return 32000;
	}

	@Override
	protected final int getThreeStarScore() {
		return 26000;
	}

	@Override
	protected final int getTwoStarScore() {
		return 20000;
	}

	@Override
	protected final int getOneStarScore() {
		return 15000;
	}

	@Override
	protected final int getUndoPenalty() {
		return -100;
	}

	@Override
	protected final int getNumColumns() {
		return 8;
	}

	@Override
	protected final boolean requiresKingOnEmpty() {
		return true;
	}
}
