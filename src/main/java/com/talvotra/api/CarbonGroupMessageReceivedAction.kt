/*
 * Converts the stored Message to the chat message model at invoke time and delivers it to the
 * message listener's onMessageReceived.
 */
package com.talvotra.api

import com.talvotra.model.Message

internal class CarbonGroupMessageReceivedAction(private val message: Message) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }
    private fun notifyListener() {
        // The safe call skips evaluating its argument when the listener is null, so no conversion
        // happens without a listener.
        ChatEventsManager.messageEventListener?.onMessageReceived(FlyMessenger.convertMessageToChatMessageModel(message))
    }
}
