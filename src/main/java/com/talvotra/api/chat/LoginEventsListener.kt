package com.talvotra.api.chat

/**
 * Interface to inform the callbacks relating to the login
 * Below listed are the callbacks present in this Interface.
 * 1. connectionFailed
 * 2.  connectionSuccess
 * 3. onWebChatPasswordChanged
 */
interface LoginEventsListener {

    /**
     * When the Chat connection status is failed, this will be triggered.
     * @param message error message.
     */
    fun connectionFailed(message : String)

    /**
     * When the Chat connection status is connected, this will be triggered.
     */
    fun connectionSuccess()

    /**
     * Callback when the web chat password is changed.
     * @param isError
     */

    fun onWebChatPasswordChanged(isError: Boolean)

}
