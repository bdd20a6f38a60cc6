/*
 * Reports the result of a clear-chat request to the caller and, on failure, stores the same clear
 * as an offline action. The constructor values are used only on failure, to save the request with
 * its recipient, chat type, favourite and delete options.
 */
package com.talvotra.api

import com.contus.xmpp.StanzaResponseListener
import com.talvotra.FlyDatabaseManager

/**
 * class will be used for the listen and give response of the ClearChat API
 */
internal class ClearChatListener(
    private val listener: ChatActionListener,
    private val toJid: String,
    private val chatType: String,
    private val skipFavouriteString: String,
    private val deleteTypeString: String
) : StanzaResponseListener {
    /**
     * Method which will be called on success of clear Chat
     */
    override fun onSuccess(resultData: Any?) {
        listener.onResponse(true, "clear chat success")
    }

    /**
     * @param message will have the failure message from the server[XMPP]
     * Method which will be called on failure of the clear chat
     */
    override fun onFailure(message: String) {
        listener.onResponse(false, "clear chat failure")
        // The action tag marks the stored entry as a clear-messages action.
        FlyDatabaseManager.OFFLINE_ACTION.insertOfflineClearConversation(
            toJid,
            chatType,
            skipFavouriteString,
            deleteTypeString,
            "com.contus.clear.messages"
        )
    }
}
