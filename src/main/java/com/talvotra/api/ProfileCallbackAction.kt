/*
 * Carries one fetched profile and, on invoke, hands its jid plus details built by UserOperations
 * to the profile listener.
 */
package com.talvotra.api

import com.contus.xmpp.chat.models.Profile
import com.talvotra.service.UserOperations

/**
 * Notifies the profile listener with the fetched profile details.
 *
 * @property profile The profile value.
 */
internal class ProfileCallbackAction(private val profile: Profile) : () -> Unit {

    override fun invoke() {
        // The details are only built when a listener exists.
        ChatEventsManager.profileEventsListener?.let { profileEventsListener ->
            profileEventsListener.userProfileFetched(profile.jid, UserOperations.createUpdatedProfileDetails(profile))
        }
    }

}
