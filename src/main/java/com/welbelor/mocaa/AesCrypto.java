/*
 * Encrypts and decrypts strings: text is encoded as UTF-8, run through AES with PKCS5 padding and
 * Base64-encoded, and decryption reverses the same steps. KeyGenerate hashes a fixed prefix plus a
 * seed with MD5 into 32 lowercase hex characters. deriveKey seeds it with the stored access token
 * and the cached device UUID, so encryptWithDerivedKey and decryptWithDerivedKey round-trip only
 * while both values stay the same. The derived-key wrappers return null on any failure instead of
 * throwing.
 */
package com.welbelor.mocaa;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    public static String AESDecrypt(String cipherText, String key) throws KeyException, GeneralSecurityException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
        // toKeyBytes always yields 32 bytes, so AES runs with a 256-bit key. A 32-character
        // KeyGenerate result fills it exactly.
        byte[] keyBytes = toKeyBytes(key);

        // The Base64 text may hold line breaks, because Base64.DEFAULT encoding inserts them and
        // decoding accepts them.
        return new String(decryptAes(data, keyBytes, keyBytes), "UTF-8");

    }

    public static String AESEncrypt(String plainText, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] data = plainText.getBytes("UTF-8");
        byte[] keyBytes = toKeyBytes(key);
        // Base64.DEFAULT wraps long output and ends it with a newline, so callers receive text
        // that contains line breaks.
        return Base64.encodeToString(encryptAes(data, keyBytes, keyBytes),Base64.DEFAULT);
    }

    public static String KeyGenerate(String seed){
        // Stays null when MD5 is unavailable. toKeyBytes then throws on the null key, which makes
        // the derived-key wrappers return null.
        String str = null;
        String password = "KEY-SALT-PLACEHOLDER" + seed;
        try {
            // getBytes() with no argument uses the platform default charset, unlike the UTF-8 used
            // everywhere else here.
            byte[] keyBytes = (password).getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(keyBytes);
            byte bytes[] = md.digest();
            StringBuffer buffer = new StringBuffer();
            for (byte aByte : bytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1. For
                // example, byte 0x0a becomes 0x10a, then "10a", then "0a". So the 16 digest bytes
                // give 32 characters.
                buffer.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }
            str = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }

    static String deriveKey() {
        // The key changes whenever the access token changes, so text encrypted before a token
        // refresh no longer decrypts afterwards.
        return KeyGenerate(MocaaSDK.getSdk().getConfig().getAccessToken() + MocaaDevice.getCachedUUID());
    }

    static String encryptWithDerivedKey(String plainText) {

        try {
            // Any failure, including a null key from KeyGenerate, is printed and turned into a
            // null return.
            return AesCrypto.AESEncrypt(plainText, deriveKey());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private synchronized static byte[] decryptAes(byte[] cipherText, byte[] keyBytes, byte[] initialVectorBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec keySpecification = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpecification);
        return cipher.doFinal(cipherText);
    }


    static String decryptWithDerivedKey(String cipherText) {
        try {
            return AesCrypto.AESDecrypt(cipherText, deriveKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private synchronized static byte[] encryptAes(byte[] plainText, byte[] keyBytes, byte[] initialVectorBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec keySpecification = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpecification);
        return cipher.doFinal(plainText);
    }

    /**
     * Spaces become "+" with URLEncoder. Any exception, for example from a null value, yields an
     * empty string instead.
     */
    static String urlEncode(String value){
        try{
            return URLEncoder.encode(value, "utf-8");
        }
        catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    // 키 문자열을 32바이트로 자르거나 0으로 채운다.
    private static byte[] toKeyBytes(String key) throws UnsupportedEncodingException {
        byte[] dstBytes = new byte[32];
        byte[] srcBytes = key.getBytes("UTF-8");
        // For example, a 5-byte key fills bytes 0 to 4 and leaves 5 to 31 zero, while a 40-byte
        // key keeps only its first 32 bytes.
        System.arraycopy(srcBytes, 0, dstBytes, 0, Math.min(srcBytes.length, dstBytes.length));
        return dstBytes;
    }
}
