/*
 * Provides top-level helpers and extension properties that classify Roster, Message, MessageDetail
 * and MediaDetail objects by comparing their string type fields with fixed literals. Roster checks
 * read rosterType and isActiveType, while message checks read msgType and chatType. Several checks
 * build on others: isMediaMessage feeds both isMediaUploaded and isMediaDownloaded. Admin checks
 * compare against the JID stored in Prefs. A few helpers reach outside the object for participant
 * names, file existence or localized strings. None of them modify the objects they inspect.
 */
package com.talvotra.api

import android.content.Context
import com.contus.flycommons.Prefs
import com.talvotra.R
import com.talvotra.model.MediaDetail
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail
import com.talvotra.model.Roster
import com.talvotra.utils.GroupUtils
import com.talvotra.utils.MediaChecker

///Common methods to use across entire SDK and outside
/**
 * Method to check the [jid] is an admin user of the app.
 * @param jid JID of the contact
 * @return true if its admin, else false.
 */
fun isAdminUser(jid: String): Boolean {
    // Both sides are trimmed, so " u1@host " matches a stored "u1@host". The comparison stays
    // case-sensitive.
    return jid.trim() == Prefs.getAdminUserJID().trim()
}

//Roster object extensions.

/**
 * Method to check whether the current chat is single chat.
 * @return true, if single chat else, false.
 */
val Roster.isSingleChat: Boolean
    get() = rosterType == "chat"

/**
 * The function to check whether the current chat is a group chat.
 * @return Boolean - true, if group chat else false.
 */
val Roster.isGroupChat: Boolean
    get() = rosterType == "groupchat"

/**
 * The function to check the given group is a broadcast chat.
 * @return true, if broadcast, else false.
 */
val Roster.isBroadcast: Boolean
    get() = rosterType == "broadcast"

/**
 * The function to get the user which are NOT in any roster.
 * @return true, if its unknown contact, else false.
 */
val Roster.isUnknownContact: Boolean
    get() = isActiveType != null && isActiveType == "unknown_contact"

/**
 * All user local contact
 * @return true - local contact, else false.
 */
val Roster.isLocalContact: Boolean
    get() = isActiveType != null && isActiveType == "local_contact"

/*
* All user LIVE contact */
val Roster.isLiveContact: Boolean
    get() = isActiveType != null && isActiveType == "live_contact"

/**
 * Whether the contact is a saved contact, i.e. a LIVE contact.
 * @return true, if saved, else false.
 */
val Roster.isItSavedContact: Boolean
    get() = isLiveContact

/**
 * Check whether the contact user or admin is blocked by the session user.
 * @return Boolean value representing whether block or not.
 */
fun Roster.isBlocked() = isBlock

/**
 * To check whether the roster blocked the current logged_in user.
 * @return boolean - blocked_me, or the user status.
 */
fun Roster.isBlockedMe() = blockedMe

/**
 * To check the roster type is admin blocked.
 * @return boolean - true, if blocked by the admin else false.
 */
fun Roster.isAdminBlocked() = isAdminBlocked

/**
 * To get the roster user profile image url
 * @return imageURL , else empty string.
 */
fun Roster.getImage(): String =
    if (isUnknownContact || isBlockedMe()) "" else this.vcard?.image ?: ""

/**
 * The method returns whether the contact is admin or not.
 * @return Boolean - true or false
 */
fun Roster.isAdmin() = jid == Prefs.getAdminUserJID()

/**
 * The method to get the user color code in group chat.
 * @param username - username.
 * @param defaultColor - the color code used when the username is "You".
 * @return colorCode.
 */
fun Roster.getColorCode(username: String, defaultColor: Int): Int {
    // Only the exact string "You", which senderName yields for the session user, selects
    // defaultColor. Any other name returns the roster's colourCode.
    return if (username != "You") {
        colourCode!!
    } else defaultColor
}


/**
 * Message object only extensions.
 * The function to get the message details.
 * @return Object
 */

fun Message.getMessageDetail() = msgBody

/**
 * The function to check message is broadcast.
 * @return Boolean - true ,if its broadcast chat message else false.
 */
fun Message.isBroadcast() = chatType.equals("broadcast")

/**
 * The function to check whether its text message.
 * @return Boolean - true, if its text message else false.
 */
val Message.isTextMessage: Boolean
    get() = msgType == "text"

/**
 *The function to verify auto_text message type */
val Message.isAutoMessage: Boolean
    get() = msgType == "auto_text"

/**
 * Each of the following type checks matches msgType exactly, so a value such as "Image" or "image
 * " yields false.
 */
val Message.isLocationMessage: Boolean
    get() = msgType == "location"

val Message.isAudioMessage: Boolean
    get() = msgType == "audio"

val Message.isImageMessage: Boolean
    get() = msgType == "image"

val Message.isVideoMessage: Boolean
    get() = msgType == "video"

/**
 * File messages count as media, so isMediaUploaded and isMediaDownloaded apply to them alongside
 * audio, video and image.
 */
val Message.isFileMessage: Boolean
    get() = msgType == "file"

val Message.isContactMessage: Boolean
    get() = msgType == "contact"

/**
 * Notification, location and contact messages fall outside isMediaMessage, so the upload and
 * download checks below return false for them.
 */
val Message.isNotificationMessage: Boolean
    get() = msgType == "notification"

/**
 * The function to get status of the message favourite or starred.
 * @return Boolean - true or false
 */
val Message.isStarred: Boolean
    get() = this.favourite

/**
 * The function to check whether the message type is media.
 * @return if audio,or video,or image, or file return true, else false.
 */
val Message.isMediaMessage: Boolean
    get() = isAudioMessage || isVideoMessage || isImageMessage || isFileMessage

/**
 * The function to check whether the message is recalled or not
 * @return Boolean - true or false
 */
val Message.isRecalled: Boolean get() = recall

/**
 * Auto text message. recalled or auto deletion
 * @return Boolean - true or false
 */
val Message.isAutoTextMessage : Boolean get() = recall || isDeleted

/**
 * @return true, if both media is uploaded and its a media message only else false.
 */
val Message.isMediaUploaded: Boolean
    get() {
        // Reads the body through getMessageDetail, which returns msgBody, and then looks at its
        // media upload status.
        val msgDetail = getMessageDetail()
        // Without media details the upload is treated as done
        val uploadStatus = msgDetail.media?.mediaUploadStatus ?: 2
        // Both conditions must hold. A text message returns false whatever its status, and a file
        // message with upload status 1 also returns false because only 2 counts.
        return isMediaMessage && uploadStatus == 2
    }

/**
 * Method to get the sender jid.
 * @return group chat sender, if not null or empty else chat user jid.
 */
val Message.senderJid: String
    get() = if (groupChatSender.isNullOrEmpty()) chatUser else groupChatSender

/**
 * Method to retrieve the message senders name.
 * @return "You", if sent by the session user else the group or participant name.
 */
val Message.senderName: String
    get() = if (isSender) "You" else GroupUtils().getGroupOrParticipantName(senderJid)

/**
 * The function to get the status of the media download  */
val Message.isMediaDownloaded: Boolean
    get() {
        // This mirrors the upload check but accepts only status 4 from mediaDownloadStatus.
        val msgDetail = getMessageDetail()
        // Without media details the download is treated as done
        val downloadStatus = msgDetail.media?.mediaDownloadStatus ?: 4
        // For example, an image message whose mediaDownloadStatus is 3 returns false. A text
        // message without media also returns false, since isMediaMessage fails.
        return isMediaMessage && downloadStatus == 4
    }

/**
 * Checks the media file exists in local storage based on the path and returns true if exists
 * @return true, if file exists else false.
 */
val Message.isMediaFileExistsInStorage: Boolean
    get() {
        // Delegates the storage lookup to MediaChecker, passing the whole message rather than a
        // path.
        return MediaChecker.checkIfMediaFileExists(this)
    }

/**
 * @return true, if its a group chat message else false.
 */
val Message.isGroupMessage: Boolean
    get() = chatType == "groupchat"

/**
 * @return true, if its a single chat message else false.
 */
val Message.isSingleChatMessage: Boolean
    get() = chatType == "chat"

/**
 * Method to retrieve the caption from message detail.
 * @param context
 * @return String caption.
 */
fun MessageDetail.caption(context: Context): String {
    // An empty caption falls back to a localized title, and a non-empty caption is returned as it
    // is.
    return if (media.caption.isEmpty()) {
        // Only messageType "image" gets the image title; any other type gets the video title.
        if (messageType == "image")
            // The titles come from the SDK's string resources, so they follow the locale of the
            // given context.
            context.getString(R.string.fly_message_title_image)
        else context.getString(R.string.fly_message_title_video)
    } else {
        // A caption made only of spaces is not empty, so it is returned unchanged.
        media.caption
    }
}


/**
 * Media detail object extension.
 */
/**
 * Method to check the audio is recorded in the app if false, then its recorded in some other audio
 * app like Google Audio recorder
 * @return true, if its recorded, else false.
 */
val MediaDetail.isAudioRecorded: Boolean
    get() = audioType != null && audioType == "recording"
