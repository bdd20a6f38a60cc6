package com.talvotra.api.models

import com.talvotra.api.MessageStatus
import com.talvotra.api.contacts.ProfileDetails

/**
 * Contains the information about a message's status and the time of that status.
 */
data class MessageStatusDetail(
    var messageId: String,
    var userJid: String,
    /**
     * This variable holds the current status of the message.
     */
    var status: MessageStatus,
    /*
     * This is the time of the message status in string format.
     */
    var time: String,
    var memberProfileDetails: ProfileDetails
)
