package com.talvotra.api.models

/**
 * ChatMessageStatusDetail class that holds the message details with
 * message id
 * sent time
 * delivered time
 * seen time
 * @param messageId Message id assigned to the message
 * @param sentTime Sent time of the message
 * @param deliveredTime Delivered time of the message
 * @param seenTime Seen time of the message
 */
data class ChatMessageStatusDetail(
        var messageId:String,
        var sentTime: String,
        var deliveredTime: String,
        var seenTime: String
)
