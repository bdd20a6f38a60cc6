/*
 * Holds one entry of a recent-chat list: the peer's identity and display data, the latest message,
 * a set of per-chat flags, and an isSelected flag. The getters and setters do no checks, so nulls
 * and any int or long value are stored as given. Parcelling goes through JSON. writeToParcel turns
 * the whole object into one Gson string, and CREATOR parses that string back. Both sides therefore
 * rely on the same Gson setup from FlyUtils.
 */
package com.talvotra.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.contus.flycommons.FlyUtils;

public class RecentChat implements Parcelable {

    private String jid;
    private String nickName;
    private String profileName;
    private String profileImage;
    private String profileStatus;
    /**
     * Both flags share one declaration. Their setters drop the is prefix (setGroup, setBroadCast),
     * but Gson reads field names, not accessor names. With default field naming, the JSON keys are
     * isGroup and isBroadCast.
     */
    private boolean isGroup, isBroadCast;
    /**
     * No range is enforced. A negative count, or one that disagrees with isConversationUnRead, is
     * stored and parcelled as given.
     */
    private int unreadMessageCount;
    private boolean isChatArchived;
    private boolean isChatPinned;
    private String lastMessageId;
    private String lastMessageStatus;
    private String lastMessageContent;
    /**
     * Kept as a raw long. It is 0 when never set, and also after a JSON round trip in which the
     * key is missing, because the field keeps its default.
     */
    private long lastMessageTime;
    private String lastMessageType;
    private boolean isLastMessageSentByMe;
    private boolean isLastMessageRecalledByUser;
    private boolean isMuted;
    private boolean isBlocked;
    private boolean isBlockedMe;
    private boolean isAdminBlocked;
    private boolean isConversationUnRead;
    private boolean isGroupInOfflineMode;
    private String contactType;
    private boolean isItSavedContact;
    /**
     * Travels through the parcel like every other field, because Gson writes all non-static,
     * non-transient fields. Marking it transient would drop it from the JSON, and it would arrive
     * as false.
     */
    private boolean isSelected;

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public boolean isBroadCast() {
        return isBroadCast;
    }

    public void setBroadCast(boolean broadCast) {
        isBroadCast = broadCast;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getLastMessageStatus() {
        return lastMessageStatus;
    }

    public void setLastMessageStatus(String lastMessageStatus) {
        this.lastMessageStatus = lastMessageStatus;
    }

    public String getLastMessageContent() {
        return lastMessageContent;
    }

    public void setLastMessageContent(String lastMessageContent) {
        this.lastMessageContent = lastMessageContent;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public boolean isLastMessageSentByMe() {
        return isLastMessageSentByMe;
    }

    public void setLastMessageSentByMe(boolean lastMessageSentByMe) {
        isLastMessageSentByMe = lastMessageSentByMe;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    public boolean isAdminBlocked() {
        return isAdminBlocked;
    }

    public void setAdminBlocked(boolean adminBlocked) {
        isAdminBlocked = adminBlocked;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public boolean isBlockedMe() {
        return isBlockedMe;
    }

    public void setBlockedMe(boolean blockedMe) {
        isBlockedMe = blockedMe;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public boolean isChatPinned() {
        return isChatPinned;
    }

    public void setChatPinned(boolean chatPinned) {
        isChatPinned = chatPinned;
    }

    public boolean isLastMessageRecalledByUser() {
        return isLastMessageRecalledByUser;
    }

    public void setLastMessageRecalledByUser(boolean lastMessageRecalledByUser) {
        isLastMessageRecalledByUser = lastMessageRecalledByUser;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public boolean isChatArchived() {
        return isChatArchived;
    }

    public void setChatArchived(boolean chatArchived) {
        isChatArchived = chatArchived;
    }

    public String getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public boolean isConversationUnRead() {
        return isConversationUnRead;
    }

    public void setConversationUnRead(boolean conversationUnRead) {
        isConversationUnRead = conversationUnRead;
    }

    public boolean isGroupInOfflineMode() {
        return isGroupInOfflineMode;
    }

    public void setGroupInOfflineMode(boolean groupInOfflineMode) {
        isGroupInOfflineMode = groupInOfflineMode;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public boolean isItSavedContact() {
        return isItSavedContact;
    }

    public void setItSavedContact(boolean itSavedContact) {
        isItSavedContact = itSavedContact;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries only one string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes exactly one string, and flags is ignored, so PARCELABLE_WRITE_RETURN_VALUE
        // changes nothing. Null String fields come back as null whether or not Gson writes them
        // out.
        dest.writeString(FlyUtils.getGSONInstance().toJson(this));
    }

    /**
     * Static, so Gson leaves it out of the JSON. It must consume exactly the one string that
     * writeToParcel wrote; otherwise values that follow in a shared parcel would be read out of
     * position.
     */
    public static final Creator<RecentChat> CREATOR = new Creator<RecentChat>() {
        public RecentChat createFromParcel(Parcel in) {
            // Gson creates the object through the implicit no-argument constructor and fills
            // fields from matching JSON keys, ignoring keys with no field. A null string yields a
            // null result rather than an object.
            return FlyUtils.getGSONInstance().fromJson(in.readString(), RecentChat.class);
        }

        @Override
        public RecentChat[] newArray(int size) {
            // Slots start as null for the framework to fill.
            return new RecentChat[size];
        }
    };
}
