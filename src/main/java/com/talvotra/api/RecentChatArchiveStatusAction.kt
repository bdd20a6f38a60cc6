/*
 * Stores the target user and the archive flag; invoking it passes both to the message listener's
 * archive update, or does nothing without a listener.
 */
package com.talvotra.api

internal class RecentChatArchiveStatusAction(private val toUser: String?, private val isArchiveChat: Boolean) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        ChatEventsManager.messageEventListener?.updateArchiveUnArchiveChats(toUser, isArchiveChat)
    }
}
