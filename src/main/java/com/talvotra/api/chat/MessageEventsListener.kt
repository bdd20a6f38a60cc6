package com.talvotra.api.chat

import com.talvotra.api.models.ChatMessage
import java.util.ArrayList

/**
 * MessageEventsListener is the interface which contain the callbacks with its definitions relating to the Messages functionality.
 * Below listed are socket based functions in this Interface and this is used by [ChatEvents].
 *
 * 1. onMessageReceived
 * 2. onMessageStatusUpdated
 * 3. showOrUpdateOrCancelNotification
 * 4. onUpdateUnStarAllMessages
 * 5. onMediaStatusUpdated
 * 6. onUploadDownloadProgressChanged
 * 7. onMessagesClearedOrDeleted
 * 8. updateArchiveUnArchiveChats
 * 9. updateArchivedSettings
 * 10. updateGroupReplyNotificationForArchivedSettingsEnabled
 *
 */
interface MessageEventsListener {

    /**
    * Callback when a new message received or sent
    * @param message - New message object
    */
    fun onMessageReceived(message: ChatMessage) {}

    /**
    * Callback when a new message status received/sent.
    * @param messageId - id of new message
    */
    fun onMessageStatusUpdated(messageId: String) {}

    /**
     * Callback when show or update or cancel notification
     */
    fun showOrUpdateOrCancelNotification(jid: String, chatMessage: ChatMessage?)

    /**
     * Callback when start or un star message
     */
    fun onUpdateUnStarAllMessages() {}

    /**
     * Callback when the media status of a message is updated
     */
    fun onMediaStatusUpdated(message: ChatMessage) {}

    /**
     * Callback when the upload or download progress of a media message changes
     */
    fun onUploadDownloadProgressChanged(messageId: String, progressPercentage: Int): Unit {}

    /**
     * Callback when cleared or deleted messages
     */
    fun onMessagesClearedOrDeleted(messageIds: ArrayList<String>, jid: String) {}

    /**
     * chat has been archived or unarchived
     *
     * @param toUser         the user jid of the chat
     * @param archiveStatus  is the archive type
     */
    fun updateArchiveUnArchiveChats(toUser: String?, archiveStatus: Boolean) {}

    /**
     * archived settings has been enabled or disabled
     *
     * @param archivedSettingsStatus is the archive settings type
     */
    fun updateArchivedSettings(archivedSettingsStatus: Boolean) {}

    /**
     * archived settings has been enabled, whenever onGroup new msg received will add it in archived unread count
     *
     * @param chatMessage is the received message
     */
    fun updateGroupReplyNotificationForArchivedSettingsEnabled(chatMessage: ChatMessage) {}
}
