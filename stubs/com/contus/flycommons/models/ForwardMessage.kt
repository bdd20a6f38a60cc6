// Replacement of the maker's common library: a message queued for forwarding (media gets a new file URL).
package com.contus.flycommons.models

class ForwardMessage(
    val updatedMessageId: String, val messageId: String, val fileId: String,
    timestamp: String, val toUser: String, val chatType: String
) {
    val messageTime: String = timestamp
    var updatedFileUrl: String? = null

    constructor(other: ForwardMessage, fileUrl: String) :
        this(other.updatedMessageId, other.messageId, other.fileId, other.messageTime, other.toUser, other.chatType) {
        updatedFileUrl = fileUrl
    }
}
