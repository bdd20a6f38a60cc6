/*
 * When invoked, reports the stored jid to the profile listener's blockedThisUser callback.
 */
package com.talvotra.api

internal class BlockContactAction(private val jid: String) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }
    private fun notifyListener() {

        ChatEventsManager.profileEventsListener?.blockedThisUser(jid)
    }
}
