/*
 * Makes a random numeric password from SecureRandom, sends it to the XMPP controller as the new
 * web password, and returns the same value.
 */
package com.talvotra.utils;

import com.contus.xmpp.FlyXMPP;

import java.security.SecureRandom;
import java.util.Random;

public class UpDateWebPassword {

    Random generator = new SecureRandom();

    public String upDatePassword() {
        String randomPassword = random();
        FlyXMPP.getXMPPController().changeWebPassword(randomPassword);
        return randomPassword;
    }

    private String random() {
        // nextInt covers the whole int range, so the text may begin with a minus sign.
        return String.valueOf(generator.nextInt());
    }

}
