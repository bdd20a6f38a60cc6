/*
 * Handles the server's reply to a group message recall. Nothing is reported to a
 * ChatActionListener. Success is only logged. Failure stores the recall in the offline action
 * table under the group recall tag, so the recall is kept to be sent later.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import com.contus.xmpp.StanzaResponseListener
import com.talvotra.FlyDatabaseManager

/**
 * class will be used for the listen and give response of the deleteRecallMessages - Group API
 */
internal class DeleteRecallMessagesGroupListener(private val messageId: String,
                                        private val toJid: String,
                                        private val chatType : String) : StanzaResponseListener {

    /**
     * Method which will be called on success of recall message group action.
     */
    override fun onSuccess(resultData: Any?) {
        LogMessage.d(TAG, "#group sendGroupRecallStatus success for messageId: $messageId")
    }

    /**
     * Stores the recall as an offline action so it can be sent later.
     */
    override fun onFailure(message: String) {
        // This tag differs from the single-chat recall tag, so the two kinds of pending recall
        // stay apart.
        FlyDatabaseManager.OFFLINE_ACTION.insertOfflineRecallMessages(
            messageId,
            toJid,
            chatType,
            "com.contus.grouprecall"
        )
        LogMessage.e(TAG, "#group sendGroupRecallStatus failure for messageId: $messageId")
    }
}
