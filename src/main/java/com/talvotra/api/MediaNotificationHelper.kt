/*
 * Lets a host attach a notification intent action for the given jids.
 */
package com.talvotra.api

import androidx.core.app.NotificationCompat

interface MediaNotificationHelper {
    fun setMediaNotificationIntentAction(notificationCompatBuilder: NotificationCompat.Builder, jidList: List<String>)
}
