/*
 * Invoking it converts the captured message and reports a media status update.
 */
package com.talvotra.api

import com.talvotra.api.chat.MessageEventsListener
import com.talvotra.model.Message

internal class MediaStatusNotifier(private val message: Message) : () -> Unit {
    override fun invoke() {
        // The listener is read at call time, and nothing happens if none is set.
        with<MessageEventsListener?, Unit>(ChatEventsManager.getMessageEventListener()){
            this?.onMediaStatusUpdated(FlyMessenger.convertMessageToChatMessageModel(message))

        }
    }
}
