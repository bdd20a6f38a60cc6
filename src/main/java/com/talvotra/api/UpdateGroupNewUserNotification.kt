/*
 * Converts the group message to a chat model and hands it to the message listener, which decides
 * whether to show, update or cancel the notification.
 */
package com.talvotra.api

import com.talvotra.model.Message

internal fun updateGroupNewUserNotification(groupJid: String, message: Message?) {
    ChatEventsManager.messageEventListener
        ?.showOrUpdateOrCancelNotification(groupJid, FlyMessenger.convertMessageToChatMessageModel(message!!))
}
