// Replacement of the maker's common library: service PendingIntents with the flags newer Android requires.
package com.contus.flycommons

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object PendingIntentHelper {
    @JvmStatic fun getService(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        val immutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or immutable)
    }
}
