/*
 * Holds one message id and, when invoked, reports that message's status change to the message
 * listener, if one is set.
 */
package com.talvotra.api

internal class MessageStatusUpdatedAction(private val messageId: String) : () -> Unit {

    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        ChatEventsManager.messageEventListener?.onMessageStatusUpdated(messageId)
    }

}
