/*
 * Picks userBlockedMe or userUnBlockedMe on the profile listener from isBlocked and passes userJid
 * to it.
 */
package com.talvotra.api

/**
 * Notifies that the given user blocked or unblocked the current user.
 *
 *
 * @property isBlocked The is blocked value.
 * @property userJid The userJid value.
 */
internal class UserBlockedOrUnblockedAction(private val isBlocked: Boolean, private val userJid: String) : () -> Unit {

    override fun invoke() {
        // Without a listener, neither branch does anything.
        if (isBlocked) {
            ChatEventsManager.profileEventsListener?.userBlockedMe(userJid)
        } else {
            ChatEventsManager.profileEventsListener?.userUnBlockedMe(userJid)
        }
    }

}
