/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB reads, so a file of any size
 * is hashed without being held in memory whole.
 */
package com.pritatix.bbs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * The file's MD5 as 32 lower-case hex digits, or "" when it can't be read.
     */
    public static String getMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            // BigInteger with signum 1 reads the 16 digest bytes as a non-negative number, and
            // %032x pads the hex back to 32 digits when the leading bytes are zero.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return "";
        }
    }
}
