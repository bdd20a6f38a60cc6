package com.talvotra.model;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

import java.util.List;

/** A shared contact, one row per mid; activeStatus holds "1" or "0" for each phone number. */
@Entity
public class ContactMessage {
    @Id
    private String mid;
    private String name;
    @Convert(converter = StringListConverter.class, columnType = String.class)
    private List<String> phoneNumber;
    @Convert(converter = StringListConverter.class, columnType = String.class)
    private List<String> activeStatus;

    @Generated
    public ContactMessage() {
    }

    public ContactMessage(String mid) {
        this.mid = mid;
    }

    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(List<String> phoneNumber) { this.phoneNumber = phoneNumber; }
    public List<String> getActiveStatus() { return activeStatus; }
    public void setActiveStatus(List<String> activeStatus) { this.activeStatus = activeStatus; }
}
