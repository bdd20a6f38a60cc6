/*
 * Builds outgoing chat messages of each kind (text, contact, location, image, document, audio and
 * video), ready to be passed on for sending. Every public compose function first calls
 * getMessageObjectWithDefaultParams, which creates a Message and a MessageDetail sharing one
 * generated id, fills sender defaults and attaches the sub-object that suits the type. The compose
 * function then fills the type-specific fields, reading file sizes and media dimensions where a
 * File or local path is given. Last, it attaches the detail as msgBody. Overloads that take a
 * remote URL also override the upload status and set skipMediaCheck.
 */
package com.talvotra.api.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.util.Size
import android.webkit.MimeTypeMap
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyMessenger
import com.talvotra.api.isGroupChat
import com.talvotra.api.utils.ImageUtils
import com.talvotra.model.ContactMessage
import com.talvotra.model.LocationMessage
import com.talvotra.model.MediaDetail
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail
import com.talvotra.utils.CustomMediaMetadataRetriever
import com.talvotra.utils.MediaUtils
import com.talvotra.utils.Utils
import java.io.File

/**
 * Composes the message object with the respective params.
 */
object MessageComposer {

    /**
     * Read from ChatManager once, when this object is first accessed, so ChatManager must have its
     * context before any compose call.
     */
    private val applicationContext: Context = ChatManager.applicationContext

    /**
     * Composes a text message object
     * @param toJid Recipient Jid
     * @param textMessage message to be composed
     * @return composed message object which can be sent to the recipient
     */
    fun composeTextMessage(toJid: String, textMessage: String, replyMessageId: String = ""): Message {
        // The helper returns the message and its detail separately; the detail is not linked to
        // the message until msgBody is assigned below.
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "text", replyMessageId)
        messageDetail.message = textMessage
        message.msgBody = messageDetail
        return message
    }

    /**
     * Returns the message object with default params filled
     * @param jid recipient jid
     * @param messageType message type
     */
    private fun getMessageObjectWithDefaultParams(jid: String, messageType: String, replyMessageId: String): Pair<Message, MessageDetail> {
        // A roster entry, if one exists, supplies the stored jid and the chat type. If none is
        // found, the jid is kept exactly as passed and chatType stays null.
        val roster = FlyDatabaseManager.ROSTER.getRoster(jid)
        val message = Message()
        // The single id generated here is reused for the MessageDetail and for any MediaDetail,
        // ContactMessage or LocationMessage made below, which ties all parts of one message
        // together.
        message.mid = FlyMessenger.generateMessageId()
        message.chatUser = roster?.jid ?: jid
        message.chatType = roster?.rosterType
        message.msgType = messageType
        message.isSender = true
        message.recall = false
        message.isDeleted = false
        message.status = "N"
        message.msgTime = Utils.getCurrentTime()
        val messageDetail = MessageDetail(message.mid)
        messageDetail.messageType = messageType
        // An empty replyMessageId, the default in every compose function, means the message is not
        // a reply. A non-empty one is copied onto both the message and its detail.
        if (replyMessageId.isNotEmpty()) {
            messageDetail.replyTo = replyMessageId
            message.replyTo = replyMessageId
        }
        // The comparison with true is needed because roster may be null. Only group chats record
        // the current user's jid as the group sender.
        if (roster?.isGroupChat == true) {
            message.groupChatSender = Prefs.getUserJID()
        }
        // Only the four media types get a MediaDetail, and only contact and location get their own
        // objects. Any other type, such as "text", just logs, so each compose function must pass
        // the type whose sub-object it later fills.
        when(messageType){
            "file", "audio", "image", "video" -> {
                messageDetail.media = MediaDetail(message.mid)
                // A new media entry starts with nothing transferred, zero progress and upload
                // status 1. The URL-based overloads later replace the status with 2.
                messageDetail.media.dataTransferred = 0
                messageDetail.media.progressStatus = 0
                messageDetail.media.mediaUploadStatus = 1
            }
            "contact" -> messageDetail.contact = ContactMessage(message.mid)
            "location" -> messageDetail.location = LocationMessage(message.mid)
            else -> LogMessage.d(TAG, "MessageType $messageType")
        }
        return Pair(message, messageDetail)
    }

    /**
     * Composes a contact message object
     * @param toJid Recipient Jid
     * @param contactName Contact Name
     * @param contactNumbers Contact Numbers
     * @return composed contact message object which can be sent to the recipient
     */
    fun composeContactMessage(toJid: String, contactName: String,
                              contactNumbers: List<String>, replyMessageId: String = ""): Message {
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "contact", replyMessageId)
        // This list runs parallel to contactNumbers, with one "1" or "0" per number in the same
        // order. For example, numbers A and B, where A resolves to a "live_contact" roster entry
        // and B resolves to no jid, give ["1", "0"].
        val contactActiveStatus: ArrayList<String> = ArrayList()
        contactNumbers.forEach {
            // Each number is turned into a jid using the country code stored in shared
            // preferences. A null result marks the number inactive.
            val userJid: String? = Utils.getJidFromPhoneNumber(ChatManager.applicationContext, it,
                SharedPreferenceManager.instance.getString("countryCode"))
            if (userJid != null) {
                val roster = FlyDatabaseManager.ROSTER.getRoster(userJid)
                // The current user's own number counts as active even without a roster entry.
                if (roster?.isActiveType == "live_contact" || userJid == SharedPreferenceManager.instance.currentUserJid) {
                    contactActiveStatus.add("1")
                } else {
                    contactActiveStatus.add("0")
                }
            } else {
                contactActiveStatus.add("0")
            }
        }
        messageDetail.contact.name = contactName
        messageDetail.contact.phoneNumber = contactNumbers
        messageDetail.contact.activeStatus = contactActiveStatus
        message.msgBody = messageDetail
        return message
    }

    /**
     * Composes a location message object
     * @param toJid Recipient Jid
     * @param latitude Latitude value of the location
     * @param longitude Longitude value of the location
     * @return composed location message object which can be sent to the recipient
     */
    fun composeLocationMessage(toJid: String, latitude: Double,
                               longitude: Double, replyMessageId: String = ""): Message {
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "location", replyMessageId)
        messageDetail.location.latitude = latitude
        messageDetail.location.longitude = longitude
        message.msgBody = messageDetail
        return message
    }

    /**
     * Composes an image message object
     * @param toJid Recipient Jid
     * @param imageFile Image File to be send
     * @param imageCaption Caption for the Image
     * @param base64Thumbnail Base64 String for Thumbnail
     * @return composed image message object which can be sent to the recipient
     */
    fun composeImageMessage(toJid: String, imageFile: File,
                            imageCaption: String = "", base64Thumbnail: String, replyMessageId: String = ""): Message {
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "image", replyMessageId)
        // The decoder is used here only to read the full image's width and height without decoding
        // the pixels.
        val imageMetadata = BitmapRegionDecoder.newInstance(imageFile.absolutePath, false)
        // Separate web and Android display sizes are derived from the source dimensions by
        // ImageUtils.
        val webDimension = ImageUtils.getWebWidthAndHeight(imageMetadata.width, imageMetadata.height)
        val mobileDimension = ImageUtils.getMobileWidthAndHeight(imageMetadata.width, imageMetadata.height)
        imageMetadata.recycle()
        messageDetail.media.fileName = imageFile.name
        messageDetail.media.localPath = imageFile.absolutePath
        messageDetail.media.caption = imageCaption
        // The size is read from disk at compose time, so it reflects the file as it is when this
        // call is made.
        messageDetail.media.fileSize = imageFile.length()
        messageDetail.media.thumbImage = base64Thumbnail
        messageDetail.media.webWidth = webDimension.first
        messageDetail.media.webHeight = webDimension.second
        messageDetail.media.androidWidth = mobileDimension.first
        messageDetail.media.androidHeight = mobileDimension.second
        // The caption is stored twice, as the media caption and as the message text.
        messageDetail.message = imageCaption
        message.msgBody = messageDetail
        return message
    }

    /**
     * Composes an image message object
     * @param toJid Recipient Jid
     * @param imageFileName image file name
     * @param imageFileSize image file size in bytes
     * @param imageFileUrl image file url
     * @param base64Thumbnail Base64 String for Thumbnail
     * @param imageCaption Caption for the Image
     * @return composed image message object which can be sent to the recipient
     */
    fun composeImageMessage(toJid: String, imageFileName: String, imageFileSize: String, imageFileUrl: String,
                            imageFileLocalPath: String, base64Thumbnail: String, imageCaption: String = "", replyMessageId: String = ""): Message {
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "image", replyMessageId)
        // The extension is taken from the local path, not the URL. The contains check matches any
        // extension that includes "gif".
        val extension = MimeTypeMap.getFileExtensionFromUrl(imageFileLocalPath)
        val webDimension: Pair<Int, Int>
        val mobileDimension : Pair<Int, Int>
        if (extension.contains("gif", ignoreCase = true)) {
            // GIFs take their dimensions from a frame made by ThumbnailUtils rather than from
            // BitmapRegionDecoder. That frame can be null, so nullable width and height are passed
            // on.
            val thumbnail: Bitmap? = ThumbnailUtils.createVideoThumbnail(imageFileLocalPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
            webDimension = ImageUtils.getWebWidthAndHeight(thumbnail?.width, thumbnail?.height)
            mobileDimension = ImageUtils.getMobileWidthAndHeight(thumbnail?.width, thumbnail?.height)
        } else {
            // Non-GIF images are measured from the local file, which therefore must exist and be a
            // decodable image.
            val imageMetadata = BitmapRegionDecoder.newInstance(imageFileLocalPath, false)
            webDimension = ImageUtils.getWebWidthAndHeight(imageMetadata.width, imageMetadata.height)
            mobileDimension = ImageUtils.getMobileWidthAndHeight(imageMetadata.width, imageMetadata.height)
            imageMetadata.recycle()
        }
        messageDetail.media.fileName = imageFileName
        messageDetail.media.localPath = imageFileLocalPath
        messageDetail.media.caption = imageCaption
        // The size arrives as a string. A value that is not a whole number makes toLong throw
        // NumberFormatException.
        messageDetail.media.fileSize = imageFileSize.toLong()
        messageDetail.media.fileUrl = imageFileUrl
        messageDetail.media.thumbImage = base64Thumbnail
        messageDetail.media.webWidth = webDimension.first
        messageDetail.media.webHeight = webDimension.second
        messageDetail.media.androidWidth = mobileDimension.first
        messageDetail.media.androidHeight = mobileDimension.second
        // Unlike the File overload, which keeps status 1 from the builder, this overload sets 2,
        // and it also sets skipMediaCheck below.
        messageDetail.media.mediaUploadStatus = 2
        messageDetail.message = imageCaption
        message.msgBody = messageDetail
        message.skipMediaCheck = true
        return message
    }

    /**
     * Composes a Document message object
     * @param toJid Recipient Jid
     * @param file File
     * @param fileName File Name
     * @return composed Document message object which can be sent to the recipient
     */
    fun composeDocumentsMessage(toJid: String, file: File, fileName: String, replyMessageId: String = ""): Message {
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "file", replyMessageId)
        messageDetail.media.localPath = file.absolutePath
        messageDetail.media.fileSize = file.length()
        // An empty fileName falls back to the file's own name on disk.
        messageDetail.media.fileName = if (fileName.isNotEmpty()) fileName else file.name
        message.msgBody = messageDetail
        return message
    }

    /**
     * Composes a Document Message object
     * @param toJid Recipient Jid
     * @param fileName file name
     * @param fileSize file size in bytes
     * @param fileUrl file url
     * @param localFilePath local file path
     * @return composed document message object which can be sent to the recipient
     */
    fun composeDocumentsMessage(toJid: String, fileName: String, fileSize: Long, fileUrl: String,
                                localFilePath: String, replyMessageId: String = ""): Message {
        // This overload takes the size as given, without reading the file, and then applies the
        // same status 2 and skipMediaCheck pair as the other URL overloads.
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "file", replyMessageId)
        messageDetail.media.fileName = fileName
        messageDetail.media.fileSize = fileSize
        messageDetail.media.fileUrl = fileUrl
        messageDetail.media.localPath = localFilePath
        messageDetail.media.mediaUploadStatus = 2
        message.msgBody = messageDetail
        message.skipMediaCheck = true
        return message
    }

    /**
     * Composes a Audio Message object
     * @param toJid Recipient Jid
     * @param audioFile Audio File
     * @param audioDuration Duration of the audio
     * @param isRecorded If an audio is a recorded one, then pass value as [true] or pass as [false]
     * @return composed Audio message object which can be sent to the recipient
     */
    fun composeAudioMessage(toJid: String, audioFile: File,
                            audioDuration: Long, isRecorded: Boolean, replyMessageId: String = ""): Message {
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "audio", replyMessageId)
        messageDetail.media.fileName = audioFile.name
        // The path is used as stored in the File, not made absolute, unlike the document and video
        // overloads.
        messageDetail.media.localPath = audioFile.path
        messageDetail.media.fileSize = audioFile.length()
        messageDetail.media.duration = audioDuration
        // Recorded audio is tagged "recording" and any other audio "file", matching the isRecorded
        // flag.
        messageDetail.media.audioType = if (isRecorded) "recording" else "file"
        message.msgBody = messageDetail
        return message
    }

    /**
     * Composes a Audio Message object
     * @param toJid Recipient Jid
     * @param audioFileSize audio file size in bytes
     * @param audioFileUrl audio file url
     * @param audioFileLocalPath local file path of the audio
     * @param audioDuration duration of the audio file
     * @param isRecorded if an audio is recorded from mic then pass it as true or pass as false
     */
    fun composeAudioMessage(toJid: String, audioFileSize: Long, audioFileUrl: String, audioFileLocalPath: String,
                            audioDuration: Long, isRecorded: Boolean, replyMessageId: String = ""): Message {
        // This overload sets no fileName. Size and duration come from the caller rather than from
        // the file.
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "audio", replyMessageId)
        messageDetail.media.localPath = audioFileLocalPath
        messageDetail.media.duration = audioDuration
        messageDetail.media.audioType = if (isRecorded) "recording" else "file"
        messageDetail.media.fileSize = audioFileSize
        messageDetail.media.fileUrl = audioFileUrl
        // Status 2 and skipMediaCheck mark this as the URL-based form, as in the other overloads
        // that take a URL.
        messageDetail.media.mediaUploadStatus = 2
        message.msgBody = messageDetail
        message.skipMediaCheck = true
        return message
    }

    /**
     * Composes a Video Message object
     * @param toJid Recipient Jid
     * @param videoFile Video File
     * @param videoCaption Video Caption
     * @return composed Video message object which can be sent to the recipient
     */
    fun composeVideoMessage(toJid: String, videoFile: File,
                            videoCaption: String = "", replyMessageId: String = ""): Message {
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "video", replyMessageId)
        // One frame of the video supplies both the display dimensions and the thumbnail image. It
        // may be null, so nullable sizes reach ImageUtils.
        val thumbnail = getVideoThumbNail(videoFile)
        val webDimension = ImageUtils.getWebWidthAndHeight(thumbnail?.width, thumbnail?.height)
        val mobileDimension = ImageUtils.getMobileWidthAndHeight(thumbnail?.width, thumbnail?.height)
        messageDetail.media.fileName = videoFile.name
        messageDetail.media.localPath = videoFile.absolutePath
        messageDetail.media.fileSize = videoFile.length()
        // The thumbnail string is produced from the frame at the mobile dimensions computed just
        // above.
        messageDetail.media.thumbImage = ImageUtils.getVideoThumbImage(thumbnail, mobileDimension)
        // The duration is read from the file itself rather than supplied by the caller.
        messageDetail.media.duration = MediaUtils.getMediaDuration(videoFile.absolutePath)
        messageDetail.media.caption = videoCaption
        messageDetail.media.webWidth = webDimension.first
        messageDetail.media.webHeight = webDimension.second
        messageDetail.media.androidWidth = mobileDimension.first
        messageDetail.media.androidHeight = mobileDimension.second
        messageDetail.message = videoCaption
        message.msgBody = messageDetail
        return message
    }

    /**
     * Returns thumbnail of the video
     */
    private fun getVideoThumbNail(file: File): Bitmap? {
        // A new retriever is made for each call and pointed at the file's absolute path.
        CustomMediaMetadataRetriever().use { mediaMetadataRetriever ->
            mediaMetadataRetriever.setDataSource(file.absolutePath)

            // The frame is requested at time 1000 in the retriever's own time unit. It can be null
            // when no frame is available.
            return mediaMetadataRetriever.getFrameAtTime(1000)
        }
    }

    /**
     * Returns the width and height of a video
     * @param path path to the video
     * @return video size
     */
    private fun getSizeForVideoThumbnail(path : String) : Size {
        // The width and height are read from the video's metadata tags rather than by decoding a
        // frame.
        CustomMediaMetadataRetriever().use { metaRetriever ->
            metaRetriever.setDataSource(path)
            val height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            // Both values are forced non-null and parsed as integers, so a missing or non-numeric tag
            // throws instead of returning a Size.
            return Size(width!!.toInt(), height!!.toInt())
        }
    }

    /**
     * Composes a Video Message object
     * @param toJid Recipient Jid
     * @param videoFileName Name of the video file.
     * @param videoFileUrl Url of the video file
     * @param videoFileSize video file size in bytes
     * @param videoDuration video duration
     * @param thumbImageBase64 base64 string for the video thumbnail
     * @param videoCaption caption for the video
     */
    fun composeVideoMessage(toJid: String, videoFileName: String, videoFileUrl: String, videoFileSize: Long,
                            videoDuration: Long, thumbImageBase64: String,  localFilePath : String, videoCaption: String = "", replyMessageId: String = ""): Message {
        val (message, messageDetail) = getMessageObjectWithDefaultParams(toJid, "video", replyMessageId)
        // The frame from the local file is used only to size the media. The stored thumbnail is
        // the caller's base64 string.
        val thumbnail: Bitmap? = ThumbnailUtils.createVideoThumbnail(localFilePath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
        val webDimension = ImageUtils.getWebWidthAndHeight(thumbnail?.width, thumbnail?.height)
        val mobileDimension = ImageUtils.getMobileWidthAndHeight(thumbnail?.width, thumbnail?.height)
        messageDetail.media.fileName = videoFileName
        messageDetail.media.fileUrl = videoFileUrl
        messageDetail.media.fileSize = videoFileSize
        messageDetail.media.localPath = localFilePath
        messageDetail.media.duration = videoDuration
        // The caller's thumbnail is stored as given, unlike the File overload, which builds one
        // from a frame.
        messageDetail.media.thumbImage = thumbImageBase64
        messageDetail.media.caption = videoCaption
        messageDetail.media.webWidth = webDimension.first
        messageDetail.media.webHeight = webDimension.second
        messageDetail.media.androidWidth = mobileDimension.first
        messageDetail.media.androidHeight = mobileDimension.second
        // As with images, the caption fills both the media caption and the message text.
        messageDetail.message = videoCaption
        messageDetail.media.mediaUploadStatus = 2
        message.msgBody = messageDetail
        message.skipMediaCheck = true
        return message
    }

    // Log tag
    private val TAG = MessageComposer::class.simpleName

}
