/*
 * A singleton callback that reports all messages cleared to the message listener, passing an empty
 * id list and the emptyStringFE() value.
 */
package com.talvotra.api

import com.contus.flycommons.emptyStringFE
import com.talvotra.api.chat.MessageEventsListener

/**
 * Notify the [MessageEventsListener.onMessagesClearedOrDeleted]
 * when all messages are cleared.
 */
internal object AllMessagesClearedAction : () -> Unit {
    override fun invoke() {
        notifyListener()
    }
    private fun notifyListener() {
        // A new ArrayList is built on each invocation, so no list instance is shared between
        // notifications.
        ChatEventsManager.messageEventListener?.onMessagesClearedOrDeleted(ArrayList(), emptyStringFE())
    }
}
