/*
 * Keeps per-recipient delivery receipts of own messages and derives each message's overall status
 * from them. insertMessageStatus or restore add one row per (mid, jid) pair. updateMessageStatus
 * stamps ack, received and seen times on the matching rows, then passes the least advanced rank
 * over all rows to MessageDatabaseManager.raiseStatus, and does the same for any broadcast a
 * stamped row belongs to. stamp and leastRank treat rank 1 as acknowledged, 2 as delivered and 3
 * as seen. Lists are ordered by row id, that is, insertion order.
 */
package com.talvotra.controllers;

import com.contus.flycommons.Prefs;
import com.talvotra.dao.MsgStatusDao;
import com.talvotra.dao.MsgStatusDao.Properties;
import com.talvotra.model.Message;
import com.talvotra.model.MsgStatus;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * One receipt row per recipient of an own message (a broadcast copy's row also names the
 * broadcast's mid). A message's status is the least advanced of its rows and never goes back.
 */
public class MessageStatusDatabaseManager {

    private static MsgStatusDao dao() {
        return DbUtil.session().getMsgStatusDao();
    }

    private static QueryBuilder<MsgStatus> ofMessage(String mid) {
        return dao().queryBuilder().where(Properties.Mid.eq(mid));
    }

    private static List<MsgStatus> rows(String mid) {
        // A null mid yields an empty list instead of a query. Ascending id puts the first-inserted
        // row first, which is the row getMessageStatus returns.
        return mid == null ? new ArrayList<>() : ofMessage(mid).orderAsc(Properties.Id).list();
    }

    public void insertMessageStatus(String mid, String jid, String chatType) {
        insertMessageStatus(mid, jid, chatType, "");
    }

    public void insertMessageStatus(String mid, String jid, String chatType, String broadcastMsgId) {
        // A duplicate (mid, jid) insert is ignored, so each recipient has at most one row per
        // message.
        if (mid == null || jid == null || ofMessage(mid).where(Properties.Jid.eq(jid)).count() > 0) return;
        MsgStatus status = new MsgStatus();
        status.setMid(mid);
        status.setJid(jid);
        status.setChatType(chatType);
        status.setBroadcastMsgId(broadcastMsgId);
        dao().insert(status);
    }

    /** Restored rows; a row already there for the same message and recipient is kept. */
    static void restore(List<MsgStatus> statuses) {
        for (MsgStatus status : statuses) {
            if (status == null || status.getMid() == null || status.getJid() == null
                    || ofMessage(status.getMid()).where(Properties.Jid.eq(status.getJid())).count() > 0) continue;
            // If a restored row's id is already used by another row, the id is cleared so the dao
            // assigns a fresh key instead of colliding on the primary key.
            if (status.getId() != null && dao().load(status.getId()) != null) status.setId(null);
            dao().insert(status);
        }
    }

    public MsgStatus getMessageStatus(String mid) {
        List<MsgStatus> list = rows(mid);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<MsgStatus> getBroadcastMsgStatuses(String broadcastMid) {
        if (broadcastMid == null) return new ArrayList<>();
        return dao().queryBuilder().where(Properties.BroadcastMsgId.eq(broadcastMid)).orderAsc(Properties.Id).list();
    }

    public List<MsgStatus> getDeliveredMsgStatuses(String mid) {
        if (mid == null) return new ArrayList<>();
        return ofMessage(mid).where(Properties.ReceivedTime.isNotNull(), Properties.ReceivedTime.notEq("")).list();
    }

    public List<MsgStatus> getSeenMsgStatuses(String mid) {
        if (mid == null) return new ArrayList<>();
        return ofMessage(mid).where(Properties.SeenTime.isNotNull(), Properties.SeenTime.notEq("")).list();
    }

    public List<MsgStatus> getMessageStatusList(String mid) {
        return rows(mid);
    }

    public long getMsgStatusesCount(String mid) {
        return mid == null ? 0 : ofMessage(mid).count();
    }

    /**
     * A receipt (A, D or S) from one recipient: stamps that recipient's row, then moves the message
     * (and, for a broadcast copy, the broadcast) up to what all its recipients have reached.
     */
    public void updateMessageStatus(String jid, String mid, String status, String timestamp) {
        int rank = DbUtil.rank(status);
        // A receipt with no mid or a rank below 1 is ignored.
        if (mid == null || rank < 1) return;
        // The resource part after "/" is cut, so "a@host/phone" matches the row stored for
        // "a@host".
        String bareJid = jid == null ? null : jid.split("/")[0];
        List<MsgStatus> list = rows(mid);
        List<MsgStatus> stamped = new ArrayList<>();
        for (MsgStatus row : list) {
            if (row.getJid() != null && row.getJid().equals(bareJid)) stamped.add(row);
        }
        // If no row matches the sender, the message has exactly one row, and that row is not a
        // group chat, the lone row is stamped anyway.
        if (stamped.isEmpty() && list.size() == 1 && !"groupchat".equals(list.get(0).getChatType())) stamped.add(list.get(0));
        for (MsgStatus row : stamped) stamp(row, rank, timestamp);
        dao().updateInTx(stamped);
        // The stamped rows are the same objects held in list, so leastRank sees the new times.
        // Example: with rows seen, delivered and acked, the message is raised to 1. With no rows
        // at all, the incoming rank is used directly.
        MessageDatabaseManager.raiseStatus(mid, list.isEmpty() ? rank : leastRank(list));
        for (MsgStatus row : stamped) {
            if (!DbUtil.isEmpty(row.getBroadcastMsgId())) {
                String broadcastMid = row.getBroadcastMsgId();
                // All copies sharing the broadcast id are re-read, so the broadcast gets the least
                // rank over every copy's recipients.
                MessageDatabaseManager.raiseStatus(broadcastMid, leastRank(getBroadcastMsgStatuses(broadcastMid)));
            }
        }
    }

    private static void stamp(MsgStatus row, int rank, String time) {
        // Only empty times are filled, so a repeated receipt never overwrites the first time. A
        // seen receipt (rank 3) also fills any missing ack and received times.
        if (DbUtil.isEmpty(row.getAckTime())) row.setAckTime(time);
        if (rank >= 2 && DbUtil.isEmpty(row.getReceivedTime())) row.setReceivedTime(time);
        if (rank >= 3 && DbUtil.isEmpty(row.getSeenTime())) row.setSeenTime(time);
    }

    private static int leastRank(List<MsgStatus> list) {
        // The count starts at 3, so an empty list yields 3. A row with no time at all counts as 0.
        int least = 3;
        for (MsgStatus row : list) {
            int rank = !DbUtil.isEmpty(row.getSeenTime()) ? 3 : !DbUtil.isEmpty(row.getReceivedTime()) ? 2
                    : !DbUtil.isEmpty(row.getAckTime()) ? 1 : 0;
            least = Math.min(least, rank);
        }
        return least;
    }

    /** The server acknowledged the message: every recipient row gets the ack time. */
    public void updateGroupMsgAckStatus(String mid, String status, String time) {
        List<MsgStatus> list = rows(mid);
        for (MsgStatus row : list) {
            // Existing ack times are kept. The message is then raised to the rank of the given
            // status without looking at the other rows.
            if (DbUtil.isEmpty(row.getAckTime())) row.setAckTime(time);
        }
        dao().updateInTx(list);
        MessageDatabaseManager.raiseStatus(mid, DbUtil.rank(status));
    }

    /** This user has seen the group message (from another device). */
    public void updateGroupMessage(Message message) {
        if (message == null || message.getMid() == null) return;
        // Only the rows for the current user's own jid are stamped.
        List<MsgStatus> mine = ofMessage(message.getMid()).where(Properties.Jid.eq(Prefs.getUserJID())).list();
        // The time is in microseconds, milliseconds times 1000, so 1500 ms becomes "1500000".
        String now = String.valueOf(System.currentTimeMillis() * 1000);
        for (MsgStatus row : mine) stamp(row, 3, now);
        dao().updateInTx(mine);
        // The message goes straight to seen (3), whatever the other recipients' rows hold.
        MessageDatabaseManager.raiseStatus(message.getMid(), 3);
    }

    public void deleteAll() {
        dao().deleteAll();
    }
}
