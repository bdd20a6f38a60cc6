package com.talvotra.model;

import com.talvotra.dao.DaoSession;
import com.talvotra.dao.RecentDao;
import com.talvotra.dao.RosterDao;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToOne;

/** A recent-chat row, one per chat jid, pointing at the chat's last message. */
@Entity(active = true)
public class Recent {
    @Id
    private String jid;
    private String mid;
    private String msgTime;
    private int unReadCount;
    private boolean unread;
    private boolean isArchive;
    private boolean isPinned;
    private String pinnedTime;
    private boolean isAdminBlocked;

    @ToOne(joinProperty = "jid")
    private Roster roster;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    @Generated
    private transient RecentDao myDao;

    @Generated
    public Recent() {
    }

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getMsgTime() { return msgTime; }
    public void setMsgTime(String msgTime) { this.msgTime = msgTime; }
    public int getUnReadCount() { return unReadCount; }
    public void setUnReadCount(int unReadCount) { this.unReadCount = unReadCount; }
    public boolean getUnread() { return unread; }
    public void setUnread(boolean unread) { this.unread = unread; }
    public boolean getIsArchive() { return isArchive; }
    public void setIsArchive(boolean isArchive) { this.isArchive = isArchive; }
    public boolean getArchive() { return isArchive; }
    public void setArchive(boolean archive) { this.isArchive = archive; }
    public boolean getIsPinned() { return isPinned; }
    public void setIsPinned(boolean isPinned) { this.isPinned = isPinned; }
    public String getPinnedTime() { return pinnedTime; }
    public void setPinnedTime(String pinnedTime) { this.pinnedTime = pinnedTime; }
    public boolean getIsAdminBlocked() { return isAdminBlocked; }
    public void setIsAdminBlocked(boolean isAdminBlocked) { this.isAdminBlocked = isAdminBlocked; }

    /** To-one relationship, loaded (through the identity scope) unless set; detached returns what was set. */
    @Generated
    public Roster getRoster() {
        String __key = this.jid;
        if (daoSession != null) {
            RosterDao targetDao = daoSession.getRosterDao();
            Roster rosterNew = targetDao.load(__key);
            synchronized (this) {
                roster = rosterNew;
            }
        }
        return roster;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. */
    @Generated
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getRecentDao() : null;
    }
}
