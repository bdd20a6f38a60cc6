/*
 * Forwards the jid of a user whose profile was deleted to the profile listener, if set.
 */
package com.talvotra.api

/**
 * Notifies that a user deleted their profile.
 *
 * @property jid The jid value.
 */
internal class ProfileDeletedUserAction(private val jid: String) : () -> Unit {

    override fun invoke() {
        ChatEventsManager.profileEventsListener?.userDeletedHisProfile(jid)

    }

}
