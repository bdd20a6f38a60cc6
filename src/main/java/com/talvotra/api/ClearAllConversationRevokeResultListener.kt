/*
 * Turns the server's reply to the clear-all-messages request into a callback on the wrapped
 * ChatActionListener, with a fixed text for each outcome. It is the last step of the clear-all
 * chain: ClearAllConversationRevokeListener creates it and passes it to sendClearAllMessages after
 * the local messages are already deleted.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.contus.xmpp.StanzaResponseListener

/**
 * class which receives the clear all messages response packet from the server
 */
internal class ClearAllConversationRevokeResultListener(private val chatActionListener: ChatActionListener) :
    StanzaResponseListener {

    /**
     * This will be called when the clear all messages response packet receives success from the server.
     *
     * @param resultData It is used to handle the success data from the server.
     */
    override fun onSuccess(resultData: Any?) {
        LogMessage.d("ChatManager", "#chat#group clearAllConversation IQ success response received")
        chatActionListener.onResponse(true, "clearAllConversation success")
    }

    /**
     * This will be called when the clear all messages response packet receives failure from the server.
     *
     * @param message error message which has the failure reason from the server.
     */
    override fun onFailure(message: String) {
        // The server's reason in message is not passed on; the caller only gets the fixed failure
        // text.
        chatActionListener.onResponse(false, "clearAllConversation failure")
        LogMessage.e("ChatManager", "#chat#group clearAllConversation IQ failure response received")
    }
}
