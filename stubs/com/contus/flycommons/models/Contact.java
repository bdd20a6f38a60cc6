// Replacement of the maker's common library: a user's or group's profile as the chat server sends it.
package com.contus.flycommons.models;

public class Contact {
    private String jid, name, nickName, mobileNumber, email, image, status, created_at, isActiveType;
    private String imagePrivacyFlag, statusPrivacyFlag, lastSeenPrivacyFlag, mobileNumberPrivacyFlag;
    private int colourCode;
    private boolean syncNeeded, adminBlocked;

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getMobileNumber() { return mobileNumber; }
    public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCreated_at() { return created_at; }
    public void setCreated_at(String created_at) { this.created_at = created_at; }
    public String getIsActiveType() { return isActiveType; }
    public void setIsActiveType(String isActiveType) { this.isActiveType = isActiveType; }
    public int getColourCode() { return colourCode; }
    public void setColourCode(int colourCode) { this.colourCode = colourCode; }
    public boolean isSyncNeeded() { return syncNeeded; }
    public void setSyncNeeded(boolean syncNeeded) { this.syncNeeded = syncNeeded; }
    public boolean isAdminBlocked() { return adminBlocked; }
    public void setAdminBlocked(boolean adminBlocked) { this.adminBlocked = adminBlocked; }
    public String getImagePrivacyFlag() { return imagePrivacyFlag; }
    public void setImagePrivacyFlag(String flag) { this.imagePrivacyFlag = flag; }
    public String getStatusPrivacyFlag() { return statusPrivacyFlag; }
    public void setStatusPrivacyFlag(String flag) { this.statusPrivacyFlag = flag; }
    public String getLastSeenPrivacyFlag() { return lastSeenPrivacyFlag; }
    public void setLastSeenPrivacyFlag(String flag) { this.lastSeenPrivacyFlag = flag; }
    public String getMobileNumberPrivacyFlag() { return mobileNumberPrivacyFlag; }
    public void setMobileNumberPrivacyFlag(String flag) { this.mobileNumberPrivacyFlag = flag; }
}
