/*
 * Carries a snapshot of the message a reply points to: its id, chat peer, sender names, starred,
 * deleted and recalled flags, send time, text, message type, and nested contact, media or location
 * payload objects. Fields are public and the accessors add no logic, so callers may read and write
 * either way. It parcels like the recent-chat model, as a single Gson JSON string. The nested
 * payloads therefore travel inside that string rather than through any parcel code of their own.
 */
package com.talvotra.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.contus.flycommons.FlyUtils;
import com.contus.flycommons.models.MessageType;

public class ReplyParentChatMessage implements Parcelable {

    public String messageId;

    public String chatUserJid;

    /**
     * Serialized by Gson as a nested JSON object inside this one, so everything it holds must be
     * something Gson can write and read back. When null it comes back as null.
     */
    public ContactChatMessage contactChatMessage;

    public MediaChatMessage mediaChatMessage;

    public LocationChatMessage locationChatMessage;

    public boolean isMessageSentByMe;

    public String messageTextContent;

    public String senderUserName;

    public String senderNickName;

    /* MessageType - enum of all possible type of messages
    */
    public MessageType messageType;

    public boolean isMessageStarred;

    public boolean isMessageDeleted;

    public boolean isMessageRecalled;

    /**
     * Raw long with no unit or range enforced here. It defaults to 0 when unset or absent from the
     * JSON.
     */
    public long messageSentTime;


    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public boolean isMessageSentByMe() {
        return isMessageSentByMe;
    }

    public void setMessageSentByMe(boolean messageSentByMe) {
        isMessageSentByMe = messageSentByMe;
    }

    public String getSenderUserName() {
        return senderUserName;
    }

    public void setSenderUserName(String senderUserName) {
        this.senderUserName = senderUserName;
    }

    public boolean isMessageStarred() {
        return isMessageStarred;
    }

    public void setMessageStarred(boolean messageStarred) {
        isMessageStarred = messageStarred;
    }

    public boolean isMessageDeleted() {
        return isMessageDeleted;
    }

    public void setMessageDeleted(boolean messageDeleted) {
        isMessageDeleted = messageDeleted;
    }

    public boolean isMessageRecalled() {
        return isMessageRecalled;
    }

    public void setMessageRecalled(boolean messageRecalled) {
        isMessageRecalled = messageRecalled;
    }

    public ContactChatMessage getContactChatMessage() {
        return contactChatMessage;
    }

    public void setContactChatMessage(ContactChatMessage contactChatMessage) {
        this.contactChatMessage = contactChatMessage;
    }

    public LocationChatMessage getLocationChatMessage() {
        return locationChatMessage;
    }

    public void setLocationChatMessage(LocationChatMessage locationChatMessage) {
        this.locationChatMessage = locationChatMessage;
    }

    public MediaChatMessage getMediaChatMessage() {
        return mediaChatMessage;
    }

    public void setMediaChatMessage(MediaChatMessage mediaChatMessage) {
        this.mediaChatMessage = mediaChatMessage;
    }

    public String getMessageTextContent() {
        return messageTextContent;
    }

    public void setMessageTextContent(String messageTextContent) {
        this.messageTextContent = messageTextContent;
    }

    public long getMessageSentTime() {
        return messageSentTime;
    }

    public void setMessageSentTime(long messageSentTime) {
        this.messageSentTime = messageSentTime;
    }

    public String getChatUserJid() {
        return chatUserJid;
    }

    public void setChatUserJid(String chatUserJid) {
        this.chatUserJid = chatUserJid;
    }

    public String getSenderNickName() {
        return senderNickName;
    }

    public void setSenderNickName(String senderNickName) {
        this.senderNickName = senderNickName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object, including the nested payloads and the messageType enum, becomes one
        // JSON string. Gson writes enums by constant name unless annotated otherwise, so renaming
        // a MessageType constant stops any string produced before the rename from restoring that
        // value.
        dest.writeString(FlyUtils.getGSONInstance().toJson(this));
    }

    public static final Parcelable.Creator<ReplyParentChatMessage> CREATOR = new Creator<ReplyParentChatMessage>() {
        public ReplyParentChatMessage createFromParcel(Parcel in) {
            // Reads the single string back with the same Gson instance. If the JSON holds an enum
            // name that MessageType lacks, Gson's default enum handling leaves messageType null
            // instead of failing.
            return FlyUtils.getGSONInstance().fromJson(in.readString(), ReplyParentChatMessage.class);
        }

        @Override
        public ReplyParentChatMessage[] newArray(int size) {
            // Array slots start as null.
            return new ReplyParentChatMessage[size];
        }
    };
}
