/*
 * Revokes media access for messages deleted only for the current user. A DeleteApiUtils gets the
 * DELETE_FOR_ME type, the file ids taken from the selected messages, the target user, the chat
 * type and a logging listener. Then revokeAccess runs with the exposed API calls. Exceptions are
 * logged and swallowed, so callers get no result.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.talvotra.utils.DeleteApiUtils
import kotlinx.coroutines.CoroutineScope

/**
 * [MediaRevokeRequest.kt] - This class is responsible for revoking media access of the selected messages when they
 * are deleted for me.
 */

internal class MediaRevokeRequest(
    private val selectedMessagesWithMedia: List<String>,
    private val toUser: String?,
    private val chatType: String?
) {
    suspend fun execute(coroutineScope: CoroutineScope) {
        try {
            val deleteApiUtils = DeleteApiUtils()
            deleteApiUtils.apiDeleteType = DeleteApiUtils.DeleteType.DELETE_FOR_ME
            deleteApiUtils.fileIds = DeleteApiUtils.fileIdsForDeletion(selectedMessagesWithMedia)
            deleteApiUtils.setToUser(toUser)
            deleteApiUtils.setChatType(chatType)
            deleteApiUtils.revokeListener = object : DeleteApiUtils.OnRevoke {
                // Logs the same line whatever value isSuccessful holds.
                override fun isRevokeSuccessful(isSuccessful: Boolean) {
                    LogMessage.d("ChatManager", "revoke successful")
                }
            }
            ChatManager.sdkComponent.exposeApiCalls().also {
                deleteApiUtils.revokeAccess(it)
            }
        } catch (exception: Exception) {
            LogMessage.e("ChatManager", exception.message)
        }
    }


}
