package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/** Delivered/seen receipts of a received message still to be acknowledged to its sender. */
@Entity
public class OfflineReceipt {
    @Id
    private String mid;
    private String toJid;
    private boolean doesReceivedReceiptAcknowledged;
    private boolean doesSeenReceiptAcknowledged;

    @Generated
    public OfflineReceipt() {
    }

    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getToJid() { return toJid; }
    public void setToJid(String toJid) { this.toJid = toJid; }
    public boolean getDoesReceivedReceiptAcknowledged() { return doesReceivedReceiptAcknowledged; }
    public void setDoesReceivedReceiptAcknowledged(boolean doesReceivedReceiptAcknowledged) { this.doesReceivedReceiptAcknowledged = doesReceivedReceiptAcknowledged; }
    public boolean getDoesSeenReceiptAcknowledged() { return doesSeenReceiptAcknowledged; }
    public void setDoesSeenReceiptAcknowledged(boolean doesSeenReceiptAcknowledged) { this.doesSeenReceiptAcknowledged = doesSeenReceiptAcknowledged; }
}
