package com.talvotra.api.chat

import android.content.Intent

/**
 * ChatEvents is the interface which listens the chat events. Recives the callbacks from
 * FlyCore SDK relating the functionality of chat
 * which is used to define the receiving callbacks in the Interface [ConnectionEvents],
 * [GroupEvents], [MessageEventsListener] & [RosterEventsListener]'s implementations.
 *
 */
interface ChatEvents :
        ConnectionEvents,
        GroupEvents,
        MessageEventsListener,
        RosterEventsListener {

    /**
     * Holds the callback when status of user is changed either to online or offline
     * @param intent holds the details of user presence change information.
     */
    fun userPresenceChanged(intent: Intent?) {}

    /**
     * Holds the callback when status intent of file upload is to be notified.
     * @param intent [Intent] holds the details of on upload status changed.
     */
    fun notifyShareUploadStatus(intent: Intent): Unit {}

    /**
     * Holds the callback for check the upstream speed details.
     * @param stringExtra upstream
     * @param longExtra bundle Extra
     * @param extra upstream Check For Reconnect
     */
    fun upstreamCheck(stringExtra: Double, longExtra: Long, extra: Long) : Unit {}

    /**
     * Setting the last seen status of the user availability received to the user profile and
     * maintaining the same in recent chat list.
     *
     * @param lastSeen            Availability status of the user.
     * @param isPresenceChanged   true if the user changes presence, false to check for all present
     *                            conversations after reconnection.
     */
    fun setAvailability(lastSeen: Long, isPresenceChanged: Boolean) {}
}
