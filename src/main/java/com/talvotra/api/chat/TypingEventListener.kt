package com.talvotra.api.chat

/**
 * Interface to notify the typing status of recipient
 * to the activities handled in the FlyChat App.
 */
interface TypingEventListener {

    /**
     * This method is used how user_screen shows the recipient in chat which having
     * the type of action he is performing.
     *
     * @param singleOrGroupJid the jid of a chat in which
     * typing event should be shown.
     * @param userId           indicates the jid of the recipient who is typing.
     * @param composing        the composing content of the recipient.
     */
    fun setTypingStatus(
        singleOrGroupJid: String, userId: String,
        composing: String
    )
}
