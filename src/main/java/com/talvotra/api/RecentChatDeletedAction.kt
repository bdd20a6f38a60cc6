/*
 * Reports a deleted recent chat with no ids.
 */
package com.talvotra.api

internal class RecentChatDeletedAction(private val jId: String) : () -> Unit {
    override fun invoke() {
        ChatEventsManager.messageEventListener?.onMessagesClearedOrDeleted(ArrayList(), jId)
    }
}
