package com.talvotra.controllers;

import com.talvotra.dao.RecentDao;
import com.talvotra.dao.RecentDao.Properties;
import com.talvotra.model.Recent;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.List;

/** One recent-chat row per chat jid, pointing at the chat's newest message. */
public class RecentChatDatabaseManager {
    private static final String TIME = DbUtil.timeSql(Properties.MsgTime);

    private static RecentDao dao() {
        return DbUtil.session().getRecentDao();
    }

    private static QueryBuilder<Recent> newestFirst() {
        return dao().queryBuilder().orderRaw(TIME + " DESC");
    }

    /**
     * Points the chat's row at this message unless the row already holds a newer one, and adds
     * unreadIncrement to the unread count.
     */
    public synchronized void updateRecentChat(String mid, String msgTime, String jid, int unreadIncrement) {
        if (jid == null) return;
        Recent recent = dao().load(jid);
        if (recent == null) {
            recent = new Recent();
            recent.setJid(jid);
        }
        if (DbUtil.isEmpty(recent.getMid()) || DbUtil.num(msgTime) >= DbUtil.num(recent.getMsgTime())) {
            recent.setMid(mid);
            recent.setMsgTime(msgTime);
        }
        recent.setUnReadCount(recent.getUnReadCount() + unreadIncrement);
        recent.setUnread(recent.getUnReadCount() > 0);
        dao().insertOrReplace(recent);
    }

    public void updateRecentChat(Recent recent) {
        if (recent != null && recent.getJid() != null) dao().insertOrReplace(recent);
    }

    public void updateRecentBroadcastChat(String mid, String msgTime, String jid, int unreadIncrement) {
        updateRecentChat(mid, msgTime, jid, unreadIncrement);
    }

    public Recent getRecentChatOfUser(String jid) {
        return jid == null ? null : dao().load(jid);
    }

    /** Chats that are not archived, newest first. */
    public List<Recent> getRecentChats() {
        return newestFirst().where(Properties.IsArchive.eq(false)).list();
    }

    public List<Recent> getRecentChatWithArchivedList() {
        return newestFirst().list();
    }

    /** Chats with unread messages, archived chats left out. */
    public List<Recent> getUnreadRecentChats() {
        return newestFirst().where(Properties.UnReadCount.gt(0), Properties.IsArchive.eq(false)).list();
    }

    public List<Recent> getRecentChatsWithLimits(int limit) {
        return newestFirst().limit(limit).list();
    }

    /** The page after the cursor: chats older than lastMsgTime. */
    public List<Recent> getRecentChatsNextSetOfLimits(int limit, String lastMsgTime) {
        return newestFirst().where(new WhereCondition.StringCondition(TIME + " < ?", DbUtil.num(lastMsgTime)))
                .limit(limit).list();
    }

    public void clearUnseenMsg(String jid) {
        Recent recent = getRecentChatOfUser(jid);
        if (recent != null) {
            recent.setUnReadCount(0);
            recent.setUnread(false);
            dao().update(recent);
        }
    }

    public void clearUnreadChatCount() {
        List<Recent> list = dao().loadAll();
        for (Recent recent : list) {
            recent.setUnReadCount(0);
            recent.setUnread(false);
        }
        dao().updateInTx(list);
    }

    /** Keeps the chat's row but drops its last message (the chat was cleared). */
    public void clearRecentChatMessage(String jid) {
        Recent recent = getRecentChatOfUser(jid);
        if (recent != null) {
            recent.setMid(null);
            recent.setUnReadCount(0);
            recent.setUnread(false);
            dao().update(recent);
        }
    }

    public void deleteRecentChat(String jid) {
        if (jid != null) dao().deleteByKey(jid);
    }

    /** Marks the chat archived, making its row (at time) if it has none. */
    public void updateAllArchivedChats(String jid, String time) {
        if (jid == null) return;
        Recent recent = dao().load(jid);
        if (recent == null) {
            recent = new Recent();
            recent.setJid(jid);
            recent.setMsgTime(time);
        }
        recent.setIsArchive(true);
        recent.setIsPinned(false);
        dao().insertOrReplace(recent);
    }
}
