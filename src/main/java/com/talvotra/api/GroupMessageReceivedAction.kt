/*
 * Invoking this action gives one stored group message, as a chat message model, to the message
 * event listener.
 */
package com.talvotra.api

import com.talvotra.model.Message

/**
 * Dispatches incoming group messages to registered listeners.
 */
internal class GroupMessageReceivedAction(private val message: Message) : () -> Unit {
    override fun invoke() {
        // If no listener is registered, invoking does nothing.
        ChatEventsManager.messageEventListener?.let {
            it.onMessageReceived(FlyMessenger.convertMessageToChatMessageModel(message))
        }
    }
}
