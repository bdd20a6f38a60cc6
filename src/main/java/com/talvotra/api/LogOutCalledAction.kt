/*
 * Reports logout to any profile listener, then redirects to the start activity.
 */
package com.talvotra.api

internal object LogOutCalledAction : () -> Unit {
    override fun invoke() {
        ChatEventsManager.profileEventsListener?.onLoggedOut()
        FlyCore.redirectToStartActivity()
    }

}
