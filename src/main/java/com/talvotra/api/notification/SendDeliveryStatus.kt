/*
 * Unwraps loosely typed arguments and forwards them to
 * PushNotificationManager.callDeliveryStatusAPI, suspending until that call finishes.
 */
package com.talvotra.api.notification

import java.util.HashMap

import kotlin.jvm.internal.Ref

internal suspend fun sendDeliveryStatus(
  type: String,
  sentFrom: Ref.ObjectRef<*>,
  requestHashMap: HashMap<*, *>,
  notificationEventListener: NotificationEventListener
) {
  // Unchecked cast: the map's keys and values are assumed to be strings, and sentFrom must hold a
  // String or the cast below throws.
  val requestHashMap = requestHashMap as HashMap<String, String>
  PushNotificationManager.callDeliveryStatusAPI(type, sentFrom.element as String,
      requestHashMap, notificationEventListener)
}
