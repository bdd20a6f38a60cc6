/*
 * Unwraps loosely typed arguments and forwards them to
 * PushNotificationManager.callDeliveryStatusAPI, suspending until that call finishes.
 */
package com.talvotra.api.notification

import java.util.HashMap

internal suspend fun sendDeliveryStatus(
  type: String,
  sentFrom: String,
  requestHashMap: HashMap<*, *>,
  notificationEventListener: NotificationEventListener
) {
  // Unchecked cast: the map's keys and values are assumed to be strings.
  val requestHashMap = requestHashMap as HashMap<String, String>
  PushNotificationManager.callDeliveryStatusAPI(type, sentFrom,
      requestHashMap, notificationEventListener)
}
