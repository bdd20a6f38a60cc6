/*
 * Keeps one pending-receipt row per received message, keyed by mid, with flags for whether its
 * delivered and seen receipts were acknowledged. insertOfflineReceipt creates or updates the row
 * so that only the seen receipt is pending. Rows are listed with getOfflineReceipts and removed by
 * mid.
 */
package com.talvotra.controllers;

import com.talvotra.dao.OfflineReceiptDao;
import com.talvotra.model.Message;
import com.talvotra.model.OfflineReceipt;

import java.util.List;

/** Delivered and seen receipts of received messages until the server has acknowledged them. */
public class OfflineReceiptDatabaseManager {

    private static OfflineReceiptDao dao() {
        return DbUtil.session().getOfflineReceiptDao();
    }

    public void insertOfflineReceipts(OfflineReceipt receipt) {
        if (receipt != null && receipt.getMid() != null) dao().insertOrReplace(receipt);
    }

    /** The received message is being marked seen: its seen receipt is now pending. */
    public void insertOfflineReceipt(Message message) {
        if (message == null || message.getMid() == null) return;
        OfflineReceipt receipt = dao().load(message.getMid());
        if (receipt == null) {
            receipt = new OfflineReceipt();
            receipt.setMid(message.getMid());
            // A group receipt is addressed to the member who sent the message, and any other
            // receipt to the chat user.
            receipt.setToJid("groupchat".equals(message.getChatType()) ? message.getGroupChatSender() : message.getChatUser());
            // A new row counts the delivered receipt as already acknowledged. An existing row
            // keeps its delivered flag and only has its seen flag reset.
            receipt.setDoesReceivedReceiptAcknowledged(true);
        }
        receipt.setDoesSeenReceiptAcknowledged(false);
        dao().insertOrReplace(receipt);
    }

    public OfflineReceipt getOfflineReceipt(String mid) {
        return mid == null ? null : dao().load(mid);
    }

    public List<OfflineReceipt> getOfflineReceipts() {
        return dao().loadAll();
    }

    public void deleteOfflineReceiptEntry(String mid) {
        if (mid != null) dao().deleteByKey(mid);
    }

    public void deleteAll() {
        dao().deleteAll();
    }
}
