/*
 * A deferred action: invoking it converts the held message and passes it to the group events
 * listener, if one is set.
 */
package com.talvotra.api

import com.talvotra.model.Message

internal class GroupNotificationAction(
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        ChatEventsManager.groupEventsListener?.onGroupNotificationMessage(
            FlyMessenger.convertMessageToChatMessageModel(message)
        )
    }
}
