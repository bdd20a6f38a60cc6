/*
 * Reports a cleared chat: an empty id list plus userJid goes to the message listener, then userJid
 * goes to the group profile listener.
 */
package com.talvotra.api

internal class MessagesClearedAction(private val userJid: String) : () -> Unit {

    override fun invoke() {
        ChatEventsManager.messageEventListener?.onMessagesClearedOrDeleted(ArrayList(), userJid)
        ChatEventsManager.groupEventsListener?.onGroupProfileUpdated(userJid)
    }


}
