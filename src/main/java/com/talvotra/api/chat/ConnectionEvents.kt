package com.talvotra.api.chat

/**
 * ConnectionEvents is the interface which contain the callbacks with its definitions relating to the connection of chat
 * Below listed are socket based functions in this Interface.
 *
 * 1. handleLoggedIn
 * 2. reconnecting
 * 3. chatConnectionErrorResponse
 */
interface ConnectionEvents {

    /**
     * Callback when login is success.
     */
    fun handleLoggedIn() {}

    /**
     * Callback when chat connection is in reconnecting status.
     */
    fun reconnecting() {}

    /**
     * Callback when chat connection fails.
     */
    fun chatConnectionErrorResponse() {}
}
