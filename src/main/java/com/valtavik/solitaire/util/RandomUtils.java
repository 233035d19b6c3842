/*
 * Supplies randomness two ways: a reproducible seeded shuffle of card lists, and one lazily built
 * shared generator. Seed bytes from a registered SeedSource are mixed in only when that generator
 * is first created, so setSeedSource must be called before the first getRandom to have any effect.
 */
package com.valtavik.solitaire.util;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.logging.ErrorLog;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class RandomUtils {

    private static Random random = null;
    
    private static transient SeedSource seedSource = null;
    
    public static void setSeedSource(final SeedSource ss) {
        seedSource = ss;
    }
    
    public static void shuffle(final List<Card> list, final long seed) {        
        Random rnd = new Random(seed);
        int size = list.size();

        // The seed in use folds in the list size and a fixed offset, so an equal seed and size
        // always give the same order.
        rnd.setSeed(seed + size + 81);

        for (int i = size; i > 1; i--) {
            // The partner index is drawn from 0..i-2, so slot i-1 is always swapped with an
            // earlier slot.
            Collections.swap(list, rnd.nextInt(i - 1), i - 1);
        }
    }
    
    /**
	 * @return a secure random singleton of {@link Random}
	 */
	public static Random getRandom() {
		if (random == null) {
            try {
                random = SecureRandom.getInstance("SHA1PRNG");
                if (seedSource != null) {
                	// external random seed
                	((SecureRandom) random).setSeed(seedSource.getSeedBytes());
                }
                
                // warm the Random up
                random.nextInt();
                random.nextDouble();
                random.nextLong();
                
            } catch (final Exception e) {
                ErrorLog.logError("RandUtils", ">>> Cannot create secure random", e);
                
                // fallback
                random = new Random();
                random.nextInt();
                random.nextDouble();
                random.nextLong();
            }
        }
        return random;
    }
    
}
