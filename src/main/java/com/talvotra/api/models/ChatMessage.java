/*
 * Carries one chat message, with its text, time, sender, chat and sender jids, status and flags,
 * plus an optional contact, location, media or reply payload. It is moved between Android
 * components as one JSON string. Most fields are public and also have getters and setters that
 * read or write the same field directly, so both routes change the same state. writeToParcel
 * serialises the whole object through the Gson instance from FlyUtils.getGSONInstance, including
 * the nested payload objects, and CREATOR rebuilds it from that string with the same instance.
 * Because the payloads travel inside this message's JSON, their own Parcelable code is not used on
 * this path.
 */
package com.talvotra.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.contus.flycommons.ChatTypeEnum;
import com.contus.flycommons.FlyUtils;
import com.contus.flycommons.models.MessageType;
import com.talvotra.api.MessageStatus;

import java.util.Map;

/**
 * <p>
 * <b>ChatMessage</b> class represents single chat message
 * instance with all the values related to the chat message.
 * </p>
 */
public class ChatMessage implements Parcelable {

    /**
     * Represents the message Id
     */
    public String messageId;

    /**
     * Represents the message content
     */
    public String messageTextContent;

    /**
     * Represents the message received or sent time
     */
    public long messageSentTime;

    /**
     * Represents the message sender user name and nick name
     */
    public String senderUserName, senderNickName;

    /**
     * Represents the chat user Jid and the message sender Jid
     */
    public String chatUserJid, senderUserJid;
    /**
     * Represents the message type
     */
    public MessageType messageType;

    /**
     * Represents the Individual Chat Or Group Chat
     */
    public ChatTypeEnum messageChatType;

    /**
     * Represents the chat message status
     */
    public MessageStatus messageStatus;

    /**
     * Defines whether the chat message is sent by you, is a carbon message,
     * is starred, deleted or recalled
     */
    public boolean isMessageSentByMe,isItCarbonMessage,isMessageStarred,isMessageDeleted,isMessageRecalled;

    /**
     * Represents the details of a contact chat message
     */
    public ContactChatMessage contactChatMessage;

    /**
     * Represents the details of a location chat message
     */
    public LocationChatMessage locationChatMessage;

    /**
     * Represents the details of a media chat message
     */
    public MediaChatMessage mediaChatMessage;

    /**
     * Defines the contact type
     */
    private String contactType;

    /**
     * Defines the contact falls under saved category
     * or default
     */
    private boolean isItSavedContact, isSelected;

    /**
     * This is only a boolean. Nothing in this class checks it against replyParentChatMessage, so a
     * message can be marked as a reply while that field is null, and the reverse.
     */
    public boolean isThisAReplyMessage;

    /**
     * Serialised inline into this message's JSON when the message is parceled, rather than through
     * ReplyParentChatMessage's own parcel handling.
     */
    public ReplyParentChatMessage replyParentChatMessage;


    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Set Method to set data.
     *
     * @param messageId
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMessageTextContent() {
        return messageTextContent;
    }

    /**
     * Set Method to set data.
     *
     * @param messageTextContent
     */
    public void setMessageTextContent(String messageTextContent) {
        this.messageTextContent = messageTextContent;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public long getMessageSentTime() {
        return messageSentTime;
    }

    /**
     * Set Method to set data.
     *
     * @param messageSentTime
     */
    public void setMessageSentTime(long messageSentTime) {
        this.messageSentTime = messageSentTime;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getSenderUserName() {
        return senderUserName;
    }

    /**
     * Set Method to set data.
     *
     * @param senderUserName
     */
    public void setSenderUserName(String senderUserName) {
        this.senderUserName = senderUserName;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getChatUserJid() {
        return chatUserJid;
    }

    /**
     * Set Method to set data.
     *
     * @param senderUserJid
     */
    public void setChatUserJid (String senderUserJid) {
        // The parameter is named senderUserJid but the value goes into chatUserJid. senderUserJid
        // changes only through setSenderUserJid or direct field access.
        this.chatUserJid = senderUserJid;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Set Method to set data.
     *
     * @param messageType
     */
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public ChatTypeEnum getMessageChatType() {
        return messageChatType;
    }

    /**
     * Set Method to set data.
     *
     * @param messageChatType
     */
    public void setMessageChatType(ChatTypeEnum messageChatType) {
        this.messageChatType = messageChatType;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    /**
     * Set Method to set data.
     *
     * @param messageStatus
     */
    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public boolean isMessageSentByMe() {
        return isMessageSentByMe;
    }

    /**
     * Set Method to set data.
     *
     * @param isMessageSentByMe
     */
    public void setMessageSentByMe(boolean isMessageSentByMe) {
        // Stored independently of isItCarbonMessage and the other flags, so setting this one never
        // changes them.
        this.isMessageSentByMe = isMessageSentByMe;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public boolean isItCarbonMessage() {
        return isItCarbonMessage;
    }

    /**
     * Set Method to set data.
     *
     * @param isItCarbonMessage
     */
    public void setItCarbonMessage(boolean isItCarbonMessage) {
        this.isItCarbonMessage = isItCarbonMessage;
    }

    public boolean isMessageStarred() {
        return isMessageStarred;
    }

    public void setMessageStarred(boolean messageStarred) {
        isMessageStarred= messageStarred;
    }

    public boolean isMessageDeleted() {
        return isMessageDeleted;
    }

    public void setMessageDeleted(boolean messageDeleted) {
        // Deleted and recalled are separate flags. Nothing here makes them exclusive, and neither
        // one clears the text or any payload when set.
        isMessageDeleted= messageDeleted;
    }

    public boolean isMessageRecalled() {
        return isMessageRecalled;
    }

    public void setMessageRecalled(boolean messageRecalled) {
        isMessageRecalled= messageRecalled;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public ContactChatMessage getContactChatMessage() {
        return contactChatMessage;
    }

    /**
     * Set Method to set data.
     *
     * @param contactChatMessage
     */
    public void setContactChatMessage(ContactChatMessage contactChatMessage) {
        // Setting one payload does not clear the others, so a message can hold contact, location
        // and media payloads together. Nothing here enforces that the payload present matches
        // messageType.
        this.contactChatMessage = contactChatMessage;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public LocationChatMessage getLocationChatMessage() {
        return locationChatMessage;
    }

    /**
     * Set Method to set data.
     *
     * @param locationChatMessage
     */
    public void setLocationChatMessage(LocationChatMessage locationChatMessage) {
        this.locationChatMessage = locationChatMessage;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public MediaChatMessage getMediaChatMessage() {
        return mediaChatMessage;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaChatMessage
     */
    public void setMediaChatMessage(MediaChatMessage mediaChatMessage) {
        this.mediaChatMessage = mediaChatMessage;
    }

    public boolean isThisAReplyMessage() {
        return isThisAReplyMessage;
    }

    public void setThisAReplyMessage(boolean thisAReplyMessage) {
        isThisAReplyMessage = thisAReplyMessage;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public ReplyParentChatMessage getReplyParentChatMessage() {
        return replyParentChatMessage;
    }

    /**
     * Set Method to set data.
     *
     */
    public void setReplyParentChatMessage(ReplyParentChatMessage replyParentChatMessage) {
        // Does not set isThisAReplyMessage, which must be set separately if readers rely on it.
        this.replyParentChatMessage = replyParentChatMessage;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getSenderUserJid() {
        return senderUserJid;
    }

    /**
     * Set Method to set data.
     *
     * @param senderUserJid
     */
    public void setSenderUserJid(String senderUserJid) {
        this.senderUserJid = senderUserJid;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getContactType() {
        return contactType;
    }

    /**
     * Set Method to set data.
     *
     * @param contactType
     */
    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public boolean isItSavedContact() {
        return isItSavedContact;
    }

    /**
     * Set Method to set data.
     *
     * @param itSavedContact
     */
    public void setItSavedContact(boolean itSavedContact) {
        isItSavedContact = itSavedContact;
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        // Returns 0 because only one string, with no file descriptors, is written.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Writes one string holding every serialised field, including nested payloads and
        // messageCustomField. createFromParcel must read exactly that one string back.
        dest.writeString(FlyUtils.getGSONInstance().toJson(this));
    }

    /**
     * Returns the isSelected.
     *
     * @return the isSelected.
     */
    public boolean isSelected() {
        // isSelected is private, unlike most fields here, but it is still a field of the object
        // and is carried in the same JSON round trip.
        return isSelected;
    }

    /**
     * Set the selected.
     *
     * @param selected the selected.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * @return nick name.
     */
    public String getSenderNickName() {
        return senderNickName;
    }

    /**
     * @param senderNickNames nick name to set.
     */
    public void setSenderNickName(String senderNickNames) {
        this.senderNickName = senderNickNames;
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(android.os.Parcel source) {
            // Gson builds a fresh ChatMessage, with fresh nested payload objects, from the single
            // string written by writeToParcel. It is a separate object from the one that was
            // written.
            return FlyUtils.getGSONInstance().fromJson(source.readString(), ChatMessage.class);
        }

        @Override
        public ChatMessage[] newArray(int page) {
            // Returns an array of the requested length filled with nulls. For example, page 2
            // gives [null, null].
            return new ChatMessage[page];
        }
    };

  /*Custom Data Object*/
    private Map<String, String> messageCustomField;
    /**
     * Fetch Method to obtain data.
     *
     */
    public Map<String, String> getMessageCustomField() {
        // Returns the stored map itself, not a copy, so changes made through it alter this
        // message. The value is null until set or restored.
        return messageCustomField;
    }

    /**
     * Set Method to set data.
     *
     * @param messageCustomField
     */
    public void setMessageCustomField(Map<String,String> messageCustomField) {
        // Keeps the caller's map reference, so later changes the caller makes to that map appear
        // in this message and in the JSON that writeToParcel writes.
        this.messageCustomField = messageCustomField;
    }
}
