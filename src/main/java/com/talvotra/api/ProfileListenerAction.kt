/*
 * Forwards the flag b unchanged to myProfileUpdated on the profile listener when invoked.
 */
package com.talvotra.api

/**
 * Usage for handling profile listener action.
 *
 * @property b The b value.
 */
internal class ProfileListenerAction(private val b: Boolean) : () -> Unit {

    override fun invoke() {
        ChatEventsManager.profileEventsListener?.myProfileUpdated(b)

    }

}
