package com.talvotra.model;

import com.talvotra.dao.DaoSession;
import com.talvotra.dao.MessageDao;
import com.talvotra.dao.MsgStatusDao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * Delivery row of a message for one recipient; broadcastMsgId links a broadcast copy to the original
 * broadcast mid.
 */
@Entity(active = true)
public class MsgStatus {
    @Id(autoincrement = true)
    private Long id;
    @Index
    private String mid;
    private String jid;
    private String chatType;
    private String broadcastMsgId;
    private String ackTime;
    private String receivedTime;
    private String seenTime;

    @ToOne(joinProperty = "mid")
    private Message message;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    @Generated
    private transient MsgStatusDao myDao;

    @Generated
    public MsgStatus() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getChatType() { return chatType; }
    public void setChatType(String chatType) { this.chatType = chatType; }
    public String getBroadcastMsgId() { return broadcastMsgId; }
    public void setBroadcastMsgId(String broadcastMsgId) { this.broadcastMsgId = broadcastMsgId; }
    public String getAckTime() { return ackTime; }
    public void setAckTime(String ackTime) { this.ackTime = ackTime; }
    public String getReceivedTime() { return receivedTime; }
    public void setReceivedTime(String receivedTime) { this.receivedTime = receivedTime; }
    public String getSeenTime() { return seenTime; }
    public void setSeenTime(String seenTime) { this.seenTime = seenTime; }

    /** To-one relationship, loaded (through the identity scope) on each access; detached returns null. */
    @Generated
    public Message getMessage() {
        String __key = this.mid;
        if (daoSession != null) {
            MessageDao targetDao = daoSession.getMessageDao();
            Message messageNew = targetDao.load(__key);
            synchronized (this) {
                message = messageNew;
            }
        }
        return message;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMsgStatusDao() : null;
    }
}
