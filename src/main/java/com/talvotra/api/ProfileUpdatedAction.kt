/*
 * Compares userName with currentUserJid to tell another user's profile change from the current
 * user's own, and notifies the profile listener accordingly.
 */
package com.talvotra.api

import com.contus.flycommons.models.Contact
import com.talvotra.service.UserOperations

internal class ProfileUpdatedAction(private val userName: String, private val currentUserJid: String, private val contact: Contact) : ()  -> Unit{

    override fun invoke() {
        if (userName != currentUserJid) {
            ChatEventsManager.profileEventsListener?.userUpdatedHisProfile(contact.jid)

            // Details are built from contact after the update notice, and only when a listener is
            // set.
            ChatEventsManager.profileEventsListener?.let { profileEventsListener ->
                profileEventsListener.userProfileFetched(contact.jid, UserOperations.createUpdatedProfileDetails(contact))
            }
        } else {
            ChatEventsManager.profileEventsListener?.myProfileUpdated(true)
        }

    }
}
