/*
 * Tracks in-flight media uploads and downloads by message id, and routes every MediaOperation's
 * callbacks through one shared listener. The start methods build a MediaOperation, begin the
 * transfer and then store it in the map. The listener acts only on messages whose mid is still in
 * that map: it saves progress and status through FlyDatabaseManager and forwards changes to the
 * message event listener on the UI thread. Completion and cancel remove the entry, while pause
 * leaves it in place. The callbacks read the map field directly, so they depend on
 * getMediaOperationsMap having created it earlier.
 */
package com.talvotra.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import com.contus.flycommons.runOnUiThread
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyMessenger
import com.talvotra.model.MediaDetail
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail
import java.io.File
import java.util.HashMap

/**
 * Class responsible to perform all Media upload and download operations.
 */
object MediaUploadDownloadManager {

    private val TAG = MediaUploadDownloadManager::class.java.simpleName
    /**
     * Bound to the main looper, so uploads delayed by startUploadMedia run on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by message mid and created lazily by getMediaOperationsMap; an entry is added once an
     * operation has started and removed on completion or cancel.
     */
    private var mediaOperationsMap: MutableMap<String, MediaOperation>? = null

    /**
     * One listener instance is shared by every MediaOperation, so each callback tells messages
     * apart only by mid.
     */
    private val mediaCompletionListener = object : MediaCompletionListener {
        override fun onMediaOperationCompleted(message: Message, messageDetail: MessageDetail, status: Int) {
            // The entry is removed before the completion is forwarded, so any later guarded
            // callbacks for this mid are ignored.
            getMediaOperationsMap().remove(message.mid)
            FlyMessenger.handleMediaOperationCompletion(message, messageDetail, status)
        }

        override fun onMediaDownloadCancel(message: Message, messageDetail: MessageDetail, status: Int) {
            // Unlike onMediaOperationCompleted, this leaves the map entry in place.
            FlyMessenger.handleMediaOperationCompletion(message, messageDetail, status)
        }

        override fun onMediaUploadProgressChanged(message: Message, progressPercentage: Int) {
            try {
                // Progress for a mid no longer tracked, such as one just cancelled, is dropped
                // without touching the database.
                if (mediaOperationsMap!!.containsKey(message.mid)) {
                    val mediaDetail: MediaDetail = message.msgBody.media
                    mediaDetail.progressStatus = progressPercentage.toLong()
                    mediaDetail.mediaUploadStatus = 1
                    FlyDatabaseManager.MESSAGE_DETAIL.updateMediaDetails(mediaDetail)
                    // The listener is checked here and fetched again inside the posted block.
                    if (ChatEventsManager.getMessageEventListener() != null) {
                        runOnUiThread {
                            ChatEventsManager.getMessageEventListener()!!.onUploadDownloadProgressChanged(message.mid, progressPercentage)
                        }
                    }
                }
            } catch (e: Exception) {
                LogMessage.e(this.TAG, e)
            }
        }

        override fun onMediaBeginUpload(message: Message) {
            try {
                if (mediaOperationsMap!!.containsKey(message.mid)) {
                    var messageDetail = message.msgBody
                    val mediaDetail: MediaDetail = messageDetail.media
                    mediaDetail.mediaUploadStatus = 1
                    FlyDatabaseManager.MESSAGE_DETAIL.updateMediaDetails(mediaDetail)
                    messageDetail.media = mediaDetail
                    FlyMessenger.updateAndNotifyMediaStatus(message, messageDetail)

                }
            } catch (e: Exception) {
                LogMessage.e(this.TAG, e)
            }
        }

        override fun onMediaCompressed(message: Message, compressedPath: String, originalPath: String) {
            try {
                if (mediaOperationsMap!!.containsKey(message.mid)) {
                    val file = File(originalPath)
                    // The path switches to the compressed file only when the original is deleted;
                    // if the delete fails, localPath is unchanged and nothing is saved.
                    if (file.delete()) {
                        val messageDetail: MessageDetail = message.msgBody
                        val mediaDetail: MediaDetail = messageDetail.media
                        mediaDetail.localPath = compressedPath
                        FlyDatabaseManager.MESSAGE.updateMessage(message)
                    }
                }
            } catch (e: Exception) {
                LogMessage.e(this.TAG, e)
            }
        }

        override fun onMediaDownloadProgressChanged(message: Message, dataTransferred: Int, fileSize: Int) {
            try {
                if (mediaOperationsMap!!.containsKey(message.mid)) {
                    // Reloads the stored message so that status and recall changed elsewhere are
                    // not overwritten by the updateMessage call below.
                    val msg = FlyDatabaseManager.MESSAGE.getMessage(message.mid)
                    if (msg != null) {
                        message.status = msg.status
                        message.recall = msg.recall
                    }
                    var messageDetail: MessageDetail = message.msgBody
                    val mediaDetail: MediaDetail = messageDetail.media

                    // dataTransferred holds a running total: each callback's chunk size is added
                    // to the value saved by the previous callback, starting from 0 when none is
                    // stored.
                    var filesTransferred: Int = if (mediaDetail.dataTransferred == null) {
                        0
                    } else {
                        mediaDetail.dataTransferred.toString().toInt()
                    }
                    filesTransferred += dataTransferred

                    // Example: a stored total of 2000 plus a 500 chunk with fileSize 10000 gives
                    // 2500 * 100 / 10000 = 25 percent. A zero total or size gives 0 and avoids
                    // dividing by zero.
                    val percentage: Int = if (filesTransferred == 0 || fileSize == 0) {
                        0
                    } else {
                        // Long arithmetic keeps large files from overflowing
                        (filesTransferred.toLong() * 100 / fileSize).toInt()
                    }
                    mediaDetail.progressStatus = percentage.toLong()
                    mediaDetail.mediaDownloadStatus = 3
                    // This saved total is what the next progress callback adds its chunk to.
                    mediaDetail.dataTransferred = filesTransferred.toString().toLong()
                    messageDetail.media = mediaDetail
                    message.msgBody = messageDetail
                    FlyDatabaseManager.MESSAGE.updateMessage(message)

                    if (ChatEventsManager.getMessageEventListener() != null) {
                        runOnUiThread {
                            ChatEventsManager.getMessageEventListener()!!.onUploadDownloadProgressChanged(message!!.mid, percentage)
                        }
                    }
                }
            } catch (e: Exception) {
                LogMessage.e(this.TAG, e)
            }
        }

        override fun onMediaBeginDownload(message: Message) {
            try {
                if (mediaOperationsMap!!.containsKey(message.mid)) {
                    var messageDetail: MessageDetail = message.msgBody
                    val mediaDetail: MediaDetail = messageDetail.media
                    mediaDetail.mediaDownloadStatus = 3
                    FlyDatabaseManager.MESSAGE_DETAIL.updateMediaDetails(mediaDetail)
                    messageDetail!!.media = mediaDetail
                    FlyMessenger.updateAndNotifyMediaStatus(message, messageDetail)
                }
            } catch (e: Exception) {
                LogMessage.e(this.TAG, e)
            }
        }

        override fun copyMediaFileCompleted(message: Message) {
            try {
                if (mediaOperationsMap!!.containsKey(message.mid)) {
                    FlyDatabaseManager.MESSAGE.updateMessage(message)
                }
            } catch (e: Exception) {
                LogMessage.e(this.TAG, e)
            }
        }
    }

    /**
     * Start the media upload operation, delaying it when other media operations are running.
     * @param context - Context of the activity.
     * @param message - Message to upload.
     */
    fun startUploadMedia(context: Context, message: Message) {
        LogMessage.d(TAG, "#chat#group#media startUploadMedia mid: " + message.mid)
        // With nothing tracked, the upload starts at once; otherwise it is posted to run after
        // 1000 ms. The delayed call goes straight to uploadMedia without checking the map again.
        if (getMediaOperationsMap().isEmpty()) {
            uploadMedia(context, message)
        } else {
            handler.postDelayed({ uploadMedia(context, message) }, 1000)
        }
    }

    /**
     * Actual media upload operation.
     * @param context - Context of the activity.
     * @param message - Message to upload.
     */
    internal fun uploadMedia(context: Context, message: Message) {
        LogMessage.d(TAG,"#chat#group#media uploadMedia mid: " + message.mid)
        // Binds the message to the chat DAO session before its body and media are read.
        message.__setDaoSession(ChatManager.daoSession)
        val messageDetail: MessageDetail = message.msgBody
        val mediaOperation = MediaOperation(context, message, mediaCompletionListener)
        // The type match ignores case, and any type other than image, video or audio is uploaded
        // as a file. Only the video path also receives the Message.
        when {
            messageDetail.messageType.equals("image", true) -> mediaOperation.uploadImage(messageDetail)
            messageDetail.messageType.equals("video", true) -> mediaOperation.uploadVideo(message, messageDetail)
            messageDetail.messageType.equals("audio", true) -> mediaOperation.uploadAudio(messageDetail)
            else -> mediaOperation.uploadFile(messageDetail)
        }
        // The operation is stored only after its upload call returns.
        getMediaOperationsMap()[message.mid] = mediaOperation
    }

    /**
     * Handles media operation cancellation.
     * @param mid - MessageId.
     * @param isNetworkFailure - Boolean value representing pausing or cancelling media operation.
     */
    fun cancelMediaOperation(mid: String, isNetworkFailure: Boolean) {
        LogMessage.d(TAG, "#chat#group#media cancelMediaOperation mid: $mid isNetworkFailure: $isNetworkFailure")
        // true pauses the operation and false cancels it.
        if (isNetworkFailure) {
            pauseMediaUpload(mid)
        } else {
            cancelMediaUpload(mid)
        }
    }

    /**
     * Method to pause media operation and update UI accordingly.
     * @param mid - MessageId.
     */
    private fun pauseMediaUpload(mid: String) {
        LogMessage.d(TAG, "#chat#group#media pauseMediaUpload mid: $mid")
        val mediaOperation: MediaOperation? = getMediaOperationsMap()[mid]
        // A pause keeps the map entry. The stored message is marked through
        // cancelUploadDownloadProgress only when the helper still reports an upload in progress.
        mediaOperation?.cancelUpload(true)
        if (mediaOperation != null && mediaOperation.mediaUploadHelper.isUploading()) {
            cancelUploadDownloadProgress(mid)
        }
    }

    /**
     * Method to cancel media operation and update UI accordingly.
     * @param mid - MessageId.
     */
    private fun cancelMediaUpload(mid: String) {
        LogMessage.d(TAG,"#chat#group#media cancelMediaUpload mid: $mid")
        val mediaOperation: MediaOperation? = getMediaOperationsMap()[mid]
        // A live operation is cancelled with cancelUpload(false); when no operation exists, the
        // stored message is marked directly. In both cases the entry is then removed.
        if (mediaOperation != null) {
            mediaOperation.cancelUpload(false)
        } else {
            cancelUploadDownloadProgress(mid)
        }
        getMediaOperationsMap().remove(mid)
    }

    /**
     * Method to update UI accordingly.
     * @param mid - MessageId.
     */
    private fun cancelUploadDownloadProgress(mid: String) {
        LogMessage.d(TAG, "#chat#group#media cancelUploadDownloadProgress mid: $mid")
        // The status passed on is 0 for messages this user sent and 5 otherwise, which includes
        // the case where no stored message is found.
        val operation = if (FlyDatabaseManager.MESSAGE.getMessage(mid)?.isSender == true) {
            0
        } else {
            5
        }
        // Both the message and its detail must exist in the database, because the !! operators
        // throw otherwise.
        val message = FlyDatabaseManager.MESSAGE.getMessage(mid)!!
        val messageDetail = FlyDatabaseManager.MESSAGE_DETAIL.getMessageDetail(mid)!!
        FlyMessenger.handleMediaOperationCompletion(message, messageDetail, operation)
    }

    /**
     * Starts the download media operation.
     * @param context - Context of the activity.
     * @param message - Message to download.
     */
    fun downloadMedia(context: Context?, message: Message) {
        LogMessage.d(TAG, "#chat#group#media downloadMedia mid: " + message.mid)
        // Downloads start immediately, whatever other operations are running, and are tracked the
        // same way as uploads.
        val mediaOperation = MediaOperation(context, message, mediaCompletionListener)
        mediaOperation.downloadFileFromServer(message)
        getMediaOperationsMap()[message.mid] = mediaOperation
    }

    /**
     * Creates the HashMap on the first call and returns that same map on every later call.
     */
    fun getMediaOperationsMap(): MutableMap<String, MediaOperation> {
        if (mediaOperationsMap == null) {
            LogMessage.e(TAG, "init HashMap")
            mediaOperationsMap = HashMap()
        }
        return mediaOperationsMap!!
    }
}
