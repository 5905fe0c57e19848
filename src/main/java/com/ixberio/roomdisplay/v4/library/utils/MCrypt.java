package com.ixberio.roomdisplay.v4.library.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC for the settings the config server sends encrypted and for the stored Exchange
 * password, plus the md5 used for the server handshakes and the PIN hashes.
 * The text is padded with zero bytes to whole blocks (as PHP mcrypt does); the cipher text travels
 * as lower-case hex.
 */
public class MCrypt {
    // The app's own key and IV; the config server uses the same pair.
    private static final String KEY = "4d7e1b9a0c63f285";
    private static final String IV = "b82f5a06e1c94d37";

    private final SecretKeySpec _keySpec;
    private final IvParameterSpec _ivSpec;
    private final Cipher _cipher;

    public MCrypt() throws Exception {
        _keySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES");
        _ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII));
        _cipher = Cipher.getInstance("AES/CBC/NoPadding");
    }

    /**
     * Encrypts the UTF-8 bytes of text, zero-padded to a multiple of 16 bytes.
     * Use bytesToHex on the result to get the form decrypt takes.
     */
    public byte[] encrypt(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (plain.length + 15) / 16;
        _cipher.init(Cipher.ENCRYPT_MODE, _keySpec, _ivSpec);
        return _cipher.doFinal(Arrays.copyOf(plain, blocks * 16));
    }

    /**
     * Decrypts a hex cipher text as made by encrypt and bytesToHex. The zero padding is cut off;
     * callers still trim, as server texts may carry spaces.
     */
    public byte[] decrypt(String code) throws Exception {
        _cipher.init(Cipher.DECRYPT_MODE, _keySpec, _ivSpec);
        byte[] plain = _cipher.doFinal(hexToBytes(code));
        int len = plain.length;
        while (len > 0 && plain[len - 1] == 0) {
            len--;
        }
        return Arrays.copyOf(plain, len);
    }

    /**
     * Two lower-case hex digits per byte; null gives null.
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String str) {
        if (str.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string");
        }
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }

    /**
     * MD5 of the UTF-8 bytes of s as 32 lower-case hex digits, the same as PHP md5().
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return bytesToHex(digest.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            // Every Java and Android runtime has MD5.
            throw new IllegalStateException(ex);
        }
    }
}
