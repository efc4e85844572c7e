/*
 * Encrypts and decrypts whole messages with one password-derived key: the constructor derives the
 * key, builds an encrypting and a decrypting cipher with the same key and IV, and each call runs a
 * single doFinal over one complete message. Two instances built from the same password can read
 * each other's output.
 */
package com.lb.ltdrawer.ps;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of Photoshop's remote connection: a 24-byte key derived from the password by
 * PBKDF2WithHmacSHA1 (salt "Adobe Photoshop", 1000 iterations), used by DESede/CBC/PKCS5Padding
 * with an all-zero IV.
 */
public class EncryptDecrypt {

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public EncryptDecrypt(String password) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchPaddingException {
        // A length of 24 * 8 bits asks PBKDF2 for 24 bytes, the three-key DESede key length; the
        // salt is fixed, so one password always gives one key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                "Adobe Photoshop".getBytes(StandardCharsets.US_ASCII), 1000, 24 * 8);
        SecretKeySpec key;
        try {
            key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "DESede");
        } catch (InvalidKeySpecException ex) {
            // Rewrapped so callers only see the exceptions the constructor declares.
            throw new InvalidKeyException(ex);
        }
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        encryptCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);
        decryptCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);
    }

    public byte[] encrypt(byte[] bytes) throws GeneralSecurityException {
        // doFinal resets the cipher to its initial state, so each message is processed
        // independently of the one before.
        return encryptCipher.doFinal(bytes);
    }

    public byte[] decrypt(byte[] bytes) throws GeneralSecurityException {
        // A wrong key or damaged input usually fails here on the padding check.
        return decryptCipher.doFinal(bytes);
    }
}
