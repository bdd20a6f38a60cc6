/*
 * Callbacks through which incoming one-to-one messages, group messages and notification
 * cancellation are passed to whoever displays notifications. The same listener object is also
 * handed into the delivery-status call path of this package.
 */
package com.talvotra.api.notification

import com.talvotra.api.models.ChatMessage

interface NotificationEventListener {
  /**
   * When single chat message received.this callback will be called.
   *
   * @param chatMessage - chat mMessage object
   */
  fun onMessageReceived(chatMessage: ChatMessage)

  /**
   * When group message received.this callback will be called.
   *
   * @param groupJid - groupjid of the message
   * @param titleContent - notification title and content
   * @param chatMessage - chat mMessage object
   */
  fun onGroupNotification(groupJid: String, titleContent: String, chatMessage: ChatMessage)

  /**
   * When to cancel notification this callback will be called.
   */
  fun onCancelNotification()
}
