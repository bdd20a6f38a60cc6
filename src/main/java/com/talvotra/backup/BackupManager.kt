package com.talvotra.backup

import android.Manifest
import android.os.Build
import android.os.Environment
import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import com.contus.flycommons.isWritePermissionAllowed
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.ChatManager
import com.talvotra.api.isBroadcast
import com.talvotra.api.isAutoMessage
import com.talvotra.api.isContactMessage
import com.talvotra.api.isLocationMessage
import com.talvotra.api.isMediaMessage
import com.talvotra.api.isNotificationMessage
import com.talvotra.api.isRecalled
import com.talvotra.api.isStarred
import com.talvotra.api.isTextMessage
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail
import com.talvotra.model.MsgStatus
import com.talvotra.model.Recent
import com.talvotra.utils.Utils
import com.talvotra.emptyString
import com.talvotra.getNameForBackUp
import java.io.File
import java.io.FileWriter
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Provides functions to back up chat messages and to cancel ongoing backup task
 */
object BackupManager {

    private val NEW_LINE = System.lineSeparator()

    private val backupScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var backupJob: Job? = null

    private val totalCount = AtomicInteger(0)

    private val currentCount = AtomicInteger(0)

    private var backupFile: File? = null

    /**
     * Initiate generate backup hook command to start back up process
     * You can listen the command response
     *
     * @param backupListener: Is a callback to receive res events
     */
    @JvmStatic
    @Synchronized
    fun startBackup(backupListener: BackupListener) {
        LogMessage.d(TAG, "startBackup")
        if (!isWriteStoragePermissionGranted()) {
            backupListener.onFailure(ChatManager.applicationContext.getString(R.string.fly_error_storage_permission_not_granted))
            return
        }
        // A running backup is cancelled, and the new one starts writing only once it has ended.
        val previousJob = backupJob
        previousJob?.cancel()
        backupJob = backupScope.launch {
            try {
                previousJob?.join()
                clearData()
                backupFile = generateBackUpFileAndReturnFile(getNameForBackUp())
                convertDatabaseMessagesToBackUpModel {
                    ensureActive()
                    currentCount.andIncrement
                    val percentage = (currentCount.get() * 100) / totalCount.get()
                    backupListener.onProgressChanged(if (percentage in 99..100) 99 else percentage)
                }
                ensureActive()
                LogMessage.d(TAG, "backup completed")
                backupListener.onProgressChanged(100)
                clearData()
                backupListener.onSuccess(backupFile!!.absolutePath)

            } catch (e: Exception) {
                if (!isActive) backupFile?.delete()
                clearData()
                backupListener.onFailure(e.localizedMessage ?: emptyString())
            }
        }
    }

    /**
     * Appending the current message data back up file
     * @param backupFile: Backup file
     * @param jsonString: json string one line size of a message
     */
    private fun appendToFile(backupFile: File, jsonString: String) {
        FileWriter(backupFile, true).use { fw ->
            fw.write(jsonString)
        }
    }

    private fun clearData() {
        currentCount.set(0)
        totalCount.set(0)
    }

    /**
     * Converts all the messages and recent chats into a format and stores them into the back up file.
     */
    private fun convertDatabaseMessagesToBackUpModel(block: () -> Unit) {
        val allMessages = FlyDatabaseManager.MESSAGE.allMessagesIncludingDeleted
        val recentChats = FlyDatabaseManager.RECENT_CHAT.recentChatWithArchivedList
        LogMessage.i(TAG, "allMessages: ${allMessages.size} recentChats: ${recentChats.size}")
        appendToFile(backupFile!!, "MirrorFlySDK" + NEW_LINE)
        appendToFile(backupFile!!, "backup_version-1.0" + NEW_LINE)
        appendToFile(
            backupFile!!,
            "message-${allMessages.size}|recent-${recentChats.size}" + NEW_LINE
        )
        appendToFile(backupFile!!, "message-" + NEW_LINE)
        totalCount.set(allMessages.size + recentChats.size)
        for (message in allMessages) {
            if (message.msgBody != null) {
                val messageModel: MessageModel = MessageModel(
                    message.mid,
                    message.chatUser,
                    message.msgType ?: message.msgBody!!.messageType,
                    message.chatType
                )
                appendMessageDataToMessageModel(messageModel, message, message.msgBody!!)
                if (isValidMessage(message)) {
                    val messageModelJsonString =
                        Utils.getGSONInstance()
                            .toJson(BackupMessageJSONModel(messageModel))
                    appendToFile(backupFile!!, "$messageModelJsonString${NEW_LINE}")
                }
                block()
            } else {
                LogMessage.i(
                    TAG,
                    "convertDatabaseMessagesToBackUpModel message.mid: ${message.mid} \n ${message.chatUser}"
                )
                block()
            }
        }
        appendToFile(backupFile!!, "message!" + NEW_LINE)
        appendToFile(backupFile!!, "recent-" + NEW_LINE)
        convertDatabaseRecentChantToBackUpModel(recentChats, block)
        appendToFile(backupFile!!, "recent!")
    }

    /**
     * We will check certain cases like invalid messages and remove them from the back up file
     */
    private fun isValidMessage(message: Message): Boolean {

        if (message.isNotificationMessage) {
            if (message.msgBody.message == ChatManager.applicationContext.resources.getString(R.string.fly_info_group_created)) {
                return false
            } else if (message.msgBody.message == ChatManager.applicationContext.resources.getString(R.string.fly_info_broadcast_created)) {
                return false
            }
        }

        if (message.isMediaMessage) {
            if (message.msgBody.media.fileUrl.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * Converts database recent into formate of RecentModel and appending it into recent of the back up file
     * @param recentChats: RecentChat of all messages
     */
    private fun convertDatabaseRecentChantToBackUpModel(
        recentChats: List<Recent>,
        block: () -> Unit
    ) {
        for (recentChat in recentChats) {
            val recentChatModel = RecentModel(
                recentChat.jid,
                getLastMessageId(recentChat.jid),
                recentChat.msgTime,
                recentChat.unReadCount,
                recentChat.isArchive,
                FlyDatabaseManager.ROSTER.getRoster(recentChat.jid)?.isMute ?: false,
                recentChat.isPinned,
                recentChat.pinnedTime ?: ""
            )
            val recentChatModelJsonString = Utils.getGSONInstance()
                .toJson(BackupRecentJSONModel(recentChatModel))
            appendToFile(backupFile!!, "$recentChatModelJsonString${NEW_LINE}")
            block()
        }
    }

    /**
     * Will add the last message of the recent
     * @param jid: Jid of the recent chat
     */
    private fun getLastMessageId(jid: String): String {
        val messageId =
            FlyDatabaseManager.MESSAGE.getLastSentMessageForAChatUser(jid) ?: emptyString()
        val lastMessage =
            FlyDatabaseManager.MESSAGE.getMessage(messageId) ?: return emptyString()
        return if (isValidMessage(lastMessage)) {
            messageId
        } else {
            emptyString()
        }
    }

    /**
     * Will add the remaining details like status, local and other details to message model object
     * @param messageModel: MessageModel object
     * @param message: Message object
     * @param messageBody: Message body object
     * which can be used to generate a file used for backup and restore purpose
     */
    private fun appendMessageDataToMessageModel(
        messageModel: MessageModel,
        message: Message,
        messageBody: MessageDetail
    ) {
        messageModel.messageTime = message.msgTime
        messageModel.messageStatus =
            if (message.status.isNullOrEmpty()) 1 else getStatus(message.status)
        messageModel.isCarbon = message.isCarbon
        messageModel.isSender = message.isSender
        messageModel.isRecalled = message.isRecalled
        messageModel.isStarred = message.isStarred
        messageModel.isDeleted = message.isDeleted
        messageModel.groupUserSenderJid = message.groupChatSender ?: emptyString()
        messageModel.replyToMessageId = message.replyTo ?: emptyString()

        if (message.isTextMessage || message.isAutoMessage || message.isNotificationMessage
        ) {
            messageModel.textModel = TextModel(messageBody.message)
        } else if (message.isLocationMessage) {
            messageModel.locationModel = LocationModel(
                messageBody.location.latitude,
                messageBody.location.longitude
            )
        } else if (message.isContactMessage) {
            val contactMessage = messageBody.contact
            messageModel.contactModel = ContactModel(contactMessage.name)
            val list = arrayListOf<NumberModel>()
            for (index in contactMessage.phoneNumber.size - 1 downTo 0) {
                list.add(
                    NumberModel(
                        contactMessage.phoneNumber[index],
                        contactMessage.activeStatus[index]
                    )
                )
            }
            messageModel.contactModel!!.numbers =
                list
        } else if (message.isMediaMessage) {
            val mediaObject = messageBody.media
            messageModel.mediaModel = MediaModel(
                mediaObject.fileUrl,
                mediaObject.fileType,
                mediaObject.fileKey,
                mediaObject.fileSize,
                mediaObject.fileName,
                mediaObject.caption,
                mediaObject.duration,
                mediaObject.thumbImage,
                mediaObject.localPath?.split("/")?.last() ?: emptyString(),
                mediaObject.webWidth,
                mediaObject.webHeight,
                mediaObject.androidWidth,
                mediaObject.androidHeight
            )
        }
        convertDatabaseMessageStatusToList(messageModel, message)
    }

    /**
     * We will only take the status for messages sent by the user,
     * because we will only trigger send messages request for messages sent by the user
     * @param messageModel: MessageModel object
     * @param message: Message object
     */
    private fun convertDatabaseMessageStatusToList(
        messageModel: MessageModel,
        message: Message
    ) {
        if (messageModel.isSender) {
            messageModel.messageStatusList = arrayListOf()
            messageModel.messageStatusList!!.clear()
            val messageStatusList: List<MsgStatus>? =
                if (!message.isNotificationMessage && !message.isBroadcast()) {
                    FlyDatabaseManager.MESSAGE_STATUS.getMessageStatusList(message.mid)
                } else {
                    null
                }
            messageStatusList?.forEach {
                messageModel.messageStatusList!!.add(
                    StatusModel(
                        it.id.toString(),
                        it.jid,
                        it.ackTime,
                        it.receivedTime,
                        it.seenTime,
                        it.broadcastMsgId
                    )
                )
            }
        }
    }

    private fun getStatus(status: String): Int {
        return when (status) {
            "A" -> {
                2
            }
            "D" -> {
                3
            }
            "N" -> {
                1
            }
            "S" -> {
                4
            }
            else -> {
                0
            }
        }
    }

    /**
     * This method will generate a file and return the same file after generation.
     */
    private fun generateBackUpFileAndReturnFile(fileName: String): File {
        val backupFolder = File(getBackUpFolderPath())
        if (!backupFolder.exists())
            backupFolder.mkdirs()
        val file = File(backupFolder, fileName)
        if (file.exists()) {
            file.delete()
            file.createNewFile()
        }
        return file
    }

    /**
     * This method will return user accessible folder location of path i.e
     * the Backups folder inside the app name folder of the storage root
     */
    private fun getBackUpFolderPath(): String {
        return "${if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Environment.getExternalStorageDirectory().absolutePath
        } else {
            ChatManager.applicationContext.externalMediaDirs[0].absolutePath
        }}${File.separator}" +
                "${ChatManager.applicationContext.resources.getString(R.string.title_app_name)
                    .replace(
                        " ",
                        ""
                    )}${File.separator}" +
                "Backups".apply {
                    LogMessage.i(TAG, "getBackUpFolderPath: $this")
                }
    }

    /**
     * Will cancel any ongoing back up operation and will delete if any file created
     */
    @JvmStatic
    fun cancelBackup() {
        LogMessage.e(TAG, "cancelBackup")
        backupJob?.cancel()
        backupFile?.delete()
    }

    private fun isWriteStoragePermissionGranted(): Boolean {
        return ChatManager.applicationContext.isWritePermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

}
