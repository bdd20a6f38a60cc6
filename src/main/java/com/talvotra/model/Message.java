package com.talvotra.model;

import com.talvotra.FlyDatabaseManager;
import com.talvotra.dao.DaoSession;
import com.talvotra.dao.MessageDao;
import com.talvotra.dao.MessageDetailDao;
import com.talvotra.dao.MsgAttributesDao;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.ToOne;

import java.util.List;

/**
 * A chat message; msgTime holds microseconds since the epoch as text, status is N, A, D or S.
 */
@Entity(active = true)
public class Message {
    @Id
    private String mid;
    @Index
    private String chatUser;
    private String chatType;
    private String msgType;
    private String msgTime;
    private String status;
    private String groupChatSender;
    private String replyTo;
    private String broadcastMid;
    private String messageInfo;
    private String translatedString;
    private boolean isSender;
    private boolean isCarbon;
    private boolean isDeleted;
    private boolean recall;
    private boolean favourite;
    private boolean translated;
    private boolean skipMediaCheck;

    @ToOne(joinProperty = "mid")
    private MessageDetail msgBody;
    @ToMany(referencedJoinProperty = "mid")
    private List<MsgAttributes> msgAttributesList;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    @Generated
    private transient MessageDao myDao;
    @Generated
    private transient String msgBody__resolvedKey;

    @Generated
    public Message() {
    }

    public String getMid() { return mid; }
    /** A loaded body stays with the message when its id changes. */
    public void setMid(String mid) {
        this.mid = mid;
        if (msgBody != null) msgBody__resolvedKey = mid;
    }
    public String getChatUser() { return chatUser; }
    public void setChatUser(String chatUser) { this.chatUser = chatUser; }
    public String getChatType() { return chatType; }
    public void setChatType(String chatType) { this.chatType = chatType; }
    public String getMsgType() { return msgType; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public String getMsgTime() { return msgTime; }
    public void setMsgTime(String msgTime) { this.msgTime = msgTime; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getGroupChatSender() { return groupChatSender; }
    public void setGroupChatSender(String groupChatSender) { this.groupChatSender = groupChatSender; }
    public String getReplyTo() { return replyTo; }
    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
    public String getBroadcastMid() { return broadcastMid; }
    public void setBroadcastMid(String broadcastMid) { this.broadcastMid = broadcastMid; }
    public String getMessageInfo() { return messageInfo; }
    public void setMessageInfo(String messageInfo) { this.messageInfo = messageInfo; }
    public String getTranslatedString() { return translatedString; }
    public void setTranslatedString(String translatedString) { this.translatedString = translatedString; }
    public boolean getIsSender() { return isSender; }
    public void setIsSender(boolean isSender) { this.isSender = isSender; }
    public boolean getIsCarbon() { return isCarbon; }
    public void setIsCarbon(boolean isCarbon) { this.isCarbon = isCarbon; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public boolean getRecall() { return recall; }
    public boolean isRecall() { return recall; }
    public void setRecall(boolean recall) { this.recall = recall; }
    public boolean getFavourite() { return favourite; }
    public boolean isFavourite() { return favourite; }
    public void setFavourite(boolean favourite) { this.favourite = favourite; }
    public boolean getTranslated() { return translated; }
    public boolean isTranslated() { return translated; }
    public void setTranslated(boolean translated) { this.translated = translated; }
    public boolean getSkipMediaCheck() { return skipMediaCheck; }
    public boolean isSkipMediaCheck() { return skipMediaCheck; }
    public void setSkipMediaCheck(boolean skipMediaCheck) { this.skipMediaCheck = skipMediaCheck; }

    /** To-one relationship, loaded (through the identity scope) unless set; detached returns what was set. */
    @Generated
    public MessageDetail getMsgBody() {
        String __key = this.mid;
        if (daoSession != null && (msgBody__resolvedKey == null || !msgBody__resolvedKey.equals(__key))) {
            MessageDetailDao targetDao = daoSession.getMessageDetailDao();
            MessageDetail msgBodyNew = targetDao.load(__key);
            synchronized (this) {
                msgBody = msgBodyNew;
            }
        }
        return msgBody;
    }

    /** Sets the body; the body shares this message's mid, which is left as it is. */
    @Generated
    public void setMsgBody(MessageDetail msgBody) {
        synchronized (this) {
            this.msgBody = msgBody;
            msgBody__resolvedKey = mid;
        }
    }

    /** To-many relationship, read afresh on each access so changed attributes are seen. */
    @Generated
    public List<MsgAttributes> getMsgAttributesList() {
        final DaoSession daoSession = this.daoSession;
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        MsgAttributesDao targetDao = daoSession.getMsgAttributesDao();
        List<MsgAttributes> msgAttributesListNew = targetDao._queryMessage_MsgAttributesList(mid);
        synchronized (this) {
            msgAttributesList = msgAttributesListNew;
        }
        return msgAttributesList;
    }

    /** Saves the message with its body and the body's media, contact or location row, as MESSAGE.updateMessage does. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        FlyDatabaseManager.MESSAGE.updateMessage(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }
}
