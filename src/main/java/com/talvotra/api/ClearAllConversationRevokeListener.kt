/*
 * Acts on the result of the revoke call started by clearAllConversationTask. Only on success does
 * it delete local messages and unread counts and then ask the XMPP server to clear all messages,
 * leaving the final callback to ClearAllConversationRevokeResultListener.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.contus.xmpp.FlyXMPP
import com.talvotra.FlyDatabaseManager
import com.talvotra.utils.DeleteApiUtils

/**
 * class listener for revoking clearAllConversation API
 */
internal class ClearAllConversationRevokeListener(private val chatActionListener: ChatActionListener) :
    DeleteApiUtils.OnRevoke {
    /**
     * Method will be called when the revoking clearAllConversation API is success or failure
     */
    override fun isRevokeSuccessful(isSuccessful: Boolean) {
        LogMessage.d("ChatManager", "#chat#group clearAllConversation isSuccess: $isSuccessful")
        if (isSuccessful) {
            // Local data is removed before the server answers, so a later server failure leaves it
            // deleted.
            FlyDatabaseManager.getDatabaseManager().deleteAllMessages()
            FlyDatabaseManager.RECENT_CHAT.clearUnreadChatCount()
            FlyXMPP.getXMPPController().sendClearAllMessages("chat", ClearAllConversationRevokeResultListener(chatActionListener))
        } else {
            chatActionListener.onResponse(false, "clearAllConversation API failure")
        }
    }
}
