/*
 * Wraps one group typing update as a no-argument callable that forwards it to the typing listener
 * when invoked.
 */
package com.talvotra.api

import com.contus.flycommons.TypingStatus

/**
 * Notifies the typing listener of a group member's typing status.
 *
 * @property groupJid The groupJID value.
 * @property groupUserJid The groupUserJID value.
 * @property status  The typing status value.
 */
internal class GroupTypingStatusAction(
        private val groupJid: String,
        private val groupUserJid: String,
        private val status: TypingStatus
) : () -> Unit {

    override fun invoke() {
        // The listener receives the status as its string form, and nothing happens when no
        // listener is set.
        ChatEventsManager.typingEventListener?.setTypingStatus(groupJid, groupUserJid, status.toString())
    }

}
