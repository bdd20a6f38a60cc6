// Replacement of the maker's common library: media file encryption, AES-256/CBC from javax.crypto.
package com.contus.flycommons;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class FileCryptLib {

    /** Hex SHA-256 of key, cut to length characters. */
    public String getSHA256(String key, int length) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, Math.min(length, hex.length()));
    }

    public byte[] encryptFile(byte[] data, String key, String iv) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    }

    public byte[] decryptFile(byte[] data, String key, String iv) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
    }

    private Cipher cipher(int mode, String key, String iv) throws GeneralSecurityException {
        byte[] ivBytes = new byte[16];
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(iv.getBytes(StandardCharsets.UTF_8)), 0, ivBytes, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, FlyUtils.aesKey(key), new IvParameterSpec(ivBytes));
        return cipher;
    }
}
