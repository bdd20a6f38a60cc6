/*
 * Answer of a chat action (delete, clear, favourite, profile or group update, ...).
 */
package com.talvotra.api

interface ChatActionListener {
    fun onResponse(isSuccess: Boolean, message: String)
}
