/*
 * Passes the server's reply to a delete-for-me request on to the caller as a boolean with a fixed
 * text.
 */
package com.talvotra.api

import com.contus.xmpp.StanzaResponseListener

/**
 * class will be used for the listen and give response of the deleteMessagesForMe API
 */
internal class DeleteMessagesForMeListener(private val listener: ChatActionListener) : StanzaResponseListener {
    /**
     * Method which will be called on success of delete message for me
     */
    override fun onSuccess(resultData: Any?) {
        listener.onResponse(true, "deleteMessagesForMe success")
    }

    /**
     * @param message will have the failure message from the server
     * Method which will be called on failure of the delete message for me
     */
    override fun onFailure(message: String) {
        // Unlike the clear-chat listeners, nothing is stored as an offline action here, and the
        // server's reason is not passed on.
        listener.onResponse(false, "deleteMessagesForMe failure")
    }
}
