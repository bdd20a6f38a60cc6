/*
 * Revokes media access for the given users by setting up a DeleteApiUtils for multi-conversation
 * deletion and sending it through the SDK component's API calls.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.talvotra.utils.DeleteApiUtils

/**
 * This method revokes the media access for the users given in the contacts list
 * @param usersMap contains the usersMap to send the revoke access to
 */
suspend fun revokeMediaAccessForRecentChats(usersMap: HashMap<String, String>) {
    try {
        DeleteApiUtils().apply {
            apiDeleteType = DeleteApiUtils.DeleteType.DELETE_MULTIPLE_CONVERSATION
            setToUsers(usersMap)
            isStarred = false
            revokeListener = object : DeleteApiUtils.OnRevoke {
                override fun isRevokeSuccessful(isSuccessful: Boolean) {
                    // Nothing to do once the access is revoked
                }
            }
        }.revokeAccess(ChatManager.sdkComponent.exposeApiCalls())
    } catch (exception: Exception) {
        // Exceptions are only logged, so the suspend function returns normally and callers cannot
        // tell whether the revocation failed.
        LogMessage.e("ChatManager", exception.message)
    }

}
