/*
 * Prepares a media file for upload and drives the transfer through a bound MediaUploadService,
 * reporting results to an OnUploadCompleted listener. Construction starts binding the service.
 * Callers then set the file, file name, type, recipients and media type and call uploadMedia,
 * which registers a local broadcast receiver and hands the file to the service, or defers that
 * until onServiceConnected. generateMultiPartRequestBody builds the form parts, and its streaming
 * body writes the file in chunks while updating fileSize, remainingBytes and progress. When a
 * result broadcast arrives for this helper's fileName, the receiver parses the JSON, notifies the
 * listener, unregisters itself and unbinds the service.
 */
package com.talvotra.media

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.contus.flycommons.Constants
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flynetwork.model.media.MediaUploadModel
import com.contusfly.videocompression.composer.Mp4Composer
import com.talvotra.api.ChatManager
import com.talvotra.utils.TransferRateUtils
import com.talvotra.utils.Utils
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.logging.Logger

/**
 * MediaUploadHelper: Handles uploading media files through [MediaUploadService].
 */
class MediaUploadHelper : AsynTaskImageCompression.ImageCompressionListener {

    /**
     * Content type of the file part; set by setMediaType and still null if that was never called
     * or was given a null format.
     */
    private var mediaType: MediaType? = null
    var toUser: String? = null
    /**
     * The file that gets streamed; onCompressed replaces it with the compressed copy, and
     * getFileName reads its extension for TEXTFILE.
     */
    var fileToBeUploaded: File? = null
    var mp4Composer: Mp4Composer? = null
    var enCodedImage: String? = null
    /**
     * Identifies this upload to the service, and incoming broadcasts are matched against it, so it
     * must be set before uploadMedia.
     */
    private var fileName: String? = null
    /**
     * Filled only when toUser held a comma-separated list of recipients.
     */
    var groupId: String? = null
    var toUserJid: String? = null
    var fileCompressedToBeSaved: String? = null
    private var uploadTaskCompletedListener: OnUploadCompleted? = null
    var groupProfileId: String? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected or the unbind after a result;
     * every access to mMediaUploadService through !! is meant to sit behind this flag.
     */
    private var mBound: Boolean = false
    private var mMediaUploadService: MediaUploadService? = null
    /**
     * Set when an upload is requested before binding completes, so that onServiceConnected starts
     * it once the service arrives.
     */
    private var notBoundedWhileExecuting: Boolean = false
    private var client: OkHttpClient? = null
    /**
     * File length as last seen by the request body's writeTo; sent to the listener as a string on
     * success.
     */
    private var fileSize: Long = 0L
    var type: String? = null
    private var multiPartType: MultiPartType? = null
    var messageId: String? = null
    /**
     * Bytes not yet written in the current writeTo pass, mirrored here so the traffic listener can
     * log it.
     */
    private var remainingBytes: Long = 0L

    companion object {
        @JvmField
        val TAG: String = MediaUploadHelper::class.java.simpleName

        const val GROUP_ID = "groupId"
        const val MESSAGE_ID = "messageId"

        @JvmField
        val UPLOAD_ENDPOINT: String = Constants.getBaseUrl() + "media/"
        private const val TO_USER = "toUser"
        private val logger: Logger = Logger.getLogger(CompressTask::class.java.name)
        private const val show_speed_in_bits = false
        //Providing the type of all network traffic in this case both download and upload.
        private val mTrafficSpeedMeasurer = TrafficSpeedMeasurer(TrafficSpeedMeasurer.TrafficType.ALL)
        /**
         * Maximum number of bytes read per loop in writeTo; a 20,000 byte file is sent as chunks
         * of 8192, 8192 and 3616.
         */
        private const val DEFAULT_BUFFER_SIZE = 8192

    }

    /**
     * Not assigned in this class; the receiver uses a local value of the same name and passes that
     * to parseJson.
     */
    var fileKey: String = ""

    /** True while media encryption is switched on (ChatManager.setMediaEncryption). */
    val isEncrypted: Boolean
        get() = Prefs.getBoolean("media_encryption")

    /** The file that encryptFileAndUploadMedia encrypts: the one to be uploaded. */
    val fileToEncrypt: File?
        get() = fileToBeUploaded

    fun getFileSize(): Long {
        return fileSize
    }

    fun setUploadTaskCompletedListener(uploadTaskCompletedListener: OnUploadCompleted?) {
        this.uploadTaskCompletedListener = uploadTaskCompletedListener
    }

    fun setFileName(fileName: String?) {
        this.fileName = fileName
    }

    fun setMultiPartType(multiPartType: MultiPartType?) {
        this.multiPartType = multiPartType
    }

    //Listener for getting the traffic speed regularly.
    private val iTrafficSpeedListener = object : ITrafficSpeedListener {
        // Only formats the measured speeds and logs them with the current sizes, posted through a
        // Handler bound to the calling thread's looper; it changes no state.
        override fun onTrafficSpeedMeasured(upStream: Double, downStream: Double) {
            val handler = Handler()
            handler.post(Runnable {
                    val mUpStreamSpeedInString = TransferRateUtils.parseSpeed(upStream, show_speed_in_bits)
                    val mDownStreamSpeedInString = TransferRateUtils.parseSpeed(downStream, show_speed_in_bits)
                LogMessage.v(TAG, """
     #chat#group#media  checkConnectivityStatus UpStreamSpeed String: $mUpStreamSpeedInString
     checkConnectivityStatus file size : $fileSize
     checkConnectivityStatus remaining size : $remainingBytes
     """.trimIndent())

            })

        }
    }

    /**
     * MultiPartType: The MultiPart type of upload
     *
     */
    enum class MultiPartType {
        CHAT, GROUPCHAT, BROADCAST, PROFILE, GROUPANDCHAT
    }

    /**
     * file types definition for media messages
     */
    enum class MediaFormat {
        AUDIO, VIDEO, IMAGE, TEXTFILE;
    }

    /**
     * Generate the Multipart Request body based on the parameters
     * @return MultiPart Request body based on the Media type
     */
    fun generateMultiPartRequestBody(): MediaUploadModel {
        // The file part streams from disk through the custom body, so it is read only when the
        // part is written.
        val requestBody = createCustomRequestBody(mediaType, fileToBeUploaded)
        val requestBodyBuilder = MultipartBody.Builder()
        requestBodyBuilder.setType(MultipartBody.FORM)
        requestBodyBuilder.addFormDataPart("file", fileName, requestBody)

        val part = MediaUploadModel()
        // Form field name "file" with fileName as the filename the server sees.
        part.file = MultipartBody.Part.createFormData("file", fileName, requestBody)

        // break the JID and get userID and groupID and return the response
        if (toUser!!.contains(",")) {
            multiPartType = MultiPartType.GROUPANDCHAT
            val usersJIDWithDomain = toUser!!.split(",")
            val chatUserID = ArrayList<String>()
            val groupID = ArrayList<String>()
            usersJIDWithDomain.forEach { jid ->
                if (jid.contains("mix")) {
                    groupID.add(Utils.getIdFromJid(jid))
                } else {
                    chatUserID.add(Utils.getIdFromJid(jid))
                }
            }
            toUser = TextUtils.join(",", chatUserID)
            groupId = TextUtils.join(",", groupID)
        } else {
            // toUser is overwritten with the reduced id, so a second call works on the value
            // already reduced.
            toUser = Utils.getIdFromJid(toUser)
        }

        // With a null multiPartType only the file part is filled in.
        multiPartType?.let {
            when (it) {
                MultiPartType.GROUPCHAT -> {
                    part.type = MultipartBody.Part
                            .createFormData("type", "groupchat")
                    // The id is cut at the first "@" once more before being sent.
                    val userId = getUserIdForGroup(toUser!!)
                    part.toUser = MultipartBody.Part
                            .createFormData("toUser", userId)
                    part.msgId = MultipartBody.Part
                            .createFormData("messageId", messageId!!)
                }
                MultiPartType.GROUPANDCHAT -> {
                    LogMessage.d(TAG, "#chat#group#media  MultiPartRequestBody: toUser: " + toUser
                            + " groupId: " + groupId + " messageId: " + messageId)
                    part.type = MultipartBody.Part
                            .createFormData("type", "groupandchat")
                    part.toUser = MultipartBody.Part
                            .createFormData("toUser", toUser!!)
                    part.groupId = MultipartBody.Part
                            .createFormData("groupId", groupId!!)
                    part.msgId = MultipartBody.Part
                            .createFormData("messageId", messageId!!)
                }
                MultiPartType.BROADCAST -> {
                    part.type = MultipartBody.Part
                            .createFormData("type", "broadcast")
                    part.toUser = MultipartBody.Part
                            .createFormData("toUser", toUser!!)
                    part.msgId = MultipartBody.Part
                            .createFormData("messageId", messageId!!)
                }
                MultiPartType.CHAT -> {
                    part.type = MultipartBody.Part
                            .createFormData("type", "chat")
                    part.toUser = MultipartBody.Part
                            .createFormData("toUser", toUser!!)
                    part.msgId = MultipartBody.Part
                            .createFormData("messageId", messageId!!)
                }
                // Profile uploads carry no toUser or messageId parts, so messageId may be null
                // here.
                MultiPartType.PROFILE -> {
                    part.type = MultipartBody.Part
                            .createFormData("type", "profile")
                }
            }
        }

        return part
    }

    private fun getUserIdForGroup(toUser: String): String {
        var userId = toUser
        if (userId.contains("@")) {
            val splitString = userId.split("@").toTypedArray()
            userId = splitString[0]
            LogMessage.d(TAG, userId)

        }
        return userId
    }

    private fun createCustomRequestBody(contentType: MediaType?, file: File?): RequestBody {

        // Held in an array so the anonymous body can flip it. It stays false for the whole first
        // writeTo call and turns true only after that loop ends, so progress is reported only from
        // the second writeTo call on the same body.
        val firstTimeCall = booleanArrayOf(false)

        return object : RequestBody() {

            override fun contentType(): MediaType? {
                LogMessage.e(TAG, contentType.toString())
                return contentType
            }

            override fun contentLength(): Long {
                // Read from the file on every call, so it follows any change in the file's length.
                return file!!.length()
            }

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                // A fresh source is opened on each writeTo call, so a repeated write starts again
                // from the beginning of the file.
                val source = file!!.source()
                try {
                    Buffer().use { buf ->
                        var read: Long
                        var remaining = contentLength()
                        val originalFileLength = contentLength()
                        while (source.read(buf, DEFAULT_BUFFER_SIZE.toLong()).also { read = it } != -1L) {

                            // The loop ends as soon as the service reports that retry is shown,
                            // and the chunk just read is not written.
                            if (!mMediaUploadService!!.isRetryShown) {
                                sink.write(buf, read)
                                fileSize = contentLength()
                                remaining -= read
                                remainingBytes = remaining
                                LogMessage.d(TAG, "source size: " + contentLength() + " remaining bytes: " + remainingBytes)
                                // progress is reported only from the second write onwards
                                if (firstTimeCall[0]) {
                                    // The listener receives the size of this chunk, while the
                                    // service receives the running total. For a 20,000 byte file
                                    // after the second chunk, these are 8192 and 16,384 of 20,000.
                                    uploadTaskCompletedListener!!.onUploadProgressChanged(read, originalFileLength)
                                    if (mBound) {
                                        mMediaUploadService!!.setProgress(fileName!!, originalFileLength - remainingBytes, originalFileLength, toUserJid)
                                    }
                                }

                            } else {
                                break
                            }
                        }
                        firstTimeCall[0] = true
                    }
                } catch (e: Exception) {
                    // Errors while writing are logged and not rethrown, so writeTo returns
                    // normally.
                    LogMessage.e(TAG, "#chat#group#media  write to exception: = " + e.message)
                } finally {
                    source.close()
                }

            }
        }
    }

    /**
     * A null format leaves mediaType as it was.
     */
    fun setMediaType(file: File, mediaFormat: MediaFormat?) {
        mediaFormat?.apply {
            when (mediaFormat) {
                // The wildcard is used when the extension has no known type; "clip.mp4" resolves
                // to video/mp4 through MimeTypeMap.
                MediaFormat.AUDIO -> mediaType = getMimeType(file, "audio/*").toMediaType()
                MediaFormat.VIDEO -> mediaType = getMimeType(file, "video/*").toMediaType()
                MediaFormat.IMAGE -> mediaType = getMimeType(file, "image/*").toMediaType()
                MediaFormat.TEXTFILE -> mediaType = getMimeType(file, "application/*").toMediaType()
                else -> {

                }
            }
        }
    }

    /*
        get the mimeType from the file
        mimeType return the contentType
        extension return the file extension
    */
    private fun getMimeType(file: File, defaultValue: String = "*/*"): String {
        // Spaces are removed before the extension lookup, and the extension is lowercased, so
        // "/d/My File.PDF" is looked up as "pdf" and gives application/pdf.
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.toString().replace(" ", ""))
        val mimeType: String = (if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
                    ?: return defaultValue
        } else return defaultValue)
        return mimeType
    }

    //broadcast receiver to receive the upload result and upload start from the service
    private val mMediaUploadResponseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            val strAction = intent.action
            // Result broadcast: it carries the file id, the raw response text and an optional key.
            if (strAction == "com.talvotra.broadcast.media_upload_service") {
                val fileId = intent.getStringExtra("com.talvotra.ID_media_upload_service_data_extra")
                // The broadcast is local and shared, so each helper acts only on the id equal to
                // its own fileName. The speed measurer lives in the companion object, so stopping
                // it affects every helper.
                if (fileId != null && fileId == fileName) {
                    mTrafficSpeedMeasurer.removeListener(iTrafficSpeedListener)
                    mTrafficSpeedMeasurer.stopMeasuring()
                    val response = intent.getStringExtra("com.talvotra.media_upload__service_data_extra")
                    LogMessage.d(TAG, "#chat#group#media  media upload response: $fileId $response")
                    // A missing key becomes an empty string, because the listener's key parameter
                    // is non-null.
                    val fileKey = intent.getStringExtra("com.talvotra.key_media_upload_service_data_extra") ?: ""
                    parseJson(response!!, fileKey)
                    // After one result the helper stops receiving broadcasts and releases its
                    // service binding.
                    LocalBroadcastManager.getInstance(ChatManager.applicationContext).unregisterReceiver(this)
                    ChatManager.applicationContext.unbindService(mMediaUploadServiceConnection)
                    mMediaUploadService = null
                    mBound = false
                }
            } else if (strAction == "com.talvotra.broadcast.media_begin_upload_service") {
                // Start notification: it only forwards to the listener when the id matches.
                val fileId = intent.getStringExtra("com.talvotra.ID_media_upload_service_data_extra")
                if (fileId != null && fileId == fileName) {
                    uploadTaskCompletedListener!!.onMediaBeginUpload()
                }
            }
        }
    }

    private fun parseJson(thumbanilResponse: String, fileKey: String) {
        var response: String?

        if (thumbanilResponse.isEmpty()) {
            uploadTaskCompletedListener!!.onApiResponse("", "", "", "","")
        }
        try {
            var status: String
            val json2 = JSONObject(Utils.returnEmptyStringIfNull(thumbanilResponse))
            // JSONObject.getString returns numbers as text, so the comparisons work whether status
            // is a JSON string or a number.
            status = json2.getString("status")
            val gson = Utils.getGSONInstance()
            val json = gson.toJson(json2)
            LogMessage.d(TAG, "#chat#group#media MultiPartRequestBody: $json")
            if ("200" == status) {
                val data = json2.getJSONObject("data")
                response = data.getString("fileToken")
                response =  Uri.parse(response).lastPathSegment
                LogMessage.d(TAG, response)
                if (uploadTaskCompletedListener != null) {
                    uploadTaskCompletedListener!!.onApiResponse(response, fileSize.toString(), enCodedImage, groupProfileId,fileKey)
                }
            } else if ("401" == status) {
                // A 401 status logs; client is not set, so the second log throws and the catch
                // below reports the failure.
                LogMessage.e(TAG, "Token refresh error")
                LogMessage.d(TAG, "QCC : ${client!!.dispatcher.queuedCallsCount()}${client!!.dispatcher.runningCallsCount()}")
            } else {
                // Any other status is reported as empty strings.
                if (uploadTaskCompletedListener != null) {
                    uploadTaskCompletedListener!!.onApiResponse("", "", "", "","")
                }
            }
        } catch (e: Exception) {
            LogMessage.e(TAG, e.message)
            if (thumbanilResponse.isNotEmpty()) {
                uploadTaskCompletedListener?.onApiResponse("", "", "", "", "")
            }
        }

    }

    /**
     * After compression, the compressed file is uploaded instead of the original.
     */
    override fun onCompressed(taskID: Int, compressedPath: String) {
        fileToBeUploaded = File(compressedPath)
        uploadMediaFile()
    }

    /**
     * Interface used to notify media uploading connection status
     */
    interface OnUploadCompleted {
        /**
         * The only required method. Empty strings or nulls for the response signal failure or
         * cancellation, as sent from parseJson and cancelUpload.
         */
        fun onApiResponse(response: String?, fileSize: String?, encodedImage: String?, groupProfileId: String?, encryptionKey: String)
        fun onMediaCompressed(compressedPath: String?, originalPath: String?) {
        }
        fun copyMediaFileCompleted(newLocalPath: String?) {
        }
        fun onMediaBeginUpload() {
        }

        fun onUploadProgressChanged(progressValue: Long, fileLength: Long) {
            LogMessage.i(TAG, "#chat#group#media File Length : $fileLength;Uploaded:$progressValue")
        }

    }


    /**
     * Notifies the listener that the media compression has completed.
     */


    fun compressionSuccess(compressedPath: String?, originalPath: String?) {
            // Throws if no listener has been set.
            uploadTaskCompletedListener!!.onMediaCompressed( compressedPath, originalPath)
    }

    fun copyMediaFileCompleted(newLocalPath: String?) {
         uploadTaskCompletedListener!!.copyMediaFileCompleted( newLocalPath)
    }

    /**
     * On failed compression, the original fileToBeUploaded is uploaded unchanged.
     */
    override fun onCompressionFailed(taskID: Int) {
        uploadMediaFile()
    }

    /**
     * Returns false whenever the service is not bound, whatever the upload state.
     */
    fun isUploading(): Boolean {
        if (mBound) {
            return !mMediaUploadService!!.isUploadCompleted()
        }
        return false
    }

    private val mMediaUploadServiceConnection = object : ServiceConnection {
        // The binder is cast to MediaUploadBinder, so the service must return that type.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MediaUploadService.MediaUploadBinder
            mMediaUploadService = binder.getService()
            mBound = true
            // Resumes an upload that was requested before binding finished.
            if (notBoundedWhileExecuting) {
                uploadMediaFile()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Called only when the service connection is lost, not on unbindService; the result
            // receiver clears mBound itself when it unbinds.
            mMediaUploadService = null
            mBound = false
        }
    }

    /**
     * Binding is asynchronous, so mBound stays false until onServiceConnected runs.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    init {
        val intent = Intent(ChatManager.applicationContext, MediaUploadService::class.java)
        ChatManager.applicationContext.bindService(intent, mMediaUploadServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Does nothing while unbound. A network failure only pauses the task in the service; otherwise
     * the video composer and the task are cancelled, and the listener gets an empty result.
     */
    fun cancelUpload(isNetworkFailure: Boolean) {
        if (mBound) {
            if (isNetworkFailure) {
                mMediaUploadService!!.pauseUploadFiles(fileName)
            } else {
                mp4Composer?.cancel()
                mMediaUploadService!!.cancelTask(fileName)
                uploadTaskCompletedListener!!.onApiResponse("", null, null,null,"")
            }
        }
    }

    //generate a unique file name for the given media format
    fun getFileName(mediaFormat: MediaFormat?): String? {
        // Returns null for a null format; otherwise the name is a random UUID, an underscore, the
        // current epoch seconds and an extension, as in "<uuid>_<seconds>.mp4".
        var fN: String? = null
        val name = UUID.randomUUID().toString()

        mediaFormat?.apply {
            when (mediaFormat) {
                MediaFormat.AUDIO -> fN = "${name}_${(System.currentTimeMillis() / 1000)}.aac"
                MediaFormat.VIDEO -> fN = "${name}_${(System.currentTimeMillis() / 1000)}.mp4"
                MediaFormat.IMAGE -> fN = "${name}_${(System.currentTimeMillis() / 1000)}.jpg"
                MediaFormat.TEXTFILE -> {
                    // TEXTFILE keeps the extension of the file being uploaded, so "/d/report.pdf"
                    // gives a name ending in ".pdf".
                    val fileExtension = fileToBeUploaded!!.name.substringAfterLast(".", "")
                    fN = "${name}_${(System.currentTimeMillis() / 1000)}" + if (fileExtension.isEmpty()) "" else ".$fileExtension"
                }
            }
        }
        return fN
    }

    fun uploadMedia() {
        // The receiver is registered before the upload starts, so a begin or result broadcast sent
        // right away is not missed.
        val filter = IntentFilter("com.talvotra.broadcast.media_upload_service")
        filter.addAction("com.talvotra.broadcast.media_begin_upload_service")
        LocalBroadcastManager.getInstance(ChatManager.applicationContext)
            .registerReceiver(mMediaUploadResponseReceiver, filter)
        uploadMediaFile()
    }

    private fun uploadMediaFile() {
        if (mBound) {
            notBoundedWhileExecuting = false
            // Chat, group and broadcast uploads go through copyAndUploadMediaFile with the local
            // path. Profile uploads and a null multiPartType use uploadMediaFile without a path.
            if (multiPartType != null && multiPartType != MultiPartType.PROFILE) {
                mMediaUploadService!!.copyAndUploadMediaFile(fileName!!, type!!, fileToBeUploaded!!.absolutePath, toUserJid, this)
            } else {
                mMediaUploadService!!.uploadMediaFile(fileName!!, type!!, toUserJid, this)
            }

            LogMessage.d(TAG, "#chat#group#media media uploading: $fileName")
            // Speed measurement starts only after the file has been handed to the service, and
            // stops when the result arrives.
            mTrafficSpeedMeasurer.registerListener(iTrafficSpeedListener)
            mTrafficSpeedMeasurer.startMeasuring()
        } else {
            // The upload is retried automatically from onServiceConnected.
            notBoundedWhileExecuting = true
            LogMessage.d(TAG, "Service not bounded, retry on bounded")
        }
    }

}
