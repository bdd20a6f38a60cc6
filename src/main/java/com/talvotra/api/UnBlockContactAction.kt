/*
 * Notifies the profile listener through unblockedThisUser that jid is unblocked, and does nothing
 * without a listener.
 */
package com.talvotra.api

/**
 * Notifies that the given user was unblocked.
 * @property jid The jid value.
 *
 */
internal class UnBlockContactAction(private val jid: String) : () -> Unit {

    override fun invoke() {
        ChatEventsManager.profileEventsListener?.unblockedThisUser(jid)
    }

}
