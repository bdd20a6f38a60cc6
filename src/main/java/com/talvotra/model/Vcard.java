package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/** Profile of a jid; unSentMessage is the chat's draft text. */
@Entity
public class Vcard {
    @Id
    private String jid;
    private String nickName;
    private String serverUserName;
    private String image;
    private String imagePrivacyFlag;
    private String email;
    private String lastSeenPrivacyFlag;
    private String mobileNo;
    private String mobileNumberPrivacyFlag;
    private String createdAt;
    private String status;
    private String unSentMessage;

    @Generated
    public Vcard() {
    }

    public Vcard(String jid) {
        this.jid = jid;
    }

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getServerUserName() { return serverUserName; }
    public void setServerUserName(String serverUserName) { this.serverUserName = serverUserName; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getImagePrivacyFlag() { return imagePrivacyFlag; }
    public void setImagePrivacyFlag(String imagePrivacyFlag) { this.imagePrivacyFlag = imagePrivacyFlag; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getLastSeenPrivacyFlag() { return lastSeenPrivacyFlag; }
    public void setLastSeenPrivacyFlag(String lastSeenPrivacyFlag) { this.lastSeenPrivacyFlag = lastSeenPrivacyFlag; }
    public String getMobileNo() { return mobileNo; }
    public void setMobileNo(String mobileNo) { this.mobileNo = mobileNo; }
    public String getMobileNumberPrivacyFlag() { return mobileNumberPrivacyFlag; }
    public void setMobileNumberPrivacyFlag(String mobileNumberPrivacyFlag) { this.mobileNumberPrivacyFlag = mobileNumberPrivacyFlag; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getUnSentMessage() { return unSentMessage; }
    public void setUnSentMessage(String unSentMessage) { this.unSentMessage = unSentMessage; }
}
