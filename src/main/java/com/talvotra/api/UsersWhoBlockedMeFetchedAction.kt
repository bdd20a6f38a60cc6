/*
 * Delivers a fetched list of jids to the profile listener's usersWhoBlockedMeListFetched callback
 * when invoked, if a listener exists.
 */
package com.talvotra.api

internal class UsersWhoBlockedMeFetchedAction(private val blockedContacts: List<String>) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        ChatEventsManager.profileEventsListener?.usersWhoBlockedMeListFetched(blockedContacts)
    }
}
