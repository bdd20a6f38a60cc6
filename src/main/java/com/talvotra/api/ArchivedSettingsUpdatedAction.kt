/*
 * Carries one boolean and hands it to the message listener's archived-settings update on invoke. A
 * missing listener makes the call a no-op.
 */
package com.talvotra.api

/**
 * Notifies the listener whether the archived settings [isArchivedSettingsEnabled] are enabled.
 *
 */
internal class ArchivedSettingsUpdatedAction(private val isArchivedSettingsEnabled: Boolean) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }
    private fun notifyListener() {
        ChatEventsManager.messageEventListener?.updateArchivedSettings(isArchivedSettingsEnabled)
    }
}
