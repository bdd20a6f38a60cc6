/*
 * Converts the held Message into a chat message model and passes it to onMessageReceived, only
 * when a message listener is registered.
 */
package com.talvotra.api

import com.talvotra.model.Message

internal class CarbonMessageReceivedAction(private val message: Message) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }
    private fun notifyListener() {
        ChatEventsManager.messageEventListener?.onMessageReceived(FlyMessenger.convertMessageToChatMessageModel(message))
    }
}
