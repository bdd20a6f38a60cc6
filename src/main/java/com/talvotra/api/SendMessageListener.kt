/*
 * Answer of a send call: the stored message model on success, null on failure.
 */
package com.talvotra.api

import com.talvotra.api.models.ChatMessage

interface SendMessageListener {
    fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?)
}
