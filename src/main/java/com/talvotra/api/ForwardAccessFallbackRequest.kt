/*
 * Sets up and starts a media access grant for forwarded messages through ForwardApiUtils. It
 * passes in the media messages, every forwarded message and the OnAccessGranted callback, then
 * calls grantAccess with the exposed API calls. If anything throws, the error is logged and the
 * caller is still told on the main dispatcher.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.contus.flycommons.getTAG
import com.contus.flycommons.models.ForwardMessage
import com.talvotra.utils.ForwardApiUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [ForwardAccessFallbackRequest.kt] - This class is responsible for grant media access to forwarding messages.
 */
internal class ForwardAccessFallbackRequest(
    private val forwardMessagesWithMedia: List<ForwardMessage>,
    private val forwardMessages: List<ForwardMessage>,
    private val onAccessGranted: ForwardApiUtils.OnAccessGranted
) {
    suspend fun execute(coroutineScope: CoroutineScope) {
        try {
            val forwardApiUtils = ForwardApiUtils()
            forwardApiUtils.forwardParametersList = forwardMessagesWithMedia
            forwardApiUtils.forwardMessageList = forwardMessages.toMutableList()
            forwardApiUtils.accessGrantedListener = onAccessGranted
            ChatManager.sdkComponent.exposeApiCalls().also {
                forwardApiUtils.grantAccess(it)
            }
        } catch (exception: Exception) {
            LogMessage.e(coroutineScope.getTAG(), exception.message)
            // On failure the messages are handed back, ordered by time, without granted access
            withContext(Dispatchers.Main.immediate) {
                // sortedBy is stable, so messages with equal messageTime keep their input order,
                // and an empty list is passed on as empty. Main.immediate skips the re-dispatch
                // when the code already runs on the main thread.
                onAccessGranted.onAccessGranted(forwardMessages.sortedBy { it.messageTime }, false)
            }
        }
    }


}
