package com.talvotra.model;

import com.talvotra.dao.DaoSession;
import com.talvotra.dao.RosterDao;
import com.talvotra.dao.VcardDao;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * One jid: a contact, a group or a broadcast (rosterType chat, groupchat or broadcast); isActiveType
 * is live_contact, unknown_contact, local_contact or deleted_contact.
 */
@Entity(active = true)
public class Roster {
    @Id
    private String jid;
    private String rosterType;
    private String isActiveType;
    private boolean isMute;
    private boolean isBlock;
    private boolean isBlockedMe;
    private boolean isAdminBlocked;
    private Integer colourCode;
    private boolean isParticipantsSyncNeeded;
    private boolean isSyncNeeded;

    @ToOne(joinProperty = "jid")
    private Vcard vcard;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    @Generated
    private transient RosterDao myDao;

    @Generated
    public Roster() {
    }

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getRosterType() { return rosterType; }
    public void setRosterType(String rosterType) { this.rosterType = rosterType; }
    public String getIsActiveType() { return isActiveType; }
    public void setIsActiveType(String isActiveType) { this.isActiveType = isActiveType; }
    public boolean getIsMute() { return isMute; }
    public void setIsMute(boolean isMute) { this.isMute = isMute; }
    public boolean getIsBlock() { return isBlock; }
    public void setIsBlock(boolean isBlock) { this.isBlock = isBlock; }
    public boolean getIsBlockedMe() { return isBlockedMe; }
    public boolean getBlockedMe() { return isBlockedMe; }
    public void setIsBlockedMe(boolean isBlockedMe) { this.isBlockedMe = isBlockedMe; }
    public boolean getIsAdminBlocked() { return isAdminBlocked; }
    public void setIsAdminBlocked(boolean isAdminBlocked) { this.isAdminBlocked = isAdminBlocked; }
    public Integer getColourCode() { return colourCode; }
    public void setColourCode(Integer colourCode) { this.colourCode = colourCode; }
    public boolean getIsParticipantsSyncNeeded() { return isParticipantsSyncNeeded; }
    public void setIsParticipantsSyncNeeded(boolean isParticipantsSyncNeeded) { this.isParticipantsSyncNeeded = isParticipantsSyncNeeded; }
    public boolean getParticipantsSyncNeeded() { return isParticipantsSyncNeeded; }
    public void setParticipantsSyncNeeded(boolean participantsSyncNeeded) { this.isParticipantsSyncNeeded = participantsSyncNeeded; }
    public boolean getIsSyncNeeded() { return isSyncNeeded; }
    public void setIsSyncNeeded(boolean isSyncNeeded) { this.isSyncNeeded = isSyncNeeded; }

    /** To-one relationship, loaded (through the identity scope) unless set; detached returns what was set. */
    @Generated
    public Vcard getVcard() {
        String __key = this.jid;
        if (daoSession != null) {
            VcardDao targetDao = daoSession.getVcardDao();
            Vcard vcardNew = targetDao.load(__key);
            synchronized (this) {
                vcard = vcardNew;
            }
        }
        return vcard;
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
        myDao = daoSession != null ? daoSession.getRosterDao() : null;
    }
}
