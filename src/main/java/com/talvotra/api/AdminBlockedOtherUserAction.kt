/*
 * Forwards an admin block of another user or group to the profile listener, after mapping the chat
 * type.
 */
package com.talvotra.api

internal class AdminBlockedOtherUserAction(private val jid: String, private val type: String?, private val adminBlockedStatus: Boolean) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        ChatEventsManager.profileEventsListener?.onAdminBlockedOtherUser(
            jid,
            if (type == "group") "groupchat" else type!!,
            adminBlockedStatus
        )
    }
}
