// Stand-in for smack-android's initializer (smack-android 4.4 is not served): loads Smack's configuration and sets its Base64.
package org.jivesoftware.smack.android;

import android.content.Context;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;

public final class AndroidSmackInitializer {
    private AndroidSmackInitializer() { }

    /**
     * This stub ignores the Context, whereas smack-android's initializer uses it to have MiniDNS
     * find the device's DNS servers.
     */
    public static void initialize(Context context) {
        SmackConfiguration.getVersion();
        Base64.setEncoder(new Base64.Encoder() {
            @Override public byte[] decode(String string) { return java.util.Base64.getMimeDecoder().decode(string); }
            @Override public String encodeToString(byte[] input) { return java.util.Base64.getEncoder().encodeToString(input); }
            @Override public String encodeToStringWithoutPadding(byte[] input) {
                return java.util.Base64.getEncoder().withoutPadding().encodeToString(input);
            }
            @Override public byte[] encode(byte[] input) { return java.util.Base64.getEncoder().encode(input); }
        });
    }
}
