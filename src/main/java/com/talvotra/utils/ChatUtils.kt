/*
 * Provides chat helpers: taking the user part of a JID, choosing a message's sender, building a
 * microsecond timestamp string, copying files and turning HTML into text. Its main job is
 * forwarding. Both forwarding entry points pass each message id to composeForwardMessage. That
 * method loads the stored MessageDetail and builds a new outgoing Message. It copies the detail's
 * media, location and contact data under the new message id, resets the media fields through
 * setMessageBody, and hands the result to FlyMessenger.sendForwardMessage. No state is kept
 * between calls.
 */
package com.talvotra.utils

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log

import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.models.ForwardMessage
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.FlyMessenger
import com.talvotra.model.ContactMessage
import com.talvotra.model.LocationMessage
import com.talvotra.model.MediaDetail
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object ChatUtils  {
    @JvmStatic
    fun getUserFromJid(jid: String): String {
        // The last '@' is used, so "user@host" gives "user". A JID without '@' gives an empty
        // string, not the input.
        val atIndex = jid.lastIndexOf('@')
        return if (atIndex != -1) jid.substring(0, atIndex) else ""
    }

    /**
     * Group messages carry their author in groupChatSender, while other chat types use the chat
     * user. This type check is case-sensitive.
     */
    fun getMessageSenderJid(chatMessage: Message): String =
            if ("groupchat" == chatMessage.chatType) chatMessage.groupChatSender
            else chatMessage.chatUser

    /**
     * Current time in microseconds.
     */
    @JvmStatic
    val currentTime: String
        get() {
            val currentTime: Long = System.currentTimeMillis()
            // Milliseconds are scaled to microseconds, so 1500 ms becomes "1500000". Precision
            // stays at the millisecond.
            return (currentTime * 1000).toString()
        }

    fun copy(src: File?, dst: File?) {
        try {
            FileInputStream(src).use { inStream ->
                val inChannel = inStream.channel
                FileOutputStream(dst).use { outStream ->
                    val outChannel = outStream.channel
                    // The whole source is copied in one transferTo call from offset 0. Any failure
                    // is logged and swallowed, so callers get no sign that the copy failed.
                    inChannel.transferTo(0, inChannel.size(), outChannel)
                }
            }
        } catch (e: Exception) {
            LogMessage.e(e)
        }
    }

    fun forwardMessagesWithMedia(forwardMessageList: List<ForwardMessage>?, context: Context) {
        // A null list forwards nothing.
        forwardMessageList?.let {
            for (forwardMessage in forwardMessageList) {
                var messageId: String = forwardMessage.messageId
                // A null updated URL becomes an empty string before it is passed on.
                val updatedMediaUrl: String = FlyUtils.returnEmptyStringIfNull(forwardMessage.updatedFileUrl) ?: ""
                val updatedMessageId: String = forwardMessage.updatedMessageId
                val toUser: String = forwardMessage.toUser
                val chatType = forwardMessage.chatType
                composeForwardMessage(messageId, toUser, chatType, context, updatedMediaUrl, updatedMessageId)
            }
        }
    }

    private fun composeForwardMessage(messageId: String, toUser: String, chatType: String, context: Context, updatedMediaUrl: String, updatedMessageId: String) {
        // If no detail is stored for the id, the method returns and nothing is sent.
        val messageDetail: MessageDetail = FlyDatabaseManager.MESSAGE_DETAIL.getMessageDetail(messageId) ?: return
        messageDetail.apply {
            val newMessage = Message().apply {
                chatUser = toUser
                msgType = messageDetail.messageType
                this.chatType = chatType
                isRecall = false
                // An empty updatedMessageId means a new id is generated. Otherwise the caller's id
                // becomes the new message id, and every copied part is keyed by it.
                mid = if("" == updatedMessageId) FlyMessenger.generateMessageId() else updatedMessageId
                isSender = true
                this@apply.replyTo = ""
                status = "N"
                // This uses the same microsecond scheme as currentTime.
                msgTime = (System.currentTimeMillis() * 1000).toString()
            }
            val forward = MessageDetail(newMessage.mid).apply {
                this.replyTo = ""
                messageType = messageDetail.messageType
                message = messageDetail.message

                messageDetail.media?.let { sourceMedia ->
                    Log.d("FMM", updatedMediaUrl)
                    // Media is copied under the new message id. The file URL comes from the
                    // caller, not from the source, so messages forwarded through forwardMessages
                    // get an empty URL.
                    media = MediaDetail(newMessage.mid).apply {
                        caption = ""
                        mediaUploadStatus = 2
                        fileName = Utils.returnEmptyStringIfNull(sourceMedia.fileName)
                        fileUrl = Utils.returnEmptyStringIfNull(updatedMediaUrl)
                        fileType =  Utils.returnEmptyStringIfNull(sourceMedia.fileType)
                        fileKey =  Utils.returnEmptyStringIfNull(sourceMedia.fileKey)
                        fileSize = sourceMedia.fileSize
                        duration = sourceMedia.duration
                        audioType = sourceMedia.audioType
                        webHeight = sourceMedia.webHeight
                        webWidth = sourceMedia.webWidth
                        androidHeight = sourceMedia.androidHeight
                        androidWidth = sourceMedia.androidWidth
                        localPath =  Utils.returnEmptyStringIfNull(sourceMedia.localPath)
                        thumbImage = Utils.returnEmptyStringIfNull(sourceMedia.thumbImage)
                    }
                }
                messageDetail.location?.let { sourceLocation ->
                    location = LocationMessage(newMessage.mid).apply {
                        longitude = sourceLocation.longitude
                        latitude = sourceLocation.latitude
                    }
                }
                messageDetail.contact?.let { sourceContact ->
                    contact = ContactMessage(newMessage.mid).apply {
                        activeStatus = sourceContact.activeStatus
                        phoneNumber = sourceContact.phoneNumber
                        name = sourceContact.name
                    }
                }
            }
            // setMessageBody returns the same object it was given, after resetting the upload
            // status and caption for media types.
            newMessage.msgBody = setMessageBody(forward)
            newMessage.isCarbon = false
            if (chatType.equals("groupchat", ignoreCase = true)) {
                // The chat type is compared ignoring case here. In group chats the local user's
                // JID is recorded as the sender.
                newMessage.groupChatSender = SharedPreferenceManager.instance.currentUserJid
            }
            FlyMessenger.sendForwardMessage(context, newMessage, chatType)
        }
    }

    private fun setMessageBody(forward: MessageDetail): MessageDetail {
        if (MediaChecker.isMediaType(forward.messageType)) {
            // This relies on composeForwardMessage having copied media for media message types.
            val messageMediaDetail: MediaDetail = forward.media
            messageMediaDetail.mediaUploadStatus = 2
            messageMediaDetail.caption = ""
            forward.media = messageMediaDetail
        }
        return forward
    }

    fun forwardMessages(messageIds: List<Message>, toUser: String,
                        chatType: String, context: Context) {

        for (message in messageIds) {
            val mid=message.mid
            // The empty arguments give every forward a newly generated id and an empty media URL.
            composeForwardMessage(mid,toUser,chatType,context, updatedMediaUrl = "", updatedMessageId = "")
        }
    }

    @JvmStatic
    fun getSpannedText(textMessage:String): String {
        // Newlines and double spaces become HTML so that parsing keeps line breaks and runs of
        // spaces. For example, "a\nb" becomes "a<br>b", which parses back to "a\nb".
        val chatMessage: String = textMessage.replace("\n", "<br>").replace("  ", "&nbsp;&nbsp;")
        // API 24 and later use the overload that takes a flag; older releases use the deprecated
        // one.
        val htmlText: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(chatMessage, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(chatMessage)
        }
        // If parsing yields nothing from non-empty input, the escaped string is returned instead
        // of an empty result.
        return if (htmlText.isEmpty() && chatMessage != "")
            SpannableStringBuilder(chatMessage).toString()
        else htmlText.toString()
    }
}
