/*
 * Turns incoming XMPP stanzas into Message models, stores them and then carries out what each new
 * message needs. convertSingleChatSmackMessage and convertGroupSmackMessage read the timestamp
 * extension and adjust it with setMessageTimeWithOffsetForReceivedMessage. They then parse the
 * body with setMessageDetail. The resulting Message goes to handleReceivedMessage for messages
 * from others, or to handleReceivedCarbonMessage for carbon copies. Both handlers skip any mid
 * already stored, deleted rows included, then ensure a roster entry, insert the row, and write
 * status, recent-chat, notification and media-download side effects. The object keeps no state of
 * its own: everything is shared through the database and preferences, and both handlers are
 * synchronized on this object.
 */
package com.talvotra.service

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import com.contus.flycommons.Constants
import com.contus.flycommons.FileLoggerUtil
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.SharedPreferenceManager
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.chat.ChatContentExtension
import com.contus.xmpp.chat.iqresponse.ResponseTimeStamp
import com.contus.xmpp.chat.utils.XmppUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.GroupManager
import com.talvotra.api.UserBusyStatusHandler
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.senderJid
import com.talvotra.api.isGroupMessage
import com.talvotra.model.ContactMessage
import com.talvotra.model.GroupUser
import com.talvotra.model.LocationMessage
import com.talvotra.model.MediaDetail
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail
import com.talvotra.models.MediaDownloadSettingsModel
import com.talvotra.utils.ChatUserUtils
import com.talvotra.utils.ChatUtils
import com.talvotra.utils.MediaChecker
import com.talvotra.utils.MessageLoggingUtils
import com.talvotra.utils.SettingsUtil
import com.talvotra.utils.Utils
import org.jivesoftware.smack.packet.Message as SmackMessage

/**
 * ReceivedMessageHandler class initiates for the incoming messages handling operations with database and other operations.
 */
object ReceivedMessageHandler {

    private val TAG = ReceivedMessageHandler::class.java.simpleName

    /**
     * To convert the message received from group chat into Message model.
     *
     * @param messageId The message id.
     * @param sentFrom The message received JID.
     * @param isCarbon The boolean object denotes whether the received message is carbon message or not.
     * @param isSender The boolean object denotes whether the received message is from sender or not.
     * @param smackMessage The received Message object.
     * @return the Message.
     */
    fun convertGroupSmackMessage(messageId: String?, sentFrom: String?, isCarbon: Boolean,
                                 isSender: Boolean, smackMessage: SmackMessage): Message {
        // The extension is cast without a check, so the stanza must carry a ResponseTimeStamp
        // under this element name and namespace; if it is missing or of another type, the cast
        // throws before any model is built.
        val timeStampExt = smackMessage.getExtensionElement("timestamp", "urn:xmpp:messagetime")
        val responseTimeStamp = timeStampExt as ResponseTimeStamp
        val messageTimeStamp = responseTimeStamp.timeStamp
        // A freshly converted group message always starts as not deleted, not translated and not
        // recalled. The caller's sender JID goes to groupChatSender, while chatUser is the group's
        // bare JID taken from the stanza's from address.
        val groupChatMessage = Message()
        groupChatMessage.setIsCarbon(isCarbon)
        groupChatMessage.setIsSender(isSender)
        groupChatMessage.setIsDeleted(false)
        groupChatMessage.isTranslated = false
        groupChatMessage.isRecall = false
        groupChatMessage.chatType = "groupchat"
        groupChatMessage.groupChatSender = sentFrom
        groupChatMessage.chatUser = XmppUtils.getJidWithoutResource(smackMessage.from.toString())
        groupChatMessage.mid = messageId

        // The server timestamp is corrected by the stored offset before it becomes msgTime, which
        // is kept as a string.
        val timeInLong = setMessageTimeWithOffsetForReceivedMessage(messageTimeStamp)
        groupChatMessage.msgTime = timeInLong
        //Set MessageDetail
        setMessageDetail(smackMessage, groupChatMessage)
        return groupChatMessage
    }

    /**
     * This method sets the detail of the message directly into the message object
     *
     * @param smackMessage The received message.
     * @param groupChatMessage The converted groupChatMessage.
     */
    private fun setMessageDetail(smackMessage: SmackMessage, groupChatMessage: Message) {
        // The body is decrypted with the message id, then UTF-decoded, and the resulting JSON
        // alone decides messageType and which nested object gets filled.
        val messageBody = FlyUtils.decryptString(smackMessage.body, groupChatMessage.mid)
        val convertedMessageBody = Utils.getUtfDecodedText(messageBody)
        LogMessage.v(TAG, "#chat setMessageDetail: " + convertedMessageBody + " messageId: " + groupChatMessage.mid)
        val messageDetail = Utils.getGSONInstance().fromJson(convertedMessageBody, MessageDetail::class.java)
        messageDetail.mid = groupChatMessage.mid
        groupChatMessage.msgType = messageDetail.messageType
        // For media types, a new MediaDetail keyed by mid is built with download status 5, upload
        // status, progress and bytes transferred at zero, and an empty local path. Text fields
        // from the JSON become empty strings when null, while duration, dimensions and size are
        // copied as they are.
        if (MediaChecker.isMediaType(messageDetail.messageType)) {
            val media = MediaDetail(groupChatMessage.mid)
            media.mediaDownloadStatus = 5
            media.mediaUploadStatus = 0
            media.dataTransferred = 0
            media.progressStatus = 0
            media.localPath = ""
            media.duration = messageDetail.mediaFromJson.duration
            media.audioType = messageDetail.mediaFromJson.audioType
            media.webWidth = messageDetail.mediaFromJson.webWidth
            media.webHeight = messageDetail.mediaFromJson.webHeight
            media.androidWidth = messageDetail.mediaFromJson.androidWidth
            media.androidHeight = messageDetail.mediaFromJson.androidHeight
            media.caption = Utils.returnEmptyStringIfNull(messageDetail.mediaFromJson.caption)
            media.fileName = Utils.returnEmptyStringIfNull(messageDetail.mediaFromJson.fileName)
            media.fileSize = messageDetail.mediaFromJson.fileSize
            media.fileType = Utils.returnEmptyStringIfNull(messageDetail.mediaFromJson.fileType)
            media.fileKey = Utils.returnEmptyStringIfNull(messageDetail.mediaFromJson.fileKey)
            media.fileUrl = Utils.returnEmptyStringIfNull(messageDetail.mediaFromJson.fileUrl)
            media.thumbImage = Utils.returnEmptyStringIfNull(messageDetail.mediaFromJson.thumbImage)
            messageDetail.media = media
        } else if (messageDetail.messageType == "contact") {
            val contactMessage = ContactMessage(groupChatMessage.mid)
            contactMessage.name = messageDetail.contactFromJson.name
            contactMessage.phoneNumber = messageDetail.contactFromJson.phoneNumber
            contactMessage.activeStatus = messageDetail.contactFromJson.activeStatus
            messageDetail.contact = contactMessage
            processContactMessage(messageDetail.contact)
        } else if (messageDetail.messageType == "location") {
            val locationMessage = LocationMessage(groupChatMessage.mid)
            locationMessage.latitude = messageDetail.locationFromJson.latitude
            locationMessage.longitude = messageDetail.locationFromJson.longitude
            messageDetail.location = locationMessage
        }
        // Every converted message gets status "A" whatever its type, and a missing replyTo is
        // stored as an empty string rather than null.
        groupChatMessage.msgBody = messageDetail
        groupChatMessage.status = "A"
        groupChatMessage.replyTo = Utils.returnEmptyStringIfNull(messageDetail.replyTo)
    }

    /**
     * Handle the received message after all the operations and return the status of the insertion in DB
     * @param message The received message object
     * @return The insertion status in DB.
     */
    @Synchronized
    fun handleReceivedMessage(message: Message): Boolean {
        // Synchronized on the object, so two deliveries of the same mid cannot both pass the
        // existence check below and insert twice.
        LogMessage.d(TAG, "#chat#group handleReceivedMessage() message: " + Utils.getGSONInstance().toJson(message))
        FileLoggerUtil.write(MessageLoggingUtils.prepareLog(message, "handleReceivedMessage begin to Process Message] "))
        // The existence check includes deleted rows, so a message the user has deleted is not
        // brought back by a redelivery; in that case nothing happens and false is returned.
        if (!FlyDatabaseManager.MESSAGE.isMessageExistWithDeleteIncluded(message.mid)) {
            // Runs before the insert so that, for an unknown group, the group-created info message
            // and the participant fetch are issued ahead of the received message itself.
            checkRosterAvailable(message)
            //for the auto_text messages, set the time 100 milli sec after the last message of the user
            if (!message.isGroupMessage && message.msgType.equals("auto_text")) {
                val lastMessage = FlyDatabaseManager.MESSAGE.getMessagesForUser(message.senderJid).lastOrNull()
                if (lastMessage != null) message.msgTime = lastMessage.msgTime.toLong().plus(100).toString()
            }
            // The row must be stored before sendMessageDeliveredStatus, which reads the message's
            // status back through FlyMessenger.getMessageOfId.
            FlyDatabaseManager.MESSAGE.insertMessage(message)
            sendMessageDeliveredStatus(message)

            // Auto-download is considered only when the global preference is on. The four media
            // types all go to downloadMediaTypeMessage, which then applies the per-network,
            // per-type settings; other types are never downloaded here.
            if (SharedPreferenceManager.instance.getBoolean("com.contus.flycommons.media_auto_download")) {
                val messageDetail = message.msgBody
                if (messageDetail.messageType == "image") {
                    downloadMediaTypeMessage(message)
                } else if (messageDetail.messageType == "video") {
                    downloadMediaTypeMessage(message)
                } else if (messageDetail.messageType == "audio") {
                    downloadMediaTypeMessage(message)
                } else if (messageDetail.messageType == "file") {
                    downloadMediaTypeMessage(message)
                }
            }

            // The busy-status reply is sent only for one-to-one chats while busy status is
            // enabled; group messages never trigger it.
            if (SharedPreferenceManager.instance.getBoolean("com.contus.flycommons.is_busy_status_enabled") && message.chatType == "chat") {
                val messageJid: String = message.chatUser //To get jid from received message
                val messageTime = message.msgTime //To get message time from received message
                sendAutomatedMessage(messageJid, messageTime)
            }
            return true
        }
        return false
    }

    /**
     * To send the message delivery status to user from where it has sent and do necessary operation for displaying on the screen.
     * @param message The received message after insert into DB
     */
    private fun sendMessageDeliveredStatus(message: Message) {

        // Sends the delivery receipt back to the sender and then updates status, the unread
        // separator, recent chats and notifications, depending on whether the chat is currently
        // open.
        val to = ChatUtils.getMessageSenderJid(message)

        // Notify on successful message receive. Created request is sent to sender.
        val offlineReceipt = ChatUserUtils.getOfflineReceipt(message.mid, false, false, to)

        val messageOtherInfo = FlyMessenger.getMessageOfId(message.mid)
        // The stored record must exist and carry a status; handleReceivedMessage inserts the
        // message just before calling this method.
        val status = messageOtherInfo?.messageStatus!!.status
        // When the status is already "D" or "S", no offline receipt row is stored and no delivered
        // receipt is sent again. Group receipts carry the group id, while one-to-one receipts pass
        // an empty string.
        if ("D" != status && "S" != status) {
            // Send receipt(Device status) to the user from where message is received
            FlyDatabaseManager.OFFLINE_RECEIPTS.insertOfflineReceipts(offlineReceipt)
            FlyXMPP.getXMPPController().sendMessageDeliveredReceipt(message.mid, to, if ("groupchat" == message.chatType) Constants.getGroupId(message.chatUser) else "", null)
        }
        // The status is always set to "D" first; the open-chat branch below raises it to "S".
        FlyDatabaseManager.MESSAGE.updateMessageStatus(message.mid, "D")
        val recentChatOfUser = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(message.chatUser)
        val chatJid = ChatManager.onGoingChatUser
        // If the chat is not open, the unread separator and the recent-chat unread count are
        // bumped by 1. A notification is raised only when the profile is not blocked by admin and
        // the chat is not archived. Otherwise, a reply to one of the user's own messages only
        // updates the archived-reply notification through the listener, which may be null.
        if (!chatJid.equals(message.chatUser, ignoreCase = true)) {
            FlyDatabaseManager.MESSAGE.insertUnreadMessageSeparator(ChatManager.applicationContext, message.chatUser,
                    message.msgTime, 1)
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid, message.msgTime, message.chatUser, 1)
            if(!FlyCore.getIsProfileBlockedByAdmin() && FlyCore.isUserUnArchived(message.chatUser)) {
                createNotification(message)
            } else if(FlyCore.isReplyMessageOfSender(message)) {
                ChatEventsManager.getMessageEventListener()?.updateGroupReplyNotificationForArchivedSettingsEnabled(FlyMessenger.convertMessageToChatMessageModel(message))
            }
        } else {
            // If the chat is open, the separator is refreshed only if one exists and the recent
            // chat gets 0 unread. The stored offline receipt is re-saved with its seen
            // acknowledgement cleared, and the message is marked "S".
            processNewUnreadMessages(message)
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid, message.msgTime, message.chatUser, 0)
            val offlineReceiptObject = FlyDatabaseManager.OFFLINE_RECEIPTS.getOfflineReceipt(message.mid)
            offlineReceiptObject.setDoesSeenReceiptAcknowledged(false)
            FlyDatabaseManager.OFFLINE_RECEIPTS.insertOfflineReceipts(offlineReceiptObject)
            FlyDatabaseManager.MESSAGE.updateMessageStatus(message.mid, "S")
        }
        // Uses the recent chat read before the updates above. An archived chat is unarchived when
        // archive settings are disabled, and the result callback ignores its outcome.
        if (null != recentChatOfUser && recentChatOfUser.isArchive && !FlyCore.isArchivedSettingsEnabled()) {
            val jid = recentChatOfUser.jid
            FlyCore.updateArchiveUnArchiveChat(jid, false, FlyCallback { _, _, _ -> })
        }

    }

    /**
     * To change the Smack Message into Model Message object.
     * @param smackMessage The message object received from Smack API
     * @return the Message.
     */
    fun convertSingleChatSmackMessage(smackMessage: SmackMessage, isCarbon: Boolean, isSender: Boolean): Message {
        // A one-to-one stanza must carry both the timestamp extension and the chatcontent
        // extension, and each cast throws if its extension is missing.
        val timeStampExt = smackMessage.getExtensionElement("timestamp", "urn:xmpp:messagetime")
        val responseTimeStamp = timeStampExt as ResponseTimeStamp
        val messageTimeStamp = responseTimeStamp.timeStamp
        val chatContent = smackMessage.getExtensionElement("chatcontent", "urn:xmpp:content") as ChatContentExtension
        val chatMessage = Message()
        chatMessage.setIsCarbon(isCarbon)
        chatMessage.setIsSender(isSender)
        chatMessage.setIsDeleted(false)
        chatMessage.isTranslated = false
        chatMessage.chatType = "chat"
        // chatUser is always the other party: the to address for a message this account sent, as
        // seen in carbons, and the from address otherwise, with the resource stripped.
        chatMessage.chatUser = if (isSender) XmppUtils.getJidWithoutResource(smackMessage.to.toString())
                        else XmppUtils.getJidWithoutResource(smackMessage.from.toString())
        // The id comes from the stanza itself, whereas the group converter receives it from its
        // caller.
        chatMessage.mid = smackMessage.stanzaId
        val timeInLong = setMessageTimeWithOffsetForReceivedMessage(messageTimeStamp)
        chatMessage.msgTime = timeInLong
        // broadcastMid is copied from the chatcontent extension, so messages sent through a
        // broadcast keep the broadcast's message id.
        chatMessage.broadcastMid = chatContent.broadcastMsgId
        setMessageDetail(smackMessage, chatMessage)
        return chatMessage
    }

    /**
     * Process contact message to display contact message in chat screen and exchange message of contact.
     * @param contactMessage the contact object to process the contact message.
     */
    private fun processContactMessage(contactMessage: ContactMessage) {
        LogMessage.d(TAG, "#chat#group processContactMessage()")
        // Walks the active flags and takes the phone number at the same index for the first "1".
        // The phone list must therefore be at least as long as the flag list. Only that one number
        // is resolved to a JID with the stored country code, and the loop stops there.
        if (contactMessage.activeStatus != null && !contactMessage.activeStatus.isEmpty()) {
            val size = contactMessage.activeStatus.size
            for (i in 0 until size) {
                if ("1" == contactMessage.activeStatus[i]) // If contact is active then update it in DB
                {
                    val updatedJID = Utils.getJidFromPhoneNumber(ChatManager.applicationContext, contactMessage.phoneNumber[i],
                            SharedPreferenceManager.instance.getString("countryCode"))
                    getUserRosterInfo(updatedJID) // To get the roster info
                    break
                }
            }
        }
    }

    /**
     * To check is user available in roster or is in temp_roster.
     * @param userJid the userJid to get user roster information.
     */
    private fun getUserRosterInfo(userJid: String?) {
        // A null JID is ignored. A profile request is made only when the user has no roster row or
        // the row has no vCard.
        if (userJid != null) {
            val roster = FlyDatabaseManager.ROSTER.getRoster(userJid)
            if (roster == null || roster.vcard == null) {
                FlyXMPP.getXMPPController().getProfile(userJid, false, null)
            }
        }
    }

    /**
     * To process the insertion of unread message separator into the DB.
     * @param chatMessage The message object to get the details of the message.
     */
    private fun processNewUnreadMessages(chatMessage: Message) {
        LogMessage.d(TAG, "#chat#group processNewUnreadMessages() user: " + chatMessage.chatUser)
        // The separator row is identified by "M" followed by the chat JID. It is updated only when
        // it already exists, so an open chat without a separator does not get a new one.
        val separatorMid = "M" + chatMessage.chatUser
        val unreadMessageSeparator = FlyDatabaseManager.MESSAGE.getMessage(separatorMid)
        if (unreadMessageSeparator != null) // If unread message separator is present then update it with the time
        {
            FlyDatabaseManager.MESSAGE.insertUnreadMessageSeparator(ChatManager.applicationContext, chatMessage.chatUser, chatMessage.msgTime, 1)
        }
    }

    /**
     * Handle the received carbon messages after all the operations and validation done to process with database operation.
     * @param message The received message we need to push in DB.
     * @param broadcastMessageId The message id for the broadcast messages. For normal chat it's null.
     * @param broadcastId The jid, when the message is from the broadcast.
     * @return The insertion status in DB.
     */
    @Synchronized
    fun handleReceivedCarbonMessage(message: Message, broadcastMessageId: String?, broadcastId: String?): Boolean {
        // Synchronized like handleReceivedMessage, so the check-then-insert on the same mid cannot
        // interleave.
        LogMessage.d(TAG, "#chat#group handleReceivedCarbonMessage() message: " + Utils.getGSONInstance().toJson(message))
        FileLoggerUtil.write(MessageLoggingUtils.prepareLog(message, "handleReceivedCarbonMessage begin to Process Message] "))
        if (!FlyDatabaseManager.MESSAGE.isMessageExistWithDeleteIncluded(message.mid)) {
            // TextUtils.isEmpty treats null and "" alike, so the roster check is skipped only when
            // a real broadcast id is given.
            if (TextUtils.isEmpty(broadcastId)) {
                checkRosterAvailable(message)
            }
            FlyDatabaseManager.MESSAGE.insertMessage(message)
            // Status rows are written under the per-recipient mid and chatUser before
            // updateDBWithBroadcastMID, which may overwrite those fields on the same Message
            // object.
            insertStatus(message, message.chatType)
            updateDBWithBroadcastMID(broadcastMessageId, message, broadcastId)
            return true
        } else {
            // For a carbon already stored, the stored msgTime is replaced by the carbon's time
            // only if the stored one is non-empty; false is still returned because nothing new was
            // inserted.
            val currMessage = FlyDatabaseManager.MESSAGE.getMessage(message.mid)
            var flag = false
            if (currMessage != null) {
                if (currMessage.msgTime != null && currMessage.msgTime.isNotEmpty()) {
                    flag = true
                }
                if (flag) {
                    currMessage.msgTime = message.msgTime
                    FlyDatabaseManager.MESSAGE.updateMessage(currMessage)
                }
            }
        }
        return false
    }

    /**
     * To insert the incoming broadcast message into the DB.
     * @param broadcastMid The messageId of the broadcast id.
     * @param message  The received message we need to push in DB.
     * @param broadcastJid The jid, when the message is from the broadcast.
     */
    private fun updateDBWithBroadcastMID(broadcastMid: String?, message: Message, broadcastJid: String?) {
        // Without a broadcast id, only the recent chat is updated, with 0 unread. With one, a
        // status row links this recipient's copy to the broadcast id. The first carbon seen for
        // that broadcast also turns the same Message object into the broadcast copy under the
        // broadcast JID plus the domain, inserts it, updates its recent chat and acknowledges it
        // with "A". Later carbons find that row and only add status links.
        if (broadcastMid == null) {
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid, message.msgTime, message.chatUser, 0)
        }
        if (broadcastMid != null) {
            FlyDatabaseManager.MESSAGE_STATUS.insertMessageStatus(message.mid, message.chatUser, "broadcast", broadcastMid)
        }
        if (broadcastMid != null && !FlyDatabaseManager.MESSAGE.isMessageExist(broadcastMid)) {
            message.chatUser = broadcastJid + "@" + Constants.getDomain()
            message.mid = broadcastMid
            message.chatType = "broadcast"
            FlyDatabaseManager.MESSAGE.insertMessage(message)
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid, message.msgTime, broadcastJid + "@" + Constants.getDomain(), 0)
            FlyDatabaseManager.MESSAGE_STATUS.updateGroupMsgAckStatus(broadcastMid, "A", Utils.getCurrentTime())
        }

        // Media types from carbons always go straight to mediaAutoDownload, without the preference
        // and network checks that handleReceivedMessage applies.
        val messageDetail = message.msgBody
        if (messageDetail.messageType == "image") {
            ChatUserUtils.mediaAutoDownload(message)
        } else if (messageDetail.messageType == "video") {
            ChatUserUtils.mediaAutoDownload(message)
        } else if (messageDetail.messageType == "audio") {
            ChatUserUtils.mediaAutoDownload(message)
        } else if (messageDetail.messageType == "file") {
            ChatUserUtils.mediaAutoDownload(message)
        }
    }

    /**
     * To check the available roster of the sender or check the received message is group created notification. If We don't get the VCard availability
     * of the sender, we fetch it.  We'll insert a temp roster if the roster is not available.
     * @param message The message object to get the jid.
     */
    private fun checkRosterAvailable(message: Message) {
        // A group with no roster row is treated as newly joined. The group-created info message is
        // inserted unless a row with this mid already exists, then the roster is refreshed, all
        // groups are fetched when connected, and participants are requested.
        val roster = FlyDatabaseManager.ROSTER.getRoster(message.chatUser)
        var notificationMessage: String
        if ("groupchat" == message.chatType && roster == null) {
            notificationMessage = ChatManager.applicationContext.resources.getString(R.string.fly_info_group_created)
            if (!FlyDatabaseManager.MESSAGE.isMessageExist(message.mid)) {
                FlyDatabaseManager.MESSAGE.insertMessage(Utils.getNotificationMessage(message.mid, message.chatUser, notificationMessage, message.msgTime))
            }
            ContactManager.getRoster()
            if (FlyXMPP.isConnected()) {
                val callback = FlyCallback { _, _, _ -> }
                GroupManager.getAllGroups(true, callback)
            }
            FlyXMPP.getXMPPController().getParticipants(message.chatUser)
        } else if (roster == null || roster.vcard == null) {
            LogMessage.i(TAG, "#chat Temp Roster inserted for unknown user: " + message.chatUser)
            notificationMessage = if (message.chatType == "chat") {
                val messageBody = message.msgBody as MessageDetail
                FlyUtils.decryptProfileString(messageBody.nickName, message.chatUser)
            } else {
                val messageBody = message.msgBody as MessageDetail
                messageBody.nickName
            }
            UserOperations.insertTempRoster(message.chatUser, notificationMessage, message.chatType)
            if (FlyXMPP.isConnected()) {
                FlyXMPP.getXMPPController().getProfile(message.chatUser, false, null)
            }
        }
    }




    /**
     * This method is to handle the sender and receiver, if it carbon-copy then it is receiver.
     * @param groupChatMessage The message object.
     * @param chatType The type of the chat.
     */
    private fun insertStatus(groupChatMessage: Message, chatType: String) {
        // Writes delivery-status rows for a message sent by this account. A one-to-one chat gets
        // one row for chatUser, and a group gets one row per member other than the login user.
        // Both are then acknowledged "A" with the current time, while any other chat type gets no
        // rows here.
        LogMessage.v(TAG, "#chat#group insertStatus() for message: ${groupChatMessage.mid}")
        // no status for self, just set status as ack for messages from self
        val timeStamp = Utils.getCurrentTime()
        if ("chat" == chatType) {
            FlyDatabaseManager.MESSAGE_STATUS.insertMessageStatus(groupChatMessage.mid, groupChatMessage.chatUser, chatType)
            FlyDatabaseManager.MESSAGE_STATUS.updateGroupMsgAckStatus(groupChatMessage.mid, "A",
                            timeStamp)
            // for message from group update message status with all group JID's
        } else if ("groupchat" == chatType) {
            insertGroupMessageStatus(groupChatMessage, chatType)
            FlyDatabaseManager.MESSAGE_STATUS.updateGroupMsgAckStatus(groupChatMessage.mid, "A",
                            timeStamp)
        }
    }

    /**
     * To handle the group messages and their status in group.
     * @param groupChatMessage The message object.
     * @param chatType The type of the chat.
     */
    private fun insertGroupMessageStatus(groupChatMessage: Message, chatType: String) {
        LogMessage.v(TAG, "#chat#group insertGroupMessageStatus() for message: " + groupChatMessage.mid)
        // Members come from the local group table, so an empty or unsynced member list simply
        // produces no status rows.
        val groupUsers = FlyDatabaseManager.GROUP_USER.getGroupUsersExcludeLoginUser(groupChatMessage.chatUser)
        val size = groupUsers.size
        var groupUser: GroupUser
        for (i in 0 until size) {
            groupUser = groupUsers[i]
            FlyDatabaseManager.MESSAGE_STATUS.insertMessageStatus(groupChatMessage.mid, groupUser.userJid, chatType)
        }
    }

    /**
     * Returns true as soon as any stored message of the group has exactly this text; messages
     * without a body are skipped, and the scan is linear in the group's message count.
     */
    private fun doesGroupCreatedInfoExists(groupJid: String, notificationMessage: String): Boolean {
        val groupCreatedMessages = FlyDatabaseManager.MESSAGE.getMessagesForUser(groupJid)
        var messageDetails: MessageDetail
        for (message in groupCreatedMessages) {
            messageDetails = message.msgBody
            if (messageDetails != null && messageDetails.message == notificationMessage) {
                return true
            }
        }
        return false
    }

    /**
     * Shows the notification for the received message, or fetches the group participants or the user profile
     * when they are not available yet.
     */
    fun createNotification(message: Message) {
        // A notification is shown only when both the roster row and the vCard are stored. It is
        // posted on the UI thread, and nothing is shown if no listener is registered. Otherwise
        // this call only requests participants or the profile and shows nothing itself.
        if (FlyDatabaseManager.ROSTER.isRosterAvailable(message.chatUser) && FlyDatabaseManager.VCARD.isVcardAvailable(message.chatUser)) { // To check whether roster is available or not.
            FlyExtensions.runOnUiThread {
                ChatEventsManager.getMessageEventListener()?.showOrUpdateOrCancelNotification(message.chatUser, FlyMessenger.convertMessageToChatMessageModel(message))
            }
        } else if ("groupchat" == message.chatType) {//show Notification as group NOT available
            FlyXMPP.getXMPPController().getParticipants(message.chatUser)
        } else // show notification as single chat is NOT available in roster already.
        {
            FlyXMPP.getXMPPController().getProfile(message.chatUser, false, null)
        }
    }

    /**
     * To  apply media privacy settings while receiving the incoming message for media downloading.
     * @param message The received message object.
     */
    private fun downloadMediaTypeMessage(message: Message) {
        // Does nothing without an active network that is connected or connecting. A mobile
        // connection reads the mobile settings key, and every other connection type reads the
        // Wi-Fi key.
        val cm = ChatManager.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        val isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting
        if (isConnected) {
            val settingsUtil = SettingsUtil()
            val mediaDownloadSettingsModel: MediaDownloadSettingsModel =
                if (networkInfo!!.type == ConnectivityManager.TYPE_MOBILE) {
                    settingsUtil.getMediaSetting("com.contus.flycommons.connection_type_mobile")
                } else {
                    settingsUtil.getMediaSetting("com.contus.flycommons.connection_type_wifi")
                }
            updateMediaAutoDownloadStatus(mediaDownloadSettingsModel, message)
        }
    }

    /**
     * To update media auto download status
     * @param mediaDownloadSettingsModel the model of media settings.
     * @param message The received message model to get which type of message to decide auto download.
     */
    private fun updateMediaAutoDownloadStatus(mediaDownloadSettingsModel: MediaDownloadSettingsModel?, message: Message) {
        // A null settings model downloads nothing. Each type is checked against its own flag, with
        // "file" governed by the documents flag.
        val messageDetail = message.msgBody
        if (mediaDownloadSettingsModel != null) {
            if (messageDetail.messageType == "image") {
                if (mediaDownloadSettingsModel.isShouldAutoDownloadPhotos) {
                    ChatUserUtils.mediaAutoDownload(message)
                }
            }
            if (messageDetail.messageType == "video") {
                if (mediaDownloadSettingsModel.isShouldAutoDownloadVideos) {
                    ChatUserUtils.mediaAutoDownload(message)
                }
            }
            if (messageDetail.messageType == "file") {
                if (mediaDownloadSettingsModel.isShouldAutoDownloadDocuments) {
                    ChatUserUtils.mediaAutoDownload(message)
                }
            }
            if (messageDetail.messageType == "audio") {
                if (mediaDownloadSettingsModel.isShouldAutoDownloadAudios) {
                    ChatUserUtils.mediaAutoDownload(message)
                }
            }
        }
    }

    /**
     * To send the user busy status
     * @param chatUserJId The jid of user to get whether the user is busy or not.
     * @param messageTime The received message time to sort.
     */
    private fun sendAutomatedMessage(chatUserJId: String, messageTime: String) {
        // A new UserBusyStatusHandler is created for every call and receives the chat JID and the
        // received message time.
        UserBusyStatusHandler().sendUserBusyStatus(chatUserJId, messageTime)
    }

    /**
     * setMessageTimeWithOffsetForReceivedMessage
     * @param messageTime received message time
     * @return message Time
     * if offset is in negative, the stored offset value is applied to the message time
     */
    private fun setMessageTimeWithOffsetForReceivedMessage(messageTime: String): String {
        // The time is divided by 1000 with integer division, so any remainder is dropped. If the
        // stored offset text contains "-", the stored offset value and -250 are added and the sum
        // is multiplied by 1000. For example, "5000123" with offset value 30 gives
        // (5000+30-250)*1000 = 4780000. Otherwise the original string's value is returned
        // unchanged.
        var timeInLong = messageTime.toLong() / 1000

        val timeOffset = SharedPreferenceManager.instance.getString("time_offset")
        val timeOffsetValue = SharedPreferenceManager.instance.getInt("time_offset_value").toLong()


        timeInLong = if (timeOffset.contains("-")) {
            (timeInLong + timeOffsetValue - 250) * 1000
        } else {
            messageTime.toLong()
        }
        LogMessage.d(TAG, "[TIME_OFFSET] inside setMessageTimeWithOffsetForReceivedMessage $timeOffset $timeOffsetValue")
        return timeInLong.toString()
    }

}
