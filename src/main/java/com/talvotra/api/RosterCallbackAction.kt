/*
 * Tells the profile listener that user profiles have been fetched, and carries no data.
 */
package com.talvotra.api

internal object RosterCallbackAction : () -> Unit {

    override fun invoke() {
        ChatEventsManager.profileEventsListener?.usersProfilesFetched()
    }
}
