/*
 * Stand-alone helpers with no shared state. One opens the device's insert-contact screen prefilled
 * from a shared contact message. One turns a mobile number into a jid, and one checks whether the
 * active network is connected.
 */
package com.talvotra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;

import com.contus.flycommons.Constants;
import com.contus.flycommons.LogMessage;
import com.talvotra.model.ContactMessage;

/**
 * CommonUtils class.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Opens the system screen to add the given contact, with up to three phone numbers.
     *
     * @param context the calling activity
     * @param contact the contact to add
     */
    public static void addContactInMobile(Activity context, ContactMessage contact) {
        try {
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // The first number is required: an empty list throws on get(0), which the catch below
            // logs, so no screen opens.
            intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                    contact.getPhoneNumber().get(0));
            // Only three numbers fit the primary, secondary and tertiary extras; any further
            // numbers are dropped.
            if (contact.getPhoneNumber().size() > 1) {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,
                        contact.getPhoneNumber().get(1));
            }
            if (contact.getPhoneNumber().size() > 2) {
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE,
                        contact.getPhoneNumber().get(2));
            }
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getName());

            // 114 is the request code handed back to the calling activity's onActivityResult.
            context.startActivityForResult(intent, 114);
        } catch (Exception e) {
            LogMessage.e("Contus Fly", e);
        }

    }

    /**
     * Get Jid from mobile number. By appending domain name.
     *
     * @param mobileNumber The Mobile number.
     * @return String which returns the  JID.
     */
    public static String getJidFromUser(String mobileNumber) {
        // No check for an existing domain is made, so "123@x" becomes "123@x@" plus the domain.
        return mobileNumber + "@" + Constants.getDomain();
    }

    /**
     * To check network is connected or not.
     *
     * @param context Context of the Application
     * @return boolean True or false.
     */
    public static boolean isNetConnected(Context context) {
        // Get Connectivity Manager
        ConnectivityManager conMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        return conMgr != null && conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnected();
    }
}
