/*
 * Captures a user jid and an admin-block flag, then passes both to the profile listener's
 * admin-blocked callback when invoked.
 */
package com.talvotra.api

internal class AdminUnblockedMeAction(private val jid: String, private val adminBlockedStatus: Boolean) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        ChatEventsManager.profileEventsListener?.onAdminBlockedUser(jid, adminBlockedStatus)
    }
}
