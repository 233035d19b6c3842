/*
 * Supplies extra seed bytes for the shared secure random generator.
 */
package com.valtavik.solitaire.util;

public interface SeedSource {
    byte[] getSeedBytes();

}
