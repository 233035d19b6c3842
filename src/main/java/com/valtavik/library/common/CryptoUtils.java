/*
 * Encrypts a string with AES under a key derived from a password and returns uppercase hex, and
 * decrypts such hex. Both directions derive the key through deriveKey from the password and the
 * shared salt field, so text decrypts only with the password used to encrypt it.
 */
package com.valtavik.library.common;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    
    /**
     * Fixed bytes shared by encrypt and decrypt; changing them makes every earlier ciphertext
     * undecryptable.
     */
    static byte[] salt = new String("SALT_PLACEHOLDER").getBytes();
    
    public static String encrypt(final String password, final String plaintext) throws Exception {
        final byte[] rawKey = deriveKey(password.toCharArray(), salt);
        final byte[] cleartext = plaintext.getBytes();
        final SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        // Plain "AES" leaves mode and padding to the provider's defaults, so decryption needs a
        // provider with the same defaults.
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return toHex(cipher.doFinal(cleartext));
    }

    public static String decrypt(final String password, final String cyphertext) throws Exception {
        final byte[] rawKey = deriveKey(password.toCharArray(), salt);
        // Parses two hex characters per byte: "FF" is 255, which byteValue turns into -1. An odd
        // trailing character is ignored, and a non-hex pair throws NumberFormatException.
        final byte[] original = new byte[cyphertext.length() / 2];
        for (int c = 0, i = 0; c < original.length; c++, i += 2) {
            final String temp = cyphertext.substring(i, i + 2);
            original[c] = Integer.valueOf(temp, 16).byteValue();
        }
        final SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        final byte[] clear = cipher.doFinal(original);
        return new String(clear);
    }

    /**
     * Derive a 256 bits length key from the arguments using PBKDF2
     * @param password a password as a char array
     * @param salt a salt as a byte array
     * @return a key to use for ciphering
     * @throws Exception for cypher issues
     */
    private static byte[] deriveKey(final char[] password, final byte[] salt) throws Exception {
    	final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    	// 1024 iterations with a 256-bit output give AES a 32-byte key.
    	final KeySpec keySpec = new PBEKeySpec(password, salt, 1024, 256);
    	return keyFactory.generateSecret(keySpec).getEncoded();
    }

    private static String toHex(final byte[] buf) {
        
    	if (buf == null) {
        	return "";
        }
        
        final StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            final String HEX = "0123456789ABCDEF";
            final byte low = (byte)(buf[i] & 0x0f);
            // The mask removes the sign extension of the shift: byte 0xA3 (-93) gives high 0x0A
            // and low 0x03, written as "A3".
            final byte high = (byte)((buf[i] >> 4) & 0x0f);
            result.append(HEX.charAt(high));
            result.append(HEX.charAt(low));
        }
        
        return result.toString();
    }
}
