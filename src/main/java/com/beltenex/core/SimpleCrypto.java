package com.beltenex.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short strings (emails, names, PIN) with a key derived from a seed string.
 * The result is hex text. The same seed and text always give the same result, because callers
 * look rows up by the encrypted value.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private SimpleCrypto() {
    }

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] result = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes(StandardCharsets.UTF_8));
        return toHex(result);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] result = cipher(Cipher.DECRYPT_MODE, seed).doFinal(fromHex(encrypted));
        return new String(result, StandardCharsets.UTF_8);
    }

    /** Key = first 16 bytes of SHA-256(seed), IV = last 16 bytes. */
    private static Cipher cipher(int mode, String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
        IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, iv);
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Not an encrypted hex string");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
