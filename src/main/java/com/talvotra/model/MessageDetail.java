package com.talvotra.model;

import com.talvotra.dao.ContactMessageDao;
import com.talvotra.dao.DaoSession;
import com.talvotra.dao.LocationMessageDao;
import com.talvotra.dao.MediaDetailDao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * Body of a message, one row per mid. It is also the JSON body sent on the wire: media, contact and
 * location go under the keys "media", "contact" and "location", and the *FromJson getters return
 * what Gson read there before the rows are stored.
 */
@Entity
public class MessageDetail {
    @Id
    private String mid;
    private String messageType;
    private String message;
    private String replyTo;
    private String nickName;

    @ToOne(joinProperty = "mid")
    private MediaDetail media;
    @ToOne(joinProperty = "mid")
    private ContactMessage contact;
    @ToOne(joinProperty = "mid")
    private LocationMessage location;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;
    @Generated
    private transient String media__resolvedKey;
    @Generated
    private transient String contact__resolvedKey;
    @Generated
    private transient String location__resolvedKey;

    @Generated
    public MessageDetail() {
    }

    public MessageDetail(String mid) {
        this.mid = mid;
    }

    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getReplyTo() { return replyTo; }
    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }

    public MediaDetail getMediaFromJson() { return media; }
    public ContactMessage getContactFromJson() { return contact; }
    public LocationMessage getLocationFromJson() { return location; }

    /** To-one relationship, loaded (through the identity scope) unless set; detached returns what was set. */
    @Generated
    public MediaDetail getMedia() {
        String __key = this.mid;
        if (daoSession != null && (media__resolvedKey == null || !media__resolvedKey.equals(__key))) {
            MediaDetailDao targetDao = daoSession.getMediaDetailDao();
            MediaDetail mediaNew = targetDao.load(__key);
            synchronized (this) {
                media = mediaNew;
            }
        }
        return media;
    }

    @Generated
    public void setMedia(MediaDetail media) {
        synchronized (this) {
            this.media = media;
            media__resolvedKey = mid;
        }
    }

    /** To-one relationship, loaded (through the identity scope) unless set; detached returns what was set. */
    @Generated
    public ContactMessage getContact() {
        String __key = this.mid;
        if (daoSession != null && (contact__resolvedKey == null || !contact__resolvedKey.equals(__key))) {
            ContactMessageDao targetDao = daoSession.getContactMessageDao();
            ContactMessage contactNew = targetDao.load(__key);
            synchronized (this) {
                contact = contactNew;
            }
        }
        return contact;
    }

    @Generated
    public void setContact(ContactMessage contact) {
        synchronized (this) {
            this.contact = contact;
            contact__resolvedKey = mid;
        }
    }

    /** To-one relationship, loaded (through the identity scope) unless set; detached returns what was set. */
    @Generated
    public LocationMessage getLocation() {
        String __key = this.mid;
        if (daoSession != null && (location__resolvedKey == null || !location__resolvedKey.equals(__key))) {
            LocationMessageDao targetDao = daoSession.getLocationMessageDao();
            LocationMessage locationNew = targetDao.load(__key);
            synchronized (this) {
                location = locationNew;
            }
        }
        return location;
    }

    @Generated
    public void setLocation(LocationMessage location) {
        synchronized (this) {
            this.location = location;
            location__resolvedKey = mid;
        }
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
