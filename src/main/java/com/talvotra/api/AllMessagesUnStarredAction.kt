/*
 * A singleton callback that, when invoked, tells the message listener that all messages were
 * unstarred. Nothing happens if no listener is set.
 */
package com.talvotra.api

import com.talvotra.api.chat.MessageEventsListener

/**
 * Notify the [MessageEventsListener.onUpdateUnStarAllMessages]
 * when all messages are unstarred.
 */
internal object AllMessagesUnStarredAction : () -> Unit {
    override fun invoke() {
        notifyListener()
    }
    private fun notifyListener() {
        ChatEventsManager.messageEventListener?.onUpdateUnStarAllMessages()
    }
}
