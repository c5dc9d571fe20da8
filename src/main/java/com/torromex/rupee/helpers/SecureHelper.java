/*
 * Produces random strings and MD5 hex digests using one shared java.util.Random. The no-argument
 * and fixed-length string methods delegate to the range overload, which picks a length and then
 * draws each character from a 63-symbol alphabet.
 */
package com.torromex.rupee.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public final class SecureHelper {

    private final static int maxLength = 35;

    private final static int minLength = 25;

    private static final char[] chars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-".toCharArray();

    private static Random random = new Random();

    private SecureHelper() {

    }

    public static String generateRandomSimpleString() {
        // A non-negative decimal number below Integer.MAX_VALUE.
        return Integer.toString(random.nextInt(Integer.MAX_VALUE));
    }

    public static String generateRandomString() throws Exception{
        // The length falls between 25 and 34 inclusive, because the upper bound is exclusive.
        return generateRandomString(minLength, maxLength);
    }

    public static String generateRandomString(int length) {
        // A bound of length + 1 makes the length exact, since nextInt(1) is always 0.
        return generateRandomString(length, length + 1);
    }

    public static String generateRandomString(int minLength, int maxLength) {
        // maxLength must exceed minLength, because nextInt rejects a bound of zero or less.
        int len = maxLength - minLength;
        len = random.nextInt(len) + minLength;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(chars[random.nextInt(chars.length)]);
        return sb.toString();
    }

    public static String generateMD5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns an empty string if MD5 is unavailable.
            return "";
        }
        // getBytes uses the platform default charset, so the digest of non-ASCII input depends on
        // it.
        md5.update(str.getBytes());

        byte byteData[] = md5.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte aByteData : byteData) {
            // Each byte becomes two lowercase hex digits, with a leading zero below 0x10 (0x0a
            // gives "0a"), so the 16-byte digest yields 32 characters.
            if ((0xff & aByteData) < 0x10)
                hexString.append("0").append(Integer.toHexString((0xFF & aByteData)));
            else
                hexString.append(Integer.toHexString(0xFF & aByteData));
        }

        return hexString.toString();
    }
}
