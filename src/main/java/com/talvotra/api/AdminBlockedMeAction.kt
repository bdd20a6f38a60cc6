/*
 * When invoked, forwards the stored jid and admin-block flag to the profile listener. It does
 * nothing if no listener is registered.
 */
package com.talvotra.api

internal class AdminBlockedMeAction(private val jid: String, private val adminBlockedStatus: Boolean) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        ChatEventsManager.profileEventsListener?.onAdminBlockedUser(jid, adminBlockedStatus)
    }
}
