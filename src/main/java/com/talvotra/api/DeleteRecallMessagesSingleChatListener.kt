/*
 * Handles the server's reply to a one-to-one message recall. No ChatActionListener is involved.
 * Success is only logged. Failure saves the message id, recipient and chat type as an offline
 * action under the single-chat recall tag, so the recall can be sent later.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import com.contus.xmpp.StanzaResponseListener
import com.talvotra.FlyDatabaseManager

/**
 * class will be used for the listen and give response of the deleteRecallMessages -  SingleChat API
 */
internal class DeleteRecallMessagesSingleChatListener(private val messageId: String,
                                                      private val toJid: String,
                                                      private val chatType : String) : StanzaResponseListener {

    /**
     * Method which will be called on success of recall message chat action.
     */
    override fun onSuccess(resultData: Any?) {
        LogMessage.d(TAG, "#chat sendRecallStatusForSingleChat success for messageId: $messageId")
    }

    /**
     * Stores the recall as an offline action so it can be sent later.
     */
    override fun onFailure(message: String) {
        // This tag differs from the group recall tag, so stored single-chat recalls stay apart
        // from group ones.
        FlyDatabaseManager.OFFLINE_ACTION.insertOfflineRecallMessages(
            messageId,
            toJid,
            chatType,
            "com.contus.sendrecall"
        )
        LogMessage.e(TAG, "#chat sendRecallStatusForSingleChat failure for messageId: $messageId")
    }
}
