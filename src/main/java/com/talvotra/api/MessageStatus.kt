package com.talvotra.api

/**
 * A sealed class that represents various message status values in SDK.
 *
 * @property status Represents the internal string code for each message status state.
 */
sealed class MessageStatus(val status: String) {

    /**
     * Represents the status when a message has been sent.
     */
    object SENT : MessageStatus("N")

    /**
     * Represents the status when a message has been acknowledged.
     */
    object ACKNOWLEDGED : MessageStatus("A")

    /**
     * Represents the status when a message has been delivered to the recipient.
     */
    object DELIVERED : MessageStatus("D")

    /**
     * Represents the status when a message has been seen/read by the recipient.
     */
    object SEEN : MessageStatus("S")

    /**
     * Represents the status when a message has been received.
     */
    object RECEIVED : MessageStatus("R")
}
