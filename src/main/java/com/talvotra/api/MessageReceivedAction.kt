/*
 * Delivers one received message to the message listener as a chat message model when invoked.
 */
package com.talvotra.api

import com.talvotra.model.Message

/**
 * MessageReceivedAction class is used to notify the users when new message is received.
 *
 */
internal class MessageReceivedAction(private val message: Message) : () -> Unit {

    override fun invoke() {
        // Conversion is skipped without a listener, since the safe call skips its argument.
        ChatEventsManager.messageEventListener?.onMessageReceived(FlyMessenger.convertMessageToChatMessageModel(message))
    }

}
