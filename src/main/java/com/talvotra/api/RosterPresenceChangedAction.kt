/*
 * Turns a Smack presence for jid into an online or offline callback, and skips presence about the
 * current user.
 */
package com.talvotra.api

import com.contus.flycommons.Prefs
import org.jivesoftware.smack.packet.Presence

/**
 * Notifies whether another user came online or went offline.
 *
 * @property jid The jid value.
 * @property presence The presence value.
 */
internal class RosterPresenceChangedAction(private val jid: String, private val presence: Presence) : () -> Unit {

    override fun invoke() {
        if (jid != Prefs.getUserJID()) {
            // Any presence that is not available, such as unavailable, counts as offline.
            if (presence.isAvailable) {
                ChatEventsManager.profileEventsListener?.userCameOnline(jid)
            } else {
                ChatEventsManager.profileEventsListener?.userWentOffline(jid)
            }
        }
    }

}
