/*
 * Reports deleted message ids to the message listener, with emptyStringFE() in place of a jid.
 */
package com.talvotra.api

import com.contus.flycommons.FlyExtensions

internal class MessagesDeletedAction(private val messageIdList: ArrayList<String>) : () -> Unit {

    override fun invoke() {
        ChatEventsManager.messageEventListener?.onMessagesClearedOrDeleted(messageIdList, FlyExtensions.emptyStringFE())
    }

}
