/*
 * Turns a Message into one readable string for logging, with a fixed set of fields in a fixed
 * order.
 */
package com.talvotra.utils

import com.talvotra.model.Message

/**
 * <p>
 * Message Logging Utilities is used for logging the message private parts to logcat.
 * </p>
 */
object MessageLoggingUtils {
    /**
     * Used to prepare to Private parts of the message info so that it could be logged to logcat.
     *
     * @param message      - Actual message where the private data is present
     * @param logMessage   - Prefix message just before the private message data
     */
    fun prepareLog(message: Message?, logMessage: String): String {
        // logMessage is prepended with no separator, so "Sent" yields "SentGroupChatSender=...",
        // while a null message yields "Sent Message is NULL" with a space.
        val builder = StringBuilder()
        builder.append(logMessage)
        if (message == null)
            builder.append(" Message is NULL")
        else {
            // Fields are joined by ", " and the last one, ReplyTo, has no trailing separator; a
            // null field is appended as "null".
            builder.append("GroupChatSender=").append(message.getGroupChatSender()).append(", ")
            builder.append("ChatUser=").append(message.getChatUser()).append(", ")
            builder.append("Mid=").append(message.getMid()).append(", ")
            builder.append("MsgType=").append(message.getMsgType()).append(", ")
            builder.append("ChatType=").append(message.getChatType()).append(", ")
            builder.append("MsgTime=").append(message.getMsgTime()).append(", ")
            builder.append("Status=").append(message.getStatus()).append(", ")
            builder.append("ReplyTo=").append(message.getReplyTo())
        }
        return builder.toString()
    }
}
