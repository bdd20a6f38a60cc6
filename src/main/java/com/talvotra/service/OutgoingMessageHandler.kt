/*
 * Turns stored chat messages into XMPP stanzas for FlyXMPP, and relays group call details to the
 * XMPP controller. sendUserMessageToServer serialises and encodes a message body, then routes
 * one-to-one and broadcast chats to sendMessage and all other chat types to sendGroupMessage; both
 * encrypt the body with the message id. sendOfflineMessages reads pending messages from the
 * database and walks them through postOfflineMessage, which calls back into
 * sendUserMessageToServer on the same reentrant monitor.
 */
package com.talvotra.service

import android.text.TextUtils
import android.util.Log
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.SharedPreferenceManager
import com.contus.webrtc.GroupCallDetails
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.chat.ChatContentExtension
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.model.Message
import com.talvotra.utils.ChatUtils
import com.talvotra.utils.MediaChecker
import com.talvotra.utils.Utils
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.stringprep.XmppStringprepException

/**
 * Helper class contains method to handle outgoing message process.
 */
object OutgoingMessageHandler {

    /** Class name. **/
    private val TAG = OutgoingMessageHandler::class.java.simpleName

    /**
     * Send message to the server.
     *
     * @param message instance of the outgoing message.
     */
    @JvmStatic
    @Synchronized
    fun sendUserMessageToServer(message: Message) {
        var messageContent: String = Utils.getGSONInstance().toJson(message.msgBody)
        LogMessage.d(TAG, "#chat sendUserMessageToServer() message: " + Utils.getGSONInstance().toJson(message))
        messageContent = Utils.convertUtfEncodedText(messageContent)
        // Every plus sign left after encoding is rewritten, so text "a+b" is sent as "a%20b".
        messageContent = messageContent.replace("+", "%20")
        // Only "chat" and "broadcast" take the one-to-one path; any other chat type, including an
        // unexpected one, is sent as a group message.
        if (message.chatType == "chat" || message.chatType == "broadcast") {
            var broadcastId = ""
            var broadcastMsgId = ""
            // A stored status with a broadcast message id marks this message as a broadcast copy;
            // with no status row both ids stay empty.
            val status = FlyDatabaseManager.MESSAGE_STATUS.getMessageStatus(message.mid)
            if (status != null) {
                broadcastMsgId = status.broadcastMsgId
                if (!TextUtils.isEmpty(broadcastMsgId)) {
                    // The non-null assertion throws NullPointerException if no user is stored for
                    // a non-empty broadcast message id.
                    val messageUser = FlyDatabaseManager.MESSAGE.getMessageUser(broadcastMsgId)!!
                    broadcastId = ChatUtils.getUserFromJid(messageUser)
                } else {
                    broadcastMsgId = ""
                }
            }
            sendMessage(message, messageContent, message.msgType, broadcastId, broadcastMsgId)
        } else {
            sendGroupMessage(message.msgType, message, messageContent)
        }
    }

    /**
     * Send one to one or broadcast message to the server.
     *  @param mMessage instance of the xmpp message.
     * @param messageContent   content to be sent to server.
     * @param msgType          type of the message.
     * @param broadcastId      user part of the broadcast jid, if any.
     * @param broadcastMsgId   id of the broadcast message, if any.
     */
    private fun sendMessage(
        mMessage: Message,
        messageContent: String,
        msgType: String,
        broadcastId: String,
        broadcastMsgId: String
    ) {
        try {
            // The stanza id equals the local message id, and that same id is the key passed to
            // encryptString.
            val message = StanzaBuilder.buildMessage(mMessage.mid)
            message.setBody(FlyUtils.encryptString(messageContent, mMessage.mid))
            message.to(JidCreate.entityBareFrom(mMessage.chatUser))
            if (mMessage.groupChatSender != null) {
                message.from(JidCreate.entityBareFrom(mMessage.groupChatSender))
            }
            message.ofType(org.jivesoftware.smack.packet.Message.Type.chat)
            // With no broadcast message id the extension still carries the message type, with both
            // broadcast fields empty.
            if (broadcastMsgId == null || broadcastMsgId.isEmpty()) {
                message.addExtension(ChatContentExtension(msgType, "", ""))
            } else {
                message.addExtension(ChatContentExtension(msgType, broadcastId, broadcastMsgId))
            }
            Log.e(TAG, "sendMessage: " + FlyUtils.getGSONInstance().toJson(message.build()))
            val userId = mMessage.chatUser
            val roster = FlyCore.getRoster(userId)
            // When the chat partner's roster entry is an unknown contact, a profile fetch is
            // requested before sending, but only while connected.
            if (roster.getIsActiveType() == "unknown_contact" && FlyXMPP.isConnected()) {
                FlyXMPP.getXMPPController().getProfile(mMessage.chatUser, false, null)
            }
            FlyXMPP.sendMessage(message.build())
        } catch (e: SmackException.NotConnectedException) {
            LogMessage.d(TAG, e.message!!)
        } catch (e: InterruptedException) {
            LogMessage.d(TAG, e.message ?: e.toString())
        } catch (e: XmppStringprepException) {
            LogMessage.d(TAG, e.message!!)
        }

    }

    /**
     * Send group message to the server.
     *  @param msgType    type of the message.
     * @param mMessage instance of the {@link Message}.
     * @param messageContent message content to be sent to server.
     */
    private fun sendGroupMessage(msgType: String, mMessage: Message, messageContent: String) {
        try {
            val message = StanzaBuilder.buildMessage(mMessage.mid)
            message.to(JidCreate.entityBareFrom(mMessage.chatUser))
            message.from(JidCreate.entityBareFrom(mMessage.groupChatSender))
            // Group stanzas use the normal type and carry the message type as the subject instead
            // of a ChatContentExtension; from is always set from groupChatSender.
            message.ofType(org.jivesoftware.smack.packet.Message.Type.normal)
            message.setSubject(msgType)
            message.setBody(FlyUtils.encryptString(messageContent, mMessage.mid))
            FlyXMPP.sendMessage(message.build())
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
        }

    }

    /**
     * Sending offline messages to server.
     */
    @Synchronized
    fun sendOfflineMessages() {
        LogMessage.d(TAG, "sendOfflineMessages")
        val tempMessages = FlyDatabaseManager.MESSAGE.getOfflineMessage()
        // The empty check keeps postOfflineMessage from indexing into an empty list.
        if (tempMessages.isNotEmpty()) {
            postOfflineMessage(tempMessages, 0)
        } else {
            LogMessage.d(TAG, "There is no offline messages")
        }
    }

    /**
     * Call to post offline messages.
     *
     * @param tempMessages source messages.
     * @param index index of the object to be processed.
     */
    private fun postOfflineMessage(tempMessages: List<Message>, index: Int) {
        // The walk moves on only past media that is not uploaded yet; the first message sent ends
        // it. With [unuploaded media, text, text], index 0 is skipped, index 1 is sent and index 2
        // waits for a later call.
        val chatMessage = tempMessages[index]
        chatMessage.__setDaoSession(ChatManager.daoSession)
        val messageDetail = chatMessage.msgBody
        val messageType = messageDetail.messageType
        if (MediaChecker.isMediaType(messageType)) {
            val media = messageDetail.media
            val mediaStatus = media.mediaUploadStatus
            // Status 2 is the only value that lets a media message be sent.
            if (mediaStatus == 2) {
                // The id of the message being sent is stored under this preference key before the
                // send is attempted.
                SharedPreferenceManager.instance.storeString("com.contus.flycommons.offline_message_id", chatMessage.mid)
                sendUserMessageToServer(chatMessage)
            } else {
                // Skip media that is not uploaded yet and try the next message
                if (tempMessages.size - 1 > index) {
                    postOfflineMessage(tempMessages, index + 1)
                }
            }
        } else {
            // Contact and location bodies are only logged for tracing; they are sent like any
            // other non-media message.
            if (messageType.equals("contact", true)) {
                LogMessage.d(TAG, "#chat sendUserMessageToServer() Contact: " + Utils.getGSONInstance().toJson(chatMessage.msgBody.contact))
            }
            if (messageType.equals("location", true)) {
                LogMessage.d(TAG, "#chat sendUserMessageToServer() Location: " + Utils.getGSONInstance().toJson(chatMessage.msgBody.location))
            }
            SharedPreferenceManager.instance.storeString("com.contus.flycommons.offline_message_id", chatMessage.mid)
            sendUserMessageToServer(chatMessage)
        }
    }

    /**
     * Send meeting messages to server.
     * @param details call details.
     * @param users list of initiated participants.
     * @param invitedUsers list of invited participants.
     */
    @Synchronized
    fun sendGroupCallMessageToServer(details: GroupCallDetails, users: List<String>, invitedUsers: List<String>) {
        // CALLING and INVITEUSERS send the full call message with group id, link and both
        // participant lists; other statuses send only a status message and ignore users and
        // invitedUsers.
        when (details.callStatus) {
            "CALLING", "INVITEUSERS" -> {
                FlyXMPP.getXMPPController().sendGroupCallMessage(details.roomId, details.groupId, details.callType,
                        details.callMode, details.callTime, details.startTime, details.endTime, details.callStatus, details.callFrom, details.callLink, users, invitedUsers)
            }
            else -> {
                FlyXMPP.getXMPPController().sendMeetingStatusMessage(details.roomId, details.callType, details.callMode, details.callTime, details.startTime,
                        details.endTime, details.callStatus, details.sessionStatus, details.callFrom)
            }
        }
    }
}
