/*
 * When invoked, passes toUser and the isArchiveChat flag to the message listener's
 * updateArchiveUnArchiveChats; it is skipped when no listener is registered.
 */
package com.talvotra.api

internal class RosterChatArchiveStatusAction(private val toUser: String?, private val isArchiveChat: Boolean) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        ChatEventsManager.messageEventListener?.updateArchiveUnArchiveChats(toUser, isArchiveChat)
    }
}
