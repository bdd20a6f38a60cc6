/*
 * Reads and writes chat messages through greenDAO queries built on live(), which hides rows
 * flagged deleted, and compares msgTime as an integer in raw SQL. Paging methods take a time or a
 * message id as cursor and pick the comparison and the order from the direction. Status changes go
 * through raiseStatus, which only moves forward, and the offline queue is simply own rows still at
 * status N. Inserting writes the message row, then hands its body to MessageDetailDatabaseManager
 * under the same mid.
 */
package com.talvotra.controllers;

import android.content.Context;

import com.talvotra.dao.MessageDao;
import com.talvotra.dao.MessageDao.Properties;
import com.talvotra.model.ContactMessage;
import com.talvotra.model.LocationMessage;
import com.talvotra.model.MediaDetail;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;
import com.talvotra.model.MsgStatus;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Messages of every chat, ordered by msgTime (microseconds as text). "Deleting" a message flags it
 * isDeleted, so a redelivered copy is not stored again; the row "M" + chat jid is the chat's unread
 * separator, whose body text holds the unread count.
 */
public class MessageDatabaseManager {
    /**
     * Casting the text column makes order and comparisons numeric: as text "10" sorts before "9",
     * as integers 9 comes first.
     */
    private static final String TIME = DbUtil.timeSql(Properties.MsgTime);
    private static final Pattern LINK = Pattern.compile("(?i)\\b(https?://|www\\.)\\S+");

    private static MessageDao dao() {
        return DbUtil.session().getMessageDao();
    }

    /**
     * Every chat query starts here, so rows flagged deleted stay out of lists, counts and pages.
     */
    private static QueryBuilder<Message> live() {
        return dao().queryBuilder().where(Properties.IsDeleted.eq(false));
    }

    private static QueryBuilder<Message> chat(String jid) {
        return live().where(Properties.ChatUser.eq(jid));
    }

    /**
     * The cursor goes through DbUtil.num, so a null or unreadable time compares as 0. With " > "
     * and "1700", the condition is the cast column > ? with 1700 bound.
     */
    private static WhereCondition time(String operator, String time) {
        return new WhereCondition.StringCondition(TIME + operator + "?", DbUtil.num(time));
    }

    private static QueryBuilder<Message> order(QueryBuilder<Message> builder, boolean ascending) {
        return builder.orderRaw(TIME + (ascending ? " ASC" : " DESC"));
    }

    private static WhereCondition notSeparator(String jid) {
        return Properties.Mid.notEq("M" + jid);
    }

    /**
     * Null status is named explicitly because in SQL a NULL status fails notEq("S") and those rows
     * would be dropped.
     */
    private static WhereCondition notSeen() {
        return dao().queryBuilder().or(Properties.Status.isNull(), Properties.Status.notEq("S"));
    }

    public Message getMessage(String mid) {
        Message message = getMessageIncludingDeleted(mid);
        // A row that is flagged deleted reads as absent here.
        return message == null || message.getIsDeleted() ? null : message;
    }

    public Message getMessageIncludingDeleted(String mid) {
        return mid == null ? null : dao().load(mid);
    }

    public boolean isMessageExist(String mid) {
        return getMessage(mid) != null;
    }

    public boolean isMessageExistWithDeleteIncluded(String mid) {
        return getMessageIncludingDeleted(mid) != null;
    }

    public List<Message> getMessagesForUser(String jid) {
        return jid == null ? new ArrayList<>() : order(chat(jid), true).list();
    }

    public Message getLastMessage(String jid) {
        // Leaving out the separator means only real messages count as the chat's first or last.
        return jid == null ? null : first(order(chat(jid).where(notSeparator(jid)), false));
    }

    public Message getFirstMessage(String jid) {
        return jid == null ? null : first(order(chat(jid).where(notSeparator(jid)), true));
    }

    private static Message first(QueryBuilder<Message> builder) {
        List<Message> list = builder.limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public String getLastSentMessageForAChatUser(String jid) {
        Message message = getLastMessage(jid);
        return message == null ? null : message.getMid();
    }

    public String getMessageUser(String mid) {
        Message message = getMessageIncludingDeleted(mid);
        return message == null ? null : message.getChatUser();
    }

    /** Own messages the server has not acknowledged yet; broadcast originals go out as their copies. */
    public List<Message> getOfflineMessage() {
        // Only own rows still at status N are pending; once the server acknowledges them they move
        // to A or beyond and drop out.
        QueryBuilder<Message> builder = live().where(Properties.IsSender.eq(true), Properties.Status.eq("N"));
        // isNull is needed because a NULL chat type would otherwise fail notEq and be lost from
        // the queue.
        builder.whereOr(Properties.ChatType.isNull(), Properties.ChatType.notEq("broadcast"));
        return order(builder, true).list();
    }

    /** Received messages of the chat not yet marked seen. */
    public List<Message> getUnSeenSentMessages(String jid) {
        if (jid == null) return new ArrayList<>();
        return order(chat(jid).where(Properties.IsSender.eq(false), notSeparator(jid), notSeen()), true).list();
    }

    public List<Message> getAllUnseenMessagesOfUser() {
        return order(live().where(Properties.IsSender.eq(false), notSeen()), true).list();
    }

    public List<Message> getAllMediaMessages() {
        return order(live().where(Properties.MsgType.in("image", "video", "audio", "file")), true).list();
    }

    public List<Message> getAllMessagesIncludingDeleted() {
        return order(dao().queryBuilder(), true).list();
    }

    public List<Message> getFavouriteMessages() {
        return order(live().where(Properties.Favourite.eq(true)), true).list();
    }

    public List<Message> getMediaMessages(String jid) {
        return ofTypes(jid, "image", "video", "audio");
    }

    public List<Message> getDocsMessages(String jid) {
        return ofTypes(jid, "file");
    }

    private static List<Message> ofTypes(String jid, Object... types) {
        if (jid == null) return new ArrayList<>();
        return order(chat(jid).where(Properties.Recall.eq(false), Properties.MsgType.in(types)), true).list();
    }

    public List<Message> getTextLinkMessages(String jid) {
        List<Message> links = new ArrayList<>();
        for (Message message : ofTypes(jid, "text")) {
            MessageDetail body = message.getMsgBody();
            if (body != null && body.getMessage() != null && LINK.matcher(body.getMessage()).find()) {
                links.add(message);
            }
        }
        return links;
    }

    public List<Message> getRecalledMessagesOfAnUser(String jid) {
        if (jid == null) return new ArrayList<>();
        return order(chat(jid).where(Properties.Recall.eq(true)), true).list();
    }

    public List<Message> getSentMessagesAfter(String groupJid, String time) {
        if (groupJid == null) return new ArrayList<>();
        return order(chat(groupJid).where(Properties.IsSender.eq(true), time(" > ", time)), true).list();
    }

    /** The jid when any message of that chat is stored, else null. */
    public String isJidExist(String jid) {
        if (jid == null) return null;
        return dao().queryBuilder().where(Properties.ChatUser.eq(jid)).limit(1).list().isEmpty() ? null : jid;
    }

    public List<Message> getInitialMessagesForUser(String jid, int limit, boolean ascending) {
        if (jid == null) return new ArrayList<>();
        // Takes the newest rows first, so the newest page is returned in either order. With times
        // 1 to 10, limit 3 and ascending, it returns 8, 9, 10.
        List<Message> latest = order(chat(jid), false).limit(limit).list();
        if (ascending) Collections.reverse(latest);
        return latest;
    }

    /** From the cursor on, in the asked order. */
    public List<Message> getMessagesForUserByTime(String jid, String msgTime, boolean inclusive, int limit, boolean ascending) {
        if (jid == null) return new ArrayList<>();
        // Ascending pages forward, with > or >=; descending pages backward, with < or <=. An
        // inclusive cursor also returns rows at exactly its time.
        String operator = ascending ? (inclusive ? " >= " : " > ") : (inclusive ? " <= " : " < ");
        return order(chat(jid).where(time(operator, msgTime)), ascending).limit(limit).list();
    }

    public List<Message> getMessagesForUserByMessage(String jid, String messageId, boolean inclusive, int limit, boolean ascending) {
        Message cursor = getMessageIncludingDeleted(messageId);
        if (cursor == null) return new ArrayList<>();
        // Fetches inclusively with one extra row, so that after the cursor is dropped, limit rows
        // still remain. With limit 2 it fetches the cursor and two more, then drops the cursor;
        // other rows sharing its time stay.
        List<Message> list = getMessagesForUserByTime(jid, cursor.getMsgTime(), true, limit + 1, ascending);
        if (!inclusive) list.removeIf(message -> messageId.equals(message.getMid()));
        // When inclusive, nothing was removed, so the extra row is cut here.
        return list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    /** Rows after the cursor in the asked order. */
    public List<Message> getNextMessagesForUserByTime(String jid, String msgTime, int limit, boolean ascending) {
        return getMessagesForUserByTime(jid, msgTime, false, limit, ascending);
    }

    /** Rows before the cursor in the asked order, nearest first (the caller reverses them). */
    public List<Message> getPreviousMessagesForUserByTime(String jid, String msgTime, int limit, boolean ascending) {
        // The flipped direction with a strict comparison walks away from the cursor. The rows
        // nearest the cursor come first.
        return getMessagesForUserByTime(jid, msgTime, false, limit, !ascending);
    }

    /**
     * Returns a count, not a flag; zero means no later rows in the chosen direction. An empty time
     * skips the filter and counts the whole chat.
     */
    public long hasNextMessages(String jid, String msgTime, boolean ascending) {
        return count(jid, msgTime, ascending ? " > " : " < ");
    }

    public long hasPreviousMessages(String jid, String msgTime, boolean ascending) {
        return count(jid, msgTime, ascending ? " < " : " > ");
    }

    /**
     * Separator rows are not filtered out, so a chat's separator is counted too.
     */
    private static long count(String jid, String msgTime, String operator) {
        if (jid == null) return 0;
        QueryBuilder<Message> builder = chat(jid);
        if (!DbUtil.isEmpty(msgTime)) builder.where(time(operator, msgTime));
        return builder.count();
    }

    /** Stores the message with its body and the body's media, contact or location row. */
    public void insertMessage(Message message) {
        if (message == null || message.getMid() == null) return;
        MessageDetail body = message.getMsgBody();
        // The body is kept aside and stored by MessageDetailDatabaseManager under the message's
        // mid. A message without a body leaves any stored body row untouched.
        dao().insertOrReplace(message);
        if (body != null) MessageDetailDatabaseManager.saveDetail(message.getMid(), body);
    }

    /** Restores a message from a backup; one already stored (even deleted) is left as it is. */
    public void insertMessages(Message message, MessageDetail detail, MediaDetail media, LocationMessage location,
                               ContactMessage contact, ArrayList<MsgStatus> statuses) {
        // Checking deleted rows too means a backup never brings back a message the user deleted.
        if (message == null || isMessageExistWithDeleteIncluded(message.getMid())) return;
        // Media, location and contact rows are only attached through a body; without one they are
        // not stored.
        if (detail != null) {
            if (media != null) detail.setMedia(media);
            if (location != null) detail.setLocation(location);
            if (contact != null) detail.setContact(contact);
            message.setMsgBody(detail);
        }
        insertMessage(message);
        // Statuses are restored only when the message itself was inserted, because an existing
        // message returns early.
        if (statuses != null) MessageStatusDatabaseManager.restore(statuses);
    }

    public void updateMessage(Message message) {
        insertMessage(message);
    }

    /** Moves the status forward (N, A, D, S); it never goes back. */
    public void updateMessageStatus(String mid, String status) {
        raiseStatus(mid, DbUtil.rank(status));
    }

    /**
     * Only moves up the N, A, D, S order. A stored D with a new A stays D, while a new S replaces
     * it. A stored status of any other value ranks -1, so any valid letter replaces it. An invalid
     * new status skips the load entirely.
     */
    static void raiseStatus(String mid, int rank) {
        Message message = mid == null || rank < 0 ? null : dao().load(mid);
        if (message != null && DbUtil.rank(message.getStatus()) < rank) {
            message.setStatus(DbUtil.letter(rank));
            dao().update(message);
        }
    }

    public void updateMessageFavouriteOrUnFavouriteStatus(List<String> mids, boolean favourite) {
        if (mids == null || mids.isEmpty()) return;
        // Matches by mid without the deleted filter, and all changes are written in one
        // transaction.
        setFavourite(dao().queryBuilder().where(Properties.Mid.in(mids)).list(), favourite);
    }

    private static void setFavourite(List<Message> messages, boolean favourite) {
        for (Message message : messages) message.setFavourite(favourite);
        dao().updateInTx(messages);
    }

    public void unFavouriteAllFavouriteMessages() {
        setFavourite(dao().queryBuilder().where(Properties.Favourite.eq(true)).list(), false);
    }

    public void unStarAllMessage() {
        unFavouriteAllFavouriteMessages();
    }

    public void unFavouriteAllMessagesOfUser(String jid) {
        if (jid == null) return;
        setFavourite(dao().queryBuilder().where(Properties.ChatUser.eq(jid), Properties.Favourite.eq(true)).list(), false);
    }

    /** Marks the messages recalled and blanks their text and caption. */
    public void updateRecallMessageContent(List<String> mids) {
        if (mids == null) return;
        for (String mid : mids) {
            // Deleted rows are recalled too. insertMessage writes back both the flag and the
            // blanked body.
            Message message = getMessageIncludingDeleted(mid);
            if (message == null) continue;
            message.setRecall(true);
            MessageDetail body = message.getMsgBody();
            if (body != null) {
                body.setMessage("");
                if (body.getMedia() != null) body.getMedia().setCaption("");
                message.setMsgBody(body);
            }
            insertMessage(message);
        }
    }

    public void deleteMessage(String mid) {
        // A missing or already deleted message is ignored.
        Message message = getMessage(mid);
        if (message != null) {
            message.setIsDeleted(true);
            dao().update(message);
        }
    }

    public void deleteMessages(List<String> mids) {
        if (mids == null) return;
        for (String mid : mids) deleteMessage(mid);
    }

    public void deleteMessagesOfUser(String jid) {
        if (jid != null) flagDeleted(chat(jid));
    }

    /** Clears the chat but keeps its starred messages. */
    public void deleteLeastLikedMessagesOfUser(String jid) {
        if (jid != null) flagDeleted(chat(jid).where(Properties.Favourite.eq(false)));
    }

    public void deleteMessagesBeforeTime(String timestamp, String jid) {
        if (jid != null) flagDeleted(chat(jid).where(time(" <= ", timestamp)));
    }

    /**
     * Rows stay in the table with the flag set, so existence checks that include deleted rows
     * still find them. All changes are written in one transaction.
     */
    private static void flagDeleted(QueryBuilder<Message> builder) {
        List<Message> messages = builder.list();
        for (Message message : messages) message.setIsDeleted(true);
        dao().updateInTx(messages);
    }

    /** The server acknowledged the pending message, so it leaves the offline queue. */
    public void deleteOfflineMessage(String mid) {
        // Raising to A takes the row out of getOfflineMessage, which only lists status N. A row
        // already at D or S keeps its status.
        raiseStatus(mid, DbUtil.rank("A"));
    }

    public void deleteAll() {
        // Unlike the delete methods above, this removes rows outright instead of flagging them.
        dao().deleteAll();
    }

    /**
     * Creates the chat's unread separator just before the first unread message, or adds the count
     * to the one already there.
     */
    public void insertUnreadMessageSeparator(Context context, String jid, String msgTime, int count) {
        if (jid == null) return;
        String mid = "M" + jid;
        Message separator = getMessage(mid);
        MessageDetail body = separator == null ? null : separator.getMsgBody();
        // When a separator already exists, its text is read as a number and the count is added:
        // "3" plus 2 gives "5". Only the body row is rewritten.
        if (body != null) {
            body.setMessage(String.valueOf(DbUtil.num(body.getMessage()) + count));
            DbUtil.session().getMessageDetailDao().insertOrReplace(body);
            return;
        }
        separator = new Message();
        separator.setMid(mid);
        separator.setChatUser(jid);
        // A jid containing "@mix." marks a group chat.
        separator.setChatType(jid.contains("@mix.") ? "groupchat" : "chat");
        separator.setMsgType("notification");
        // One microsecond before the first unread message, so the numeric order puts the separator
        // just above it. An unreadable time gives -1.
        separator.setMsgTime(String.valueOf(DbUtil.num(msgTime) - 1));
        // Status S keeps the separator out of the unseen queries.
        separator.setStatus("S");
        body = new MessageDetail(mid);
        body.setMessageType("notification");
        body.setMessage(String.valueOf(count));
        separator.setMsgBody(body);
        insertMessage(separator);
    }

    public void deleteUnreadMessageSeparator(String jid) {
        if (jid == null) return;
        // Removes both the message row and its body row by the separator's key, rather than
        // flagging them.
        dao().deleteByKey("M" + jid);
        DbUtil.session().getMessageDetailDao().deleteByKey("M" + jid);
    }
}
