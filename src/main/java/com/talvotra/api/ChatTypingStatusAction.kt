/*
 * Forwards a typing-state change from one user to the typing listener when invoked.
 */
package com.talvotra.api

import com.contus.flycommons.TypingStatus

internal class ChatTypingStatusAction(private val fromUserJid: String, private val status: TypingStatus) : () -> Unit {

    override fun invoke() {
        notifyListener()
    }
    private fun notifyListener() {
        // The middle argument is always an empty string, and the status is sent as its toString()
        // text.
        ChatEventsManager.typingEventListener?.setTypingStatus(fromUserJid, "", status.toString())
    }
}
