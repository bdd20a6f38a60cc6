/*
 * Starts a media access grant for forwarded messages: a fresh ForwardApiUtils gets the media
 * messages, the full message list and the caller's OnAccessGranted callback, and then grantAccess
 * runs with the SDK component's exposed API calls. Any exception during setup or start is logged,
 * and the caller gets a direct callback on the main dispatcher instead.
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
 * [ForwardAccessRequest.kt] - This class is responsible for grant media access to forwarding media
 */
internal class ForwardAccessRequest(
    private val forwardMessagesWithMedia: List<ForwardMessage>,
    private val forwardMessages: List<ForwardMessage>,
    private val onAccessGranted: ForwardApiUtils.OnAccessGranted
) {
    /**
     * Suspends only on the failure path; coroutineScope is used only to build the log tag.
     */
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
                onAccessGranted.onAccessGranted(forwardMessages.sortedBy { it.messageTime }, false)
            }
        }
    }
}
