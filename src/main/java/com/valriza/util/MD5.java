/*
 * Streams a file through an MD5 digest in 8 KB reads and turns the 16-byte hash into 32 hex
 * digits.
 */
package com.valriza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a file, as lower case hex.
 */
public class MD5 {

    public static String getFileMD5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            // Runs even when a read throws, so the file is always closed.
            in.close();
        }
        StringBuilder result = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking gives a value from 0 to 255, so the byte -16 prints as f0, always two
            // digits.
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }
}
