/*
 * Invoking it passes the stored group jid to the group listener's onGroupProfileFetched. With no
 * listener registered, the call does nothing.
 */
package com.talvotra.api

import com.talvotra.api.chat.GroupEventsListener

/**
 * Notifies [GroupEventsListener.onGroupProfileFetched]
 * for the given group.
 *
 */
internal class GroupProfileFetchedAction(private val groupJid: String) : () -> Unit {

    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        ChatEventsManager.groupEventsListener?.onGroupProfileFetched(groupJid)
    }
}
