/*
 * Restores a line-based backup file into the local chat database on an IO coroutine. restoreData
 * reads three header lines (marker, version, counts), then passes every later line to
 * insertDataIntoDatabase. There, section marker lines switch between message mode and recent mode,
 * and all other lines are parsed as JSON. Message lines become Message entities with media,
 * contact or location details and are inserted; recent lines create or merge recent-chat rows
 * after making sure a roster entry exists. The counters and mode flags live on the object,
 * clearData resets them before and after each run, and they drive the progress percentage sent to
 * the listener.
 */
package com.talvotra.backup

import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import com.contus.xmpp.FlyXMPP
import com.talvotra.emptyString
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.isLocationMessage
import com.talvotra.api.isMediaMessage
import com.talvotra.api.isContactMessage
import com.talvotra.model.ContactMessage
import com.talvotra.model.LocationMessage
import com.talvotra.model.MediaDetail
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail
import com.talvotra.model.MsgStatus
import com.talvotra.model.Recent
import com.talvotra.service.UserOperations
import com.talvotra.utils.FilePathUtils
import com.talvotra.utils.MediaChecker
import com.talvotra.utils.SettingsUtil
import com.talvotra.utils.Utils
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RestoreManager {

    /**
     * Denominator for progress, set once from the third header line as the sum of message and
     * recent counts.
     */
    private val totalCount: AtomicInteger = AtomicInteger(0)
    /**
     * Raised by one for each data line parsed inside a section, so it counts lines handled rather
     * than rows inserted.
     */
    private val currentCount: AtomicInteger = AtomicInteger(0)

    /**
     * Mode flags that the section marker lines set and clear; when both are true,
     * insertDataIntoDatabase checks the message flag first, so message parsing wins.
     */
    private var messageRestoreInProgress: Boolean = false
    private var recentRestoreInProgress: Boolean = false

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; cancelRestore cancels
     * every coroutine in this scope.
     */
    private val restoreScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Restore the local backup file.
     *
     * @param file backup file
     * @param restoreListener [RestoreListener] get notified of restore flow
     */
    @JvmStatic
    @Synchronized
    fun restoreData(file: File, restoreListener: RestoreListener) {
        LogMessage.d(TAG, "restoreData")
        // launch returns at once, so @Synchronized only guards the launch itself, not the restore
        // running on the IO thread.
        restoreScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // Reset first so counters and flags left by an earlier run cannot skew this
                    // run's progress or section mode.
                    clearData()
                    var count = 0
                    val fileReader = FileReader(file.absolutePath)
                    val br = BufferedReader(fileReader)
                    // use closes the reader when the block exits, whether by end of file, break or
                    // exception.
                    br.use { bufferedReader: BufferedReader ->
                        while (true) {
                            val backUpString = bufferedReader.readLine() ?: break
                            // count tracks the header position; the else branch does not raise it,
                            // so it stays at 3 for every data line.
                            when (count) {
                                0 -> {
                                    // first line should match "MirrorFlySDK"
                                    count++
                                    if (!backUpString.contains("MirrorFlySDK")) {
                                        // A first line without the expected marker reports failure
                                        // and returns at once, skipping the result check below.
                                        restoreListener.onFailure("This is not valid backup file")
                                        return@withContext
                                    }
                                }
                                1 -> {
                                    // second line contains the current backup version
                                    count++
                                    LogMessage.d(TAG, "backupVersion: $backUpString")
                                }
                                2 -> {
                                    // third line contains total count ex: message-6452|recent-4
                                    count++
                                    val pair = getBackUpFileCount(backUpString)
                                    // For example, "message-6452|recent-4" gives 6452 + 4 = 6456.
                                    totalCount.set(pair.first + pair.second)
                                }
                                else -> insertDataIntoDatabase(backUpString, restoreListener)
                            }
                        }
                    }
                    // count above 2 means all three header lines were read, so a file with a valid
                    // header and no data lines still reports success.
                    if (count > 2) {
                        restoreListener.onSuccess()
                    } else {
                        restoreListener.onFailure("This is not valid backup file")
                    }
                    fileReader.close()
                    // Resets the shared state so a later restore starts from zero.
                    clearData()
                } catch (e: Exception) {
                    // Any exception, such as a JSON error, a bad count number or a missing file,
                    // resets state and passes its message to the listener, or an empty string when
                    // the message is null.
                    clearData()
                    restoreListener.onFailure(e.localizedMessage ?: emptyString())
                }

            }
        }
    }

    @Synchronized
    private fun getBackUpFileCount(backUpString: String): Pair<Int, Int> {
        // Splits on "|" only when it is present; otherwise the whole line is treated as one part.
        val split = if (backUpString.contains("|")) backUpString.split("|") else listOf(backUpString)
        return when {
            split.size == 2 -> {
                // substringAfter returns the whole part when the prefix is missing, and toInt then
                // throws NumberFormatException, which restoreData catches; "message-6452|recent-4"
                // gives (6452, 4).
                Pair(split[0].substringAfter("message-").toInt(), split[1].substringAfter("recent-").toInt())
            }
            split.size == 1 -> {
                // A single part counts toward only one side, for example "recent-4" gives (0, 4).
                if (split[0].contains("message-")){
                    Pair(split[0].substringAfter("message-").toInt(),0)
                } else if (split[0].contains("recent-")){
                    Pair(0, split[0].substringAfter("recent-").toInt())
                } else {
                    Pair(0, 0)
                }
            }
            else -> {
                // Three or more parts give (0, 0).
                Pair(0, 0)
            }
        }
    }

    /**
     * Insert the [backUpString] into the local database.
     *
     * @param backUpString backup data as string
     * @param restoreListener [RestoreListener] get notified of restore flow
     */
    @Synchronized
    private fun insertDataIntoDatabase(backUpString: String, restoreListener: RestoreListener) {
        // Marker lines must match exactly: a trailing "-" opens a section and a trailing "!"
        // closes it.
        if (backUpString == "message-") {
            messageRestoreInProgress = true
        } else if (backUpString == "message!") {
            messageRestoreInProgress = false
        } else if (backUpString == "recent-") {
            recentRestoreInProgress = true
        } else if (backUpString == "recent!") {
            recentRestoreInProgress = false
        } else {
            // A data line outside any open section is ignored and does not advance progress.
            if (messageRestoreInProgress) {
                val parseToMessage = Utils.getGSONInstance()
                    .fromJson(backUpString, BackupMessageJSONModel::class.java)
                // The message is inserted before progress is reported, so the percentage reflects
                // lines already stored.
                processMessage(parseToMessage.message)
                restoreListener.onProgressChanged(nextBackupFlowPercentage(currentCount, totalCount))
            } else if (recentRestoreInProgress) {
                val parseToRecent = Utils.getGSONInstance()
                    .fromJson(backUpString, BackupRecentJSONModel::class.java)
                processRecent(parseToRecent.recentMessages)
                restoreListener.onProgressChanged(nextBackupFlowPercentage(currentCount, totalCount))
            }
        }
    }

    /**
     * Cancel the restore.
     */
    @JvmStatic
    @Synchronized
    fun cancelRestore() {
        LogMessage.d(TAG, "cancelRestore")
        // Cancels every restore coroutine launched in the scope, leaving the scope usable.
        restoreScope.coroutineContext.cancelChildren()
    }

    /**
     * Reset the restore progress state.
     */
    private fun clearData() {
        // Called at the start and end of restoreData and on failure, so no run sees values left by
        // another.
        totalCount.set(0)
        currentCount.set(0)
        messageRestoreInProgress = false
        recentRestoreInProgress = false
    }

    private fun nextBackupFlowPercentage(
        currentCount: AtomicInteger,
        totalCount: AtomicInteger,
        repeatCount: Int = 1
    ): Int {
        // repeatCount defaults to 1, so each call advances by one line.
        repeat(repeatCount) { currentCount.getAndIncrement() }
        // Integer percent that needs totalCount above zero; otherwise the ArithmeticException
        // reaches restoreData's catch. For example, 3228 of 6456 gives 322800 / 6456 = 50.
        return (currentCount.get() * 100) / totalCount.get()
    }

    @Synchronized
    private fun processRecent(item: RecentModel) {
        // The roster entry is made first so the chat partner exists before its recent row.
        checkAndInsertRoster(item.jid, item.isMuted)
        LogMessage.d(TAG, "Recent = ${item.jid}")
        val recentChatOfUser = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(item.jid)
        if (FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(item.jid) == null) {
            // No existing row, so a new one is built entirely from the backup.
            val recentChat = Recent()
            recentChat.jid = item.jid
            recentChat.mid = item.messageId
            recentChat.msgTime = item.messageTime
            recentChat.unReadCount = item.unreadCount
            // The unread flag follows the count, for example 0 gives false.
            recentChat.unread = item.unreadCount > 0
            recentChat.archive = item.isArchived
            recentChat.isPinned = item.isPinned
            recentChat.pinnedTime = item.pinnedTime
            ChatManager.daoSession.insertOrReplace(recentChat)
        } else {
            // An existing row keeps its last message unless it has none.
            if (recentChatOfUser.mid.isNullOrEmpty()) {
                recentChatOfUser.mid = item.messageId
                recentChatOfUser.msgTime = item.messageTime
            }
            // Unread counts are summed, so an existing 2 plus a backup 3 gives 5.
            recentChatOfUser.unReadCount = item.unreadCount + recentChatOfUser.unReadCount
            recentChatOfUser.unread = recentChatOfUser.unReadCount > 0
            recentChatOfUser.archive = item.isArchived
            ChatManager.daoSession.insertOrReplace(recentChatOfUser)
        }
    }


    private fun processMessage(messageModel: MessageModel) {

        LogMessage.d(TAG, "Message = ${messageModel.messageId}")
        // The built Message already carries its MessageDetail, and the media, contact or location
        // is attached there.
        val messages = messageModel.toMessage()
        val detail = messages.msgBody
        val location =
            if (messages.isLocationMessage) messages.msgBody?.location else null
        val media = if (messages.isMediaMessage) messages.msgBody?.media else null
        val contact =
            if (messages.isContactMessage) messages.msgBody?.contact else null
        val statuses = arrayListOf<MsgStatus?>()
        // Delivery statuses are built only for sent messages; received messages are inserted with
        // an empty list.
        if (messageModel.isSender) {
            messageModel.messageStatusList?.forEach { statuses.add(it.toMessageStatus(messageModel.messageId, messageModel.chatType)) }
        }
        FlyDatabaseManager.MESSAGE.insertMessages(messages, detail, media, location, contact, statuses)
    }

    private fun MessageModel.toMessage(): Message {
        val message = Message()
        message.mid = this.messageId
        message.chatType = this.chatType
        message.chatUser = this.chatUserJid
        // A null group sender is stored as an empty string.
        message.groupChatSender = this.groupUserSenderJid ?: emptyString()
        val messageDetail = MessageDetail()
        messageDetail.message = this.textModel?.text ?: emptyString()
        messageDetail.messageType = this.messageType
        messageDetail.replyTo = this.replyToMessageId
        messageDetail.mid = this.messageId
        // The numeric status is mapped by getStatus; values outside 1 to 4 become an empty string.
        message.status = this.messageStatus.getStatus()
        message.msgType = this.messageType
        message.msgTime = this.messageTime
        message.replyTo = this.replyToMessageId ?: emptyString()
        message.isSender = this.isSender
        message.isCarbon = this.isCarbon
        message.isDeleted = this.isDeleted
        message.recall = this.isRecalled
        message.favourite = this.isStarred
        message.translated = false
        // If media
        if (MediaChecker.isMediaType(this.messageType)) {
            val mediaDetail = MediaDetail(message.mid)
            // These defaults apply until the local file check below overrides them.
            mediaDetail.mediaDownloadStatus = 5
            mediaDetail.mediaUploadStatus = 0
            mediaDetail.dataTransferred = 0.toLong()
            mediaDetail.progressStatus = 0
            mediaDetail.duration = this.mediaModel?.duration ?: 0
            mediaDetail.caption = Utils.returnEmptyStringIfNull(this.mediaModel?.caption)
            mediaDetail.fileName = Utils.returnEmptyStringIfNull(this.mediaModel?.fileName)
            mediaDetail.fileSize = this.mediaModel?.fileSize ?: 0
            mediaDetail.fileType = Utils.returnEmptyStringIfNull(this.mediaModel?.fileType)
            mediaDetail.fileKey = Utils.returnEmptyStringIfNull(this.mediaModel?.fileKey)
            mediaDetail.fileUrl = Utils.returnEmptyStringIfNull(this.mediaModel?.fileUrl)

            mediaDetail.webWidth = this.mediaModel?.webWidth ?: 0
            mediaDetail.webHeight = this.mediaModel?.webHeight ?: 0
            // A missing or zero size falls back to 250 wide and 320 high.
            mediaDetail.androidWidth = this.mediaModel?.androidWidth?.takeIf { it != 0 } ?: 250
            mediaDetail.androidHeight = this.mediaModel?.androidHeight?.takeIf { it != 0 } ?: 320
            val thumb = Utils.returnEmptyStringIfNull(this.mediaModel?.thumbImage)
            // Removes the two-character sequence of a backslash followed by n, not real newline
            // characters.
            mediaDetail.thumbImage = thumb.replace("\\n", "")
            val checkIfMediaFileExistsInLocalPath =
                checkIfMediaFileExistsInLocalPath(message.msgType, this.mediaModel!!.localFileName, message.isSender)
            // A file found on disk gets its path and progress 100; senders get upload status 2 and
            // receivers download status 4.
            if (checkIfMediaFileExistsInLocalPath.second) {
                if (message.isSender) {
                    mediaDetail.mediaUploadStatus = 2
                    mediaDetail.mediaDownloadStatus = 5
                } else {
                    mediaDetail.mediaDownloadStatus = 4
                }

                mediaDetail.progressStatus = 100
                mediaDetail.localPath = checkIfMediaFileExistsInLocalPath.first
            } else {
                // With no local file, upload and download states and progress are reset, the path
                // is cleared and isCarbon is forced to true.
                if (message.isSender) {
                    mediaDetail.mediaUploadStatus = 0
                }
                mediaDetail.mediaDownloadStatus = 5
                mediaDetail.dataTransferred = 0.toLong()
                mediaDetail.progressStatus = 0
                mediaDetail.localPath = ""
                message.isCarbon = true
            }
            messageDetail.media = mediaDetail
            LogMessage.d(TAG, "isExists ${checkIfMediaFileExistsInLocalPath.first} ${checkIfMediaFileExistsInLocalPath.second} ${mediaDetail.localPath}  ${mediaDetail.fileName} ${mediaDetail.fileUrl}")
        } else {
            // Contact and location are matched by exact lowercase type strings, while media uses
            // MediaChecker.
            if (messageDetail.messageType == "contact") {
                val contactMessage = ContactMessage(message.mid)
                // Missing contact numbers give two empty lists.
                val numberAndStatusPair = getNumberAndActiveStatus(this.contactModel?.numbers ?: emptyList())
                contactMessage.name = this.contactModel?.name ?: ""
                contactMessage.phoneNumber = numberAndStatusPair.first
                contactMessage.activeStatus = numberAndStatusPair.second
                messageDetail.contact = contactMessage
            } else {
                if (messageDetail.messageType == "location") {
                    val locationMessage = LocationMessage(message.mid)
                    locationMessage.latitude = this.locationModel?.latitude ?: 0.0
                    locationMessage.longitude = this.locationModel?.longitude ?: 0.0
                    messageDetail.location = locationMessage
                }
            }
        }
        message.msgBody = messageDetail
        return message
    }

    private fun StatusModel.toMessageStatus(
        messageId: String,
        chatType: String?
    ): MsgStatus {
        val msgStatus = MsgStatus()
        // matches needs the whole id to be digits, so "42" gives 42 and "ab1" gives its hashCode;
        // a digit string beyond Long range throws NumberFormatException.
        msgStatus.id = if (this.id.matches("\\d+?".toRegex())) this.id.toLong() else this.id.hashCode().toLong()
        msgStatus.mid = messageId
        msgStatus.jid = this.jid
        msgStatus.chatType = chatType
        // A broadcast id overrides the chat type with "broadcast".
        this.broadcastMessageId?.let {
            msgStatus.broadcastMsgId = it
            msgStatus.chatType = "broadcast"
        }
        this.acknowledgedTime?.let { msgStatus.ackTime = it }
        this.seenTime?.let { msgStatus.seenTime = it }
        this.receivedTime?.let { msgStatus.receivedTime = it }
        return msgStatus
    }

    private fun Int.getStatus(): String {
        return when (this) {
            1 -> "N"
            2 -> "A"
            3 -> "D"
            4 -> "S"
            else -> emptyString()
        }
    }

    /**
     * Builds two parallel lists where index i of each comes from the same number entry.
     */
    private fun getNumberAndActiveStatus(numberModel: List<NumberModel>): Pair<ArrayList<String>, ArrayList<String>> {
        val numberList = ArrayList<String>()
        val activeList = ArrayList<String>()
        for (item in numberModel) {
            numberList.add(item.number)
            activeList.add(item.activeStatus)
        }
        return Pair(numberList, activeList)
    }

    private fun checkIfMediaFileExistsInLocalPath(
        msgType: String,
        fileName: String?,
        isSender: Boolean
    ): Pair<String, Boolean> {
        val getDownloadDirectory = getLocalPath(isSender, msgType, fileName)
        val file = File(getDownloadDirectory)
        LogMessage.d(
            TAG, "checkMediaFile Path: " + getDownloadDirectory + " exists: " + file.exists()
        )
        // A missing file gives an empty path and false, which toMessage uses to take the
        // no-local-file branch.
        return if (file.exists()) {
            Pair(getDownloadDirectory, true)
        } else {
            Pair(emptyString(), false)
        }
    }

    private fun getLocalPath(isSender: Boolean, messageType: String, fileName: String?): String {
        // Base path is external storage, then the media folder name, ending with a separator.
        val localPath: String =
            FilePathUtils.getExternalStorage()
                .toString() + File.separator + ChatManager.getMediaFolderName() + File.separator
        // An unknown type gives an empty folder, so the result is just a separator and the file
        // name.
        val localPathName = getFolderName(localPath, isSender, messageType)
        return localPathName + File.separator + fileName
    }

    private fun getFolderName(localPath: String, isSender: Boolean, messageType: String): String {
        when {
            messageType.equals("image", ignoreCase = true) -> {
                // For example, a received image resolves to base + "Image/" + "<media folder>
                // Images" + "/" + fileName, with a dot before the media folder name when gallery
                // saving is off.
                return localPath + "Image" + File.separator + getMediaPathForSenderOrReceiver(
                    isSender,
                    "Images"
                )
            }
            messageType.equals("audio", ignoreCase = true) -> {
                return localPath + "Audio" + File.separator + getMediaPathForSenderOrReceiver(
                    isSender,
                    "Audio"
                )
            }
            messageType.equals("video", ignoreCase = true) -> {
                return localPath + "Video" + File.separator + getMediaPathForSenderOrReceiver(
                    isSender,
                    "Videos"
                )
            }
            messageType.equals("file", ignoreCase = true) -> {
                return localPath + "File" + File.separator + getMediaPathForSenderOrReceiver(
                    isSender,
                    "Files"
                )
            }
        }
        // Reached only when the type is none of image, audio, video or file.
        return ""
    }

    private fun getMediaPathForSenderOrReceiver(isSender: Boolean, receivedPath: String): String {
        val sentOrReceivedPath: String =
            if (isSender) "Sent" else ChatManager.getMediaFolderName()
        // a leading dot hides the folder from the gallery
        val noMediaPath = if (SettingsUtil().shouldSaveToGallery()) "" else "."
        // Senders get "Sent" or ".Sent"; receivers get the media folder name, a space, then
        // receivedPath, each with the same optional dot.
        return if (isSender) noMediaPath + sentOrReceivedPath else "$noMediaPath$sentOrReceivedPath $receivedPath"
    }

    private fun checkAndInsertRoster(jid: String, muted: Boolean) {
        // Only an unknown jid gets a temporary roster entry, its mute state and, when connected, a
        // profile request.
        if (!FlyDatabaseManager.ROSTER.isRosterAvailable(jid)) {
            UserOperations.insertTempRoster(jid, "chat")
            FlyCore.updateChatMuteStatus(jid, muted)
            if (FlyXMPP.isConnected()) {
                val xmppController = FlyXMPP.getXMPPController()
                xmppController.getProfile(jid, false, null)
            }
        }
    }


}
