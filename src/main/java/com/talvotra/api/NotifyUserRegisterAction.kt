package com.talvotra.api

/**
 * When invoked, starts a contact sync through FlyCore, passing false.
 */
internal object NotifyUserRegisterAction : () -> Unit {
    override fun invoke() {
        FlyCore.syncContacts(false)
    }

}
