// Stand-in for the maker's XMPP client library: a user's (or a group's) profile as the chat server sends and takes it.
package com.contus.xmpp.chat.models;

public class Profile {
    private String jid, name, nickName, email, image, mobileNumber, status;
    private String imagePrivacyFlag, statusPrivacyFlag, lastSeenPrivacyFlag, mobileNUmberPrivacyFlag;

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getMobileNumber() { return mobileNumber; }
    public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getImagePrivacyFlag() { return imagePrivacyFlag; }
    public String getStatusPrivacyFlag() { return statusPrivacyFlag; }
    public String getLastSeenPrivacyFlag() { return lastSeenPrivacyFlag; }
    public String getMobileNUmberPrivacyFlag() { return mobileNUmberPrivacyFlag; }
}
