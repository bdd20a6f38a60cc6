// Replacement of the maker's common library: JID and string helpers, the shared Gson, and one self-consistent
// AES (javax.crypto) for message bodies, stored feature data and web-login codes.
package com.contus.flycommons;

import androidx.annotation.Nullable;
import com.google.gson.Gson;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FlyUtils {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String TAG = "FlyUtils";

    private FlyUtils() { }

    public static Gson getGSONInstance() { return GSON; }

    public static String getJid(String userId) { return userId + "@" + Constants.getDomain(); }

    public static String getGroupJid(String groupId) { return Constants.getGroupJid(groupId); }

    public static String getIdFromJid(@Nullable String jid) {
        if (jid == null) return "";
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    public static boolean isItMyJID(String jid) {
        String me = Prefs.getUserJID();
        return !me.isEmpty() && getIdFromJid(jid).equals(getIdFromJid(me));
    }

    public static String returnEmptyStringIfNull(@Nullable String value) { return value == null ? "" : value; }

    public static String getValueFromXmlString(String xml, String openTag, String closeTag) {
        int start = xml.indexOf(openTag);
        if (start < 0) return "";
        start += openTag.length();
        int end = xml.indexOf(closeTag, start);
        return end < 0 ? "" : xml.substring(start, end);
    }

    /** Profile fields travel as plain text; this side and encryptProfileString agree on that. */
    public static String decryptProfileString(@Nullable String value, @Nullable String jid) { return returnEmptyStringIfNull(value); }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    /** The secret for a licence key: its first n characters moved behind the rest. */
    public static String keyText(String licenseKey, int n) {
        int k = Math.min(n, licenseKey.length());
        return licenseKey.substring(k) + licenseKey.substring(0, k);
    }

    /** AES-256/CBC with a random IV put before the cipher text, Base64; the AES key is SHA-256 of key. */
    public static String encryptString(String plain, String key) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Inverse of encryptString; "" for null, empty or undecryptable text. */
    public static String decryptString(@Nullable String encrypted, String key) {
        if (encrypted == null || encrypted.isEmpty()) return "";
        try {
            byte[] in = Base64.getDecoder().decode(encrypted);
            if (in.length < 32) return "";
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogMessage.e(TAG, e);
            return "";
        }
    }

    public static String encryptAPIString(String plain, String key) { return encryptString(plain, key); }

    public static String decryptAPIString(String encrypted, String key) { return decryptString(encrypted, key); }

    static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
