/*
 * Function object that, when run, reports the password-change result to the login listener.
 */
package com.talvotra.api

internal class NotifyWebPasswordChanged(private val isError: Boolean) : () -> Unit {
    override fun invoke() {
        ChatEventsManager.loginEventsListener?.onWebChatPasswordChanged(isError)
    }
}
