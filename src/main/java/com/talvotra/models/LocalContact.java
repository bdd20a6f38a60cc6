/*
 * Holds a phone contact as a name and mobile number, optionally paired with a jid; the name-only
 * constructor and the setters trim what they store.
 */
package com.talvotra.models;

public class LocalContact {
    private String name;
    private String mobileNumber;
    public String jid;

    public LocalContact(String jid, String name, String mobileNumber) {
        this.jid = jid;
        this.name = name;
        this.mobileNumber = mobileNumber;
    }

    /**
     * Both arguments must be non-null because they are trimmed here; jid stays null.
     */
    public LocalContact(String name, String mobileNumber) {
        this.name = name.trim();
        this.mobileNumber = mobileNumber.trim();
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getname() {
        return name;
    }

    public void setname(String name) {
        this.name = name.trim();
    }

    /**
     * Trims on every read, so a number given to the jid constructor also comes back trimmed; it
     * must be non-null.
     */
    public String getMobileNumber() {
        return mobileNumber.trim();
    }

    public void setmobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber.trim();
    }
}
