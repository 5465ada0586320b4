/*
 * Encrypts text with AES in ECB mode with PKCS5 padding, under a key hashed from a seed, and
 * returns upper case hex; decrypt reverses this. Both directions build the key the same way in
 * getCipher, so decrypt needs the very seed used to encrypt.
 */
package com.valriza.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key made from a seed, text in and text out (hex). The same text and seed always give
 * the same cipher text, so stored values can be matched in their encrypted form.
 */
public class PBAESUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String seed, String cleartext) throws Exception {
        // Padding rounds up to whole 16-byte blocks: a 5-byte text gives 16 bytes (32 hex digits),
        // and a 16-byte text gives 32 bytes.
        byte[] result = getCipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes("UTF-8"));
        return toHex(result);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] result = getCipher(Cipher.DECRYPT_MODE, seed).doFinal(toByte(encrypted.trim()));
        return new String(result, "UTF-8");
    }

    private static Cipher getCipher(int mode, String seed) throws Exception {
        // The key is the first 16 bytes of the seed's SHA-256, so it is an AES-128 key whatever
        // the seed's length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        byte[] raw = new byte[16];
        System.arraycopy(digest, 0, raw, 0, raw.length);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }

    private static byte[] toByte(String hex) {
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    private static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            result.append(String.format("%02X", b & 0xff));
        }
        return result.toString();
    }
}
