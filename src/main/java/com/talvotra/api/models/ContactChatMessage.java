/*
 * Holds the data of a shared-contact message, which is a name, a jid and two lists, and moves it
 * between Android components as one JSON string built and read by the Gson instance from
 * FlyUtils.getGSONInstance. All fields are public, and the getters and setters read and write them
 * directly without copying or checks.
 */
package com.talvotra.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.contus.flycommons.FlyUtils;

import java.util.List;

/**
 * <p>
 * <b>ContactChatMessage</b> class represents single contact chat message instance with all the values related
 * to the particular contact chat message.
 * </p>
 */

public class ContactChatMessage implements Parcelable  {

    /**
     * Represents the Message Id
     */
    public String messageId;

    /**
     * Represents the contact name
     */
    public String contactName;

    /**
     * Represents the contact Phone Numbers
     */
    public List<String> contactPhoneNumbers;

    /**
     * Represents whether individual contact is chat user or not
     */
    public List<Boolean> isChatAppUser;

    /**
     * Represents the contact Jid
     */
    public String contactJid;

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Set Method to set data.
     *
     * @param messageId
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getContactName() {
        return contactName;
    }

    /**
     * Set Method to set data.
     *
     * @param contactName
     */
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public List<String> getContactPhoneNumbers() {
        // Returns the stored list itself, so adding or removing numbers through it changes this
        // object.
        return contactPhoneNumbers;
    }

    /**
     * Set Method to set data.
     *
     * @param contactPhoneNumbers
     */
    public void setContactPhoneNumbers(List<String> contactPhoneNumbers) {
        this.contactPhoneNumbers = contactPhoneNumbers;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getContactJid() {
        return contactJid;
    }

    /**
     * Set Method to set data.
     *
     * @param contactJid
     */
    public void setContactJid(String contactJid) {
        this.contactJid = contactJid;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public List<Boolean> getIsChatAppUser() {
        // Nothing here ties this list's length to contactPhoneNumbers. For example, two numbers
        // with one flag are stored as given, so a reader pairing them by index must check both
        // sizes.
        return isChatAppUser;
    }

    /**
     * Set Method to set data.
     *
     * @param isChatAppUser
     */
    public void setIsChatAppUser(List<Boolean> isChatAppUser) {
        this.isChatAppUser = isChatAppUser;
    }


    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        // Returns 0 because the parcel holds one string and no file descriptors.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Both lists are written inside the single JSON string. createFromParcel must read exactly
        // that one string.
        dest.writeString(FlyUtils.getGSONInstance().toJson(this));
    }

    public static final Parcelable.Creator<ContactChatMessage> CREATOR = new Creator<ContactChatMessage>() {
        @Override
        public ContactChatMessage createFromParcel(android.os.Parcel source) {
            // Gson rebuilds a new object and new lists from the string written by writeToParcel.
            return FlyUtils.getGSONInstance().fromJson(source.readString(), ContactChatMessage.class);
        }

        @Override
        public ContactChatMessage[] newArray(int page) {
            // Returns an array of the given length with all slots null.
            return new ContactChatMessage[page];
        }
    };
}
