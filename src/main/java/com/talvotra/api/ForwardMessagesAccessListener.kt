/*
 * Acts on the result of the access request made before forwarding media messages. On success it
 * forwards the list that comes with the access result and then reports success. On failure it
 * reports the localized media-forward failure text from resources.
 */
package com.talvotra.api

import com.contus.flycommons.models.ForwardMessage
import com.talvotra.R
import com.talvotra.utils.ChatUtils
import com.talvotra.utils.ForwardApiUtils

/**
 * class listener for the access of forwardMessages - Media API
 *
 * @sample forwardMessages
 */
class ForwardMessagesAccessListener(private val listener: ChatActionListener) : ForwardApiUtils.OnAccessGranted {

    /**
     * Method will be called when the access api is success or failure
     */
    override fun onAccessGranted(updatedForwardMessages: List<ForwardMessage>?, isSuccessful: Boolean) {
        if (isSuccessful) {
            // The list given with the access result is used here, not the one the caller first
            // supplied.
            ChatUtils.forwardMessagesWithMedia(updatedForwardMessages, ChatManager.applicationContext)
            listener.onResponse(true, "media messages forwarding success")
        } else {
            listener.onResponse(false, ChatManager.applicationContext.getString(R.string.fly_media_forward_failure_message))
        }
    }
}
