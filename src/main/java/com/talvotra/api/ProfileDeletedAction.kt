/*
 * Treats own profile deletion like logout: notify the listener, then redirect to start.
 */
package com.talvotra.api

internal object ProfileDeletedAction : () -> Unit {

    override fun invoke() {
        ChatEventsManager.profileEventsListener?.onLoggedOut()
        FlyCore.redirectToStartActivity()
    }
}
