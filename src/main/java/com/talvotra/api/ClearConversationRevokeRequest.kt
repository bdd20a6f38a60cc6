/*
 * Revokes media access when a conversation is cleared. Inside apply, a DeleteApiUtils gets the
 * CLEAR_CONVERSATION type, the starred flag, the user map and a logging listener, and is then
 * started with the exposed API calls. Any exception is logged and swallowed, so callers never see
 * a failure.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.contus.flycommons.getTAG
import com.talvotra.utils.DeleteApiUtils
import kotlinx.coroutines.CoroutineScope

/**
 * [ClearConversationRevokeRequest.kt] - This class is responsible for revoke media access while clearing chat conversation.
 */
internal class ClearConversationRevokeRequest(
    private val clearExceptStarredMessages: Boolean,
    private val userMap: HashMap<String, String>
) {

    suspend fun execute(coroutineScope: CoroutineScope) {
        try {
            DeleteApiUtils().apply {
                apiDeleteType = DeleteApiUtils.DeleteType.CLEAR_CONVERSATION
                isStarred = clearExceptStarredMessages
                setToUsers(userMap)
                revokeListener = object : DeleteApiUtils.OnRevoke {
                    override fun isRevokeSuccessful(isSuccessful: Boolean) {
                        LogMessage.d(
                            this.getTAG(),
                            "#chat#group clearChat->revokeMediaAccess"

                        )
                    }
                }
                ChatManager.sdkComponent.exposeApiCalls().also {
                    // Inside apply this call goes to the DeleteApiUtils, so the revoke starts only
                    // after every field above is set.
                    revokeAccess(it)
                }
            }
        } catch (exception: Exception) {
            LogMessage.e("ChatManager", exception.message)
        }
    }


}
