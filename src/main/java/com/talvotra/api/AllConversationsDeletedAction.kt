/*
 * A singleton callback that reports all conversations deleted to the message listener, with a
 * fresh empty list and the emptyStringFE() value.
 */
package com.talvotra.api

import com.contus.flycommons.emptyStringFE
import com.talvotra.api.chat.MessageEventsListener

/**
 * Notify the [MessageEventsListener.onMessagesClearedOrDeleted]
 * when all conversations are deleted.
 */
internal object AllConversationsDeletedAction : () -> Unit {
    override fun invoke() {
        notifyListener()
    }
    private fun notifyListener() {
        ChatEventsManager.messageEventListener?.onMessagesClearedOrDeleted(ArrayList(), emptyStringFE())
    }
}
