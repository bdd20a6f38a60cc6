/*
 * Starts the clear-all-conversation chain by setting up a DeleteApiUtils to delete every
 * conversation and attaching the revoke listener that carries out the remaining steps.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.talvotra.utils.DeleteApiUtils

/**
 * Requests access for deleting all conversations and reports a failure to [chatActionListener]
 */
internal suspend fun clearAllConversationTask(chatActionListener: ChatActionListener) {
    try {
        val deleteApiUtils = DeleteApiUtils()
        deleteApiUtils.setDeleteType(DeleteApiUtils.DeleteType.DELETE_ALL_CONVERSATION)
        deleteApiUtils.revokeListener = ClearAllConversationRevokeListener(chatActionListener)
        deleteApiUtils.revokeAccess(ChatManager.sdkComponent.exposeApiCalls())
    } catch (e: Exception) {
        LogMessage.e("ChatManager", e.message)
        chatActionListener.onResponse(false, "clearAllConversation API failure")
    }
}
