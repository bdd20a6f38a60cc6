/*
 * Sends, stores and converts one-to-one, group and broadcast chat messages, and tracks the upload
 * and download state of their media. A send first runs the public entry points' checks, then
 * validatePreConditions. It then builds the message with MessageComposer and writes it through
 * insertMessage. The recent-chat row is updated next. validateAndSendMessage then either starts a
 * media upload or sends right away. When an upload or download finishes,
 * handleMediaOperationCompletion records the result and, after a successful upload, sends the
 * message. Stored Message rows are turned into ChatMessage models by
 * convertMessageToChatMessageModel and its helpers. All state lives in the database tables and
 * shared preferences; the object itself holds only the log tag.
 */
package com.talvotra.api

import android.content.Context
import android.text.TextUtils
import com.contus.flycommons.ChatTypeEnum
import com.contus.flycommons.FeaturesList
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.models.MessageType
import com.contus.xmpp.FlyXMPP
import com.talvotra.AppUtils
import com.talvotra.FlyDatabase
import com.talvotra.FlyDatabaseManager.GROUP_USER
import com.talvotra.FlyDatabaseManager.MESSAGE
import com.talvotra.FlyDatabaseManager.MESSAGE_DETAIL
import com.talvotra.FlyDatabaseManager.MESSAGE_STATUS
import com.talvotra.FlyDatabaseManager.MSG_ATTRIBUTES
import com.talvotra.FlyDatabaseManager.OFFLINE_RECEIPTS
import com.talvotra.FlyDatabaseManager.RECENT_CHAT
import com.talvotra.FlyDatabaseManager.ROSTER
import com.talvotra.FlyDatabaseManager.VCARD
import com.talvotra.R
import com.talvotra.api.chat.MessageComposer
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.models.ChatMessageStatusDetail
import com.talvotra.api.models.ContactChatMessage
import com.talvotra.api.models.LocationChatMessage
import com.talvotra.api.models.MediaChatMessage
import com.talvotra.api.models.ReplyParentChatMessage
import com.talvotra.dao.MessageDao
import com.talvotra.dao.RecentDao
import com.talvotra.helpers.ResourceHelper
import com.talvotra.media.MediaUploadDownloadManager
import com.talvotra.model.ContactMessage
import com.talvotra.model.GroupUser
import com.talvotra.model.LocationMessage
import com.talvotra.model.MediaDetail
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail
import com.talvotra.model.MsgStatus
import com.talvotra.model.Recent
import com.talvotra.model.Roster
import com.talvotra.service.OutgoingMessageHandler
import com.talvotra.service.UserOperations
import com.talvotra.utils.ChatUtils
import com.talvotra.utils.MediaChecker
import com.talvotra.utils.Utils
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import javax.inject.Singleton
import kotlin.math.absoluteValue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * FlyMessenger is responsible for sending and receiving one to one chat messages and group chat messages.
 * It also features receiving and sending one to one media messages and group media messages.
 */
object FlyMessenger {

    /**
     * Log tag shared by every method here; other log calls use ChatManager's tag or fixed strings.
     */
    private val TAG = FlyMessenger::class.java.simpleName

    /**
     * Set Custom field value for the message
     *
     * @param messageId MessageId of the Message to be set
     * @param key Key to be associated with the message
     * @param value Value to be associated with the key
     */
    @JvmStatic
    fun setCustomValue(messageId: String, key: String, value: String) {
        // The checks run in this order and the first failure wins. An empty key on a missing
        // message therefore raises 808 (message not found), not the key error 803.
        when {
            messageId.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_message_id),
                    803
                )
            }
            // The lookup includes deleted messages, so custom fields can still be set on a message
            // the user has deleted.
            MESSAGE.getMessageIncludingDeleted(messageId) == null -> {
                throw FlyException(
                    "Message not available for message Id => $messageId",
                    808
                )
            }
            // Only emptiness is checked; an empty value is allowed and stored as it is.
            key.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_custom_field_key),
                    803
                )
            }
            else -> {
                // Insert-or-update keeps one value per message and key, so calling again with the
                // same key replaces the old value.
                MSG_ATTRIBUTES.insertOrUpdateMessageAttributes(messageId, key, value)
            }
        }
    }

    /**
     * Get Custom value set for the Message.
     *
     * @param messageId MessageId to be chosen
     * @param key key to be chosen
     * @return Value associated with the particular key
     */
    @JvmStatic
    fun getCustomValue(messageId: String, key: String): String {
        // Uses the same validation order and error codes as setCustomValue, so callers can handle
        // both the same way.
        when {
            messageId.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_message_id),
                    803
                )
            }
            MESSAGE.getMessageIncludingDeleted(messageId) == null -> {
                throw FlyException(
                    "Message not available for message Id => $messageId",
                    808
                )
            }
            key.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_custom_field_key),
                    803
                )
            }
            else -> {
                // A key that was never set, or was removed, comes back as an empty string, not
                // null. Callers cannot tell a missing key from one set to "".
                return MSG_ATTRIBUTES.getMessageAttribute(messageId, key)?.value ?: ""
            }
        }
    }

    /**
     * Remove Custom value set for the Message.
     *
     * @param messageId MessageId to be chosen
     * @param key key to be chosen
     */
    @JvmStatic
    fun removeCustomValue(messageId: String, key: String) {
        // Uses the same validation as the setter and getter; removing a key that was never set
        // still passes validation.
        when {
            messageId.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_message_id),
                    803
                )
            }
            MESSAGE.getMessageIncludingDeleted(messageId) == null -> {
                throw FlyException(
                    "Message not available for message Id => $messageId",
                    808
                )
            }
            key.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_custom_field_key),
                    803
                )
            }
            else -> {
                // After removal, getCustomValue returns "" for this key, and the key no longer
                // appears in the custom field map built by generateCustomField.
                MSG_ATTRIBUTES.removeKey(messageId, key)
            }
        }
    }

    /**
     * Download the media content if chat message contains media URL.
     *
     * @param mediaMessageId Message id of image, video or document message.
     */
    @JvmStatic
    fun downloadMedia(mediaMessageId: String) {
        // Validation order: an empty id gives 803, a missing message gives 808, a non-media
        // message gives 808, and missing storage permission gives 808. Only the last check depends
        // on the device rather than the data.
        when {
            mediaMessageId.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_message_id),
                    803
                )
            }
            MESSAGE.getMessageIncludingDeleted(mediaMessageId) == null -> {
                throw FlyException(
                    "Message not available for message Id => $mediaMessageId",
                    808
                )
            }
            else -> {
                // The second lookup repeats the query from the when branch; the non-null assertion
                // holds because that branch has just ruled out null.
                val message = MESSAGE.getMessageIncludingDeleted(mediaMessageId)!!
                if (!message.isMediaMessage) {
                    throw FlyException(
                        FlyExtensions.getString(R.string.fly_error_not_a_media_message),
                        errorCode = 808
                    )
                }
                // Nothing is written when the permission is missing; the exception comes before
                // any state change.
                if (FlyExtensions.isWritePermissionAllowed(
                        ChatManager.applicationContext,
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                ) {
                    // The media detail is reset and persisted before the download starts, so the
                    // stored row shows a fresh transfer from byte 0 while the download manager
                    // runs.
                    var messageDetail = message.msgBody
                    val mediaDetail = messageDetail.media
                    mediaDetail.progressStatus = 0L
                    // 3 is the download status that
                    // cancelMediaUploadOrDownloadWhileInternetDisconnected treats as a running
                    // download. Setting it here makes this download cancellable when the network
                    // drops.
                    mediaDetail.mediaDownloadStatus = 3
                    mediaDetail.dataTransferred = 0L
                    messageDetail.media = mediaDetail
                    message.msgBody = messageDetail
                    MESSAGE.updateMessage(message)
                    // Runs after updateMessage, so the manager sees the reset progress fields if
                    // it reads the stored row.
                    MediaUploadDownloadManager.downloadMedia(ChatManager.applicationContext, message)
                } else {
                    throw FlyException(
                        FlyExtensions.getString(R.string.fly_error_storage_permission_not_granted),
                        errorCode = 808
                    )
                }
            }
        }
    }

    /**
     * Update media status to user/group.
     *
     * @param message chat Message.
     * @param messageDetail chat media details to be sent to user/group.
     */
    fun updateAndNotifyMediaStatus(message: Message, messageDetail: MessageDetail) {
        // Shared persistence and notification step used by validateMediaStatus,
        // handleMediaOperationCompletion and updateBroadcastMediaStatus.
        LogMessage.d(TAG, "#chat#group#media updateAndNotifyMediaStatus messageId: ${message.mid}")
        // The given detail replaces the message body as a whole, so every media field in
        // messageDetail overwrites the stored one.
        message.msgBody = messageDetail
        MESSAGE.updateMessage(message)
        // The database write happens on the calling thread; only the listener callback is moved to
        // the UI thread. The model is converted inside the posted block, so it reflects the
        // message as it is when the block runs.
        FlyExtensions.runOnUiThread(MediaStatusNotifier(message))
    }

    /**
     * Update broadcast media status to user.
     *
     * @param message chat Message.
     * @param messageDetail chat media details to be sent to user.
     */
    fun updateBroadcastMediaStatus(message: Message, messageDetail: MessageDetail) {
        // Each status row of a broadcast holds one recipient's copy of the message; this walks
        // those copies.
        val msgStatusList = MESSAGE_STATUS.getBroadcastMsgStatuses(message.mid)
        for (i in msgStatusList.indices) {
            val msgStatus = msgStatusList[i]
            val broadCastMessage = msgStatus.message
            // The same messageDetail object is set as the body of every copy, and each copy is
            // stored and notified on its own. Example: a broadcast to three recipients gives three
            // updates and three UI events.
            updateAndNotifyMediaStatus(broadCastMessage, messageDetail)
        }
    }

    /**
     * Check message details and get media message.
     * For group media send to insert group user status. Else insert single user message.
     *
     * @param message message object.
     * @param chatType chat type for one-to-one chat, group chat and broadcast chat.
     */
    fun insertMessage(message: Message, chatType: String) {
        // Inserting message to the database
        MESSAGE.insertMessage(message)
        // Inserting message receipts details to the database.
        if ("chat" == chatType) {
            // One-to-one chat needs a single receipt row, keyed by the message id and the peer.
            MESSAGE_STATUS.insertMessageStatus(message.mid, message.chatUser, chatType)
        } else if ("groupchat" == chatType) {
            // Group messages get one receipt row per member other than the logged-in user.
            insertGroupMessageStatus(message, chatType)
        } else if ("broadcast" == chatType) {
            // For broadcasts, only non-media messages are fanned out to recipients here. Media
            // broadcasts are fanned out in handleMediaOperationCompletion once the upload reports
            // status 2. Any other chat type gets only the message row and no receipts.
            validateAndInsertMessage(message, chatType)
        }
    }

    /**
     * Insert the message and message receipts for a group.
     *
     * @param message     message object
     * @param chatType    Chat type for group or chat message
     */
    private fun insertGroupMessageStatus(message: Message, chatType: String) {
        // The sender is left out, so receipt counts from getGroupMessageStatusCount cover only the
        // other members.
        val groupUserList = GROUP_USER.getGroupUsersExcludeLoginUser(message.chatUser)
        for (i in groupUserList.indices) {
            val groupUser = groupUserList[i]
            MESSAGE_STATUS.insertMessageStatus(message.mid, groupUser.userJid, chatType)
        }
    }

    /**
     * Validate the message type before inserting.
     *
     * @param message  mChatMessage
     * @param chatType message chat type.
     */
    private fun validateAndInsertMessage(message: Message, chatType: String) {
        LogMessage.d("Insertingmessage", "FlyMessenger validateAndInsertMessage -> ")
        val messageDetail = message.msgBody
        val messageType = messageDetail.messageType
        // The media check is the only reason a broadcast is not fanned out at insert time. A media
        // message defers its per-recipient copies until after upload.
        if (!MediaChecker.isMediaType(messageType)) {
            insertBroadcastMessageStatus(message, chatType)
        }
    }

    /**
     * inserts broadcast message status to db.
     *
     * @param messageTemp message
     * @param chatType    message chat type.
     */
    private fun insertBroadcastMessageStatus(messageTemp: Message, chatType: String) {
        // Unlike the group path, this list is not filtered for the login user; every member of the
        // broadcast list gets a copy.
        val groupUserList :MutableList<GroupUser> = GROUP_USER.getGroupUsers(messageTemp.chatUser)
        val groupMessageId = messageTemp.mid
        for (i in groupUserList.indices) {
            val groupUser: GroupUser= groupUserList[i]
            // Each recipient's copy gets its own fresh id. A list of 4 members creates 4 new
            // message rows, plus the original broadcast row already stored by insertMessage.
            val broadcastMessageId = generateMessageId()
            MESSAGE.insertMessage(
                Utils.createBroadcastMessageWithNewMessageId(
                    messageTemp,
                    broadcastMessageId,
                    groupUser
                )
            )
            // The fourth argument links the copy back to the original broadcast id.
            // getBroadcastMsgStatuses(original id) later uses that link to find every copy for
            // sending and for media updates.
            MESSAGE_STATUS.insertMessageStatus(
                broadcastMessageId, groupUser.userJid,
                chatType, groupMessageId
            )
            // Each recipient's recent chat points at its own copy, using the original send time,
            // so the copies sort as if sent at the same moment.
            RECENT_CHAT.updateRecentBroadcastChat(
                broadcastMessageId,
                messageTemp.msgTime, groupUser.userJid, 0
            )
        }
    }

    /**
     * Sends Message to server.
     *
     * @param context  activity context
     * @param message message getting from UI.
     */
    private fun sendChatMessage(context: Context, message: Message) {
        // When offline, nothing is sent and nothing is queued here; the message stays only in the
        // database rows written earlier.
        if (AppUtils.isNetConnected(context)) {
            OutgoingMessageHandler.sendUserMessageToServer(message)
        }
    }

    /**
     * Generates a random message Id and returns the same
     * @return String, a timestamp will be concatenated giving unique messageId
     */
    @JvmStatic
    fun generateMessageId(): String {
        // Gives 32 hex characters from a random UUID with hyphens removed, followed by the current
        // Unix time in whole seconds as a decimal number. Ids made in the same second differ only
        // in their UUID part.
        return UUID.randomUUID().toString().replace("-", "") + System.currentTimeMillis() / 1000
    }

     @JvmStatic
    fun getServerTime(){
        // Runs on GlobalScope, so the request is not tied to any lifecycle and this call returns
        // at once.
        LogMessage.d("TIME_OFFSET", "inside getServeTime")
         GlobalScope.launch { // Launches a new coroutine in the background thread
             // The request start time in milliseconds is saved under "time_offset_request_start"
             // just before the server is asked. It is written before the request goes out, so the
             // value is never later than the request.
             SharedPreferenceManager.instance.storeString("time_offset_request_start", System.currentTimeMillis().toString())
             FlyXMPP.getXMPPController().getServerTime()
         }
     }

    /**
     * Cancels ongoing file upload or download operation of a media message
     *
     * @param messageId Message id of the media message of file which should be cancelled uploading or downloading
     */
    @JvmStatic
    fun cancelMediaUploadOrDownload(messageId: String) {
        // Only an empty id throws. A missing detail or media record is logged as a failure and
        // returns without throwing.
        if (messageId.isEmpty()) {
            throw FlyException(
                FlyExtensions.getString(R.string.fly_error_invalid_message_id),
                803
            )
        }

        // The detail is read directly by message id, so its media record is changed and saved
        // without loading the whole message body.
        val messageDetail = MESSAGE_DETAIL.getMessageDetail(messageId)

        if (messageDetail != null && messageDetail.media != null) {
            val message = MESSAGE.getMessage(messageId)
            // The sender side resets the upload fields and leaves the download status alone. A
            // received message, or one whose Message row is not found, takes the download branch
            // and is marked 5.
            if (message != null && message.isSender) {
                messageDetail.media?.progressStatus = 0
                messageDetail.media?.mediaUploadStatus = 0
                messageDetail.media?.dataTransferred = 0
            } else {
                // 5 is the same cancelled-download value that handleMediaOperationCompletion
                // writes to both statuses on a status-5 completion.
                messageDetail.media?.progressStatus = 0
                messageDetail.media?.mediaDownloadStatus = 5
                messageDetail.media?.dataTransferred = 0
            }

            // The reset is persisted before the transfer is cancelled, so the stored state is
            // already cancelled when the manager stops. This path passes false, while the
            // network-loss path passes true.
            MESSAGE_DETAIL.updateMediaDetails(messageDetail.media!!)
            MediaUploadDownloadManager.cancelMediaOperation(messageId, false)
        } else {
            LogMessage.e(TAG, "cancelMediaUploadOrDownload: failure")
        }
    }

    /**
     * to cancel the ongoing media upload/ download when the network disconnected
     *
     * @param disConnected network disconnected flag value
     *
     */
    @JvmStatic
    fun isNetworkDisconnected(disConnected: Boolean) {
        // Passing false does nothing. Passing true sweeps every stored media message, whatever its
        // state; the per-message method then decides which ones are actually cancelled.
        if (disConnected) {
            // The messages are converted to ChatMessage only to read their ids. Conversion drops
            // any message that throws, so such a message is skipped and not cancelled.
            val messages = convertListOfMessagesToListOfChatMessages(
                MESSAGE.allMediaMessages
            )
            // The lambda parameter shadows the outer list name; inside the loop, messages is a
            // single ChatMessage.
            messages.forEach { messages->
               val messageId = messages.messageId.takeIf { !it.isNullOrBlank() }
                if (null != messageId) {
                    cancelMediaUploadOrDownloadWhileInternetDisconnected(messageId)
                }
            }
            LogMessage.e(TAG, messages.size.toString())
        }
    }

    /**
     * Cancels ongoing file upload or download operation of a media message
     *
     * @param messageId Message id of the media message of file which should be cancelled uploading or downloading
     */
    @JvmStatic
    fun cancelMediaUploadOrDownloadWhileInternetDisconnected(messageId: String) {
        // An empty id is ignored silently here, unlike cancelMediaUploadOrDownload, which throws
        // 803 for it.
        if (messageId.isNotEmpty()) {
            val messageDetail = MESSAGE_DETAIL.getMessageDetail(messageId)

            if (messageDetail != null && messageDetail.media != null) {
                val message = MESSAGE.getMessage(messageId)
                // Only an upload that is in progress (upload status 1, the value
                // validateMediaStatus sets when an upload starts) is cancelled on the sender side.
                // A sent message in any other upload state falls through to the download check
                // below.
                if (message != null && message.isSender && messageDetail.media?.mediaUploadStatus == 1
                ) {
                    messageDetail.media?.progressStatus = 0
                    messageDetail.media?.mediaUploadStatus = 0
                    messageDetail.media?.dataTransferred = 0

                    LogMessage.e(
                        TAG,
                        "Media Uploading Cancelled " + messageDetail.media?.fileName
                    )
                    // The upload branch resets its fields, persists them, then cancels with true,
                    // in the same order as the manual cancel.
                    MESSAGE_DETAIL.updateMediaDetails(messageDetail.media!!)
                    MediaUploadDownloadManager.cancelMediaOperation(messageId, true)

                } else if (messageDetail.media?.mediaDownloadStatus == 3
                ) {
                    // Only a download marked 3 (set by downloadMedia) is cancelled and moved to 5.
                    // Completed or idle transfers are left untouched, so a network drop does not
                    // change their stored status.
                    messageDetail.media?.progressStatus = 0
                    messageDetail.media?.mediaDownloadStatus = 5
                    messageDetail.media?.dataTransferred = 0

                    LogMessage.e(
                        TAG,
                        "Media Downloading Cancelled " + messageDetail.media?.fileName
                    )
                    MESSAGE_DETAIL.updateMediaDetails(messageDetail.media!!)
                    MediaUploadDownloadManager.cancelMediaOperation(messageId, true)
                }

            }
        }
    }

    /**
     * Upload media file
     * supported media files [Image, Contact, Audio, Video, Document]
     *
     * @param messageId Message id of the media message of file which should be uploaded
     */
    @JvmStatic
    fun uploadMedia(messageId: String) {
        // The public overload retries sending a stored message by id, going through the same
        // media-or-direct decision as a new send. It is not limited to media.
        if (messageId.isEmpty()) {
            throw FlyException("Message id cannot be empty", 803)
        }

        val message = MESSAGE.getMessage(messageId)
        // A missing message throws 799. Nothing is inserted again, so no duplicate rows or
        // receipts are created for the retry.
        message?.let { validateAndSendMessage(ChatManager.applicationContext, it) }
            ?: throw FlyException("Message not available", 799)
    }

    /**
     * Send the message to user/group and change the few values to send.
     *
     * @param mChatMessage Message object.
     */
    @JvmStatic
    internal fun sendMessage(mChatMessage: Message){
        LogMessage.d(TAG, "#chat#group sendMessage() ")
        // The message's own chatType chooses the receipt scheme in insertMessage: "chat",
        // "groupchat" or "broadcast".
        val chatType = mChatMessage.chatType
        // The message and its receipts are stored before anything is sent, so a send that fails
        // later still leaves the message in local history.
        insertMessage(mChatMessage, chatType)
        //For UI update
        val  recent : Recent? = RECENT_CHAT.getRecentChatOfUser(mChatMessage.chatUser)
        // The recent chat is moved to this message with unread count 0, since the user sent it.
        RECENT_CHAT.updateRecentChat(mChatMessage.mid, mChatMessage.msgTime,mChatMessage.chatUser,0)
        //Send the message to the user Jid.
        validateAndSendMessage(ChatManager.applicationContext, mChatMessage)
        // The recent row was read before updateRecentChat, so its archive flag is the state before
        // this message. If that chat was archived and the archived setting is off, sending
        // unarchives it. The result callback is ignored.
        if (recent!=null && recent.isArchive && !FlyCore.isArchivedSettingsEnabled())
            FlyCore.updateArchiveUnArchiveChat(recent.jid, false, FlyCallback { _, _, _ -> })
    }

    /**
     * validate the message type before sending.
     *
     * @param context Activity Context
     * @param message mChatMessage
     *
     */
    private fun validateAndSendMessage(context: Context, message: Message) {
        // Media messages go through upload first and are only sent after the upload completes.
        // Everything else is sent at once.
        LogMessage.d(TAG, "#chat#group validateAndSendMessage()")
        val messageDetail = message.msgBody
        val messageType = messageDetail.messageType
        // isSkipMediaCheck lets a media-type message bypass upload and go straight to sending.
        if (MediaChecker.isMediaType(messageType) && !message.isSkipMediaCheck) {
            uploadFileToServer(context, message)
        } else {
            // Calls the private two-argument sendMessage, which handles broadcast fan-out, not the
            // internal one-argument overload that inserts.
            sendMessage(context, message)
        }
    }

    /**
     * Validates the media status of the message before uploading.
     *
     * @param context     Activity context
     * @param mChatMessage message
     */
    private fun uploadFileToServer(context: Context, mChatMessage: Message) {
        // The body is passed alongside the message so validateMediaStatus can update the media
        // record that belongs to that same body.
        val messageDetail = mChatMessage.msgBody
        validateMediaStatus(context, mChatMessage, messageDetail)
    }

    /**
     * Upload the media to the server.
     *
     * @param mContext Activity Context.
     * @param message  message object
     */
    private fun uploadMedia(mContext: Context, message: Message) {
        // The Gson dump is used only for the debug log; the upload gets the Message object itself.
        val gson = Utils.getGSONInstance()
        val json = gson.toJson(message).toString()
        LogMessage.d(TAG, "uploadMedia Message obj json = $json")
        MediaUploadDownloadManager.startUploadMedia(mContext, message)
    }

    /**
     * Validate Status present in the msgBody of each Chat message.
     *
     * @param context             Activity Context
     * @param mChatMessage        Message Object
     * @param messageDetail Json object information
     */
    private fun validateMediaStatus(
        context: Context,
        mChatMessage: Message,
        messageDetail: MessageDetail
    ) {
        // Starts at 0 and becomes 1 only when there is a network. Offline, the message is stored
        // with upload status 0 and no upload starts.
        var uploadStatus = 0
        // The upload is started before the status is written. The status stored below is 1, the
        // same value the network-loss cancel looks for.
        if (AppUtils.isNetConnected(context)) {
            uploadStatus = 1
            uploadMedia(context, mChatMessage)
        }
        // With uploadStatus only 0 or 1, the last branch is the one taken, so only
        // mediaUploadStatus changes here.
        val mediaDetail = messageDetail.media
        if (4 == uploadStatus) {
            mediaDetail.mediaUploadStatus = 2
            mediaDetail.mediaDownloadStatus = 4
        } else if (3 <= uploadStatus) {
            mediaDetail.mediaDownloadStatus = uploadStatus
        } else {
            mediaDetail.mediaUploadStatus = uploadStatus
        }
        // Persists the new upload status and tells the UI, so a listener sees the message as
        // uploading (1) or not started (0).
        updateAndNotifyMediaStatus(mChatMessage, messageDetail)
    }

    /**
     * Send forwarded user/group message to server
     *
     * @param context      activity Context
     * @param mChatMessage message object.
     * @param chatType     chat type for chat, broadcast and group.
     */
    @JvmStatic
    fun sendForwardMessage(context: Context, mChatMessage: Message, chatType: String) {
        // Unlike the one-argument sendMessage, this path does not check the archive state of the
        // recent chat and always skips the media-upload step.
        LogMessage.d(TAG, "#chat#group sendForwardMessage()")
        // Receipts follow the chatType argument, not mChatMessage.chatType. A forwarded broadcast
        // needs "broadcast" here so the non-media per-recipient copies exist before the send
        // below.
        insertMessage(mChatMessage, chatType)
        //For UI update
        RECENT_CHAT.updateRecentChat(
            mChatMessage.mid, mChatMessage.msgTime,
            mChatMessage.chatUser, 0
        )
        // Forwarded messages go straight to sending. Their media is expected to be already
        // uploaded, so validateAndSendMessage is not used.
        sendMessage(context, mChatMessage)
    }


    /**
     * Send text message to one-to-one / group / broadcast users from FlyMessenger For Single/Group Users.
     *
     * @param context //Activity context.
     * @param message //Message Object
     */
    private fun sendMessage(context: Context, message: Message) {
        LogMessage.d(TAG, "#chat#group sendMessage(context, message)")
        // Broadcasts are never sent as the original message; each recipient's copy, found through
        // its status row, is sent instead.
        if ("broadcast" == message.chatType) {
            // The status rows come from insertBroadcastMessageStatus. If none were created, as
            // when a media broadcast upload has not finished, nothing is sent.
            val messageList = MESSAGE_STATUS.getBroadcastMsgStatuses(message.mid)
            for (msgStatus in messageList) {
                // A reply must be rewritten per recipient so that each copy points at that
                // recipient's copy of the parent message, not at the original broadcast id.
                val replyTo = message.replyTo
                if (replyTo != null && replyTo.isNotEmpty())
                    updateMessageAndSendChatMessage(context, msgStatus, message)
                else {
                    // Non-reply broadcasts send the stored copy as it is.
                    val mMessage = msgStatus.message
                    sendChatMessage(context, mMessage)
                }
            }

        } else {
            // One-to-one and group messages are sent once, to the chat jid.
            sendChatMessage(context, message)
        }
    }

    /**
     * Updates message content with respective users
     * @param context Activity context.
     * @param msgStatus Message status to get user details
     * @param message Message Object
     */
    private fun updateMessageAndSendChatMessage(
        context: Context,
        msgStatus: MsgStatus,
        message : Message,
    ) {
        // The status row's linked message is this recipient's copy, and its replyTo still holds
        // the original broadcast parent id.
        val messageTemp: Message = msgStatus.message!!
        // Rebuilds the copy with the id from the status row and the body of the message being
        // sent, so the text or media comes from the current message.
        val message1: Message? =
            Utils.createBroadcastMessageWithNewMessageBody(
                messageTemp,
                msgStatus.mid,
                message.msgBody!!
            )
        // Looks up the copies of the replied-to broadcast. Example: parent P was broadcast as P1
        // to user A and P2 to user B. For A's reply copy, the loop finds the row for A and sets
        // replyTo to P1.
        val msgStatusList = MESSAGE_STATUS.getBroadcastMsgStatuses(messageTemp.replyTo)
        for (tempMsgStatus in msgStatusList) {
            // Matching is by recipient jid. If no copy of the parent exists for this recipient,
            // the reply id is left as it came from the source copy.
            if (tempMsgStatus.jid == msgStatus.jid) {
                message1!!.replyTo = tempMsgStatus.mid
                val messageDetails = message1.msgBody
                messageDetails!!.setReplyTo(tempMsgStatus.mid)
                break
            }
        }
        // The rewritten copy is persisted before sending, so local history shows the same reply
        // link that goes to the server.
        MESSAGE!!.updateMessage(message1)

        // Sent through sendChatMessage, so it is only sent when the device is online.
        sendChatMessage(context, message1!!)
    }

    /**
     * Handles media operation completion.
     *
     * @param message     message.
     * @param messageDetail chat details for media operation.
     * @param status      media upload/download status.
     */
    @Singleton
    @JvmStatic
    fun handleMediaOperationCompletion(
        message: Message,
        messageDetail: MessageDetail,
        status: Int
    ) {
        // Status values come from the media manager. 4 marks both directions done, 2 is a finished
        // upload that must now be sent, and 5 or 0 reset the transfer. Other values are only
        // recorded.
        LogMessage.d(TAG, "#chat#group#media handleMediaOperationCompletion")
        var mediaDetail = messageDetail.media
        //Keep the status and recall flag stored in the database
        MESSAGE.getMessage(message.mid)?.run {
            message.status = this.status
            message.recall = recall
        }
        // Example: status 4 gives upload 2 and download 4. Status 3, or anything above 4, is
        // stored as the download status. 0, 1 or 2 is stored as the upload status.
        if (4 == status) {
            mediaDetail.mediaUploadStatus = 2
            mediaDetail.mediaDownloadStatus = 4
        } else if (3 <= status) {
            mediaDetail.mediaDownloadStatus = status
        } else {
            mediaDetail.mediaUploadStatus = status
        }
        updateAndNotifyMediaStatus(message, messageDetail)
        // For status 4 the message is written again after notification, with the same detail set
        // on it.
        if (4 == status) {
            messageDetail.media = mediaDetail
            message.msgBody = messageDetail
            MESSAGE.updateMessage(message)
        } else if (2 == status) {
            MESSAGE.updateMessage(message)
            // Media broadcasts create their per-recipient copies only now. Each copy is built from
            // the message after its media detail has been updated, and sendMessage right after
            // sends those copies.
            if ("broadcast" == message.chatType) {
                insertBroadcastMessageStatus(message, message.chatType)
            }
            sendMessage(ChatManager.applicationContext, message)
        } else if (5 == status || status == 0
        ) {
            // Cancel (5) and reset (0) clear progress and set both upload and download statuses to
            // the same value. Example: status 5 leaves both at 5 and zero bytes transferred.
            mediaDetail.progressStatus = 0
            mediaDetail.mediaUploadStatus = status
            mediaDetail.mediaDownloadStatus = status
            mediaDetail.dataTransferred = 0
            messageDetail.media = mediaDetail
            message.msgBody = messageDetail
            MESSAGE.updateMessage(message)
        }
    }

    /**
     * to Send the Text message to server
     *
     * @param toJid        to Jid (Group Jid | Chat Jid).
     * @param textMessage  text message.
     * @param replyMessageId   message id for replied message only in case of sending message as reply.
     * @param listener     Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendTextMessage(
        toJid: String,
        textMessage: String,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendTextMessage jid: $toJid")
        // These input checks throw to the caller. Failures after this point, from preconditions,
        // composing or sending, are reported through the listener instead.
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(
                R.string.fly_error_invalid_jid
            ), errorCode = 803
        )
        // Only an empty string is rejected; whitespace-only text passes.
        if (textMessage.isEmpty()) throw FlyException(
            ChatManager.applicationContext.getString(
                R.string.fly_error_message_is_empty
            ), errorCode = 803
        )
        try {
            validatePreConditions(toJid)
            // The text is HTML-encoded before composing, so "a<b & c" is stored and sent as
            // "a&lt;b &amp; c".
            val textMsg = MessageComposer.composeTextMessage(
                toJid, TextUtils.htmlEncode(textMessage), replyMessageId
            )
            // Goes through the internal overload: it inserts the message and receipts, updates the
            // recent chat, sends or uploads, and may unarchive.
            sendMessage(textMsg)
            // true means the local steps finished without throwing and the message was handed off
            // for sending; it does not mean the server has received it.
            listener.onResponse(true, convertMessageToChatMessageModel(textMsg))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            // On failure the listener gets false and a null message. A message already inserted
            // before the exception stays in the database.
            listener.onResponse(false, null)
        }
    }

    /**
     * to Send the Location Message to server
     *
     * @param toJid        to Jid (Group Jid | Chat Jid).
     * @param latitude     the lat value.
     * @param longitude    the long value.
     * @param replyMessageId   message id for replied message only in case of sending message as reply.
     * @param listener     Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendLocationMessage(
        toJid: String,
        latitude: Double,
        longitude: Double,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendLocationMessage jid: $toJid")
        // Disabled attachment features give 403 before any other check, so an invalid jid is not
        // reported while the feature is off.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.LOCATION_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // A coordinate whose absolute value is below 0.0000001 counts as missing. Example:
        // latitude 0.0 or longitude -0.00000005 gives 799, so points exactly on the equator or
        // prime meridian cannot be sent.
        if (latitude.absoluteValue < 0.0000001 || longitude.absoluteValue < 0.0000001)
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_location_data_is_invalid),
                errorCode = 799
            )
        // Same pattern as the text send: validate, compose, insert and send, then report the
        // result through the listener.
        try {
            validatePreConditions(toJid)
            val locationMsg =
                MessageComposer.composeLocationMessage(toJid, latitude, longitude, replyMessageId)
            sendMessage(locationMsg)
            listener.onResponse(true, convertMessageToChatMessageModel(locationMsg))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            listener.onResponse(false, null)
        }
    }

    /**
     * to send the Contact Message to server
     *
     * @param toJid        to Jid (Group Jid | Chat Jid).
     * @param contactName        the contact name.
     * @param contactNumbers     the numbers List value.
     * @param replyMessageId   message id for replied message only in case of sending message as reply.
     * @param listener     Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendContactMessage(
        toJid: String,
        contactName: String,
        contactNumbers: List<String>,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendContactMessage jid: $toJid")
        // Contact sharing has its own feature flag and is checked first, like the other attachment
        // types.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.CONTACT_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // Example: name "A" with numbers ["123", ""] is rejected, because one empty entry is
        // enough. Numbers are not checked for format.
        if (contactName.isEmpty() || contactNumbers.isEmpty() || contactNumbers.contains("")) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_contact_data_is_invalid),
                errorCode = 799
            )
        }
        try {
            validatePreConditions(toJid)
            val contactMsg = MessageComposer.composeContactMessage(
                toJid,
                contactName,
                contactNumbers,
                replyMessageId
            )
            sendMessage(contactMsg)
            listener.onResponse(true, convertMessageToChatMessageModel(contactMsg))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            listener.onResponse(false, null)
        }
    }


    /**
     * to Send the Image Message to server
     *
     * @param toJid             to Jid (Group Jid | Chat Jid).
     * @param imageFile    the File .
     * @param base64Thumbnail        the thumbnail
     * @param caption    the caption for the image
     * @param replyMessageId   message id for replied message only in case of sending message as reply.
     * @param listener          Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendImageMessage(
        toJid: String,
        imageFile: File,
        base64Thumbnail: String,
        caption: String = "",
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendImageMessage jid: $toJid")
        // The file overload and the URL overload below share the IMAGE_ATTACHMENT feature flag.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.IMAGE_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // The path must be an existing regular file; a directory fails isFile and gives 803.
        if (!imageFile.isFile || !imageFile.exists())
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_file_not_available),
                errorCode = 803
            )
        try {
            validatePreConditions(toJid)
            // The composed image is a media type, so sendMessage uploads it first and sends it on
            // completion unless the composer sets isSkipMediaCheck.
            val imageMsg = MessageComposer.composeImageMessage(
                toJid, imageFile, caption, base64Thumbnail, replyMessageId
            )
            sendMessage(imageMsg)
            listener.onResponse(true, convertMessageToChatMessageModel(imageMsg))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            listener.onResponse(false, null)
        }
    }

    /**
     * to Send the Image Message to server
     *
     * @param toJid       to Jid (Group Jid | Chat Jid).
     * @param imageFileName      the imageFileName .
     * @param imageFileSize      the imageFileSize .
     * @param imageFileUrl       the imageFileUrl .
     * @param imageFileLocalPath the imageFileLocalPath .
     * @param base64Thumbnail    the thumbnail .
     * @param caption the         caption for the image
     * @param replyMessageId     message id for replied message only in case of sending message as reply.
     * @param listener             Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendImageMessage(
        toJid: String,
        imageFileName: String,
        imageFileSize: String,
        imageFileUrl: String,
        imageFileLocalPath: String,
        base64Thumbnail: String,
        caption: String = "",
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendImageMessage jid: $toJid")
        // This overload takes the details of an already-uploaded image instead of a local file.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.IMAGE_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // The local path must not be blank, while the other fields only need to be non-empty. A
        // path of "   " is rejected, but a name of "   " passes.
        if (imageFileName.isEmpty() || imageFileSize.isEmpty() || imageFileUrl.isEmpty() ||
            imageFileLocalPath.isBlank() || base64Thumbnail.isEmpty()
        ) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_file_details_is_invalid),
                errorCode = 799
            )
        }
        try {
            validatePreConditions(toJid)
            val imageMsg = MessageComposer.composeImageMessage(
                toJid, imageFileName, imageFileSize, imageFileUrl, imageFileLocalPath,
                base64Thumbnail, caption, replyMessageId
            )
            sendMessage(imageMsg)
            listener.onResponse(true, convertMessageToChatMessageModel(imageMsg))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            listener.onResponse(false, null)
        }
    }

    /**
     * to Send the Audio Message to server
     *
     * @param toJid       to Jid (Group Jid | Chat Jid).
     * @param audioFile        the Audio File.
     * @param audioDuration   the Audio Duration.
     * @param isRecorded   the Audio was recorded or not.
     * @param replyMessageId   message id for replied message only in case of sending message as reply.
     * @param listener          Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendAudioMessage(
        toJid: String,
        audioFile: File,
        audioDuration: Long,
        isRecorded: Boolean = false,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendAudioMessage jid: $toJid")
        // Audio from a file requires the AUDIO_ATTACHMENT feature like the URL overload.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.AUDIO_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // A zero or negative duration is reported with the same file-not-available message and 803
        // as a missing file.
        if (!audioFile.isFile || !audioFile.exists() || audioDuration <= 0)
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_file_not_available),
                errorCode = 803
            )
        try {
            validatePreConditions(toJid)
            val imageMsg =
                MessageComposer.composeAudioMessage(
                    toJid,
                    audioFile,
                    audioDuration,
                    isRecorded,
                    replyMessageId
                )
            sendMessage(imageMsg)
            listener.onResponse(true, convertMessageToChatMessageModel(imageMsg))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            listener.onResponse(false, null)
        }
    }


    /**
     * to Send the Audio Message to server
     *
     * @param toJid         to Jid (Group Jid | Chat Jid).
     * @param audioFileSize      the audioFileSize .
     * @param audioFileUrl       the audioFileUrl .
     * @param audioFileLocalPath the audioFileLocalPath .
     * @param audioDuration            the audioDuration .
     * @param isRecorded         the isRecorded
     * @param replyMessageId    message id for replied message only in case of sending message as reply.
     * @param listener             Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendAudioMessage(
        toJid: String,
        audioFileSize: Long,
        audioFileUrl: String,
        audioFileLocalPath: String,
        audioDuration: Long,
        isRecorded: Boolean = true,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendAudioMessage jid: $toJid")
        // The URL-based audio send defaults isRecorded to true, while the file-based overload
        // defaults it to false.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.AUDIO_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // The file size is not validated, so 0 is accepted; the URL, the local path and a positive
        // duration are required.
        if (audioFileUrl.isEmpty() ||
            audioFileLocalPath.isBlank() || audioDuration <= 0
        ) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_file_details_is_invalid),
                errorCode = 799
            )
        }
        try {
            validatePreConditions(toJid)
            val imageMsg = MessageComposer.composeAudioMessage(
                toJid,
                audioFileSize,
                audioFileUrl,
                audioFileLocalPath,
                audioDuration,
                isRecorded,
                replyMessageId
            )
            sendMessage(imageMsg)
            listener.onResponse(true, convertMessageToChatMessageModel(imageMsg))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            listener.onResponse(false, null)
        }
    }

    /**
     * Sends Document message to corresponding jid
     * @param toJid Jid of the user to which the message to be sent
     * @param file File object of the document to be sent
     * @param fileName Name of the file to be sent
     * @param replyMessageId chat message Id of the message to be replied
     * @param listener User response from the server will be sent via listeners
     */
    @JvmStatic
    @JvmOverloads
    fun sendDocumentMessage(
        toJid: String,
        file: File,
        fileName: String,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendDocumentMessage jid: $toJid")
        // Document sends from a file share the DOCUMENT_ATTACHMENT flag with the URL overload.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.DOCUMENT_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // A missing file does not throw here, unlike image, audio and video sends. The listener is
        // told false and nothing is stored.
        if (!file.exists()) {
            LogMessage.d(
                TAG, "#chat#group sendDocumentMessage exceptions: ${
                ChatManager.applicationContext.getString(R.string.fly_error_file_uri_is_invalid)
                }"
            )
            listener.onResponse(false,null)
        } else {
            var name = fileName
            // Names longer than 64 characters are cut to their first 64. Example: a 70-character
            // name loses its last 6 characters, which may include the extension.
            if (name.length > 64) name = name.substring(0, 64)
            try {
                validatePreConditions(toJid)
                val documentMessage = MessageComposer.composeDocumentsMessage(
                    toJid, file, name, replyMessageId
                )
                sendMessage(documentMessage)
                listener.onResponse(true, convertMessageToChatMessageModel(documentMessage))
            } catch (e: Exception) {
                LogMessage.e(TAG, e)
                listener.onResponse(false, null)
            }
        }
    }


    /**
     * Sends Document message to corresponding jid
     * @param toJid Jid of the user to which the message to be sent
     * @param fileName Name of the file to be sent
     * @param fileSize size of the file to be sent
     * @param fileUrl Uploaded url of the file to be sent
     * @param localFilePath Local path of the file to be sent
     * @param replyMessageId chat message Id of the message to be replied
     * @param listener User response from the server will be sent via listeners
     */
    @JvmStatic
    @JvmOverloads
    fun sendDocumentMessage(
        toJid: String,
        fileName: String,
        fileSize: Long,
        fileUrl: String,
        localFilePath: String,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendDocumentMessage jid: $toJid")
        // The URL-based document send does not truncate the name, unlike the file-based overload.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.DOCUMENT_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // The size is not checked; the name and URL must be non-empty and the local path not
        // blank.
        if (fileName.isEmpty() || fileUrl.isEmpty() || localFilePath.isBlank()) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_file_details_is_invalid),
                errorCode = 799
            )
        }
        try {
            validatePreConditions(toJid)
            val documentMessage = MessageComposer.composeDocumentsMessage(
                toJid, fileName, fileSize, fileUrl, localFilePath, replyMessageId
            )
            sendMessage(documentMessage)
            listener.onResponse(true, convertMessageToChatMessageModel(documentMessage))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            listener.onResponse(false, null)
        }
    }

    /**
     * to Send the Video Message to server
     *
     * @param toJid         to Jid (Group Jid | Chat Jid).
     * @param file            the video file.
     * @param caption         the caption
     * @param replyMessageId    message id for replied message only in case of sending message as reply.
     * @param listener          Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendVideoMessage(
        toJid: String,
        file: File,
        caption: String,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendVideoMessage jid: $toJid")
        // Video from a file is gated on VIDEO_ATTACHMENT.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.VIDEO_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // Unlike the document file send, a missing video file throws 799 to the caller rather than
        // reporting through the listener.
        if (!file.exists()) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_file_uri_is_invalid),
                errorCode = 799
            )
        } else {
            try {
                validatePreConditions(toJid)
                val videoMessage = MessageComposer.composeVideoMessage(
                    toJid, file, caption, replyMessageId
                )
                sendMessage(videoMessage)
                listener.onResponse(true, convertMessageToChatMessageModel(videoMessage))
            } catch (e: Exception) {
                LogMessage.e(TAG, e)
                listener.onResponse(false, null)
            }
        }
    }

    /**
     * to Send the Video Message to server
     *
     * @param toJid         to Jid (Group Jid | Chat Jid).
     * @param videoFileName      the videoFileName .
     * @param videoFileUrl       the videoFileUrl.
     * @param videoFileSize      the videoFileSize.
     * @param videoDuration      the videoDuration.
     * @param thumbImageBase64   the thumbImageBase64.
     * @param localFilePath      the localFilePath.
     * @param videoCaption       the videoCaption.
     * @param replyMessageId    message id for replied message only in case of sending message as reply.
     * @param listener              Ack Receiver Listener for the sent flyCallBack response of the particular message.
     */
    @JvmStatic
    @JvmOverloads
    fun sendVideoMessage(
        toJid: String,
        videoFileName: String,
        videoFileUrl: String,
        videoFileSize: Long,
        videoDuration: Long,
        thumbImageBase64: String,
        localFilePath: String,
        videoCaption: String,
        replyMessageId: String = "",
        listener: SendMessageListener
    ) {
        LogMessage.d(TAG, "#chat#group sendVideoMessage jid: $toJid")
        // The URL-based video send shares the same feature gate.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.VIDEO_ATTACHMENT))
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                errorCode = 403
            )
        if (!ContactManager.isValidJid(toJid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            errorCode = 803
        )
        // The local path here only has to be non-empty, not non-blank. Size and duration are not
        // checked.
        if (videoFileName.isEmpty() || videoFileUrl.isEmpty() || thumbImageBase64.isEmpty()
            || localFilePath.isEmpty()
        ) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_video_file_details_is_invalid),
                errorCode = 799
            )
        }
        try {
            validatePreConditions(toJid)
            val videoMessage = MessageComposer.composeVideoMessage(
                toJid, videoFileName, videoFileUrl, videoFileSize, videoDuration,
                thumbImageBase64, localFilePath, videoCaption, replyMessageId
            )
            sendMessage(videoMessage)
            listener.onResponse(true, convertMessageToChatMessageModel(videoMessage))
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            listener.onResponse(false, null)
        }
    }


    /**
     * To check the actual User exist || user blocked || busy status for one to one chat.
     *
     * @param toJid Jid
     */
    @Throws(FlyException::class)
    private fun validatePreConditions(toJid: String) {
        // Every send goes through here, so sending to an unknown jid creates a temporary roster
        // entry of type "chat" first.
        var roster: Roster? = ROSTER.getRoster(toJid)
        // The reload after insertTempRoster is what the non-null assertion below relies on.
        if (roster == null) {
            LogMessage.i(TAG, "#chat#contact inserting temp roster for : $toJid")
            UserOperations.insertTempRoster(toJid, "chat")
            roster = ROSTER.getRoster(toJid)
        }
        when {
            // Checks run in order and the first match throws. A blocked contact is reported as
            // blocked even if other conditions also hold.
            roster!!.isBlock -> throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_user_is_blocked_by_you),
                errorCode = 801
            )
            "chat" == roster?.rosterType
                    && Prefs.getBoolean("com.contus.flycommons.is_busy_status_enabled") -> {
                // The busy flag is the user's own setting, so while it is enabled every one-to-one
                // send is refused with 801. Group sends are not affected.
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_busy_status_enabled),
                    errorCode = 801
                )
            }
            "groupchat" == roster?.rosterType
                    && !GroupManager.isMemberOfGroup(toJid, Prefs.getUserJID()) -> {
                // Membership is checked against the logged-in user's jid; a user who has left or
                // been removed gets 801.
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_user_is_not_group_user),
                    errorCode = 801
                )
            }
            "groupchat" == roster?.rosterType && !GroupManager.isValidGroupJid(toJid) -> {
                // A roster typed "groupchat" can still fail this jid validity check.
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_not_a_group_jid),
                    errorCode = 801
                )
            }
            "groupchat" == roster?.rosterType && ResourceHelper.getString(R.string.fly_offline) == roster.vcard.status -> {
                // The group's vcard status is compared with the app's offline string. A match
                // refuses the send with 808, the only code in this method that is not 801.
                throw FlyException(
                    ResourceHelper.getString(R.string.fly_error_offline_group),
                    808
                )
            }
        }
    }

    /**
     * Get the message if message available for the given message id
     * @param messageId chat message id of the message needs to get
     */
    @JvmStatic
    fun getMessageOfId(messageId: String): ChatMessage? {
        LogMessage.v("FlyCore", "#chat #group #message getMessageOfId messageId => $messageId")
        // Deleted messages are returned too, converted like any other; a missing id gives null
        // instead of an exception.
        return FlyCore.getMessageIncludingDeletedForId(messageId)?.run {
            convertMessageToChatMessageModel(this)
        }
    }

    /**
     * Get the list of message object based on given list of message ids
     * @param messageIdList chat message id list to get the message
     * @return List of Object corresponding to each message details
     */
    @JvmStatic
    fun getMessagesUsingIds(messageIdList: List<String>): List<ChatMessage> {
        LogMessage.v(FlyExtensions.getTAG(ChatManager), "#chat #group getMessagesUsingIds messageIdList => $messageIdList")
        // An empty list throws 799 rather than returning an empty result.
        if (messageIdList.isNullOrEmpty())
            throw FlyException(
                "List of Message id cannot be empty",
                799
            )
        // A single IN query loads all the ids at once. Ids with no stored message are simply
        // absent, so the result can be shorter than the input.
        val messageList = FlyDatabase.getDaoSession().queryBuilder(Message::class.java)
            .where(
                MessageDao.Properties.Mid.`in`(messageIdList)
            )
            .list()
        // Each row is converted one by one; unlike convertListOfMessagesToListOfChatMessages, a
        // conversion that throws here propagates to the caller.
        messageList?.let {
            val listOfChatMessages = arrayListOf<ChatMessage>()
            for (item in it) {
                listOfChatMessages.add(convertMessageToChatMessageModel(item))
            }
            return listOfChatMessages
        }
        return emptyList()
    }

    /**
     * @param jid jid of the user
     * @return list of chat message of particular user
     */
    @JvmStatic
    fun getMessagesOfJid(jid: String):List<ChatMessage> {
        // Only emptiness is validated; an unknown jid returns whatever the DAO finds, normally
        // nothing.
        if (jid.isEmpty())
            throw FlyException("UseJID cannot be empty", 799)
        // The conversion skips any message that fails to convert, so the list can have fewer items
        // than stored messages.
        val messages = MESSAGE.getMessagesForUser(jid)
        if (messages != null) return convertListOfMessagesToListOfChatMessages(messages)
        return emptyList()
    }

    /**
     * Get the last N unseen messages of each user as ChatMessage Object
     */
    @JvmStatic
    fun getNUnreadMessagesOfEachUsers(messagesCount: Int = 5): Map<String, List<ChatMessage>> {
        LogMessage.v(
            FlyExtensions.getTAG(ChatManager),
            "#chat #group #notification getNUnreadMessagesOfEachUsers"
        )
        // Only zero is rejected. Callers should pass a positive count, since the value is used
        // directly as a sublist bound.
        if (messagesCount == 0) {
            throw FlyException(
                "Message count can't be zero(0)",
                808
            )
        }
        // The map holds one list per chat jid; jids with nothing to report get no entry.
        var userMessagesMap = HashMap<String, ArrayList<ChatMessage>>()
        val messages = MESSAGE.allUnseenMessagesOfUser
        if (messages.size > 1) {
            // Sorting newest first before grouping makes each user's list start with their latest
            // unseen message, because groupBy keeps the order it sees.
            messages.sortByDescending { it.msgTime }
        }
        // Grouping is by chatUser, so group messages are keyed by the group jid, not by the member
        // who sent them.
        val groupByUser = messages.groupBy { it.chatUser }
        groupByUser.forEach { (jid, msg) ->
            val splicedList = msg.subList(0, minOf(messagesCount, msg.size))
            // Chats that are not archived get their newest N messages. Example: count 5 with 8
            // unseen gives the 5 newest. Archived chats go through the reply filter below.
            if (FlyCore.isUserUnArchived(jid)) {
                userMessagesMap.put(jid, arrayListOf())
                splicedList.forEach {
                    userMessagesMap[jid]?.add(convertMessageToChatMessageModel(it))
                }
            } else {
                // For archived chats, only messages that pass FlyCore.isReplyMessageOfSender are
                // kept.
                updateReplyMessageOfSender(splicedList, userMessagesMap, jid)
            }
        }
        return userMessagesMap
    }

    /**
     * Adds to the map only the messages that FlyCore.isReplyMessageOfSender accepts, creating the
     * jid's list on the first match. An archived chat with no such message gets no map entry at
     * all.
     */
    private fun updateReplyMessageOfSender(
        splicedList: List<Message>,
        userMessagesMap: HashMap<String, ArrayList<ChatMessage>>,
        jid: String,
    ) {
        // The counter only marks whether the list has been created yet; it is not used otherwise.
        var i = 0
        splicedList.forEach {
            if (FlyCore.isReplyMessageOfSender(it)) {
                if (i == 0) {
                    userMessagesMap.put(jid, arrayListOf())
                }
                i++
                userMessagesMap[jid]?.add(convertMessageToChatMessageModel(it))
            }
        }
    }

    /**
     * get total unread message count except the muted chat users
     *
     * @return the total count of the unread message except the muted chat users
     */
    @JvmStatic
    fun getUnreadMessageCountExceptMutedChat(): Int {
        LogMessage.v(
            FlyExtensions.getTAG(ChatManager),
            "#chat #group #notification getUnreadMessageCountExceptMutedChat"
        )
        // Muted chats are left out by reading the roster linked to each unread recent chat.
        val unSeenRecent = RECENT_CHAT.unreadRecentChats
        var messageCount = 0
        LogMessage.v(FlyExtensions.getTAG(ChatManager), "unread chat count: ${unSeenRecent.size}")
        unSeenRecent.forEach {
            // Example: three unread chats with counts 2, 4 and 1, where the one with 4 is muted,
            // give 3.
            if (!it.roster.isMute) {
                messageCount += it.unReadCount
            }
        }
        LogMessage.i(FlyExtensions.getTAG(ChatManager), "getUnreadMessageCountExceptMutedChat: $messageCount")
        return messageCount
    }

    /**
     * get last unread message
     *
     * @return last unread message as ChatMessage object
     */
    @JvmStatic
    fun getLastUnreadMessage(): ChatMessage? {
        LogMessage.i(TAG, "#chat start getLastUnreadMessage ")
        // A null result from the DAO is treated as an empty list, which makes the method return
        // null.
        val unreadMessages = MESSAGE.allUnseenMessagesOfUser ?: listOf()
        unreadMessages.takeIf { it.isNotEmpty() }?.let {
            // The last element in the DAO's order is returned; nothing here re-sorts it.
            return convertMessageToChatMessageModel(it.last())
        }
        return null
    }

    /**
     * Get the last N unread messages as ChatMessage Object list
     * @param messagesCount the count of the messages wants to get
     * @return List of ChatMessage object
     */
    @JvmStatic
    fun getLastNUnreadMessages(messagesCount: Int): List<ChatMessage> {
            LogMessage.v(
                TAG,
                "#chat #group #notification getLastNUnreadMessages"
            )
            val messages = MESSAGE.allUnseenMessagesOfUser
            val messageCount = messages.size
            val conversationMessagesCount: Int

            // With fewer unseen messages than requested, all of them are returned.
            return if (messageCount < messagesCount) {
                messages.map { convertMessageToChatMessageModel(it) }
            } else {
                // Otherwise the tail of the list is taken. Example: 7 unseen and a count of 5 give
                // subList(2, 7), the last 5 in the DAO's order. With exactly 5 unseen, the start
                // is 0 and all 5 are returned.
                conversationMessagesCount = messages.size - (messagesCount)
                messages.subList(
                    conversationMessagesCount,
                    messages.size
                ).map {
                    convertMessageToChatMessageModel(it)
                }
            }
        }

    /**
     * Method to find total unread message count
     * @return int
     * */
    @JvmStatic
    fun getUnreadMessagesCount(): Int {
        // This counts chats, not messages: one per recent chat that has any unread messages and is
        // not archived.
        val recentChats = FlyDatabase.getDaoSession().queryBuilder(Recent::class.java)
            .where(
                RecentDao.Properties.UnReadCount.notEq(0)
            )
            .where(
                RecentDao.Properties.IsArchive.eq(false)
            )
            .list()
        // Example: two unarchived chats with 5 and 3 unread, plus an archived one with 10, give 2.
        return recentChats?.size?:0
    }

    /**
     * Get the message status if its group or send media message.
     * Else it will returns Message Id, Ack Time, Received Time, Seen Time.
     *
     * @param messageId message id for the message to get details.
     * @return message id, Ack time, receieved time , seen time
     */
    @JvmStatic
    fun getMessageStatusOfASingleChatMessage(messageId: String): ChatMessageStatusDetail {
        LogMessage.v(
            FlyExtensions.getTAG(ChatManager),
            "#chat getMessageStatusOfASingleChatMessage messageId => $messageId"
        )
        when {
            // Only one-to-one messages sent by this user pass. An empty id gives 803, a received
            // message or a group message 808, and an unknown id 799.
            messageId.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_message_id),
                    803
                )
            }
            else -> {
                // Inside run, mid and isSender refer to the loaded message.
                MESSAGE.getMessage(messageId)?.run {
                    if (!isSender) {
                        throw FlyException(
                            "Can't view status for a received message",
                            808
                        )
                    } else if (this.isGroupMessage) {
                        throw FlyException(
                            "Status of a group message can't be called with this method",
                            808
                        )
                    }
                    // For a one-to-one message the single receipt row written by insertMessage
                    // holds the times.
                    val messageStatus = MESSAGE_STATUS.getMessageStatus(mid)
                    // Missing times become empty strings, so an unseen message has an empty
                    // seenTime and not null.
                    return ChatMessageStatusDetail(
                        mid,
                        messageStatus.ackTime ?: FlyExtensions.emptyStringFE(),
                        messageStatus.receivedTime ?: FlyExtensions.emptyStringFE(),
                        messageStatus.seenTime ?: FlyExtensions.emptyStringFE()
                    )
                } ?: throw FlyException(
                    "Message not available for id $messageId",
                    799
                )
            }
        }
    }

    /**
     * Get the status of the message.
     *
     * @param messageId message id for the message
     * @return status of the message.
     */
    @JvmStatic
    fun getMessageStatusOfMid(messageId: String):String
    {
        // If a receipt row exists, the status comes from the message it links to. Otherwise the
        // message's own status is used; an id with neither row is not handled here.
        val messageStatus = MESSAGE_STATUS.getMessageStatus(messageId)
        return if(messageStatus!=null){
              messageStatus.message.status
        }else{
           MESSAGE.getMessage(messageId)!!.status
        }

    }

    /**
     * Get the status details for group message.
     *
     * @param messageId message id for the message
     * @return number of users message received/seen.
     */
    @JvmStatic
    fun getGroupMessageStatusCount(messageId: String): Int {
        when {
            messageId.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_message_id),
                    803
                )
            }
            else -> {
                // The receipt rows for the message are counted. For a group message this is one
                // per member other than the sender, as written by insertGroupMessageStatus.
                return MESSAGE_STATUS.getMsgStatusesCount(messageId).toInt()
            }
        }
    }

    /**
     * Update the upload status for the given message Id
     *
     * @param mediaMessageId Message Id of the user message
     * @param progressStatus the progress status of the file upload
     * @param dataTransferred number of bytes completed
     * @param uploadStatus the status of file upload operation
     */
    @JvmStatic
    fun updateMediaUploadStatus(
        mediaMessageId: String,
        progressStatus: Int,
        dataTransferred: Long,
        uploadStatus: Int
    ) {
        LogMessage.v(
            FlyExtensions.getTAG(ChatManager),
            "#chat #group updateMediaUploadStatus mediaMessageId => $mediaMessageId"
        )
        // Uses the same validation as downloadMedia, without the permission check.
        when {
            mediaMessageId.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_message_id),
                    803
                )
            }
            MESSAGE.getMessageIncludingDeleted(mediaMessageId) == null -> {
                throw FlyException(
                    "Message not available for message Id => $mediaMessageId",
                    808
                )
            }
            else -> {
                // The second lookup mirrors the when condition above; the assertion holds because
                // that branch excluded null.
                val message = MESSAGE.getMessageIncludingDeleted(mediaMessageId)!!
                if (!message.isMediaMessage) {
                    throw FlyException(
                        FlyExtensions.getString(R.string.fly_error_not_a_media_message),
                        errorCode = 808
                    )
                }
                var messageDetail = message.msgBody
                val mediaDetail = messageDetail.media
                // The Int progress is widened to Long for storage. Unlike
                // updateAndNotifyMediaStatus, these writes do not notify ChatEventsManager.
                mediaDetail.progressStatus = progressStatus.toLong()
                mediaDetail.mediaUploadStatus = uploadStatus
                mediaDetail.dataTransferred = dataTransferred
                messageDetail.media = mediaDetail
                message.msgBody = messageDetail
                // The Message entity saves itself rather than going through MESSAGE.updateMessage.
                message.update()
            }
        }
    }

    /**
     * Update the download status for the given message Id
     *
     * @param mediaMessageId Message Id of the user message
     * @param progressStatus the progress status of the file download
     * @param dataTransferred number of bytes completed
     * @param downloadStatus the status of file download operation
     */
    @JvmStatic
    fun updateMediaDownloadStatus(
        mediaMessageId: String,
        progressStatus: Int,
        dataTransferred: Long,
        downloadStatus: Int
    ) {
        LogMessage.v(
            FlyExtensions.getTAG(ChatManager),
            "#chat #group updateMediaDownloadStatus mediaMessageId => $mediaMessageId"
        )
        // Mirrors updateMediaUploadStatus but writes mediaDownloadStatus. It also saves through
        // message.update() with no UI event.
        when {
            mediaMessageId.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_message_id),
                    803
                )
            }
            MESSAGE.getMessageIncludingDeleted(mediaMessageId) == null -> {
                throw FlyException(
                    "Message not available for message Id => $mediaMessageId",
                    808
                )
            }
            else -> {
                val message = MESSAGE.getMessageIncludingDeleted(mediaMessageId)!!
                if (!message.isMediaMessage) {
                    throw FlyException(
                        FlyExtensions.getString(R.string.fly_error_not_a_media_message),
                        errorCode = 808
                    )
                }
                var messageDetail = message.msgBody
                val mediaDetail = messageDetail.media
                mediaDetail.progressStatus = progressStatus.toLong()
                mediaDetail.mediaDownloadStatus = downloadStatus
                mediaDetail.dataTransferred = dataTransferred
                messageDetail.media = mediaDetail
                message.msgBody = messageDetail
                message.update()
            }
        }
    }

    /**
     * Method to convert list of Messages to list of ChatMessages
     * @param messages list of messages to convert
     * @return List of ChatMessages
     * */
    internal fun convertListOfMessagesToListOfChatMessages(messages: List<Message>): List<ChatMessage> {
        // Used wherever whole lists are returned. One failing message is logged and dropped
        // instead of failing the whole call.
        LogMessage.v(
            TAG,
            "#chat#group convertMessageToChatMessageModel messagesSize : ${messages.size}"
        )
        val listOfChatMessage = arrayListOf<ChatMessage>()
        messages.forEach {
            // Wrapping each item separately keeps the rest of the list when one message has broken
            // data.
            try {
                listOfChatMessage.add(convertMessageToChatMessageModel(it))
            } catch (ex: Exception) {
                LogMessage.e(ex)
            }
        }
        return listOfChatMessage
    }

    /**
     * Method to convert Message to ChatMessage
     * @param message Message object to be converted
     * @return ChatMessage
     * */
    internal fun convertMessageToChatMessageModel(message: Message): ChatMessage {
        LogMessage.v(
            TAG,
            "#chat#group convertMessageToChatMessageModel messageId : ${message.mid}"
        )
        // The user's own jid decides below whether the sender is shown under the profile name and
        // as "You".
        var myJid = Prefs.getUserJID()
        val chatMessage = ChatMessage()
        val messageDetail = message.getMessageDetail()
        // The sender's roster entry supplies both the display name (through its vcard) and the
        // saved-contact flags set at the end.
        val chatUserRoster = ROSTER.getRoster(message.senderJid)
        val chatUserName = chatUserRoster?.vcard
        chatMessage.messageId = message.mid
        chatMessage.chatUserJid = message.chatUser
        chatMessage.senderUserJid = message.senderJid
        chatMessage.messageType = getMessageType(message.msgType)
        chatMessage.messageChatType = getChatType(message.chatType)
        // For own messages the name comes from the "profile_name" preference. For others it comes
        // from the roster vcard's server name, and is empty when there is no roster entry.
        chatMessage.senderUserName =
            if (chatMessage.senderUserJid == myJid) Prefs.getString(
                "profile_name"
            ) else chatUserName?.serverUserName ?: FlyExtensions.emptyStringFE()
        // The nickname falls back to the same server user name as senderUserName for other
        // senders, not to a separate nickname field.
        chatMessage.senderNickName =
            if (chatMessage.senderUserJid == myJid) "You" else chatUserName?.serverUserName
                ?: FlyExtensions.emptyStringFE()
        chatMessage.messageStatus =
            getMessageStatus(message.status ?: FlyExtensions.emptyStringFE())

        chatMessage.messageSentTime = message.msgTime.toLong()
        chatMessage.isMessageSentByMe = message.isSender
        chatMessage.isItCarbonMessage = message.isCarbon
        chatMessage.isMessageStarred = message.favourite
        chatMessage.isMessageDeleted = message.isDeleted
        chatMessage.isMessageRecalled = message.recall
        chatMessage.setMessageCustomField(generateCustomField(message))

        // Only one content holder is filled, chosen by message type. Contact and location messages
        // get no messageTextContent from this block.
        when (chatMessage.messageType) {
            MessageType.DOCUMENT,
            MessageType.VIDEO,
            MessageType.IMAGE,
            MessageType.AUDIO -> {
                messageDetail?.media?.let {
                    chatMessage.mediaChatMessage =
                        convertMediaDetailToMediaChatMessage(chatMessage.messageType, it)

                    // Media text prefers the caption, then the message text, then an empty string,
                    // and is passed through ChatUtils.getSpannedText. If the media detail is null,
                    // neither the media model nor the text is set.
                    chatMessage.messageTextContent = ChatUtils.getSpannedText(it.caption
                        ?: messageDetail.message?.let { messageText -> messageText }
                        ?: FlyExtensions.emptyStringFE())
                }
            }
            // The contact conversion can write "1" back to the database for numbers that have
            // since become live contacts.
            MessageType.CONTACT -> {
                messageDetail?.contact?.let {
                    chatMessage.contactChatMessage = convertContactMessageToContactChatMessage(it)
                }
            }
            MessageType.LOCATION -> {
                messageDetail?.location?.let {
                    chatMessage.locationChatMessage =
                        convertLocationMessageToLocationChatMessage(it)
                }
            }
            else -> {
                // Text, notification and unknown types take their text from the message body,
                // defaulting to an empty string.
                chatMessage.messageTextContent =
                    ChatUtils.getSpannedText(messageDetail?.message ?: FlyExtensions.emptyStringFE())
            }
        }

        // A message with no roster entry for its sender is marked as not a saved contact, with an
        // empty contact type.
        chatMessage.setItSavedContact(chatUserRoster?.let {
            it.isLiveContact
        } ?: false)
        chatMessage.setContactType(chatUserRoster?.isActiveType ?: FlyExtensions.emptyStringFE())

        // An empty replyTo counts as not a reply. A reply whose parent message is missing gets a
        // null replyParentChatMessage.
        chatMessage.isThisAReplyMessage = null != message.replyTo && message.replyTo!!.isNotEmpty()
        if (chatMessage.isThisAReplyMessage) {
            chatMessage.replyParentChatMessage = message.replyTo?.let { getReplyParentMessage(it) }
        }


        return chatMessage
    }

    /**
     * reading custom field of a message
     * @param message Message object to retrieve custom fields of a message
     * @return Map of custom field objects
     */
    private fun generateCustomField(message: Message): Map<String, String> {
        // Attributes are copied into a new map, so changes to the returned map do not touch the
        // database.
        val customField = mutableMapOf<String, String>()
        // The DAO session is attached first so the entity can load its msgAttributesList relation.
        // A Message built outside the session would otherwise have no source for it.
        message.__setDaoSession(ChatManager.daoSession)
        // A null or empty list gives an empty map. If two attributes share a key, the later one in
        // the list wins.
        message.msgAttributesList?.takeIf { it.isNotEmpty() }?.let {
            for (it in message.msgAttributesList) {
                customField[it.key] = it.value
            }

        }
        return customField
    }

    /**
     * Method to convert ContactMessage to ContactChatMessage
     * @param contactMessage ContactMessage object to be converted
     * @return ContactChatMessage
     * */
    internal fun convertContactMessageToContactChatMessage(contactMessage: ContactMessage): ContactChatMessage {
        LogMessage.v(
            TAG,
            "#chat#group convertContactMessageToContactChatMessage messageId : ${contactMessage.mid}"
        )
        // One Boolean is added per activeStatus entry, so isChatAppUser lines up index by index
        // with contactPhoneNumbers.
        val contactChatMessage = ContactChatMessage()
        var isChatAppUser = arrayListOf<Boolean>()
        contactChatMessage.messageId = contactMessage.mid
        contactChatMessage.contactPhoneNumbers = contactMessage.phoneNumber
        // Phone numbers are read by the same index as activeStatus, so the two lists must be the
        // same length.
        contactMessage.activeStatus.forEachIndexed { index, activeStatus ->
            if (activeStatus == "1") {
                isChatAppUser.add(true)
                return@forEachIndexed
            }
            // Entries not already marked "1" are resolved to a jid, using the country code stored
            // in preferences.
            val userJid = Utils.getJidFromPhoneNumber(
                ChatManager.applicationContext, contactMessage.phoneNumber[index],
                SharedPreferenceManager.instance.getString("countryCode")
            )
            if (userJid != null) {
                val roster = ROSTER.getRoster(userJid)
                // A number that now maps to a live contact is marked "1" and saved. Later
                // conversions then take the quick "1" path without another roster lookup.
                if (roster != null && "live_contact" == roster.isActiveType) {
                    isChatAppUser.add(true)
                    contactMessage.activeStatus[index] = "1"
                    MESSAGE_DETAIL.updateContactDetails(contactMessage)
                    return@forEachIndexed
                }
                // The user's own number counts as an app user, but it is not written back as "1".
                if (userJid == SharedPreferenceManager.instance.getCurrentUserJid()) {
                    isChatAppUser.add(true)
                    return@forEachIndexed
                }

                isChatAppUser.add(false)
                return@forEachIndexed
            }
            // Reached only when no jid could be derived from the number.
            isChatAppUser.add(false)
        }
        contactChatMessage.isChatAppUser = isChatAppUser
        contactChatMessage.contactName = contactMessage.name
        return contactChatMessage
    }

    /**
     * Method to convert MediaDetail to MediaChatMessage
     * @param mediaDetail MediaDetail obj to be convert
     * @param msgType
     * @return MediaChatMessage
     * */
    internal fun convertMediaDetailToMediaChatMessage(
        msgType: MessageType,
        mediaDetail: MediaDetail
    ): MediaChatMessage {
        LogMessage.v(
            TAG,
            "#chat#group convertMediaDetailToMediaChatMessage messageId : ${mediaDetail.mid}"
        )
        // Missing numeric fields become 0 and missing text fields become empty strings, so the
        // model never carries nulls for them.
        val mediaChatMessage = MediaChatMessage()
        mediaChatMessage.messageId = mediaDetail.mid
        mediaChatMessage.messageType = msgType
        mediaChatMessage.mediaFileName = mediaDetail.fileName
        // A null size or duration maps to 0, so 0 can mean either unknown or empty.
        mediaChatMessage.mediaFileSize = mediaDetail.fileSize ?: 0L
        mediaChatMessage.mediaDuration = mediaDetail.duration ?: 0L
        mediaChatMessage.mediaFileType = mediaDetail.fileType ?: FlyExtensions.emptyStringFE()
        mediaChatMessage.mediaUploadStatus = mediaDetail.mediaUploadStatus
        mediaChatMessage.mediaDownloadStatus = mediaDetail.mediaDownloadStatus
        mediaChatMessage.mediaLocalStoragePath = mediaDetail.localPath ?: FlyExtensions.emptyStringFE()
        mediaChatMessage.mediaThumbImage = mediaDetail.thumbImage ?: FlyExtensions.emptyStringFE()
        mediaChatMessage.mediaCaptionText = mediaDetail.caption ?: FlyExtensions.emptyStringFE()
        mediaChatMessage.mediaProgressStatus = mediaDetail.progressStatus ?: 0L
        mediaChatMessage.mediaFileWidth = mediaDetail.androidWidth
        mediaChatMessage.mediaFileHeight = mediaDetail.androidHeight
        mediaChatMessage.isAudioRecorded = mediaDetail.isAudioRecorded
        return mediaChatMessage
    }

    /**
     * Method to convert LocationMessage to LocationChatMessage
     * @param locationMessage LocationMessage obj to convert
     * @return LocationChatMessage
     * */
    internal fun convertLocationMessageToLocationChatMessage(locationMessage: LocationMessage): LocationChatMessage {
        LogMessage.v(
            TAG,
            "#chat#group convertLocationMessageToLocationChatMessage messageId : ${locationMessage.mid}"
        )
        // Only the id and coordinates are copied; the map URL is always left empty here.
        val contactChatMessage = LocationChatMessage()
        contactChatMessage.messageId = locationMessage.mid
        contactChatMessage.latitude = locationMessage.latitude
        contactChatMessage.longitude = locationMessage.longitude
        contactChatMessage.mapLocationUrl = FlyExtensions.emptyStringFE()
        return contactChatMessage
    }

    /**
     * Method to get the parent ChatMessage object from a given reply message Id
     * @param msgId Message id of reply message
     * @return Parent message as ReplyParentMessage object for a given message Id
     * */
    internal fun getReplyParentMessage(msgId: String): ReplyParentChatMessage? {
        // Builds a smaller model for a replied-to message. Deleted parents are still found, and an
        // unknown id gives null.
        LogMessage.v(TAG, "#chat#group getReplyParentMessage messageId : $msgId")
        val replyParentChatMessage = ReplyParentChatMessage()

        // The lookup includes deleted messages, so a reply can still show its parent after the
        // parent is deleted.
        MESSAGE.getMessageIncludingDeleted(msgId)?.let {
            var parentMessage = it
            var messageDetail = parentMessage.getMessageDetail()
            replyParentChatMessage.messageId = parentMessage.mid
            // For group messages the member who sent the parent is used, not the group jid; this
            // jid is also the key for the vcard lookup below.
            replyParentChatMessage.chatUserJid =
                if (parentMessage.groupChatSender.isNullOrEmpty()) parentMessage.chatUser
                else parentMessage.groupChatSender
            replyParentChatMessage.messageType = getMessageType(parentMessage.msgType)
            replyParentChatMessage.isMessageSentByMe = parentMessage.isSender
            replyParentChatMessage.messageSentTime = parentMessage.msgTime.toLong()
            var senderVcard = VCARD.getVcard(replyParentChatMessage.chatUserJid)
            replyParentChatMessage.senderUserName =
                senderVcard?.serverUserName ?: FlyExtensions.emptyStringFE()
            replyParentChatMessage.senderNickName =
                senderVcard?.nickName ?: FlyExtensions.emptyStringFE()
            replyParentChatMessage.isMessageStarred = parentMessage.isStarred
            replyParentChatMessage.isMessageDeleted = parentMessage.isDeleted
            replyParentChatMessage.isMessageRecalled = parentMessage.isRecalled

            // Each type branch returns at once; the return after the when only covers the else
            // branch.
            when (replyParentChatMessage.messageType) {
                MessageType.TEXT -> {
                    replyParentChatMessage.messageTextContent =
                        messageDetail?.message ?: FlyExtensions.emptyStringFE()

                    return replyParentChatMessage
                }
                MessageType.DOCUMENT,
                MessageType.VIDEO,
                MessageType.IMAGE,
                MessageType.AUDIO -> {
                    messageDetail?.media?.let {
                        replyParentChatMessage.mediaChatMessage =
                            convertMediaDetailToMediaChatMessage(
                                replyParentChatMessage.messageType,
                                it
                            )
                        // Unlike the main converter, reply previews of media use only the caption,
                        // never the message text, as their text.
                        replyParentChatMessage.messageTextContent = it.caption
                            ?: FlyExtensions.emptyStringFE()
                    }

                    return replyParentChatMessage

                }
                MessageType.CONTACT -> {
                    messageDetail?.contact?.let {
                        replyParentChatMessage.contactChatMessage =
                            convertContactMessageToContactChatMessage(it)
                    }
                    return replyParentChatMessage

                }
                MessageType.LOCATION -> {
                    messageDetail?.location?.let {
                        replyParentChatMessage.locationChatMessage =
                            convertLocationMessageToLocationChatMessage(it)
                    }
                    return replyParentChatMessage
                }
                else -> {
                    replyParentChatMessage.messageTextContent =
                        messageDetail?.message ?: FlyExtensions.emptyStringFE()
                }
            }
            return replyParentChatMessage
        }
        // Reached only when no message exists for the id.
        return null
    }

    /**
     * @param msgStatus message status in string
     * @return MessageStatus enum
     */
    internal fun getMessageStatus(msgStatus: String?): MessageStatus {
        // Status letters map as A→ACKNOWLEDGED, D→DELIVERED, N→SENT and S→SEEN. Null, empty or any
        // other value becomes RECEIVED.
        return when (msgStatus ?: FlyExtensions.emptyStringFE()) {
            "A" -> MessageStatus.ACKNOWLEDGED
            "D" -> MessageStatus.DELIVERED
            "N" -> MessageStatus.SENT
            "S" -> MessageStatus.SEEN
            else -> MessageStatus.RECEIVED
        }
    }

    /**
     * Maps stored chat type strings to the enum; null or any unknown string is treated as
     * one-to-one chat.
     */
    internal fun getChatType(chatType: String?): ChatTypeEnum {
        return when (chatType ?: FlyExtensions.emptyStringFE()) {
            "broadcast" -> ChatTypeEnum.broadcast
            "groupchat" -> ChatTypeEnum.groupchat
            else -> ChatTypeEnum.chat
        }
    }

    /**
     * Maps stored type strings to MessageType. "file" means DOCUMENT, and null or unknown strings
     * fall back to TEXT.
     */
    internal fun getMessageType(msgType: String?): MessageType {
        return when (msgType ?: FlyExtensions.emptyStringFE()) {
            "text" -> MessageType.TEXT
            "contact" -> MessageType.CONTACT
            "location" -> MessageType.LOCATION
            "image" ->  MessageType.IMAGE
            "video" -> MessageType.VIDEO
            "file" -> MessageType.DOCUMENT
            "audio" -> MessageType.AUDIO
            "notification" -> MessageType.NOTIFICATION
            else -> MessageType.TEXT
        }
    }

    /**
     * @param jid to delete the particular conversions unread message separator.
     */
    @JvmStatic
    fun deleteUnreadMessageSeparatorOfAConversation(jid: String) {
        // An empty jid throws 803; otherwise the separator rows for that conversation are deleted.
        when {
            jid.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_jid),
                    803
                )
            }
            else -> MESSAGE.deleteUnreadMessageSeparator(jid)
        }
    }

    /**
     * @param jid to get the recalled messages of the particular conversions.
     * @return list of recalled message.
     */
    @JvmStatic
    fun getRecalledMessagesOfAConversation(jid: String): List<ChatMessage> {
        // Recalled messages for the jid are converted with the list converter, so unconvertible
        // ones are dropped.
        LogMessage.d(TAG, "#chat#group getRecalledMessagesOfAConversation jid => $jid")
        when {
            jid.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_jid),
                    803
                )
            }
            else -> {
                return convertListOfMessagesToListOfChatMessages(
                    MESSAGE.getRecalledMessagesOfAnUser(jid)
                )
            }
        }
    }

    /**
     * to Delete all Chat Messages at once
     */
    @JvmStatic
    fun deleteAllMessages() {
        // The message tables are cleared one by one: messages, attributes, details, receipts and
        // offline receipts. Recent chats, rosters and vcards are left as they are.
        LogMessage.d(TAG, "#chat#group deleteAllMessages()")
        MESSAGE.deleteAll()
        MSG_ATTRIBUTES.deleteAll()
        MESSAGE_DETAIL.deleteAll()
        MESSAGE_STATUS.deleteAll()
        OFFLINE_RECEIPTS.deleteAll()
    }

    /**
     * TO save the unsent message of a jid
     *
     * @param jid         to Jid (Group Jid | Chat Jid).
     * @param texMessage texMessage ,unsent message of the particular jid.
     */
    @JvmStatic
    fun saveUnsentMessage(jid: String, texMessage: String) {
        // Drafts are stored on the jid's vcard. If no vcard exists, the call returns without
        // saving and without an error.
        when {
            jid.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_jid),
                    803
                )
            }
            else -> {
                // The vcard is changed in memory and then written with the DAO's update.
                VCARD.getVcard(jid)?.run {
                    unSentMessage = texMessage
                    FlyDatabase.getDaoSession().vcardDao.update(this)
                }
            }
        }
    }

    /**
     * To retrieve the unsent message of a jid.
     *
     * @param jid         to Jid (Group Jid | Chat Jid).
     * @return unSentMessage the unsent message of the particular jid.
     */
    @JvmStatic
    fun getUnsentMessageOfAJid(jid: String): String {
        // Returns the draft saved by saveUnsentMessage, or an empty string if there is no vcard or
        // no draft.
        when {
            jid.isEmpty() -> {
                throw FlyException(
                    FlyExtensions.getString(R.string.fly_error_not_a_valid_jid),
                    803
                )
            }
            else -> VCARD.getVcard(jid)?.run {
                // Returns from the whole function; the final return is reached only when the vcard
                // lookup gives null.
                return unSentMessage ?: FlyExtensions.emptyStringFE()
            }
        }
        return FlyExtensions.emptyStringFE()
    }

    /**
     * @return star messages.
     */
    @JvmStatic
    fun getFavouriteMessages(): List<ChatMessage> {
        // Starred messages are converted with the list converter, so any that fail conversion are
        // left out.
        return convertListOfMessagesToListOfChatMessages(MESSAGE.favouriteMessages)
    }
}
