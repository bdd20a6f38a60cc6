/*
 * Reports the result of deleting recent chats to the caller and, on failure, stores a
 * clear-conversation offline action.
 */
package com.talvotra.api

import com.contus.xmpp.StanzaResponseListener
import com.talvotra.FlyDatabaseManager

/**
 * class will be used for the listen and give response of the DeleteRecentChat API
 */
internal class DeleteRecentChatsListener(
    private val chatActionListener: ChatActionListener,
    private val toJid: List<String>,
    private val chatType: String,
    private val skipFavouriteString: String,
    private val deleteTypeString: String
) : StanzaResponseListener {
    /**
     * Method which will be called on success of delete chat
     */
    override fun onSuccess(resultData: Any?) {
        chatActionListener.onResponse(true, "deleteRecentChat success jid: ${toJid.firstOrNull()}")
    }

    /**
     * @param message will have the failure message from the server[XMPP]
     * Method which will be called on failure of the delete chat
     */
    override fun onFailure(message: String) {
        chatActionListener.onResponse(false, "deleteRecentChat failure for jid: ${toJid.firstOrNull()}")
        // Only the first jid is stored. toJid[0] throws on an empty list, while the messages above
        // use firstOrNull and would print null.
        FlyDatabaseManager.OFFLINE_ACTION.insertOfflineClearConversation(
            toJid[0],
            chatType,
            skipFavouriteString,
            deleteTypeString,
            "com.contus.clear.messages"
        )
    }
}
